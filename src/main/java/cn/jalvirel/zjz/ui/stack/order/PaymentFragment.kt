/*
 * Shows the order total for the order held in an activity-scoped OrderViewModel and starts payment
 * through that model. Once the view exists, it observes orderItem and refills the total each time
 * the item changes. The submit button reads the checked radio button and calls alipay or
 * wechatPay. gotoTake puts the order's trade number and made URLs into the arguments
 * TakeElecFragment reads and navigates to that destination.
 */
package cn.jalvirel.zjz.ui.stack.order

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController
import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.data.BizDataProvider
import cn.jalvirel.zjz.model.OrderItem
import com.google.android.material.button.MaterialButton

class PaymentFragment : Fragment() {

    lateinit var viewModel: OrderViewModel
    val TAG = "javaClass"

    companion object {
        val ARG_TRADE_NO = "trade_no"
        val ARG_ORDER_ID = "order_id"
        val ARG_COST = "cost"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to the activity, so this page and TakeElecFragment read and write the same
        // orderItem; it must be set here before onViewCreated observes it.
        viewModel = ViewModelProvider(requireActivity()).get(OrderViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_payment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        viewModel.orderItem.observe(viewLifecycleOwner, Observer<OrderItem> {

            // order_type must be the name of a Type constant and is_sf_express must be non-null,
            // otherwise this line throws; a missing is_cloth counts as false.
            val info = BizDataProvider.info(OrderItem.Type.valueOf(viewModel.orderItem.value?.order_type!!), viewModel.orderItem.value?.is_cloth ?: false, it.is_sf_express!!)
            // Each extra print adds 5 to the looked-up price: a price of 20.0 with plus_print 2
            // shows 合计：¥ 30.00 元.
            requireView().findViewById<TextView>(R.id.order_price).text = "合计：¥ %.2f 元".format(info?.price?.plus(it.plus_print!! * 5));
        })


        val paymentSubmit = requireView().findViewById<MaterialButton>(R.id.payment_submit)
        paymentSubmit.setOnClickListener {
            val paymentGroup = requireView().findViewById<RadioGroup>(R.id.payment_group)
            // With neither payment button checked, the tap does nothing.
            if (paymentGroup.checkedRadioButtonId == R.id.payment_alipay) {
                viewModel.alipay(requireActivity())
            } else if(paymentGroup.checkedRadioButtonId == R.id.payment_wechat_pay) {
                viewModel.wechatPay()
            }
        }

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        Log.i(TAG, "===== save instance state")

        outState.putBundle("bundle", arguments)
    }

    fun gotoTake(orderItem: OrderItem) {
        val bundle = Bundle()
        bundle.putString(TakeElecFragment.ARG_TRADE_NO, orderItem.trade_no)
        bundle.putString(TakeElecFragment.ARG_MADE_ELEC_URL, orderItem.made_elec_url)
        bundle.putString(TakeElecFragment.ARG_MADE_PRINT_URL, orderItem.made_print_url)

        findNavController().navigate(R.id.navigation_take_elec, bundle)
    }

}
