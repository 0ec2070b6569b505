package cn.jalvirel.zjz.ui.main

import android.util.Log

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import cn.jalvirel.zjz.MyApplication
import cn.jalvirel.zjz.model.OrderItem
import cn.jalvirel.zjz.network.ZjzNetworkClient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The orders of each type, in every state, as the server last listed them.
 */
class MainViewModel : ViewModel() {
    val TAG: String = MainViewModel::class.java.name

    val elecOrders = MutableLiveData<MutableList<OrderItem>>()
    val printOrders = MutableLiveData<MutableList<OrderItem>>()

    fun fetchOrders(type: OrderItem.Type) {
        val states = OrderItem.State.values().map { it.name }.toTypedArray()
        ZjzNetworkClient.instance(MyApplication.context).api.orders(type.name, states)
            .enqueue(object : Callback<List<OrderItem>> {
                override fun onResponse(call: Call<List<OrderItem>>, response: Response<List<OrderItem>>) {
                    // A failed answer leaves the lists as they were; a 401 is handled by the
                    // check-in interceptor.
                    val orders = response.body() ?: return
                    (if (OrderItem.Type.ELEC == type) elecOrders else printOrders).value = orders.toMutableList()
                }

                override fun onFailure(call: Call<List<OrderItem>>, t: Throwable) {
                    Log.e(TAG, t.message ?: "unknown")
                }
            })
    }
}
