/*
 * Lists photo size specs, captioning each with its name and its width by height in millimetres,
 * and stores the focused spec in the activity-scoped WorkshopViewModel. Focus, not a click, drives
 * the choice, so the listener attached during each bind carries that row's item to setSpec.
 */
package cn.jalvirel.zjz.adapter.work

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner
import androidx.recyclerview.widget.RecyclerView
import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.model.SpecItem
import cn.jalvirel.zjz.ui.stack.work.WorkshopViewModel

class OperSpecAdapter(val context: Context, fragment: ViewModelStoreOwner, val items: List<SpecItem>) : RecyclerView.Adapter<SpecViewHolder>() {
    private var viewModel: WorkshopViewModel

    var checked = -1

    private var selectedIndex = -1 // No item is checked by default

    init {
        // Needs an AppCompatActivity context; sharing the activity's store means the spec chosen
        // here is seen wherever else WorkshopViewModel is fetched from that activity.
        viewModel = ViewModelProvider(context as AppCompatActivity).get(WorkshopViewModel::class.java)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SpecViewHolder {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.item_oper_spec, parent, false)
        return SpecViewHolder(view)
    }

    override fun onBindViewHolder(holder: SpecViewHolder, position: Int) {
        val item = items[position]
        holder.title.text = item.spec_name
        // A spec with width_mm 35 and height_mm 49 shows as 35x49mm.
        holder.size.text = "${item.width_mm}x${item.height_mm}mm"

        // Replaced on each bind, so a recycled row never reports the item of a previous position.
        holder.itemView.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                // Leaves spec unchanged when the focused item has the same key as specValue(). A null
                // specValue() lets any non-null key through.
                if (hasFocus && item.key != viewModel.specValue()?.key) {
                    viewModel.setSpec(item)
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
