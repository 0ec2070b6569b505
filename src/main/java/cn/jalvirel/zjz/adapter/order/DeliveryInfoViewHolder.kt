/*
 * Holds one delivery row's date and info text views, found once when the row view is created.
 */
package cn.jalvirel.zjz.adapter.order

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.jalvirel.zjz.R

class DeliveryInfoViewHolder(view: View): RecyclerView.ViewHolder(view) {
    var time: TextView = view.findViewById(R.id.delivery_info_date)
    var content: TextView = view.findViewById(R.id.delivery_info_info)
}
