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
 * Binds parallel arrays: its holds drawable resource ids and its2 string resource ids for the same
 * position. The count comes from its, so its2 must be at least as long.
 */
class BeautyGridAdapter(val context: Context, fragment: ViewModelStoreOwner, its: IntArray, its2: IntArray) : BaseAdapter() {
    val items: IntArray
    val items2: IntArray
    val itemsStatus: BooleanArray
    private var viewModel: WorkshopViewModel
    private var selectedIndex = -1 // No item is checked by default

    init {
        this.items = its
        this.items2 = its2
        // One flag per entry in items, all false to start.
        this.itemsStatus = BooleanArray(this.items.size)
        // The context must be an AppCompatActivity, or this cast throws. The view model is
        // activity-scoped and shared with the other adapters there.
        viewModel = ViewModelProvider(context as AppCompatActivity).get(WorkshopViewModel::class.java)
    }

    override fun getCount(): Int {
        return items.size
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
        // Position indexes both arrays, so items and items2 must stay aligned.
        imageView.setImageResource(items[position])
        textView.setText(items2[position])
        return view
    }
}
