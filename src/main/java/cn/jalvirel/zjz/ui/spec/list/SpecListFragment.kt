/*
 * Shows a vertical list of the specs of one type. newInstance stores the type string in the
 * arguments bundle, onCreate reads it back and loads the matching specs from WorkConfigProvider,
 * and onCreateView hands that list to a SpecRecyclerViewAdapter. onCreate runs before onCreateView
 * in the fragment lifecycle, so specs is set by the time the adapter is built.
 */
package cn.jalvirel.zjz.ui.spec.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.data.WorkConfigProvider
import cn.jalvirel.zjz.model.SpecItem

class SpecListFragment : Fragment() {
    private lateinit var specType: String
    private lateinit var specs: List<SpecItem>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both values must be present: a missing type argument or a null result from specsByType
        // throws at the !!. Without any arguments at all, specs is never set and onCreateView
        // fails when it reads it.
        arguments?.let {
            specType = it.getString(ARG_SPEC_TYPE)!!
            val provider = WorkConfigProvider.instance(requireContext())
            specs = provider.specsByType(specType)!!
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_spec_list, container, false)

        // Set the adapter
        if (view is RecyclerView) {
            // The adapter is attached only when the inflated root is itself the RecyclerView; any
            // other root is returned as is, with no adapter.
            with(view) {
                layoutManager = LinearLayoutManager(requireContext())
                adapter = SpecRecyclerViewAdapter(specs)
            }
        }
        return view
    }

    companion object {
        const val ARG_SPEC_TYPE = "spec_type"

        @JvmStatic
        fun newInstance(specType: String) =
            SpecListFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_SPEC_TYPE, specType)
                }
            }
    }
}
