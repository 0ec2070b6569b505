/*
 * Shows the orders of one type in a pull-to-refresh list and opens order screens in
 * OrderStackActivity. The type travels in the arguments that newInstance sets, and onCreate reads
 * it back to pick the adapter. Every page shares the activity-scoped MainViewModel:
 * fetchOrders(type) asks for new data, and the LiveData for that type pushes each result into the
 * adapter and stops the refresh spinner. Fetches start when the view is created, on each pull and
 * on each resume.
 */
package cn.jalvirel.zjz.ui.main.list

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.adapter.list.ElecOrdersAdapter
import cn.jalvirel.zjz.adapter.list.OrdersAdapter
import cn.jalvirel.zjz.adapter.list.PrintOrdersAdapter
import cn.jalvirel.zjz.model.OrderItem
import cn.jalvirel.zjz.ui.BaseActivity
import cn.jalvirel.zjz.ui.main.MainViewModel
import cn.jalvirel.zjz.ui.stack.order.OrderStackActivity

/**
 * One order list page for a single type, with the adapter for that type.
 */
class OrdersFragment : Fragment() {

	lateinit var type: OrderItem.Type
	lateinit var adapter: OrdersAdapter<out RecyclerView.ViewHolder>

	private lateinit var viewModel : MainViewModel

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		// Read from the arguments, so a page the system recreates gets its type and adapter too.
		type = OrderItem.Type.valueOf(requireArguments().getString(ARG_TYPE)!!)
		// Any type other than ELEC gets the print adapter.
		adapter = if (OrderItem.Type.ELEC == type) ElecOrdersAdapter(requireContext()) else PrintOrdersAdapter(requireContext())
		adapter.fragment = this

		// This is scoped to the activity, so this page and its sibling share one MainViewModel and
		// its LiveData.
		viewModel = ViewModelProvider(requireActivity())[MainViewModel::class.java]
	}

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View? {
		// Inflate the layout for this fragment
		return inflater.inflate(R.layout.fragment_orders, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)

		val lm = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
		requireView().findViewById<RecyclerView>(R.id.orders_recycler).layoutManager = lm

		val recycler = requireView().findViewById<RecyclerView>(R.id.orders_recycler)
		recycler.adapter = adapter

		viewModel = ViewModelProvider(requireActivity())[MainViewModel::class.java]

		if (OrderItem.Type.ELEC == type) {
			// Observing with the view's lifecycle drops this observer when the view is destroyed,
			// so a recreated view does not stack a second one. Each emission replaces the whole
			// list, redraws it and ends any pull-to-refresh spinner.
			viewModel.elecOrders.observe(this.viewLifecycleOwner, Observer {
				adapter.orderItems = it
				adapter.notifyDataSetChanged()
				requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
			})
		} else if (OrderItem.Type.PRINT == type) {
			viewModel.printOrders.observe(this.viewLifecycleOwner, Observer {
				adapter.orderItems = it
				adapter.notifyDataSetChanged()
				requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).isRefreshing = false
			})
		}

		// A pull only starts a fetch; the observer clears the spinner later, when the data
		// arrives.
		requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout).setOnRefreshListener { viewModel.fetchOrders(type) }

		viewModel.fetchOrders(type)
	}

	override fun onResume() {
		super.onResume()

		// Fetches again whenever the page resumes, for example on return from an order screen.
		viewModel.fetchOrders(type)
	}

	fun openStack(navigationId: Int, bundle: Bundle?) {
		val intent = Intent(requireContext(), OrderStackActivity::class.java)
		// Extras from the bundle go in first, so the navigation id and graph set below replace any
		// keys of the same name that it holds.
		if (bundle != null) intent.putExtras(bundle)
		intent.putExtra(BaseActivity.ARG_NAVIGATION_ID, navigationId)
		intent.putExtra(BaseActivity.ARG_NAVIGATION_GRAPH, R.navigation.order_stack_navigation)
		startActivity(intent)
	}

	companion object {
		const val ARG_TYPE = "type"

		/**
		 * @param type 订单类型
		 */
		fun newInstance(type: OrderItem.Type) =
			OrdersFragment().apply {
				// Stores the enum name, so ELEC becomes "ELEC", which onCreate turns back into the
				// enum with valueOf.
				arguments = Bundle().apply {
					putString(ARG_TYPE, type.name)
				}
			}
	}
}
