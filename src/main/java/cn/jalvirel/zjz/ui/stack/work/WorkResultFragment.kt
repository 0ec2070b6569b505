/*
 * Shares WorkshopViewModel with its activity, so the background colour, spec and clothing choice
 * made earlier are read here. Each colour change reloads the preview from the marked electronic
 * URL at that colour's index. Each of the two buttons builds an OrderItem from the current choices
 * and the work id in the arguments. It then starts OrderStackActivity at the electronic or print
 * order page of the order navigation graph.
 */
package cn.jalvirel.zjz.ui.stack.work

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.adapter.result.ResultBgcolorAdapter
import cn.jalvirel.zjz.model.OrderItem
import cn.jalvirel.zjz.ui.BaseActivity
import cn.jalvirel.zjz.ui.stack.order.OrderFragment
import cn.jalvirel.zjz.ui.stack.order.OrderStackActivity

import com.google.android.material.button.MaterialButton
import com.squareup.picasso.Picasso

/**
 * Shows the made photo in the chosen background colour and opens its electronic or print order.
 */
class WorkResultFragment : Fragment() {
    lateinit var viewModel: WorkshopViewModel
    private var workId: String? = null

    companion object {
        const val ARG_WORK_ID = "work_id"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        workId = arguments?.getString(ARG_WORK_ID)
        // Scoped to the activity, so this fragment gets the same instance as any other fragment of
        // that activity that asks the same way.
        viewModel = ViewModelProvider(requireActivity()).get(WorkshopViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_work_result, container, false)
        view.findViewById<RecyclerView>(R.id.result_bgcolor_list).apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
            adapter = ResultBgcolorAdapter(requireContext())
        }
        view.findViewById<MaterialButton>(R.id.result_elec_btn).setOnClickListener {
            openOrder(OrderItem.Type.ELEC, R.id.navigation_elec_order)
        }
        view.findViewById<MaterialButton>(R.id.result_print_btn).setOnClickListener {
            openOrder(OrderItem.Type.PRINT, R.id.navigation_print_order)
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observing with viewLifecycleOwner stops the updates when the view is destroyed, so the
        // ImageView looked up in the callback is always the current one.
        viewModel.bgcolor.observe(viewLifecycleOwner) {
            Picasso.get().load(viewModel.workData.value?.markedElecUrls?.get(it.index))
                .into(view.findViewById<ImageView>(R.id.result_image))
        }
    }

    private fun openOrder(type: OrderItem.Type, navigationId: Int) {
        // With no colour chosen yet, index 0 is used for bgcolor_index and to pick both marked
        // URLs, so the order shows the first colour.
        val index = viewModel.bgcolorValue()?.index ?: 0
        val spec = viewModel.specValue()
        val order = OrderItem().apply {
            work_id = workId
            spec_key = spec?.key
            order_type = type.name
            bgcolor_index = index
            // Records only whether a clothing choice exists, not which one.
            is_cloth = viewModel.clothValue() != null
            marked_elec_url = viewModel.workData.value?.markedElecUrls?.get(index)
            marked_print_url = viewModel.workData.value?.markedPrintUrls?.get(index)
            // Joins the spec name and the type's value with no separator.
            subject = "${spec?.spec_name}${type.value}"
        }
        val intent = Intent(requireContext(), OrderStackActivity::class.java)
        // The order travels as an intent extra, and the activity opens navigationId inside
        // order_stack_navigation.
        intent.putExtra(OrderFragment.ARG_ORDER, order)
        intent.putExtra(BaseActivity.ARG_NAVIGATION_ID, navigationId)
        intent.putExtra(BaseActivity.ARG_NAVIGATION_GRAPH, R.navigation.order_stack_navigation)
        startActivity(intent)
    }
}
