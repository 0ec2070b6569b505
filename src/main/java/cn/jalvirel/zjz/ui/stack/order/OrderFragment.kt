/*
 * Drives an order through creation, Alipay payment and server confirmation. createOrder posts the
 * order's work, address and options, copies the returned id and trade number into orderItem, then
 * calls pay. pay fetches an order string, runs the Alipay SDK on a background thread and, on
 * status "9000", calls getOrder to check that the server marks the order PAID. All three requests
 * share the loading flag and the single waitingDialog: each sets loading before its call and
 * clears it in its callbacks, and createOrder and pay return early while it is set. orderItem is
 * lateinit, so onCreate must find an order under ARG_ORDER before any request runs.
 */
package cn.jalvirel.zjz.ui.stack.order

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import com.alipay.sdk.app.PayTask
import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.data.WorkConfigProvider
import cn.jalvirel.zjz.model.OrderItem
import cn.jalvirel.zjz.network.ZjzHttpApi
import cn.jalvirel.zjz.network.ZjzNetworkClient
import cn.jalvirel.zjz.util.WaitingDialog
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

open class OrderFragment : Fragment() {
    companion object {
        /**
         * What value in a Message marks it as an Alipay result, so the handler built in pay only
         * reacts to messages carrying it.
         */
        val SDK_PAY_FLAG = 300
        /**
         * Bundle key under which onCreate expects a Serializable OrderItem.
         */
        val ARG_ORDER = "order"
    }

    /**
     * True while a request from this fragment is in flight; createOrder and pay ignore calls made
     * while it is set.
     */
    var loading = false
    /**
     * Set in onCreate from the arguments, and replaced in pay once the server confirms payment;
     * reading it before it is set throws.
     */
    lateinit var orderItem: OrderItem
    /**
     * Scoped to the host activity, so every fragment of that activity shares the same spec and
     * order values.
     */
    lateinit var viewModel: OrderViewModel
    open val TAG: String = OrderFragment.javaClass.name
    /**
     * One dialog instance, shown before the createOrder and pay requests and dismissed in their
     * callbacks.
     */
    var waitingDialog = WaitingDialog()

    /**
     * The order handed in under ARG_ORDER fills the activity's view model once, with its spec.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(OrderViewModel::class.java)
        (arguments?.getSerializable(ARG_ORDER) as OrderItem?)?.let { order ->
            orderItem = order
            // Only the first fragment to load an order fills the shared values; later fragments
            // still set their own orderItem but leave the view model as it is, so the two can
            // differ.
            if (viewModel.orderItem.value == null) {
                // A null spec_key leaves the spec null rather than looking anything up.
                viewModel.specItem.value =
                    order.spec_key?.let { WorkConfigProvider.instance(requireContext()).specDetail(it) }
                viewModel.orderItem.value = order
            }
        }
    }


    /** addressId: 送货地址 id
     *
     */
    fun createOrder(addressId: String?, createCallback: (Any) -> Unit) {
        // Returns at once while another request is running, and marks its own request as running.
        if (loading) return
        val api = ZjzNetworkClient.instance(requireContext()).create(ZjzHttpApi::class.java)
        val req = ZjzHttpApi.OrderReq()
        val params = HashMap<String, String>()
        // Only non-null identifiers go into the map, so a null work_id or addressId is left out
        // instead of sent empty.
        orderItem.work_id?.let {
            params["work_id"] = it
        }
        addressId?.let {
            params["address_id"] = it
        }
        // Order options travel in the request body, while the identifiers above go in the
        // parameter map.
        req.type = orderItem.order_type
        req.isCloth = orderItem.is_cloth
        req.bgcolorIndex = orderItem.bgcolor_index

        req.isSfExpress = orderItem.is_sf_express
        req.plusPrint = orderItem.plus_print

        waitingDialog.show(parentFragmentManager, null)
        loading = true
        api.postOrder(params, req)
            .enqueue(object : Callback<OrderItem> {
                override fun onResponse(call: Call<OrderItem>, response: Response<OrderItem>) {
                    waitingDialog.dismiss()
                    loading = false

                    if (!response.isSuccessful()) {
                        // An empty status message is replaced by fixed text, so a 500 reply with
                        // no message still shows as "500," followed by that text.
                        val msg = if (response.message().isNullOrEmpty()) {
                            "未知错误"
                        } else { response.message() }
                        Toast.makeText(
                            requireContext(),
                            String.format("%d,%s", response.code(), msg),
                            Toast.LENGTH_LONG
                        ).show()
                        return
                    }

                    val item = response.body()
                    Log.i(TAG, item.toString())
                    // A successful reply with no body ends here with no toast, and createCallback
                    // is never called.
                    item?.let {
                        orderItem.id = it.id
                        // The state is set locally to CREATED rather than read from the reply.
                        orderItem.state = OrderItem.State.CREATED.name
                        it.trade_no?.let { orderItem.trade_no = it }
                        // loading is already false here, so pay can start; createCallback only
                        // runs if pay later reports a confirmed payment.
                        pay { createCallback("") }
                    }
                }

                override fun onFailure(call: Call<OrderItem>, t: Throwable) {
                    waitingDialog.dismiss()
                    loading = false
                    Log.e(TAG, t.message ?: "unknown")
                    Toast.makeText(
                        requireContext(),
                        t.message,
                        Toast.LENGTH_LONG,
                    ).show()
                    t.printStackTrace()
                }
            })
    }


    fun pay(callback: (Any) -> Unit) {
        if (loading) return
        waitingDialog.show(parentFragmentManager, null)
        loading = true

        // The service comes from the client's api property here, not from create as in
        // createOrder.
        val api = ZjzNetworkClient.instance(requireContext()).api
        val params = HashMap<String, String>()
        // Needs a trade number already on the order; createOrder stores it before calling
        // pay, and a missing one throws here.
        params["trade_no"] = orderItem.trade_no!!
        api.alipayApp(params).enqueue(object : Callback<String> {
            override fun onResponse(call: Call<String>, response: Response<String>) {
                waitingDialog.dismiss()
                loading = false
                val orderInfo = response.body()
                // An error status or an empty answer carries no order info, so payment does not start.
                if (!response.isSuccessful || orderInfo == null) {
                    Toast.makeText(requireContext(), String.format("%d,%s", response.code(), response.message()), Toast.LENGTH_LONG).show()
                    return
                }
                // A Handler built without a Looper uses the looper of the thread running this
                // callback, so handleMessage runs there and not on the payment thread.
                val mHandler = object : Handler() {
                    override fun handleMessage(msg: Message) {
                        if (msg.what == SDK_PAY_FLAG) {
                            // payV2's result map is wrapped so its resultStatus can be compared.
                            val payResult = AlipayResult(msg.obj as Map<String?, String?>)
                            // Only "9000" counts as success; any other status shows the failure
                            // toast and the callback is never invoked.
                            if (TextUtils.equals(payResult.resultStatus, "9000")) {
                                Toast.makeText(
                                    requireContext(),
                                    "支付成功！正在确认结果..",
                                    Toast.LENGTH_SHORT
                                ).show()

                                // 确认支付成功
                                getOrder(orderItem.id!!) { order ->
                                    if (OrderItem.State.PAID.name == order!!.state) {
                                        // The server's copy, with PAID state, replaces the local
                                        // order before the caller is told of success.
                                        orderItem = order
                                        callback(true)
                                    } else {
                                        Toast.makeText(
                                            requireContext(),
                                            "支付确认有延迟，请稍后在首页订单中查看！",
                                            Toast.LENGTH_LONG,
                                        ).show()
                                        // When the server has not yet marked the order paid, the
                                        // user is sent home instead of calling the callback.
                                        findNavController().navigate(R.id.navigation_home, null)
                                    }
                                }
                            } else {
                                // 判断resultStatus 为非"9000"则代表可能支付失败
                                Toast.makeText(
                                    requireContext(), "支付失败！", Toast.LENGTH_LONG
                                ).show()
                            }
                        }
                    }
                }
                // 在后台线程调起支付，结果通过 mHandler 回到主线程
                Thread {
                    // payV2 runs until the SDK returns a result, which is why it runs on this
                    // thread and hands its result to mHandler.
                    val alipay = PayTask(requireActivity())
                    val result: Map<String, String> = alipay.payV2(orderInfo, true)
                    val msg = Message()
                    msg.what = SDK_PAY_FLAG
                    msg.obj = result
                    mHandler.sendMessage(msg)
                }.start()
            }

            override fun onFailure(call: Call<String>, t: Throwable) {
                waitingDialog.dismiss()
                // A failure resets the dialog and flag and shows the error; callback is not invoked.
                loading = false
                Toast.makeText(requireContext(), t.message, Toast.LENGTH_LONG).show()
            }
        })
    }


    /** 获取订单
     * @param id 订单 id
     */
    fun getOrder(id: Long, callback: (order: OrderItem?) -> Unit) {
        // Unlike createOrder and pay, this does not check loading or show the dialog; it dismisses
        // the dialog that pay showed earlier.
        loading = true
        ZjzNetworkClient.instance(requireContext()).api.getOrder(id)
            .enqueue(object : Callback<OrderItem> {
                override fun onResponse(
                    call: Call<OrderItem>,
                    response: Response<OrderItem>,
                ) {
                    waitingDialog.dismiss()
                    loading = false
                    if (!response.isSuccessful()) {
                        Toast.makeText(requireContext(), response.message(), Toast.LENGTH_LONG)
                            .show()
                        return
                    }
                    // A successful reply with an empty body reaches the callback as null.
                    val order = response.body()
                    callback(order)
                }

                override fun onFailure(call: Call<OrderItem>, t: Throwable) {
                    loading = false
                    Log.e(TAG, t.message ?: "unknown")
                    t.printStackTrace()
                    Toast.makeText(
                        requireContext(),
                        t.message,
                        Toast.LENGTH_LONG,
                    ).show()
                }

            })
    }


    /**
     * Passes the trade number and both made URLs to the take screen; any of them may be null in
     * the bundle.
     */
    fun gotoTake() {
        var bundle = Bundle()
        bundle.putString(TakeElecFragment.ARG_TRADE_NO, orderItem.trade_no)
        bundle.putString(TakeElecFragment.ARG_MADE_ELEC_URL, orderItem.made_elec_url)
        bundle.putString(TakeElecFragment.ARG_MADE_PRINT_URL, orderItem.made_print_url)
        findNavController().navigate(R.id.navigation_take_elec, bundle)
    }
}
