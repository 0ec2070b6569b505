/*
 * Holds the views of one electronic-order row. They are looked up once from the inflated item
 * view, so binding can fill them without repeated findViewById calls.
 */
package cn.jalvirel.zjz.adapter.list

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cn.jalvirel.zjz.R

class ElecOrderViewHolder(item: View) : RecyclerView.ViewHolder(item) {
    var title: TextView = item.findViewById(R.id.order_subject)
    var date: TextView = item.findViewById(R.id.order_date)
    var photo: ImageView = item.findViewById(R.id.order_marked_photo)
    var pixel: TextView = item.findViewById(R.id.order_elec_pixel)
    var bgcolor: View = item.findViewById(R.id.order_elec_bgcolor)
    var state: TextView = item.findViewById(R.id.order_state)

    /**
     * The adapter shows or hides these buttons and the payment alert from the order's state on
     * each bind.
     */
    var cancelBtn: Button = item.findViewById(R.id.item_order_cancel)
    var payBtn: Button = item.findViewById(R.id.item_order_pay)
    var takeBtn: Button = item.findViewById(R.id.item_order_take)
    var payAlert: TextView = item.findViewById(R.id.item_order_pay_alert)
}
