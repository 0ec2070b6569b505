/*
 * Shows clothing options from the given list, each as an image found by resource name plus a
 * caption, and records the focused one as the chosen cloth. Each bind sets the picture and the
 * text and attaches a new focus listener. That listener writes into the activity-scoped
 * WorkshopViewModel that the background and spec adapters share.
 */
package cn.jalvirel.zjz.adapter.work

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.RecyclerView
import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.model.ClothItem
import cn.jalvirel.zjz.ui.stack.work.WorkshopViewModel

class OperClothAdapter(val context: Context, fragment: ViewModelStoreOwner, val items: List<ClothItem>) : RecyclerView.Adapter<ClothViewHolder>() {
    private var viewModel: WorkshopViewModel

    init {
        // The cast requires an AppCompatActivity context; ViewModelProvider returns the one
        // instance stored for that activity.
        viewModel = ViewModelProvider(context as AppCompatActivity).get(WorkshopViewModel::class.java)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ClothViewHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.item_oper_cloth, parent, false)
        return ClothViewHolder(view)
    }

    override fun onBindViewHolder(holder: ClothViewHolder, position: Int) {
        val item = items[position]

        // res_name is resolved at runtime against the drawables in the app's package; a name with
        // no such drawable yields id 0, which getDrawable cannot load.
        val drawable = ContextCompat.getDrawable(context, context.resources.getIdentifier(item.res_name, "drawable", context.packageName))
        holder.cloth.setImageDrawable(drawable)
        holder.clothDesc.text = item.name

        holder.itemView.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                // An item whose key equals clothValue()'s key is never assigned. With clothValue() null, the
                // check passes for any non-null key.
                if (hasFocus && item.key != viewModel.clothValue()?.key) {
                    viewModel.setCloth(item)
                }
            }
        })
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        return 0
    }
}
