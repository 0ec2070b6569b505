/*
 * Holds two observable order lists, unpaid OrderItems and paid OrderPaidItems, each with no value
 * until something sets one.
 */
package com.garsalin.zjz_android.ui.main.list

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.garsalin.zjz_android.model.OrderItem
import com.garsalin.zjz_android.model.OrderPaidItem

class ListViewModel : ViewModel() {
    val unpaidOrders: MutableLiveData<List<OrderItem>> = MutableLiveData()
    val paidOrders: MutableLiveData<List<OrderPaidItem>> = MutableLiveData()
}
