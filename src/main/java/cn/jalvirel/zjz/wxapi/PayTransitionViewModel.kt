/*
 * Confirms an order's state with the server after a payment app returns. checkState waits 2
 * seconds on the main looper, then PATCHes the session's order with state PAYING and reads the
 * returned order. A PAID reply sets payResult to "success" and a PAYING reply sets it to
 * "pending". The returned order goes into currentOrderItem. Loading is set back to false, which
 * the activities observing it take as the signal to close and broadcast.
 */
package cn.jalvirel.zjz.wxapi

import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.lifecycle.MutableLiveData
import cn.jalvirel.zjz.MyApplication
import cn.jalvirel.zjz.data.SessionData
import cn.jalvirel.zjz.model.OrderItem
import cn.jalvirel.zjz.network.ZjzHttpApi
import cn.jalvirel.zjz.network.ZjzNetworkClient
import cn.jalvirel.zjz.ui.transition.TransitionViewModel
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class PayTransitionViewModel : TransitionViewModel() {
    val TAG: String = PayTransitionViewModel::class.java.name
    val payResult = MutableLiveData<String>()
    val currentOrderItem = MutableLiveData<OrderItem>()

    fun checkState() {
        val api: ZjzHttpApi =
            ZjzNetworkClient.instance(MyApplication.context).create(ZjzHttpApi::class.java)
        val req: ZjzHttpApi.PatchOrderReq = ZjzHttpApi.PatchOrderReq();
        req.state = OrderItem.State.PAYING.name
        // Loading is set to true before the delay, so the later false is a new value that
        // observers receive once the request ends.
        loading.value = true
        Handler(Looper.getMainLooper()).postDelayed({
            // SessionData.orderId must be set by the time the delayed block runs, or the !! throws
            // on the main thread.
            api.patchOrder(SessionData.orderId!!, req).enqueue(object : Callback<OrderItem> {
                override fun onResponse(call: Call<OrderItem>, response: Response<OrderItem>) {
                    val orderItem = response.body();
                    // Any other state leaves payResult with its previous value, which is null on a
                    // fresh model.
                    if (OrderItem.State.PAID.name == orderItem?.state) {
                        payResult.value = "success"
                    } else if (OrderItem.State.PAYING.name == orderItem?.state) {
                        payResult.value = "pending"
                    }
                    // An error status leaves the body null; loading is still cleared, so the page
                    // closes and broadcasts.
                    currentOrderItem.value = orderItem
                    loading.value = false
                }

                override fun onFailure(call: Call<OrderItem>, t: Throwable) {
                    Log.e(TAG, "failed")
                    // On failure, payResult and currentOrderItem are left unchanged, so the
                    // broadcast carries whatever they held before.
                    loading.value = false
                }

            })
        }, 2000)
    }
}
