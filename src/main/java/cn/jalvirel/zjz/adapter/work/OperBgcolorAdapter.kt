/*
 * Lists the background colors returned by WorkConfigProvider and turns focus on a swatch into a
 * background choice. The list is read once, when the adapter is constructed. onCreateViewHolder
 * inflates a swatch row, and onBindViewHolder paints it and attaches a focus listener. That
 * listener writes to the WorkshopViewModel, which the cloth and spec adapters also use.
 */
package cn.jalvirel.zjz.adapter.work

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.data.WorkConfigProvider
import cn.jalvirel.zjz.model.BgcolorItem
import cn.jalvirel.zjz.ui.stack.work.WorkshopViewModel
import cn.jalvirel.zjz.util.BgcolorShape

class OperBgcolorAdapter(val context: Context) : RecyclerView.Adapter<BgcolorViewHolder>() {
    val items: List<BgcolorItem> = WorkConfigProvider.instance(context).bgcolors()
    var checked = -1
    private var viewModel: WorkshopViewModel
    private var selectedIndex = -1 // No item is checked by default

    init {
        // Scoped to the activity, so this is the same WorkshopViewModel instance the cloth and
        // spec adapters write to; context must be an AppCompatActivity or the cast throws
        // ClassCastException.
        viewModel = ViewModelProvider(context as AppCompatActivity).get(WorkshopViewModel::class.java)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BgcolorViewHolder {
        val inflater = LayoutInflater.from(context);
        val view = inflater.inflate(R.layout.item_oper_bgcolor, parent, false)
        return BgcolorViewHolder(view)
    }

    override fun onBindViewHolder(holder: BgcolorViewHolder, position: Int) {
        val item = items[position]

        // Paints the swatch as a gradient between the item's two colors.
        BgcolorShape.customBgcolor(holder.bgcolor, item.start_color, item.enc_color)
        holder.itemView.setOnFocusChangeListener(object : View.OnFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                // Skips an item whose key matches bgcolorValue(). When bgcolorValue() is null, any item with
                // a non-null key is assigned.
                if (hasFocus && item.key != viewModel.bgcolorValue()?.key) {
                    viewModel.setBgcolor(item)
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
