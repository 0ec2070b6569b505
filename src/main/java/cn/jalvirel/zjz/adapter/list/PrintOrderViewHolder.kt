/*
 * Holds the views of one print-order row, looked up once from the inflated item view. These are
 * the title, date, photo, state, print size and dpi, plus the cancel and pay buttons and a payment
 * alert.
 */
package cn.jalvirel.zjz.adapter.list

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import cn.jalvirel.zjz.R

class PrintOrderViewHolder(item: View) : RecyclerView.ViewHolder(item) {
    var title: TextView = item.findViewById(R.id.order_subject)
    var date: TextView = item.findViewById(R.id.order_date)
    var photo: ImageView = item.findViewById(R.id.order_marked_photo)
    var state: TextView = item.findViewById(R.id.order_state)
    var size: TextView = item.findViewById(R.id.item_order_print_size)
    var dpi: TextView = item.findViewById(R.id.item_order_print_dpi)

    /**
     * Unlike the electronic-order row, this row has no take button.
     */
    var cancelBtn: Button = item.findViewById(R.id.item_order_cancel)
    var payBtn: Button = item.findViewById(R.id.item_order_pay)
    var payAlert: TextView = item.findViewById(R.id.item_order_pay_alert)
}
