/*
 * Shows delivery tracking entries, writing each DeliveryInfoItem's time and content into an
 * item_delivery_info row. The owner assigns items, and the row count follows it.
 */
package cn.jalvirel.zjz.adapter.order

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.model.DeliveryInfoItem
import cn.jalvirel.zjz.ui.stack.work.WorkshopViewModel

class DeliveryInfoAdapter(val context: Context): RecyclerView.Adapter<DeliveryInfoViewHolder>() {
    /**
     * Null until assigned, which gives zero rows.
     */
    var items: List<DeliveryInfoItem>? = null
    /**
     * Looked up on the activity at construction, so context must be an AppCompatActivity or the
     * cast throws.
     */
    private var viewModel: WorkshopViewModel =
        ViewModelProvider(context as AppCompatActivity).get(WorkshopViewModel::class.java)
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DeliveryInfoViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_delivery_info, parent, false)
        return DeliveryInfoViewHolder(view)
    }

    override fun onBindViewHolder(holder: DeliveryInfoViewHolder, position: Int) {
        // Binding writes nothing while items is null.
        items?.let {list->
            val item = list.get(position)
            holder.time.text = item.time
            holder.content.text = item.content
        }
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun getItemId(position: Int): Long {
        return 0
    }
}
