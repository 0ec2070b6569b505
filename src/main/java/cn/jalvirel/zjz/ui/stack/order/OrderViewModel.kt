/*
 * Drives an order from creation through payment and photo retrieval, keeping the current order in
 * orderItem and steering the screens through fragPage and actiPage. createOrder posts the order
 * options and stores the returned id and trade number. The Alipay and WeChat calls then use that
 * trade number, so createOrder has to succeed before either payment starts. The loading and toast
 * values are shared by every request: each request raises loading before it is sent and clears it
 * in both callbacks. takePhoto and loadOrder refresh the order from the server.
 */
package cn.jalvirel.zjz.ui.stack.order

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.text.TextUtils
import android.util.Log
import androidx.lifecycle.MutableLiveData
import cn.jalvirel.zjz.MyApplication
import cn.jalvirel.zjz.data.SessionData
import cn.jalvirel.zjz.model.OrderItem
import cn.jalvirel.zjz.model.SpecItem
import cn.jalvirel.zjz.network.RpcResp
import cn.jalvirel.zjz.network.ZjzHttpApi
import cn.jalvirel.zjz.network.ZjzNetworkClient
import cn.jalvirel.zjz.ui.stack.StackViewModel
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayReq
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class OrderViewModel : StackViewModel() {
    /**
     * Fully qualified class name, used as the log tag.
     */
    val TAG = OrderViewModel::class.java.name

    /**
     * Current order. createOrder changes it in place, while loadOrder replaces it with the
     * server's copy.
     */
    val orderItem = MutableLiveData<OrderItem>()
    val specItem = MutableLiveData<SpecItem>()

    val fragPage = MutableLiveData<FragPage>()
    val actiPage = MutableLiveData<ActiPage>()

    fun createOrder(addressId: String?) {
        // Blocks a second submission while any request that set loading is still pending.
        if (loading.value == true) return
        val network = ZjzNetworkClient.instance(MyApplication.context)
            .create(ZjzHttpApi::class.java)
        val req = ZjzHttpApi.OrderReq()
        // Only present values go into the query map, so a null work_id or address id is left out
        // rather than sent empty.
        val params = HashMap<String, String>()
        orderItem.value?.work_id?.let { params.put("work_id", it) }
        addressId?.let { params.put("address_id", it) }

        // Options are copied from the current order; they are all null if no order is set.
        req.type = orderItem.value?.order_type
        req.isCloth = orderItem.value?.is_cloth
        req.bgcolorIndex = orderItem.value?.bgcolor_index
        req.isSfExpress = orderItem.value?.is_sf_express
        req.plusPrint = orderItem.value?.plus_print
        loading.value = true

        val resp = network.postOrder(params, req)
        // On Android, Retrofit runs these callbacks on the main thread, which is why the LiveData
        // fields can be written with value.
        resp.enqueue(object : Callback<OrderItem> {
            override fun onFailure(call: Call<OrderItem>, t: Throwable) {
                loading.value = false
                Log.e(TAG, t.message ?: "unknown")
                toast.value = t.message
                t.printStackTrace()
            }

            override fun onResponse(
                call: Call<OrderItem>,
                response: Response<OrderItem>
            ) {
                loading.value = false
                if (!response.isSuccessful) {
                    // An error reads as code plus message, for example 500 with an empty message
                    // gives "500,未知错误".
                    val errmsg = response.message() ?: "未知错误"
                    toast.value =
                        String.format("%d,%s", response.code(), errmsg.ifEmpty { "未知错误" })
                    return
                }
                val item = response.body()
                Log.i(TAG, item.toString())
                if (item != null) {
                    // Only id, state and trade number are taken from the response, so the locally
                    // chosen options survive. postValue of the same object re-notifies observers.
                    // If no order is set, nothing is updated but the page still moves to PAY.
                    orderItem.value?.id = item.id
                    orderItem.value?.state = OrderItem.State.CREATED.name
                    item.trade_no?.let { orderItem.value?.trade_no = it }
                    orderItem.postValue(orderItem.value)
                    fragPage.value = FragPage.PAY
                }
            }
        })
    }

    fun alipay(context: Activity) {
        if (loading.value == true) {
            return
        }
        loading.value = true
        // The order id is stored in the session before the request so that later screens can find
        // this order.
        SessionData.orderId = orderItem.value?.id

        val network = ZjzNetworkClient.instance(MyApplication.context).api
        val params = java.util.HashMap<String, String>()
        // Requires a trade number from createOrder; the !! throws if it is missing.
        params["trade_no"] = orderItem.value?.trade_no!!
        val resp: Call<String> = network.alipayApp(params)
        val cb: Callback<String> = object : Callback<String> {
            override fun onFailure(call: Call<String>, t: Throwable) {
                loading.value = false
                toast.value = t.message
            }

            override fun onResponse(
                call: Call<String>,
                response: Response<String>
            ) {
                loading.value = false
                val payInfo = response.body()
                // An error status or an empty answer carries no order info, so payment does not start.
                if (!response.isSuccessful || payInfo == null) {
                    toast.value = String.format("%d,%s", response.code(), response.message())
                    return
                }

                // A Handler created without a looper binds to the calling thread, which here is
                // the main thread. The payment result is therefore handled on the main thread.
                val mHandler = object : Handler() {
                    override fun handleMessage(msg: Message) {
                        when (msg.what) {
                            OrderFragment.SDK_PAY_FLAG -> {
                                // payV2 returns a string map, which travels through msg.obj and is
                                // cast back here.
                                @Suppress("UNCHECKED_CAST") val payresult =
                                    msg.obj as Map<String?, String?>
                                //对于支付结果，请商户依赖服务端的异步通知结果。同步通知结果，仅作为支付结束的通知。
                                val alipay = AlipayResult(payresult)
                                val resultInfo = alipay.result // 同步返回需要验证的信息
                                // resultStatus 为9000则代表支付成功
                                if (TextUtils.equals(alipay.resultStatus, "9000")) {
                                    // 该笔订单是否真实支付成功，需要依赖服务端的异步通知。
                                    actiPage.value = ActiPage.PayTrans
                                } else {
                                    // 该笔订单真实的支付结果，需要依赖服务端的异步通知。
                                    toast.value = "支付失败！"
                                }
                            }
                        }
                    }
                }

                // payV2 blocks until the payment UI finishes, so it runs on its own thread and
                // hands its result back through mHandler tagged with SDK_PAY_FLAG.
                val payRunnable = Runnable {
                    val alipay = PayTask(context)
                    val result = alipay.payV2(payInfo, true)
                    val msg = Message()
                    msg.what = OrderFragment.SDK_PAY_FLAG
                    msg.obj = result
                    mHandler.sendMessage(msg)
                }

                Thread(payRunnable).start()
            }
        }
        resp.enqueue(cb)
    }

    fun wechatPay() {
        if (loading.value == true) {
            return
        }
        loading.value = true
        // As with Alipay, the order id is saved for the session before the request is sent.
        SessionData.orderId = orderItem.value?.id
        val network = ZjzNetworkClient.instance(MyApplication.context).api
        val params = HashMap<String, String>()
        // Same precondition as alipay: the trade number must already be set.
        params["trade_no"] = orderItem.value?.trade_no!!
        val resp = network.wechatPayApp(params)
        resp.enqueue(object : Callback<Map<String, String>> {
            override fun onFailure(call: Call<Map<String, String>>, t: Throwable) {
                loading.value = false
                toast.value = t.message
            }

            override fun onResponse(call: Call<Map<String, String>>, response: Response<Map<String, String>>) {
                loading.value = false
                val payreq = response.body()
                // The payment request is posted to the application's main looper.
                val mainLooper: Looper = MyApplication.context.mainLooper
                val handler = Handler(mainLooper)
                handler.post(Runnable {
                    // A null body ends the flow silently, with no toast.
                    if (payreq != null) {
                        val msgApi = MyApplication._api
                        // MyApplication._api must be set. A missing WeChat app or a low supported
                        // API level is only logged, and the user sees nothing.
                        if (!msgApi!!.isWXAppInstalled) {
                            Log.d("weixinPay", "未安装微信")
                            return@Runnable
                        }
                        if (msgApi.wxAppSupportAPI < 31) {
                            Log.d("weixinPay", "版本不支持")
                            return@Runnable
                        }
                        // Each PayReq field is read by its key from the server map. A missing key
                        // leaves that field null.
                        val req = PayReq()
                        req.appId = payreq.get("appId")
                        req.partnerId = payreq.get("partnerId")
                        req.prepayId = payreq.get("prepayId")
                        req.packageValue = payreq.get("packageValue")
                        req.nonceStr = payreq.get("nonceStr")
                        req.timeStamp = payreq.get("timeStamp")
                        req.sign = payreq.get("sign")
                        // sendReq reports whether the request was handed to WeChat; here that
                        // result is only printed.
                        val tmp = msgApi.sendReq(req)
                        println("tmp:$tmp")
                    }
                })
            }
        })
    }

    /**
     * Unlike the payment calls, this does not check loading first, and it sends a null trade
     * number if there is none.
     */
    fun takePhoto() {
        val params = HashMap<String, String?>()
        params["trade_no"] = orderItem.value?.trade_no
        loading.value = true
        val network = ZjzNetworkClient.instance(MyApplication.context).api
        val resp = network.takePhoto(params)
        resp.enqueue(object : Callback<RpcResp<Map<String, String>>> {
            override fun onResponse(call: Call<RpcResp<Map<String, String>>>, response: Response<RpcResp<Map<String, String>>>) {
                val body = response.body()
                loading.value = false
                // Only a parsed body with code 200 counts as success. Anything else shows the same
                // image error toast.
                if (body == null || body.code != 200) {
                    toast.value = "获取图片错误！"
                    return
                }
                // Waits 1000 ms and then reloads the order, so orderItem shows the state the
                // server now holds.
                Handler().postDelayed(object : Runnable {
                    override fun run() {
                        loadOrder()
                    }
                }, 1000)
            }

            override fun onFailure(call: Call<RpcResp<Map<String, String>>>, t: Throwable) {
                Log.e(TAG, t.message ?: "unknown")
                t.printStackTrace()
                toast.value = t.message
                loading.value = false
            }
        })
    }

    fun loadOrder() {
        val network = ZjzNetworkClient.instance(MyApplication.context)
            .create(ZjzHttpApi::class.java)
        loading.value = true
        // Requires the order id set by createOrder; the !! throws when it is null.
        val resp = network.getOrder(orderItem.value?.id!!)
        resp.enqueue(object : Callback<OrderItem> {
            override fun onResponse(call: Call<OrderItem>, response: Response<OrderItem>) {
                loading.value = false
                // A failed or empty response keeps the current order and shows the status.
                if (!response.isSuccessful || response.body() == null) {
                    toast.value = String.format("%d,%s", response.code(), response.message())
                    return
                }
                // Replaces the whole order object with the server's version, unlike createOrder,
                // which patches fields.
                orderItem.postValue(response.body())
            }

            override fun onFailure(call: Call<OrderItem>, t: Throwable) {
                loading.value = false
                toast.value = t.message
            }
        })
    }

    /**
     * Fragment pages for the order flow. In this class only PAY is set, after an order is created.
     */
    enum class FragPage {
        ORDER, PAY, TAKE
    }

    /**
     * Activity-level destination. PayTrans is emitted when Alipay reports success.
     */
    enum class ActiPage {
        PayTrans
    }
}
