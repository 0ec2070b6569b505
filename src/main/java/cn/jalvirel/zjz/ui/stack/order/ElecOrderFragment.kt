/*
 * Renders the electronic-photo order screen from the shared view model's orderItem and specItem,
 * and moves the flow on by writing that model rather than by navigating itself. onViewCreated
 * first fills the one-off parts from the current values: the background swatch, the title and
 * pixel size, and the preview image. Clicks either call createOrder or set fragPage to TAKE or
 * PAY, which OrderStackActivity observes and turns into navigation. An orderItem observer then
 * recomputes the price and reveals controls by order state on every change.
 */
package cn.jalvirel.zjz.ui.stack.order

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.cardview.widget.CardView

import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.data.BizDataProvider
import cn.jalvirel.zjz.data.WorkConfigProvider
import cn.jalvirel.zjz.model.OrderItem
import cn.jalvirel.zjz.util.BgcolorShape

import com.google.android.material.button.MaterialButton
import com.squareup.picasso.Picasso

class ElecOrderFragment : OrderFragment() {

    /**
     * Inside the class, ElecOrderFragment names the companion object, so this is the companion's
     * class name.
     */
    override val TAG = ElecOrderFragment.javaClass.name

    companion object {

        @JvmStatic
        fun newInstance() =
            ElecOrderFragment().apply {
                // The bundle stays empty; all order data is read from the view model.
                arguments = Bundle()
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_order_elec, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Bgcolor.
        if (null != viewModel.orderItem.value?.bgcolor_index) {
            // The index picks an entry of bgcolors(), so it must be in range: a value of 2 needs
            // at least three configured colors, or the lookup throws.
            val index = viewModel.orderItem.value?.bgcolor_index!!.toInt()
            val bgcolorItem = WorkConfigProvider.instance(requireContext()).bgcolors()[index]
            val orderSaveBgcolorShape = requireView().findViewById<View>(R.id.order_save_bgcolor)
            BgcolorShape.customBgcolor(orderSaveBgcolorShape, bgcolorItem.start_color, bgcolorItem.enc_color)
        }

        // The pixel-size option card is shown only when order_type equals the ELEC enum name; any
        // other type hides it.
        if (OrderItem.Type.ELEC.name == viewModel.orderItem.value?.order_type) {
            val orderElecTitle = requireView().findViewById<TextView>(R.id.order_elec_title)
            orderElecTitle.text = String.format("电子版%s证件照", "${viewModel.specItem.value?.spec_name}")

            val orderElecPixels = requireView().findViewById<TextView>(R.id.order_elec_pixel)
            orderElecPixels.text = String.format(
                "%d x %d px",
                viewModel.specItem.value?.width_px,
                viewModel.specItem.value?.height_px
            )

            val orderElecOption = requireView().findViewById<CardView>(R.id.order_elec_option)
            orderElecOption.visibility = VISIBLE
        } else {
            val orderElecOption = requireView().findViewById<CardView>(R.id.order_elec_option)
            orderElecOption.visibility = GONE
        }

        val orderTakeItem = requireView().findViewById<LinearLayout>(R.id.order_take_item)
        orderTakeItem.setOnClickListener {
            // Setting TAKE makes the activity navigate to the electronic take screen.
            viewModel.fragPage.value = OrderViewModel.FragPage.TAKE
        }

        val orderMarkedPhoto = requireView().findViewById<ImageView>(R.id.order_marked_photo)
        orderMarkedPhoto.setOnClickListener {
            // Before payment, taps on the preview do nothing; after it, they lead to saving.
            if (OrderItem.State.PAID.name == viewModel.orderItem.value?.state) {
                viewModel.fragPage.value = OrderViewModel.FragPage.TAKE
            }
        }

        val orderConfirm = requireView().findViewById<Button>(R.id.order_confirm)
        orderConfirm.setOnClickListener {
            // The observer below reveals this button only while the order has no state yet.
            viewModel.createOrder(null)
        }

        val orderPay = requireView().findViewById<MaterialButton>(R.id.order_pay)
        orderPay.setOnClickListener {
            viewModel.fragPage.value = OrderViewModel.FragPage.PAY
        }

        // The made photo is preferred over the marked one. With neither URL the view keeps its
        // layout image, and it is not reloaded when orderItem later changes.
        if (null != viewModel.orderItem.value?.made_elec_url) {
            Picasso.get().load(viewModel.orderItem.value?.made_elec_url)
                .into(orderMarkedPhoto)
        } else if (null != viewModel.orderItem.value?.marked_elec_url) {
            Picasso.get().load(viewModel.orderItem.value?.marked_elec_url)
                .into(orderMarkedPhoto)
        }

        // Bound to viewLifecycleOwner, so it gets the current value once the view starts and stops
        // when the view is destroyed.
        viewModel.orderItem.observe(viewLifecycleOwner, {
            // Price and name come from the ELEC entry keyed by the cloth and express flags, with a
            // missing flag counted as false.
            val biz = BizDataProvider.info(
                OrderItem.Type.ELEC,
                it.is_cloth ?: false,
                it.is_sf_express ?: false
            )

            requireView().findViewById<TextView>(R.id.order_price)?.text =
                String.format("合计：¥ %.2f 元", biz?.price)
            requireView().findViewById<TextView>(R.id.order_detail_key)?.text = biz?.name
            requireView().findViewById<TextView>(R.id.order_detail_value)?.text =
                String.format("¥ %.2f 元", biz?.price)

            // Branches only make views visible and never hide them; a state not listed changes
            // nothing.
            when (it.state) {
                // No state means the order is not created yet, so the price and the confirm button
                // are offered.
                null -> {
                    requireView().findViewById<TextView>(R.id.order_price)?.visibility = VISIBLE
                    requireView().findViewById<Button>(R.id.order_confirm)?.visibility = VISIBLE
                }
                OrderItem.State.CREATED.name -> {
                    requireView().findViewById<TextView>(R.id.order_price)?.visibility = VISIBLE
                    requireView().findViewById<MaterialButton>(R.id.order_pay)?.visibility =
                        VISIBLE
                }
                OrderItem.State.PAYING.name -> {
                    requireView().findViewById<TextView>(R.id.order_tips)?.visibility = VISIBLE
                    requireView().findViewById<TextView>(R.id.order_tips)?.text =
                        "支付确认中，请稍后查询！"
                }
                // Paid: reveal the take option card so the photo can be saved.
                OrderItem.State.PAID.name -> {
                    requireView().findViewById<CardView>(R.id.order_take_option)?.visibility =
                        VISIBLE
                    requireView().findViewById<TextView>(R.id.order_tips)?.visibility = VISIBLE
                    requireView().findViewById<TextView>(R.id.order_tips)?.text =
                        "支付成功，可保存证件照！"
                }
            }
        })
    }
}
