/*
 * Base class for the order list adapters. It holds the shared order list and the owning fragment,
 * both set from outside, and reports zero rows while the list is null.
 */
package cn.jalvirel.zjz.adapter.list

import androidx.recyclerview.widget.RecyclerView

import cn.jalvirel.zjz.model.OrderItem
import cn.jalvirel.zjz.ui.main.list.OrdersFragment

abstract class OrdersAdapter<T : RecyclerView.ViewHolder?> : RecyclerView.Adapter<T>() {
    var fragment: OrdersFragment? = null
    var orderItems: MutableList<OrderItem>? = null

    override fun getItemId(position: Int): Long {
        return 0
    }

    override fun getItemCount(): Int {
        return if (null == orderItems) 0 else orderItems!!.size
    }

}
