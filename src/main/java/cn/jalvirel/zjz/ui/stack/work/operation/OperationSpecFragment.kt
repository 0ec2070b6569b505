/*
 * Shows five horizontal lists of spec items, one for each type "classic", "exam", "work",
 * "passport" and "local", with a segmented control choosing which list is visible. onCreate loads
 * each type's list from WorkConfigProvider and gets the activity-scoped WorkshopViewModel.
 * onCreateView builds the lists, attaches the segment listener and then checks the segment
 * matching the view model's current spec type. Each segment change, and each resume, goes through
 * requestFocus, which shows the chosen list and focuses the current spec's item when that list
 * holds its type. types, segments and the when branches of requestFocus are parallel: position i
 * means the same list in all three.
 */
package cn.jalvirel.zjz.ui.stack.work.operation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.adapter.work.OperSpecAdapter
import cn.jalvirel.zjz.data.WorkConfigProvider
import cn.jalvirel.zjz.model.SpecItem
import cn.jalvirel.zjz.ui.stack.work.WorkshopViewModel
import info.hoang8f.android.segmented.SegmentedGroup

class OperationSpecFragment : Fragment() {

    /**
     * The order must match segments. onCreateView maps a spec type to a button through the shared
     * index, so "work" at index 2 selects oper_spec_button_3.
     */
    val types = arrayOf(
        "classic","exam","work","passport","local"
    )
    /**
     * A button's index here is the index passed to requestFocus. An id that is not found gives -1,
     * which matches no branch there, so no list is shown.
     */
    val segments = arrayOf(
        R.id.oper_spec_button_1,
        R.id.oper_spec_button_2,
        R.id.oper_spec_button_3,
        R.id.oper_spec_button_4,
        R.id.oper_spec_button_5
    )

    private lateinit var viewModel: WorkshopViewModel

    lateinit var specSegment : SegmentedGroup
    lateinit var specsView1 : RecyclerView
    lateinit var specsView2 : RecyclerView
    lateinit var specsView3 : RecyclerView
    lateinit var specsView4 : RecyclerView
    lateinit var specsView5 : RecyclerView

    lateinit var specItems1 : List<SpecItem>
    lateinit var specItems2 : List<SpecItem>
    lateinit var specItems3 : List<SpecItem>
    lateinit var specItems4 : List<SpecItem>
    lateinit var specItems5 : List<SpecItem>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {

        }
        // The !! makes onCreate throw if the provider returns null for any of the five types. Each
        // list is loaded once per fragment creation and handed to its adapter in onCreateView.
        specItems1 = WorkConfigProvider.instance(requireContext()).specsByType("classic")!!
        specItems2 = WorkConfigProvider.instance(requireContext()).specsByType("exam")!!
        specItems3 = WorkConfigProvider.instance(requireContext()).specsByType("work")!!
        specItems4 = WorkConfigProvider.instance(requireContext()).specsByType("passport")!!
        specItems5 = WorkConfigProvider.instance(requireContext()).specsByType("local")!!

        // Activity scope lets this fragment share specValue() with others in the same activity.
        viewModel = ViewModelProvider(requireActivity()).get(WorkshopViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_operation_spec, container, false)
        specSegment = view.findViewById(R.id.oper_spec_segment)
        specsView1 = view.findViewById(R.id.oper_spec_list_1)
        specsView2 = view.findViewById(R.id.oper_spec_list_2)
        specsView3 = view.findViewById(R.id.oper_spec_list_3)
        specsView4 = view.findViewById(R.id.oper_spec_list_4)
        specsView5 = view.findViewById(R.id.oper_spec_list_5)
        // Every list scrolls sideways, and each adapter receives this fragment along with its own
        // type's items.
        specsView1.layoutManager = LinearLayoutManager(requireContext(),RecyclerView.HORIZONTAL,false)
        specsView1.adapter = OperSpecAdapter(requireContext(),this,specItems1)
        specsView2.layoutManager = LinearLayoutManager(requireContext(),RecyclerView.HORIZONTAL,false)
        specsView2.adapter = OperSpecAdapter(requireContext(),this,specItems2)
        specsView3.layoutManager = LinearLayoutManager(requireContext(),RecyclerView.HORIZONTAL,false)
        specsView3.adapter = OperSpecAdapter(requireContext(),this,specItems3)
        specsView4.layoutManager = LinearLayoutManager(requireContext(),RecyclerView.HORIZONTAL,false)
        specsView4.adapter = OperSpecAdapter(requireContext(),this,specItems4)
        specsView5.layoutManager = LinearLayoutManager(requireContext(),RecyclerView.HORIZONTAL,false)
        specsView5.adapter = OperSpecAdapter(requireContext(),this,specItems5)

        specSegment.setOnCheckedChangeListener { segmented, _ ->

            val lastSegment = segmented.checkedRadioButtonId
            // All five lists are hidden first so that only the one made visible in requestFocus
            // remains.
            specsView1.visibility = View.GONE
            specsView2.visibility = View.GONE
            specsView3.visibility = View.GONE
            specsView4.visibility = View.GONE
            specsView5.visibility = View.GONE
            // specValue() must be non-null here or the listener throws. Its index is used as the
            // adapter position inside the shown list.
            requestFocus(segments.indexOf(lastSegment),viewModel.specValue()!!.index)
        }

        // Must run after the listener is attached so the initial check shows a list. Precondition:
        // specValue() is non-null and its type is one of types; otherwise indexOf gives -1 and
        // segments[-1] throws.
        specSegment.check(segments[types.indexOf( viewModel.specValue()?.type)])
        return view
    }

    /**
     * Reapplies the checked segment whenever the fragment returns to the foreground, so focus goes
     * back to the current spec's item. If no button is checked, index is -1 and nothing is shown,
     * but specValue() must still be non-null or the !! throws.
     */
    override fun onResume() {
        super.onResume()
        val index = segments.indexOf(specSegment.checkedRadioButtonId)
        requestFocus(index,viewModel.specValue()!!.index)

    }

    /**
     * Shows the list of the selected segment and, if the current spec belongs to it,
     * focuses the item at [tag] now and again after a short delay.
     */
    private fun requestFocus(index: Int,tag : Int){
        // tag is an adapter position. findViewByPosition returns null while that item is not laid
        // out, as happens right after a list switches from GONE to VISIBLE, so the call is retried
        // after 100 ms to give layout a chance to run. If the item is still absent, both calls do
        // nothing through the safe calls. When the fragment has no view, the retry is not
        // scheduled.
        when(index){
            0 -> {
                specsView1.visibility = View.VISIBLE
                if ("classic" == viewModel.specValue()?.type) {
                    specsView1.layoutManager?.findViewByPosition(tag)?.requestFocus()
                    view?.postDelayed({
                        specsView1.layoutManager?.findViewByPosition(tag)?.requestFocus()
                    }, 100)
                }
            }
            1 -> {
                specsView2.visibility = View.VISIBLE
                if ("exam" == viewModel.specValue()?.type) {
                    specsView2.layoutManager?.findViewByPosition(tag)?.requestFocus()
                    view?.postDelayed({
                        specsView2.layoutManager?.findViewByPosition(tag)?.requestFocus()
                    }, 100)
                }
            }
            2 -> {
                specsView3.visibility = View.VISIBLE
                if ("work" == viewModel.specValue()?.type) {
                    specsView3.layoutManager?.findViewByPosition(tag)?.requestFocus()
                    view?.postDelayed({
                        specsView3.layoutManager?.findViewByPosition(tag)?.requestFocus()
                    }, 100)
                }
            }
            3 -> {
                specsView4.visibility = View.VISIBLE
                if ("passport" == viewModel.specValue()?.type) {
                    specsView4.layoutManager?.findViewByPosition(tag)?.requestFocus()
                    view?.postDelayed({
                        specsView4.layoutManager?.findViewByPosition(tag)?.requestFocus()
                    }, 100)
                }
            }
            4 -> {
                specsView5.visibility = View.VISIBLE
                if ("local" == viewModel.specValue()?.type) {
                    specsView5.layoutManager?.findViewByPosition(tag)?.requestFocus()
                    view?.postDelayed({
                        specsView5.layoutManager?.findViewByPosition(tag)?.requestFocus()
                    }, 100)
                }
            }
        }
    }

    /**
     * ViewModelProvider returns the same instance for the same activity owner, so this reassigns
     * the object already obtained in onCreate.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        viewModel = ViewModelProvider(requireActivity()).get(WorkshopViewModel::class.java)
    }

    companion object {
        /**
         * Creates the fragment with an empty arguments bundle. onCreate reads nothing from it, and
         * the data for the fragment comes from WorkConfigProvider and the shared view model.
         */
        @JvmStatic
        fun newInstance() =
            OperationSpecFragment().apply {
                arguments = Bundle().apply {

                }
            }
    }
}
