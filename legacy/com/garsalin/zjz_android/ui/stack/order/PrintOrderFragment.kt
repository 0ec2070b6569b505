/*
 * Shows an ID-photo print order: onCreate reads a serialized OrderItem from the arguments, looks
 * up its print spec and copies its trade number, express choice and extra-print count into an
 * activity-scoped OrderViewModel. onViewCreated then fills the layout and wires the buttons, and
 * it relies on onCreate having already set the order and spec. The order's state string decides
 * which controls stay usable, and flushState applies it: once at view creation, again whenever the
 * view model's tradeNo emits, and after createOrder or pay succeed. The shipping address comes
 * either from the order or from a fragment result posted under AddressFragment's key. Prices are
 * recomputed from BizDataProvider each time the sfExpress or plusPrint LiveData emits.
 */
package com.garsalin.zjz_android.ui.stack.order

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.fragment.app.setFragmentResultListener
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.navigation.fragment.findNavController

import com.google.android.material.button.MaterialButton
import com.google.android.material.radiobutton.MaterialRadioButton
import com.squareup.picasso.Picasso
import com.garsalin.zjz_android.R
import com.garsalin.zjz_android.data.BizDataProvider
import com.garsalin.zjz_android.data.WorkConfigProvider
import com.garsalin.zjz_android.model.AddressModel
import com.garsalin.zjz_android.model.BgcolorItem
import com.garsalin.zjz_android.model.OrderItem
import com.garsalin.zjz_android.model.SpecItem

/**
 * Builds on OrderFragment, using its orderItem, viewModel, loading flag, createOrder and pay, and
 * adds the print layout, address handling, express choice and extra-print counter.
 */
class PrintOrderFragment : OrderFragment() {

    override val TAG: String = OrderFragment.javaClass.name


    /**
     * Found from the order's spec_key in onCreate; stays null when the order has none, and the
     * title, size and dpi texts are then formatted with null values.
     */
    private var specDetail: SpecItem? = null

    /**
     * Starts from the order's own address and is replaced by any address returned from
     * AddressFragment; the confirm button refuses to create an order while this is null and passes
     * its id to createOrder.
     */
    private var address: AddressModel? = null
    private var expressView : View? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoping the provider to the activity gives every fragment in that activity the same
        // OrderViewModel, so the values stored here are still there when the user comes back from
        // the address screen.
        val viewModel: OrderViewModel = ViewModelProvider(requireActivity()).get(
            OrderViewModel::class.java
        )
        setViewModel(viewModel)

        arguments?.let {
            // ARG_ORDER may hold a serialized OrderItem; without one (as from newInstance) the rest
            // is skipped.
            val orderItem = it.getSerializable(ARG_ORDER) as OrderItem? ?: return@let

            setOrderItem(orderItem)

            orderItem.spec_key?.let { specKey ->
                specDetail = WorkConfigProvider.instance(requireContext())
                    .specDetail(specKey)
            }

            // Storing the saved trade number, express flag and extra-print count in the view model
            // means the observers registered in onViewCreated receive them on attach, so an
            // existing order shows its stored choices and prices.
            orderItem.trade_no?.let { tradeNo ->
                viewModel.setTradeNo(tradeNo)
            }
            orderItem.is_sf_express?.let { sfExpress ->
                viewModel.setSfExpress(sfExpress)
            }
            orderItem.plus_print?.let { plusPrint ->
                viewModel.setPlusPrint(plusPrint)
            }
            orderItem.address?.let { orderAddress ->
                address = orderAddress
            }
            // This listener is registered only when the arguments carry an order. The result
            // bundle holds the chosen AddressModel, and the address text view is updated directly
            // because the view exists by the time results are delivered.
            setFragmentResultListener(AddressFragment.ARG_RESULT) { requestCode: String, bundle: Bundle ->
                address = bundle.getSerializable(AddressFragment.ARG_ADDRESS) as AddressModel
                if (address != null) {

                    val addrDetail = requireView().findViewById<TextView>(R.id.address_info)
                    // Three lines of text: name and mobile separated by four spaces, then
                    // province, city and area run together, then the street address; for example
                    // "N    M\nPCA\nS".
                    addrDetail.text = "%s    %s\n%s%s%s\n%s".format(
                            address!!.name,
                            address!!.mobile,
                            address!!.province,
                            address!!.city,
                            address!!.area,
                            address!!.address
                        )
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        return inflater.inflate(R.layout.fragment_order_print, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)


        var bgColorItem: BgcolorItem? = null
        if (orderItem?.bgcolor_index != null) {
            bgColorItem = WorkConfigProvider.instance(requireContext()).bgcolors()
                .get(orderItem?.bgcolor_index!!)
        }

        // Applied first, so the state-based visibility and enabled flags are set before the rest
        // of the setup adds listeners.
        flushState(orderItem?.state)






        // Only PRINT orders show the address and print-option cards, and all other types hide
        // both. The size text comes from the spec, so a 35 by 45 spec reads "35 x 45 mm".
        if (OrderItem.Type.PRINT.name == orderItem?.order_type) {
            requireView().findViewById<TextView>(R.id.order_print_title).text =
                String.format("冲印%s证件照", specDetail?.spec_name)
            requireView().findViewById<TextView>(R.id.order_print_size).let {
                if (it != null) {
                    it.text = String.format(
                        "%d x %d mm",
                        specDetail?.width_mm,
                        specDetail?.height_mm
                    )
                }
            }
            requireView().findViewById<TextView>(R.id.order_print_dpi).let {
                if (it != null) {
                    it.text = String.format("%d dpi", specDetail?.dpi)
                }
            }

            // Fills in the address that came with the order; a later address result overwrites the
            // same text view.
            if (address != null) {
                val addrDetail = requireView().findViewById<TextView>(R.id.address_info)
                addrDetail.text = "%s    %s\n%s%s%s\n%s".format(
                    address!!.name,
                    address!!.mobile,
                    address!!.province,
                    address!!.city,
                    address!!.area,
                    address!!.address
                )
            }
            requireView().findViewById<CardView>(R.id.order_print_address).visibility = View.VISIBLE
            requireView().findViewById<CardView>(R.id.order_print_option).visibility = View.VISIBLE

        } else {
            requireView().findViewById<CardView>(R.id.order_print_address).visibility = View.GONE
            requireView().findViewById<CardView>(R.id.order_print_option).visibility = View.GONE
        }





        // A null state means the order has not been submitted, so the express choice stays
        // editable. The two radio buttons live in separate RadioGroups, so each click clears the
        // other group by hand to keep exactly one checked, and writes the choice to the view
        // model, which reprices the order.
        if (orderItem?.state == null) {
            requireView().findViewById<MaterialRadioButton>(R.id.default_express_btn)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        requireView().findViewById<RadioGroup>(R.id.sf_express_option).clearCheck()
                        requireView().findViewById<RadioGroup>(R.id.default_express_option).check(cn.jalvirel.zjz.R.id.default_express_btn)
                        viewModel.setSfExpress(false)
                    }
                })
            requireView().findViewById<MaterialRadioButton>(R.id.sf_express_btn)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        requireView().findViewById<RadioGroup>(R.id.default_express_option).clearCheck()
                        requireView().findViewById<RadioGroup>(R.id.sf_express_option).check(cn.jalvirel.zjz.R.id.sf_express_btn)
                        viewModel.setSfExpress(true)
                    }
                })
        } else if (orderItem?.is_sf_express != null) {
            if (orderItem?.is_sf_express!!) {
                requireView().findViewById<RadioGroup>(R.id.default_express_option).clearCheck()
                requireView().findViewById<RadioGroup>(R.id.sf_express_option).check(cn.jalvirel.zjz.R.id.sf_express_btn)
            } else {
                requireView().findViewById<RadioGroup>(R.id.sf_express_option).clearCheck()
                requireView().findViewById<RadioGroup>(R.id.default_express_option).check(cn.jalvirel.zjz.R.id.default_express_btn)
            }
            requireView().findViewById<MaterialRadioButton>(R.id.default_express_btn).isEnabled =
                false
            requireView().findViewById<MaterialRadioButton>(R.id.sf_express_btn).isEnabled = false
        } else {
            requireView().findViewById<RadioGroup>(R.id.sf_express_option).clearCheck()
            requireView().findViewById<RadioGroup>(R.id.default_express_option)
                .check(cn.jalvirel.zjz.R.id.default_express_btn)
            requireView().findViewById<MaterialRadioButton>(R.id.default_express_btn).isEnabled =
                false
            requireView().findViewById<MaterialRadioButton>(R.id.sf_express_btn).isEnabled = false
        }

        expressView = view.findViewById<View>(R.id.express_item)

        // For any saved state except SHIPPED the address row is disabled. New and shipped orders
        // get a click handler instead.
        if (orderItem?.state != null && OrderItem.State.SHIPPED.name != (orderItem?.state ?: null)) {
            requireView().findViewById<LinearLayout>(R.id.address_item).isEnabled = false
        } else {
            requireView().findViewById<LinearLayout>(R.id.address_item)
                .setOnClickListener(object : View.OnClickListener {
                    override fun onClick(p0: View?) {
                        // The state is read when the click happens, not when the listener is set.
                        // A shipped order opens delivery tracking with its delivery id, while any
                        // other order opens the address picker, preselecting the order's address
                        // id when it has one.
                        if (OrderItem.State.SHIPPED.name == orderItem?.state) {
                            val args = Bundle()
                            if (orderItem?.delivery_id != null) {
                                args.putLong(DeliveryFragment.ARG_DELIVERY_ID, orderItem?.delivery_id!!)
                            }
                            findNavController().navigate(R.id.navigation_delivery, args)
                        } else {
                            val args = Bundle()
                            if (orderItem?.address_id != null) {
                                args.putString(AddressFragment.ARG_ADDRESS_ID, orderItem?.address_id)
                            }
                            findNavController()?.navigate(R.id.navigation_address, args)
                        }
                    }
                })
        }

        requireView().findViewById<Button>(R.id.order_confirm)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // Clicks are ignored while loading is true, and also while no address has been
                    // chosen, in which case a long toast asks for one.
                    if (loading) {
                        return;
                    }
                    if (address == null) {
                        Toast.makeText(requireContext(), "请填写收货地址！", Toast.LENGTH_LONG).show()
                        return
                    }
                    // When creation succeeds, the callback sets the local order state to PAID and
                    // reapplies flushState, which hides the bottom bar and locks the express,
                    // address and counter controls.
                    createOrder(address?.id) {
                        orderItem?.state = OrderItem.State.PAID.name
                        flushState(orderItem?.state)
                    }
                }
            })

        requireView().findViewById<MaterialButton>(R.id.order_pay)
            .setOnClickListener(object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    // After a successful payment the order is moved to PAID the same way as after
                    // confirmation.
                    pay() {
                        orderItem?.state = OrderItem.State.PAID.name
                        flushState(orderItem?.state)
                    }
                }
            })

        // The preview uses made_print_url when present, falls back to marked_print_url, and
        // otherwise keeps whatever the layout inflated.
        if (orderItem?.made_print_url != null) {
            Picasso.get().load(orderItem?.made_print_url)
                .into(requireView().findViewById<ImageView>(R.id.order_print_profile))
        } else if (orderItem != null && orderItem?.marked_print_url != null) {
            Picasso.get().load(orderItem?.marked_print_url)
                .into(requireView().findViewById<ImageView>(R.id.order_print_profile))
        }

        // The trade number value itself is not used here. A new value only triggers a refresh of
        // the controls for the current order state.
        viewModel.tradeNo.observe(viewLifecycleOwner, object : Observer<String> {
            override fun onChanged(t: String?) {
                flushState(orderItem?.state)
            }
        })
        viewModel.sfExpress.observe(viewLifecycleOwner, object : Observer<Boolean> {
            override fun onChanged(t: Boolean?) {

                // The price entry depends on the PRINT type, on is_cloth (false when null) and on
                // the current express choice. The total adds 5 per extra print, so a price of 20
                // with 2 extras shows a total of 30.00.
                val biz = BizDataProvider.info(
                    OrderItem.Type.PRINT,
                    orderItem?.is_cloth ?: false,
                    viewModel.sfExpressValue
                )


                requireView().findViewById<TextView>(R.id.order_price).text =
                    String.format("合计：¥ %.2f 元", biz?.price?.let { it + viewModel.plusPrintValue * 5 })
                requireView().findViewById<TextView>(R.id.order_detail_key).text =
                    biz?.name
                requireView().findViewById<TextView>(R.id.order_detail_value).text =
                    String.format("¥ %.2f 元", biz?.price)
            }
        })
        // Redraws the counter, its extra cost and the total. With t = 3 the extra cost reads "¥
        // 15.00 元" and the total is the base price plus 15. The base price is fetched again so the
        // current express choice is used.
        viewModel.plusPrint.observe(viewLifecycleOwner, object : Observer<Int> {
            override fun onChanged(t: Int?) {
                val biz = BizDataProvider.info(
                    OrderItem.Type.PRINT,
                    orderItem?.is_cloth ?: false,
                    viewModel.sfExpressValue
                )
                requireView().findViewById<TextView>(R.id.order_print_plus_value).text = t!!.toString()
                requireView().findViewById<TextView>(R.id.order_print_plus_cost).text =
                    String.format("¥ %.2f 元", t * 5.0f)
                requireView().findViewById<TextView>(R.id.order_price).text =
                    String.format("合计：¥ %.2f 元", biz?.price?.let { it + t * 5 })
            }
        })
        // Decrementing stops at zero, so the stored count is never negative. Incrementing has no
        // upper limit.
        requireView().findViewById<MaterialButton>(R.id.order_print_plus_dec_btn).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    var v = viewModel.plusPrintValue
                    v = v - 1
                    if (v < 0) {
                        v = 0
                    }
                    viewModel.setPlusPrint(v)
                }
            })
        requireView().findViewById<MaterialButton>(R.id.order_print_plus_add_btn).setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(p0: View?) {
                    var v = viewModel.plusPrintValue
                    v = v + 1

                    viewModel.setPlusPrint(v)
                }
            })
    }

    /**
     * Turns an order state string into control availability. With null only the confirm button is
     * shown. CREATED makes the express and address controls unclickable, swaps confirm for pay and
     * hides the counter buttons. PAID and SHIPPED both disable the express buttons and hide the
     * bottom bar and the counter, but SHIPPED re-enables the address row so it can open delivery
     * tracking. Any other value changes nothing. Because it uses requireView, it must only be
     * called while the fragment's view exists.
     */
    fun flushState(state: String?) {
        if (state == null) {
            requireView().findViewById<Button>(R.id.order_confirm).visibility = View.VISIBLE
        } else if (state == OrderItem.State.CREATED.name) {
            requireView().findViewById<MaterialRadioButton>(R.id.default_express_btn).isClickable =
                false
            requireView().findViewById<MaterialRadioButton>(R.id.sf_express_btn).isClickable = false
            requireView().findViewById<LinearLayout>(R.id.address_item).isClickable = false
            requireView().findViewById<Button>(R.id.order_confirm).visibility = View.GONE
            requireView().findViewById<MaterialButton>(R.id.order_pay).visibility = View.VISIBLE
            requireView().findViewById<MaterialButton>(R.id.order_print_plus_dec_btn).visibility =
                View.GONE
            requireView().findViewById<MaterialButton>(R.id.order_print_plus_add_btn).visibility =
                View.GONE

        } else if (state == OrderItem.State.PAID.name) {
            requireView().findViewById<MaterialRadioButton>(R.id.default_express_btn).isEnabled =
                false
            requireView().findViewById<MaterialRadioButton>(R.id.sf_express_btn).isEnabled = false
            requireView().findViewById<LinearLayout>(R.id.address_item).isEnabled = false
            requireView().findViewById<LinearLayout>(R.id.bottom_buton_bar).visibility = View.GONE
            requireView().findViewById<MaterialButton>(R.id.order_print_plus_dec_btn).visibility =
                View.GONE
            requireView().findViewById<MaterialButton>(R.id.order_print_plus_add_btn).visibility =
                View.GONE
        } else if (state == OrderItem.State.SHIPPED.name) {
            requireView().findViewById<MaterialRadioButton>(R.id.default_express_btn).isEnabled =
                false
            requireView().findViewById<MaterialRadioButton>(R.id.sf_express_btn).isEnabled = false
            requireView().findViewById<LinearLayout>(R.id.address_item).isEnabled = true
            requireView().findViewById<LinearLayout>(R.id.bottom_buton_bar).visibility = View.GONE
            requireView().findViewById<MaterialButton>(R.id.order_print_plus_dec_btn).visibility =
                View.GONE
            requireView().findViewById<MaterialButton>(R.id.order_print_plus_add_btn).visibility =
                View.GONE
        }
    }

    companion object {

        val SDK_PAY_FLAG = 300

        /**
         * Bundle key under which onCreate expects the serialized OrderItem.
         */
        val ARG_ORDER = "order"

        /**
         * Gives the fragment an empty argument bundle, so onCreate finds no order, looks up no
         * spec and registers no address result listener.
         */
        @JvmStatic
        fun newInstance(): PrintOrderFragment {

            return PrintOrderFragment().apply {
                arguments = Bundle().apply {
                }
            }
        }
    }

}
