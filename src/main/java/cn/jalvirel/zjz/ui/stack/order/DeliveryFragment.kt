/*
 * Shows the courier name, tracking number and tracking entries of one delivery. onCreate reads the
 * delivery id from the arguments. onViewCreated attaches a vertical RecyclerView to a
 * DeliveryInfoAdapter and then calls fetchDeliveryInfo. Its callback fills the two text views and
 * hands the reply's list to the adapter.
 */
package cn.jalvirel.zjz.ui.stack.order

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.adapter.order.DeliveryInfoAdapter
import cn.jalvirel.zjz.network.ZjzHttpApi
import cn.jalvirel.zjz.network.ZjzNetworkClient

import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

class DeliveryFragment : Fragment() {

    companion object {
        val ARG_DELIVERY_ID = "delivery_id"
    }

    /**
     * Stays 0 when no arguments are given; getLong also yields 0 when the key is absent, and that
     * 0 is the id requested.
     */
    var deliveryId = 0L

    var adapter: DeliveryInfoAdapter? = null

    val TAG = DeliveryFragment.javaClass.toString()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.apply {
            deliveryId = getLong(ARG_DELIVERY_ID)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_delivery, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The adapter is created before fetchDeliveryInfo runs, so the callback has a list to
        // fill.
        adapter = DeliveryInfoAdapter(requireContext())
        view.findViewById<RecyclerView>(R.id.list_delivery_info_recycler).apply {
            layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.VERTICAL, false)
            adapter = this@DeliveryFragment.adapter
        }
        fetchDeliveryInfo()
    }

    fun fetchDeliveryInfo() {
        ZjzNetworkClient.instance(requireContext()).api.delivery(deliveryId).enqueue(object: Callback<ZjzHttpApi.DeliveryResp> {
            override fun onResponse(
                call: Call<ZjzHttpApi.DeliveryResp>,
                response: Response<ZjzHttpApi.DeliveryResp>
            ) {
                // The user may have left the page before the answer came.
                view ?: return
                // A null body or a null field leaves the text view as the layout set it.
                response.body()?.cname?.let {
                    requireView().findViewById<TextView>(R.id.delivery_express_name).text = it
                }

                response.body()?.no?.let {
                    requireView().findViewById<TextView>(R.id.delivery_express_no).text = it
                }

                // A null body sets items to null; the full refresh redraws every row, since the
                // list is replaced wholesale.
                adapter?.items = response.body()?.list
                adapter?.notifyDataSetChanged()
            }

            override fun onFailure(call: Call<ZjzHttpApi.DeliveryResp>, t: Throwable) {
                // Shows the error only while the fragment is attached; a detached fragment has no
                // context, so the toast is skipped.
                Toast.makeText(context ?: return, t.message, Toast.LENGTH_LONG).show()
            }

        })
    }

}
