/*
 * Binds print orders, one row per entry in the inherited orderItems. Each bind looks up the
 * order's spec_key in WorkConfigProvider to get the size and dpi, then fills in the date, state,
 * title and photo. A tap passes the order in a Bundle under OrderFragment.ARG_ORDER to the
 * inherited fragment, which opens navigation_print_order.
 */
package cn.jalvirel.zjz.adapter.list

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.data.WorkConfigProvider
import cn.jalvirel.zjz.model.OrderItem
import cn.jalvirel.zjz.ui.stack.order.OrderFragment
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat

class PrintOrdersAdapter(val context: Context): OrdersAdapter<PrintOrderViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PrintOrderViewHolder {
        val view = LayoutInflater.from(context).inflate(R.layout.item_order_print, parent, false)
        return PrintOrderViewHolder(view)
    }

    override fun onBindViewHolder(holder: PrintOrderViewHolder, position: Int) {
        val orders = orderItems
        val order = orders?.get(position)
        val specKey = order?.spec_key
        // With no order or no spec_key, spec is null and the size and dpi texts get null
        // arguments.
        val spec = if (order != null && specKey != null)
            WorkConfigProvider.instance(context).specDetail(specKey)
        else
            null

        holder.date.text = SimpleDateFormat("yy-MM-dd HH:mm:ss").format(order?.date)

        // The state must name an OrderItem.State constant or valueOf throws; a null state leaves
        // the recycled row's label and buttons as they were.
        order?.state?.let {
            holder.state.text = OrderItem.State.valueOf(it).value
            // Only CREATED shows cancel, pay and the pay alert; any other state hides all three.
            val created = if (OrderItem.State.CREATED.name == it) View.VISIBLE else View.GONE
            holder.cancelBtn.visibility = created
            holder.payBtn.visibility = created
            holder.payAlert.visibility = created
        }

        val photoUrl = order?.made_print_url
        // made_print_url takes precedence over marked_print_url; with neither, the row's pending
        // load is cancelled and its photo cleared, as the row may be a recycled one.
        if (order != null && photoUrl != null) {
            Picasso.get().load(photoUrl).into(holder.photo)
        } else if (order != null && order.marked_print_url != null) {
            Picasso.get().load(order.marked_print_url).into(holder.photo)
        } else {
            Picasso.get().cancelRequest(holder.photo)
            holder.photo.setImageDrawable(null)
        }

        holder.title.text = order?.subject
        holder.size.text = String.format(
            "%d x %d mm",
            spec?.width_mm, spec?.height_mm
        )
        holder.dpi.text = String.format("%d dpi", spec?.dpi)

        // The listener is set again on each bind so it holds this row's order; nothing opens
        // unless context is an Activity.
        holder.itemView.setOnClickListener {
            order?.let {item->
                val bundle = Bundle()
                bundle.putSerializable(OrderFragment.ARG_ORDER, item)
                if (context is Activity) {
                    fragment?.openStack(R.id.navigation_print_order, bundle)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        // No orderItems means no rows.
        return orderItems?.size ?: 0
    }

    override fun getItemId(position: Int): Long {
        return 0
    }
}
