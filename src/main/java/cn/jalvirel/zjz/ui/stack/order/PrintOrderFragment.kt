/*
 * Shows a photo print order and lets the user edit it, working on the inherited view model's
 * orderItem LiveData together with its specItem. The header, preview image and address-row
 * navigation are set once in onViewCreated. An orderItem observer redraws the price, express
 * choice, address text and which controls can be used. Each edit, whether an address returned from
 * the address screen, an express option or the extra print count, changes the current orderItem in
 * place and posts it back, so the observer runs again. A null state is an order that can still be
 * edited, and CREATED, PAYING, PAID and SHIPPED states lock the controls step by step.
 */
package cn.jalvirel.zjz.ui.stack.order

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RadioGroup
import android.widget.TextView
import androidx.fragment.app.setFragmentResultListener
import androidx.navigation.fragment.findNavController
import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.data.BizDataProvider
import cn.jalvirel.zjz.data.WorkConfigProvider
import cn.jalvirel.zjz.model.AddressModel
import cn.jalvirel.zjz.model.BgcolorItem
import cn.jalvirel.zjz.model.OrderItem
import com.google.android.material.button.MaterialButton
import com.google.android.material.radiobutton.MaterialRadioButton
import com.squareup.picasso.Picasso

class PrintOrderFragment: OrderFragment() {
    override val TAG = OrderFragment.javaClass.name

    /**
     * The result listener is registered in onCreate, so it belongs to the fragment's lifecycle,
     * not the view's. A result sent while this fragment is stopped is delivered once it is started
     * again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // local event
        setFragmentResultListener(AddressFragment.ARG_RESULT) { _, bundle ->
            viewModel.orderItem.value?.apply {
                // The bundle is expected to carry an AddressModel under ARG_ADDRESS. If orderItem
                // holds no value, the address is dropped.
                this.address = (bundle.getSerializable(AddressFragment.ARG_ADDRESS) as AddressModel)
            }
            // The same object is posted again because changing it in place does not notify
            // observers; the post makes the observer redraw the address text.
            viewModel.orderItem.postValue(viewModel.orderItem.value)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_order_print, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // process header
        viewModel.orderItem.value?.bgcolor_index?.apply {
            val bgcolor: BgcolorItem = WorkConfigProvider.instance(requireContext()).bgcolors()[this.toInt()]
        }
        requireView().findViewById<TextView>(R.id.order_print_title).apply {
            // If specItem has no value, Java's formatter prints the text "null" where the name
            // would go. The same applies to the size and dpi lines below.
            text = String.format("冲印%s证件照", viewModel.specItem.value?.spec_name)
        }
        requireView().findViewById<TextView>(R.id.order_print_size)?.apply {
            text = String.format(
                "%d x %d mm",
                viewModel.specItem.value?.width_mm,
                viewModel.specItem.value?.height_mm
            )
        }
        requireView().findViewById<TextView>(R.id.order_print_dpi)?.apply {
            text = String.format("%d dpi", viewModel.specItem.value?.dpi)
        }
        // The click handler is attached only when the state is null or SHIPPED at the time the
        // view is created. Its target is chosen at click time from the current state, and for any
        // other state the row is disabled.
        if (viewModel.orderItem.value?.state == null || OrderItem.State.SHIPPED.name == viewModel.orderItem.value?.state) {
            requireView().findViewById<LinearLayout>(R.id.address_item).setOnClickListener {
                if (OrderItem.State.SHIPPED.name == viewModel.orderItem.value?.state) {
                    findNavController().navigate(R.id.navigation_delivery, Bundle().apply {
                        // When delivery_id is null, the bundle is sent empty.
                        viewModel.orderItem.value?.delivery_id?.apply {
                            putLong(DeliveryFragment.ARG_DELIVERY_ID, this)
                        }
                    })
                } else {
                    findNavController().navigate(R.id.navigation_address, Bundle().apply {
                        // The current address_id, if there is one, is passed so the address screen
                        // can preselect it.
                        viewModel.orderItem.value?.address_id?.apply {
                            putString(AddressFragment.ARG_ADDRESS_ID, this)
                        }
                    })
                }
            }
        } else {
            requireView().findViewById<LinearLayout>(R.id.address_item).isEnabled = false
        }

        // process profile
        requireView().findViewById<Button>(R.id.order_confirm).setOnClickListener {
            // A null loading value counts as not loading. This check stops a second createOrder
            // while one is already running.
            if (true == viewModel.loading.value) {
                return@setOnClickListener
            }
            if (viewModel.orderItem.value?.address == null) {
                viewModel.toast.value = "请填写收货地址！"
                return@setOnClickListener
            }
            // Only the address id is passed. The express choice and extra prints stay on orderItem
            // inside the view model.
            viewModel.createOrder(viewModel.orderItem.value?.address?.id)
        }
        requireView().findViewById<MaterialButton>(R.id.order_pay).setOnClickListener {
            // Only switches the view model's page. The button is made visible in the CREATED
            // branch of the observer below.
            viewModel.fragPage.value = OrderViewModel.FragPage.PAY
        }
        // made_print_url takes precedence over marked_print_url. If both are null, the image keeps
        // its layout default, and it is not reloaded when orderItem changes later.
        if (null != viewModel.orderItem.value?.made_print_url) {
            Picasso.get().load(viewModel.orderItem.value!!.made_print_url)
                .into(requireView().findViewById<ImageView>(R.id.order_print_profile))
        } else if (null != viewModel.orderItem.value?.marked_print_url) {
            Picasso.get().load(viewModel.orderItem.value!!.marked_print_url)
                .into(requireView().findViewById<ImageView>(R.id.order_print_profile))
        }

        // observer
        viewModel.orderItem.observe(viewLifecycleOwner) { order ->
            // process menu info
            val biz = BizDataProvider.info(OrderItem.Type.PRINT, order.is_cloth ?: false, order.is_sf_express!!)
            // The price lookup depends on print type, the cloth flag (null counts as false) and
            // the express flag. The observer requires is_sf_express and plus_print to be non-null,
            // and if biz is null the texts show "null".
            requireView().findViewById<TextView>(R.id.order_detail_key).text = biz?.name
            requireView().findViewById<TextView>(R.id.order_detail_value).text =
                String.format("¥ %.2f 元", biz?.price)
            requireView().findViewById<TextView>(R.id.order_print_plus_value).text = order.plus_print.toString()
            requireView().findViewById<TextView>(R.id.order_print_plus_cost).text =
                String.format("¥ %.2f 元", order.plus_print!! * 5.0f)
            requireView().findViewById<TextView>(R.id.order_price).text = String.format(
                "合计：¥ %.2f 元",
                biz?.price?.let { it + order.plus_print!! * 5 }
            )

            // express
            if (null == order.state) {
                // The two buttons sit in separate RadioGroups, so each handler clears the other
                // group to keep exactly one option checked. The handlers are set again on every
                // observer run, and the new one replaces the old.
                requireView().findViewById<MaterialRadioButton>(R.id.default_express_btn).setOnClickListener {
                    requireView().findViewById<RadioGroup>(R.id.sf_express_option).clearCheck()
                    requireView().findViewById<RadioGroup>(R.id.default_express_option).check(R.id.default_express_btn)
                    viewModel.orderItem.value?.apply {
                        this.is_sf_express = false
                    }
                    // Posting runs the observer again, which repeats the BizDataProvider lookup
                    // with the new express flag and so updates the price.
                    viewModel.orderItem.postValue(viewModel.orderItem.value)
                }
                requireView().findViewById<MaterialRadioButton>(R.id.sf_express_btn).setOnClickListener {
                    requireView().findViewById<RadioGroup>(R.id.default_express_option).clearCheck()
                    requireView().findViewById<RadioGroup>(R.id.sf_express_option).check(R.id.sf_express_btn)
                    viewModel.orderItem.value?.apply {
                        this.is_sf_express = true
                    }
                    viewModel.orderItem.postValue(viewModel.orderItem.value)
                }
            } else {
                // For an order that has been placed, the stored choice is shown read-only, and a
                // null flag shows as the default option.
                if (null != viewModel.orderItem.value?.is_sf_express && viewModel.orderItem.value?.is_sf_express!!) {
                    requireView().findViewById<RadioGroup>(R.id.default_express_option).clearCheck()
                    requireView().findViewById<RadioGroup>(R.id.sf_express_option).check(R.id.sf_express_btn)
                } else {
                    requireView().findViewById<RadioGroup>(R.id.sf_express_option).clearCheck()
                    requireView().findViewById<RadioGroup>(R.id.default_express_option).check(R.id.default_express_btn)
                }
                requireView().findViewById<MaterialRadioButton>(R.id.default_express_btn).isEnabled = false
                requireView().findViewById<MaterialRadioButton>(R.id.sf_express_btn).isEnabled = false
            }

            // address
            order.address?.apply {
                // Produces three lines: name and mobile, then province, city and area joined
                // together, then the street address. The text is left unchanged while address is
                // null.
                requireView().findViewById<TextView>(R.id.address_info).text = String.format(
                    "%s    %s\n%s%s%s\n%s",
                    this.name,
                    this.mobile,
                    this.province,
                    this.city,
                    this.area,
                    this.address
                )
            }

            // disable
            if (null == order.state) {
                // A new order shows the price and confirm button and keeps every edit control
                // active.
                requireView().findViewById<TextView>(R.id.order_price).visibility = View.VISIBLE
                requireView().findViewById<Button>(R.id.order_confirm).visibility = View.VISIBLE
            } else if (OrderItem.State.CREATED.name == order.state) {
                // CREATED uses isClickable rather than isEnabled, so these controls look normal
                // but ignore taps; the extra-print buttons are hidden.
                requireView().findViewById<MaterialRadioButton>(R.id.default_express_btn).isClickable =
                    false
                requireView().findViewById<MaterialRadioButton>(R.id.sf_express_btn).isClickable = false
                requireView().findViewById<LinearLayout>(R.id.address_item).isClickable = false
                requireView().findViewById<TextView>(R.id.order_price).visibility = View.VISIBLE
                requireView().findViewById<MaterialButton>(R.id.order_pay).visibility = View.VISIBLE
                requireView().findViewById<MaterialButton>(R.id.order_print_plus_dec_btn).visibility =
                    View.GONE
                requireView().findViewById<MaterialButton>(R.id.order_print_plus_add_btn).visibility =
                    View.GONE
            } else if (OrderItem.State.PAYING.name == order.state) {
                // The PAYING and PAID branches differ only in the tip text. Both disable express
                // and address and hide the extra-print buttons.
                requireView().findViewById<MaterialRadioButton>(R.id.default_express_btn).isEnabled = false
                requireView().findViewById<MaterialRadioButton>(R.id.sf_express_btn).isEnabled = false
                requireView().findViewById<LinearLayout>(R.id.address_item).isEnabled = false
                requireView().findViewById<MaterialButton>(R.id.order_print_plus_dec_btn).visibility =
                    View.GONE
                requireView().findViewById<MaterialButton>(R.id.order_print_plus_add_btn).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.order_tips).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.order_tips)?.text = "支付确认中，请稍后查询！"
            } else if (OrderItem.State.PAID.name == order.state) {
                requireView().findViewById<MaterialRadioButton>(R.id.default_express_btn).isEnabled = false
                requireView().findViewById<MaterialRadioButton>(R.id.sf_express_btn).isEnabled = false
                requireView().findViewById<LinearLayout>(R.id.address_item).isEnabled = false
                requireView().findViewById<MaterialButton>(R.id.order_print_plus_dec_btn).visibility =
                    View.GONE
                requireView().findViewById<MaterialButton>(R.id.order_print_plus_add_btn).visibility =
                    View.GONE
                requireView().findViewById<TextView>(R.id.order_tips).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.order_tips)?.text = "支付成功，请等待发货！"
            } else if (OrderItem.State.SHIPPED.name == order.state) {
                requireView().findViewById<MaterialRadioButton>(R.id.default_express_btn).isEnabled = false
                requireView().findViewById<MaterialRadioButton>(R.id.sf_express_btn).isEnabled = false
                // The address row is turned back on here so its handler, attached in
                // onViewCreated, can open the delivery screen.
                requireView().findViewById<LinearLayout>(R.id.address_item).isEnabled = true
                requireView().findViewById<TextView>(R.id.order_tips).visibility = View.VISIBLE
                requireView().findViewById<TextView>(R.id.order_tips)?.text = "已经发货，请关注物流信息！"
                requireView().findViewById<MaterialButton>(R.id.order_print_plus_dec_btn).visibility =
                    View.GONE
                requireView().findViewById<MaterialButton>(R.id.order_print_plus_add_btn).visibility =
                    View.GONE
            }
        }

        // process plus
        requireView().findViewById<MaterialButton>(R.id.order_print_plus_dec_btn).setOnClickListener {
            // Both orderItem and plus_print must be non-null here. The count never drops below
            // zero; 0 gives -1, which is raised back to 0.
            var plus = viewModel.orderItem.value!!.plus_print!! - 1
            if (plus < 0) {
                plus = 0
            }
            viewModel.orderItem.value?.plus_print = plus
            viewModel.orderItem.postValue(viewModel.orderItem.value)
        }
        requireView().findViewById<MaterialButton>(R.id.order_print_plus_add_btn).setOnClickListener {
            // There is no upper limit on the count. Posting triggers the observer, which
            // recomputes the cost and the total.
            val plus = viewModel.orderItem.value?.plus_print!! + 1
            viewModel.orderItem.value?.plus_print = plus
            viewModel.orderItem.postValue(viewModel.orderItem.value)
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(): PrintOrderFragment {
            return PrintOrderFragment().apply {
                // Arguments are set to an empty bundle, so the fragment has no required arguments.
                arguments = Bundle().apply { }
            }
        }
    }
}
