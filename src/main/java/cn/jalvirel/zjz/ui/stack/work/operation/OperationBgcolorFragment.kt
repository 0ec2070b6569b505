/*
 * Shows the background-colour choices as a horizontal list and, once the fragment resumes, moves
 * focus to the item whose position matches the colour stored in the activity-scoped
 * WorkshopViewModel. onCreate fetches the shared view model, onCreateView inflates the layout and
 * attaches an OperBgcolorAdapter, and onResume posts a short delayed task that looks the stored
 * index up in the list's layout manager.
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
import cn.jalvirel.zjz.adapter.work.OperBgcolorAdapter
import cn.jalvirel.zjz.model.BgcolorItem
import cn.jalvirel.zjz.ui.stack.work.WorkshopViewModel

// 设置背景色的碎片视图

/**
 * A simple [Fragment] subclass.
 * Use the [OperationBgcolorFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class OperationBgcolorFragment : Fragment() {
    private lateinit var viewModel: WorkshopViewModel
    private var bgcolors: List<BgcolorItem>? = null

    lateinit var bgcolorsView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // 初始化数据
        arguments?.let {
        }
        // 初始化
        viewModel = ViewModelProvider(requireActivity()).get(WorkshopViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // 加载视图
        val view: View = inflater.inflate(R.layout.fragment_operation_bgcolor, container, false)
        bgcolorsView = view.findViewById<RecyclerView>(R.id.oper_bgcolor_list)
        // Items run left to right in one row, so each adapter position is also its place along the
        // row.
        bgcolorsView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        // The adapter is given only a context, so the colour items it shows are not passed in from
        // this fragment.
        bgcolorsView.adapter = OperBgcolorAdapter(this.requireContext())

        return view
    }

    override fun onResume() {
        super.onResume()
        // 根据viewmodel中保存的数据，匹配当前参数时颜色的下标
        view?.postDelayed({
            val layoutManager = bgcolorsView.layoutManager
            // bgcolorValue() must be set before this fragment resumes, or !! throws here. Its index is
            // used as the adapter position.
            val colorView: View? = layoutManager?.findViewByPosition(viewModel.bgcolorValue()!!.index)
            colorView?.requestFocus()
        }, 10)
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
    }

    companion object {
        private const val ARG_BG_COLORS = "bg_colors"

        @JvmStatic
        fun newInstance(): OperationBgcolorFragment {
            val fragment = OperationBgcolorFragment()
            fragment.arguments = Bundle().apply {
            }
            return fragment
        }
    }
}
