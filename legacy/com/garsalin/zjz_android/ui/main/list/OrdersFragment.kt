/*
 * Shows one list of orders in a RecyclerView with pull-to-refresh. newInstance stores the order
 * states and type in the arguments, and onCreate reads them and picks the adapter. onViewCreated
 * attaches the adapter, observes unpaidOrders in the activity-scoped ListViewModel, wires up the
 * refresh gesture and starts the first fetch. fetchOrders requests orders for the adapter's type
 * and the stored states, then loads the reply into the adapter. Either outcome of the request
 * turns the refresh spinner off.
 */
package com.garsalin.zjz_android.ui.main.list

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.garsalin.zjz_android.R
import com.garsalin.zjz_android.adapter.list.ElecOrdersAdapter
import com.garsalin.zjz_android.adapter.list.OrdersAdapter
import com.garsalin.zjz_android.adapter.list.PrintOrdersAdapter
import com.garsalin.zjz_android.model.OrderItem
import com.garsalin.zjz_android.network.ZjzNetworkClient
import com.garsalin.zjz_android.ui.stack.StackActivity

import kotlin.jvm.JvmStatic

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * The order type in the arguments picks the adapter, which sets both how rows render and which
 * order type fetchOrders asks for.
 */
class OrdersFragment : Fragment() {

    /**
     * Set in onCreate, so onViewCreated and fetchOrders depend on onCreate having run first.
     */
    lateinit var adapter: OrdersAdapter<out RecyclerView.ViewHolder>


    companion object {
        @JvmStatic
        fun newInstance(ordersState: Array<String> , type: OrderItem.Type): OrdersFragment {
            val f = OrdersFragment()
            val bundle = Bundle()
            // ARG_ORDER_STATES and ARG_ORDER_TYPE are instance properties, so the keys are read
            // from the new fragment before its arguments exist.
            bundle.putStringArray(f.ARG_ORDER_STATES, ordersState)
            bundle.putString(f.ARG_ORDER_TYPE, type.name)
            f.arguments = bundle
            return f
        }
    }

    /**
     * Bundle keys that newInstance writes and onCreate reads through these same properties.
     */
    private val ARG_ORDER_STATES = "order_states"
    private val ARG_ORDER_TYPE = "order_type"
    private lateinit var viewModel: ListViewModel

    /**
     * Stays null when there are no arguments or the key is absent, and it is passed to orders()
     * unchanged.
     */
    private var states: Array<String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        arguments?.let {
            states = it.getStringArray(ARG_ORDER_STATES)
        }

        // Built here rather than passed in, so the system can recreate the fragment.
        adapter = if (OrderItem.Type.PRINT.name == arguments?.getString(ARG_ORDER_TYPE))
            // Any type other than PRINT, including a missing one, produces an ElecOrdersAdapter.
            PrintOrdersAdapter(requireContext()) else ElecOrdersAdapter(requireContext())
        adapter.setFragment(this);

        viewModel = ViewModelProvider(requireActivity()).get(ListViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_orders, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerView = requireView().findViewById<RecyclerView>(R.id.orders_recycler)
        recyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.adapter = adapter;

        viewModel = ViewModelProvider(requireActivity()).get(ListViewModel::class.java)
        // Tied to viewLifecycleOwner, so the observer is removed when the view is destroyed and
        // added again when the view is recreated.
        viewModel.unpaidOrders.observe(viewLifecycleOwner, Observer {

            var t = requireView().findViewById<RecyclerView>(R.id.orders_recycler).adapter

            (t as ElecOrdersAdapter).setOrderItems(it)

            // Redraws every row after the list has been replaced.
            requireView().findViewById<RecyclerView>(R.id.orders_recycler).adapter?.notifyDataSetChanged()

        })

        // The pull gesture starts another fetch, and the network callback turns the spinner off.
        val swipeRefreshLayout = requireView().findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout);
        swipeRefreshLayout.setOnRefreshListener { fetchOrders() }

        // Fetches again each time the view is created.
        fetchOrders();
    }

    override fun onResume() {
        super.onResume()

    }

    /**
     * Derives the type from the adapter's class: ElecOrdersAdapter gives "ELEC",
     * PrintOrdersAdapter gives "PRINT", and anything else leaves it null.
     */
    fun fetchOrders(){
        var type: String? = null
        if (adapter is ElecOrdersAdapter)
            type = OrderItem.Type.ELEC.name;
        else if (adapter is PrintOrdersAdapter)
            type = OrderItem.Type.PRINT.name;

        val call = ZjzNetworkClient.instance(requireContext()).api.orders(type, states);

        // Retrofit delivers these callbacks on the Android main thread, so they can update views
        // directly.
        call.enqueue(object : Callback<List<OrderItem>>{
            override fun onResponse(
                call: Call<List<OrderItem>>,
                response: Response<List<OrderItem>>
            ) {
                // Retrofit's body() is null for a non-2xx reply, and that null is passed to the
                // adapter as is.
                adapter.setOrderItems(response.body());
                adapter.notifyDataSetChanged();
                // view is null if the view was destroyed before the reply arrived, and the safe
                // call then skips the update.
                view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
            }

            override fun onFailure(call: Call<List<OrderItem>>, t: Throwable) {
                view?.findViewById<SwipeRefreshLayout>(R.id.swipeRefreshLayout)?.isRefreshing = false
                // Shows no toast when the fragment is no longer attached to a context.
                Toast.makeText(context ?: return, t.message, Toast.LENGTH_LONG).show()
            }
        });

    }


    /**
     * Starts StackActivity, copying the bundle into the intent first and then adding the
     * navigation id. A bundle that already holds ARG_NAVIGATION_ID has that value replaced by
     * navigationId.
     */
    fun openStack(navigationId: Int, bundle: Bundle?){
        val intent = Intent(requireContext(), StackActivity::class.java)
        if (null != bundle)
            intent.putExtras(bundle)
        intent.putExtra(StackActivity.ARG_NAVIGATION_ID, navigationId)
        startActivity(intent)
    }
}
