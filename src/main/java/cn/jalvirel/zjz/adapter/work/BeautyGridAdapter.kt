package cn.jalvirel.zjz.adapter.work

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.ui.stack.work.WorkshopViewModel

/**
 * Binds parallel arrays: images holds drawable resource ids and descriptions string resource ids for
 * the same position. The count comes from images, so descriptions must be at least as long.
 */
class BeautyGridAdapter(val context: Context, fragment: ViewModelStoreOwner, images: IntArray, descriptions: IntArray) : BaseAdapter() {
    val images: IntArray
    val descriptions: IntArray
    val itemsStatus: BooleanArray
    private var viewModel: WorkshopViewModel
    private var selectedIndex = -1 // No item is checked by default

    init {
        this.images = images
        this.descriptions = descriptions
        // One flag per entry in images, all false to start.
        this.itemsStatus = BooleanArray(this.images.size)
        // The context must be an AppCompatActivity, or this cast throws. The view model is
        // activity-scoped and shared with the other adapters there.
        viewModel = ViewModelProvider(context as AppCompatActivity).get(WorkshopViewModel::class.java)
    }

    override fun getCount(): Int {
        return images.size
    }

    /**
     * No item object or stable id is exposed. Callers work by position only.
     */
    override fun getItem(position: Int): Any? {
        return null
    }

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val view: View
        if (convertView == null) {
            val layoutInflater = LayoutInflater.from(context)
            view = layoutInflater.inflate(R.layout.item_oper_beauty, parent, false)
        } else {
            view = convertView
        }
        // A recycled view is bound again, so it shows this position.
        val imageView: ImageView = view.findViewById(R.id.oper_beauty)
        val textView: TextView = view.findViewById(R.id.oper_beauty_desc)
        // Position indexes both arrays, so images and descriptions must stay aligned.
        imageView.setImageResource(images[position])
        textView.setText(descriptions[position])
        return view
    }
}
