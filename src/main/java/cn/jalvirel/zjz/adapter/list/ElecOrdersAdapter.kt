/*
 * Binds order items to electronic-order rows. For each position it looks up the spec by spec_key
 * and the background colour by bgcolor_index through WorkConfigProvider. It then fills in the
 * date, state, photo, title and pixel size, and shows the actions that fit the order's state.
 * Tapping a row sends the order, as a serializable argument, to the owning OrdersFragment's
 * openStack. Both orderItems and fragment come from OrdersAdapter and are set from outside.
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
import cn.jalvirel.zjz.model.BgcolorItem
import cn.jalvirel.zjz.model.OrderItem
import cn.jalvirel.zjz.model.SpecItem
import cn.jalvirel.zjz.ui.stack.order.OrderFragment
import cn.jalvirel.zjz.util.BgcolorShape

import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat

class ElecOrdersAdapter(val context: Context) : OrdersAdapter<ElecOrderViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ElecOrderViewHolder {
        val view =
            LayoutInflater.from(context).inflate(R.layout.item_order_elec, parent, false)
        return  ElecOrderViewHolder(view)
    }


    override fun onBindViewHolder(holder: ElecOrderViewHolder, position: Int) {
        val item: OrderItem? = orderItems?.let { it[position] }
        val spec:SpecItem? = item?.spec_key?.let { WorkConfigProvider.instance(context).specDetail(it) }
        // The swatch is drawn from the colour's start and end values; the !! throws if the
        // looked-up colour or either value is null.
        item?.bgcolor_index?.let {
            val bgcolorItem: BgcolorItem? = WorkConfigProvider.instance(context).bgcolors().get(it)
            BgcolorShape.customBgcolor(
                holder.bgcolor,
                bgcolorItem?.start_color!!, bgcolorItem?.enc_color!!
            )
        }
        holder.date.text = SimpleDateFormat("yy-MM-dd HH:mm:ss").format(item?.date)
        item?.state?.let {
            // valueOf throws if the stored state string matches no State constant. Cancel, pay and
            // the alert appear only for CREATED orders, and take appears only for PAID ones.
            holder.state.text = OrderItem.State.valueOf(it).value
            val created = if (OrderItem.State.CREATED.name == it) View.VISIBLE else View.GONE
            holder.cancelBtn.visibility = created
            holder.payBtn.visibility = created
            holder.payAlert.visibility = created
            holder.takeBtn.visibility = if (OrderItem.State.PAID.name == it) View.VISIBLE else View.GONE
        }
        // Prefer the finished photo, fall back to the watermarked one; with neither, the row's
        // pending load is cancelled and its photo cleared, as the row may be a recycled one.
        item?.made_elec_url?.let{
            Picasso.get().load(it).into(holder.photo)
        } ?: item?.marked_elec_url?.let {
            Picasso.get().load(it).into(holder.photo)
        } ?: holder.photo.let {
            Picasso.get().cancelRequest(it)
            it.setImageDrawable(null)
        }

        holder.title.text = item?.subject
        // A spec of 413 by 531 pixels shows as "413 x 531 px".
        holder.pixel.text = String.format("%d x %d px", spec?.width_px, spec?.height_px)

        // The click opens the order only when the row has an item, context is an Activity, and
        // fragment has been set.
        val orderItem: OrderItem? = item
        holder.itemView.let {
            it.setOnClickListener(object :View.OnClickListener {
                override fun onClick(view: View?) {
                    orderItem?.let {
                        val bundle = Bundle()
                        bundle.putSerializable(OrderFragment.ARG_ORDER, orderItem)
                        if (context is Activity)
                            fragment?.openStack(R.id.navigation_elec_order, bundle)
                    }
                }
            })
        }
    }
}
