/*
 * Offers the background colors from WorkConfigProvider as a list of swatches, each painted by
 * BgcolorShape from its start and end color. When a row gains focus, its color is pushed to the
 * WorkshopViewModel shared through the activity, so moving focus acts as selection.
 */
package cn.jalvirel.zjz.adapter.result

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.data.WorkConfigProvider
import cn.jalvirel.zjz.model.BgcolorItem
import cn.jalvirel.zjz.ui.stack.work.WorkshopViewModel
import cn.jalvirel.zjz.util.BgcolorShape

class ResultBgcolorAdapter(val context: Context) :
    RecyclerView.Adapter<BgcolorViewHolder>() {
    /**
     * Activity-scoped, so other users of this activity's WorkshopViewModel see the chosen color;
     * context must be an AppCompatActivity.
     */
    private var viewModel: WorkshopViewModel =
        ViewModelProvider(context as AppCompatActivity).get(WorkshopViewModel::class.java)
    private var selectedIndex = -1
    val items: List<BgcolorItem>
    var checked = -1

    init {
        // Loaded once at construction, so the row count is fixed after that.
        items = WorkConfigProvider.instance(context).bgcolors()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BgcolorViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_result_bgcolor, parent, false)
        return BgcolorViewHolder(view)
    }

    override fun onBindViewHolder(holder: BgcolorViewHolder, position: Int) {
        val item = items[position]
        BgcolorShape.customBgcolor(
            holder.bgcolor, item.start_color, item.enc_color
        )

        // Selection follows focus; setBgcolor is skipped when this key already matches bgcolorValue().
        holder.itemView.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus && item.key != viewModel.bgcolorValue()?.key) viewModel.setBgcolor(item)
        }
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun getItemId(position: Int): Long {
        return 0L
    }

}
