/*
 * Lets the user pick clothing from three horizontal lists grouped under the keys "boy", "girl" and
 * "kid" from WorkConfigProvider, with a three-button segmented control choosing which list is
 * visible. onCreate loads the grouped items and the activity-scoped WorkshopViewModel.
 * onCreateView builds the three lists, attaches the segment listener and then checks the third
 * button. Both the listener and onResume go through requestFocus, which shows the list for the
 * chosen segment and, when the stored clothValue() belongs to that group, focuses the item at its
 * index after a delay.
 */
package cn.jalvirel.zjz.ui.stack.work.operation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RadioGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.adapter.work.OperClothAdapter
import cn.jalvirel.zjz.data.WorkConfigProvider
import cn.jalvirel.zjz.model.ClothItem
import cn.jalvirel.zjz.ui.stack.work.WorkshopViewModel

import info.hoang8f.android.segmented.SegmentedGroup

/**
 * A simple [Fragment] subclass.
 * Use the [OperationClothFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class OperationClothFragment : Fragment() {
    /**
     * Scoped to the activity, so clothValue() is the same selection anything else using
     * requireActivity() sees.
     */
    private lateinit var viewModel: WorkshopViewModel

    /**
     * Maps a group key to its items. onCreateView needs all three keys present, otherwise its !!
     * throws a NullPointerException.
     */
    lateinit var clothes: Map<String, List<ClothItem>>
    private var clothesDesc: IntArray? = null

    lateinit var clothesView1: RecyclerView
    lateinit var clothesView2: RecyclerView
    lateinit var clothesView3: RecyclerView

    lateinit var clothSegment: SegmentedGroup
    lateinit var segments: Array<Int>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
        }
        clothes = WorkConfigProvider.instance(requireContext()).clothsClassify()
        viewModel = ViewModelProvider(requireActivity()).get(WorkshopViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // 加载视图
        val view: View = inflater.inflate(R.layout.fragment_operation_cloth, container, false)

        clothSegment = view.findViewById<SegmentedGroup>(R.id.oper_cloth_segment)
        // The order of these ids ties each button to a list position 0, 1 or 2. indexOf returns -1
        // for any other id, which matches no branch in requestFocus, so all lists stay hidden.
        segments = arrayOf<Int>(R.id.oper_cloth_button_1, R.id.oper_cloth_button_2, R.id.oper_cloth_button_3)

        clothesView1 = view.findViewById<RecyclerView>(R.id.oper_cloth_list_1)
        clothesView2 = view.findViewById<RecyclerView>(R.id.oper_cloth_list_2)
        clothesView3 = view.findViewById<RecyclerView>(R.id.oper_cloth_list_3)
        clothesView1.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        // Each adapter receives this fragment as well as the items of its own group.
        clothesView1.adapter = OperClothAdapter(requireContext(), this, clothes.get("boy")!!)
        clothesView2.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        clothesView2.adapter = OperClothAdapter(requireContext(), this, clothes.get("girl")!!)
        clothesView3.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        clothesView3.adapter = OperClothAdapter(requireContext(), this, clothes.get("kid")!!)

        clothSegment.setOnCheckedChangeListener(object: RadioGroup.OnCheckedChangeListener {
            override fun onCheckedChanged(group: RadioGroup, checkedId: Int) {
                val selectId: Int = group.checkedRadioButtonId

                // All three lists are hidden first so that only the one requestFocus makes visible
                // is left showing.
                clothesView1.visibility = View.GONE
                clothesView2.visibility = View.GONE
                clothesView3.visibility = View.GONE

                // The stored index is passed whichever group it came from, because requestFocus
                // itself checks the type before focusing.
                requestFocus(segments.indexOf(selectId), viewModel.clothValue()?.index)
            }
        })

        // This runs after the listener is attached, so if it changes the checked button the
        // listener fires and the "kid" list is shown.
        clothSegment.check(R.id.oper_cloth_button_3)

        return view
    }

    override fun onResume() {
        super.onResume()
        // 按viewmodel中已选的衣服恢复焦点
        if (viewModel.clothValue() != null) {
            var index: Int = segments.indexOf(clothSegment.checkedRadioButtonId)
            var lindex: Int? = viewModel.clothValue()?.index
            requestFocus(index, lindex)
        }
    }

    /**
     * check is the segment position and index is the item position inside that group's list. For
     * example, with clothValue() of type "girl" and index 4 and the second button checked, check
     * is 1, clothesView2 becomes visible and item 4 is focused after 100 ms.
     */
    private fun requestFocus(check: Int, index: Int?) {
        when(check) {
            0 -> {
                // 展开第一排
                clothesView1.visibility = View.VISIBLE
                if (index != null && "boy" == viewModel.clothValue()?.type) {
                    // The 100 ms delay lets the newly visible RecyclerView lay out its children.
                    // findViewByPosition returns null for an item that is not laid out, and then
                    // nothing is focused.
                    view?.postDelayed({
                        val layoutManager = clothesView1.layoutManager
                        // 设置焦点在第N个衣服上
                        var cloth_view = layoutManager?.findViewByPosition(index)
                        cloth_view?.requestFocus()
                    }, 100)
                }
            }
            1 -> {
                // 展开第二排
                clothesView2.visibility = View.VISIBLE
                if (index != null && "girl" == viewModel.clothValue()?.type) {
                    view?.postDelayed({
                        val layoutManager = clothesView2.layoutManager
                        // 设置焦点在第N个衣服上
                        var cloth_view = layoutManager?.findViewByPosition(index)
                        cloth_view?.requestFocus()
                    }, 100)
                }
            }
            2 -> {
                // 展开第三排
                clothesView3.visibility = View.VISIBLE
                if (index != null && "kid" == viewModel.clothValue()?.type) {
                    view?.postDelayed({
                        val layoutManager = clothesView3.layoutManager
                        // 设置焦点在第N个衣服上
                        var cloth_view = layoutManager?.findViewByPosition(index)
                        cloth_view?.requestFocus()
                    }, 100)
                }
            }
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // This fetches the same activity-scoped instance already obtained in onCreate.
        viewModel = ViewModelProvider(requireActivity()).get(WorkshopViewModel::class.java)
    }

    companion object {
        @JvmStatic
        fun newInstance(): OperationClothFragment {
            // The arguments bundle is always empty, so the arguments block in onCreate has nothing
            // to read.
            val fragment = OperationClothFragment()
            fragment.arguments = Bundle().apply {
            }
            return fragment
        }
    }
}
