/*
 * Shows an electronic ID-photo order and lets the user confirm it, pay for it or move on to the
 * take step. onCreate reads a serialized OrderItem from the arguments, looks up its spec through
 * WorkConfigProvider and passes its trade number to the activity-scoped OrderViewModel.
 * onViewCreated fills in the background swatch, title, pixel size and preview, then wires the
 * buttons. flushState shows or hides the bottom controls according to the order's state string,
 * and flushPrice writes the totals from BizDataProvider. Because the view model belongs to the
 * activity, a tradeNo change made elsewhere in that activity re-runs flushState here.
 */
package com.garsalin.zjz_android.ui.stack.order

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.lifecycle.ViewModelProvider

import com.google.android.material.button.MaterialButton
import com.squareup.picasso.Picasso
import com.garsalin.zjz_android.R
import com.garsalin.zjz_android.data.BizDataProvider
import com.garsalin.zjz_android.data.WorkConfigProvider
import com.garsalin.zjz_android.model.OrderItem
import com.garsalin.zjz_android.model.SpecItem
import com.garsalin.zjz_android.util.BgcolorShape

/**
 * 电子照订单
 */
class ElecOrderFragment : OrderFragment() {

    /**
     * The receiver ElecOrderFragment here resolves to the companion object, so the tag is the
     * companion's class name.
     */
    override val TAG: String = ElecOrderFragment.javaClass.name

    /**
     * Stays null when there is no order or the order has no spec_key.
     */
    private var specDetail: SpecItem? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model is scoped to the activity, so other fragments of the same activity share
        // it. It must be assigned before the arguments are read, because setTradeNo below uses it.
        viewModel = ViewModelProvider(requireActivity())[OrderViewModel::class.java]

        // Arguments, when present, may carry a serialized OrderItem under ARG_ORDER.
        arguments?.let {
            (it.getSerializable(ARG_ORDER) as OrderItem?)?.also { order ->
                orderItem = order
                order.spec_key?.also { key ->
                    specDetail = WorkConfigProvider.instance(requireContext()).specDetail(key)
                }
                order.trade_no?.also { trade_no ->
                    viewModel.setTradeNo(trade_no)
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_order_elec, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // bgcolor_index is used directly as a list index, so it must fall within bgcolors() or the
        // lookup throws.
        orderItem?.also { order ->
            order?.bgcolor_index?.also { bc_index ->
                WorkConfigProvider.instance(requireContext()).bgcolors().apply {
                    this[bc_index].let {
                        val order_save_bgcolor: View =
                            requireView().findViewById(R.id.order_save_bgcolor) as View
                        BgcolorShape.customBgcolor(order_save_bgcolor, it.start_color, it.enc_color)
                    }
                }
            }
        }

        // Runs before the click listeners are wired. With a null state, only the confirm button is
        // made visible.
        flushState(orderItem?.state)

        // Only ELEC orders show the spec card. For example, a spec of 295 by 413 pixels makes the
        // pixel line read "295 x 413 px".
        if (OrderItem.Type.ELEC.name == orderItem?.order_type) {
            val order_elec_title: TextView =
                requireView().findViewById(R.id.order_elec_title) as TextView
            order_elec_title.text = String.format("电子版%s证件照", specDetail?.spec_name)

            val order_elec_pixel: TextView =
                requireView().findViewById(R.id.order_elec_pixel) as TextView
            order_elec_pixel.text =
                String.format("%d x %d px", specDetail?.width_px, specDetail?.height_px)

            val order_elec_option: CardView =
                requireView().findViewById(R.id.order_elec_option) as CardView
            order_elec_option.visibility = View.VISIBLE
        } else {
            val order_elec_option: CardView =
                requireView().findViewById(R.id.order_elec_option) as CardView
            order_elec_option.visibility = View.GONE
        }

        val order_take_item: LinearLayout =
            requireView().findViewById(R.id.order_take_item) as LinearLayout
        order_take_item.setOnClickListener {
            gotoTake()
        }

        val order_confirm: Button = requireView().findViewById(R.id.order_confirm) as Button
        order_confirm.setOnClickListener {
            // Once the order is created, the state is set to PAID locally, the UI is refreshed and
            // the user goes to the take step. orderItem must be non-null here or the `!!` throws.
            createOrder(null) {
                orderItem!!.state = OrderItem.State.PAID.name
                flushState(orderItem!!.state)
                gotoTake()
            }
        }


        val order_pay: MaterialButton = requireView().findViewById(R.id.order_pay) as MaterialButton
        order_pay.setOnClickListener {
            pay {
                gotoTake()
            }
        }

        // Prefer the finished photo, fall back to the watermarked one
        orderItem?.made_elec_url?.also {
            val order_marked_photo: ImageView =
                requireView().findViewById(R.id.order_marked_photo) as ImageView
            Picasso.get().load(it).into(order_marked_photo)
        } ?: run {
            orderItem?.marked_elec_url?.also {
                val order_marked_photo: ImageView =
                    requireView().findViewById(R.id.order_marked_photo) as ImageView
                Picasso.get().load(it).into(order_marked_photo)
            }
        }

        // Bound to the view lifecycle, so the observer is dropped when the view is destroyed. Each
        // tradeNo value re-applies the current order state rather than reading anything from the
        // trade number itself.
        viewModel.tradeNo.observe(getViewLifecycleOwner()) {
            flushState(orderItem!!.state)
        }
        flushPrice()
    }

    /**
     * The price is looked up by type ELEC, the cloth flag (null counts as false) and the express
     * value held in the view model. A price of 12.5 shows as "合计：¥ 12.50 元".
     */
    fun flushPrice() {
        var biz = BizDataProvider.info(
            OrderItem.Type.ELEC,
            orderItem?.is_cloth ?: false,
            viewModel.sfExpressValue
        )

        // 设置底部价格
        val order_price: TextView =
            requireView().findViewById(R.id.order_price) as TextView
        order_price.text =
            String.format("合计：¥ %.2f 元", biz?.price)

        // 支付信息
        val order_detail_key: TextView =
            requireView().findViewById(R.id.order_detail_key) as TextView
        order_detail_key.text = biz?.name

        val order_detail_value: TextView =
            requireView().findViewById(R.id.order_detail_value) as TextView
        order_detail_value.text =
            String.format("¥ %.2f 元", biz?.price)
    }

    /**
     * Null shows confirm; CREATED swaps confirm for pay; PAID and SHIPPED hide the bottom bar and
     * show the take card. Any other state leaves the views as they were, and no branch undoes
     * another branch's changes.
     */
    fun flushState(state: String?) {
        if (null == state) {
            val order_confirm = requireView().findViewById(R.id.order_confirm) as Button
            order_confirm.visibility = View.VISIBLE

        } else if (OrderItem.State.CREATED.name == state) {
            val order_confirm = requireView().findViewById(R.id.order_confirm) as Button
            order_confirm.visibility = View.GONE

            val order_pay =
                requireView().findViewById(R.id.order_pay) as MaterialButton
            order_pay.visibility = View.VISIBLE
        } else if (OrderItem.State.PAID.name == state) {
            val bottom_buton_bar: LinearLayout =
                requireView().findViewById(R.id.bottom_buton_bar) as LinearLayout
            bottom_buton_bar.visibility = View.GONE

            val order_take_option: CardView =
                requireView().findViewById(R.id.order_take_option) as CardView
            order_take_option.visibility = View.VISIBLE
        } else if (OrderItem.State.SHIPPED.name == state
        ) {
            val bottom_buton_bar: LinearLayout =
                requireView().findViewById(R.id.bottom_buton_bar) as LinearLayout
            bottom_buton_bar.visibility = View.GONE

            val order_take_option: CardView =
                requireView().findViewById(R.id.order_take_option) as CardView
            order_take_option.visibility = View.VISIBLE
        }
    }

    companion object {
        val SDK_PAY_FLAG = 300
        /**
         * The bundle key under which onCreate expects the serialized OrderItem.
         */
        val ARG_ORDER = "order"

        @JvmStatic
        fun newInstance() =
            ElecOrderFragment().apply {
                arguments = Bundle().apply {

                }
            }
    }
}
