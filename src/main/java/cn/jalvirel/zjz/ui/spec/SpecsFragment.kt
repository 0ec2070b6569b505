/*
 * Builds a five-tab pager whose pages are SpecListFragment instances, one for each category key,
 * with TabLayoutMediator labelling the tabs from string resources. tabTitleKeys and tabSpecs are
 * parallel arrays, so entry i of one must match entry i of the other. The item count comes from
 * the titles array alone, which means both arrays must keep the same length.
 */
package cn.jalvirel.zjz.ui.spec

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.ui.spec.list.SpecListFragment
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class SpecsFragment : Fragment() {


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        val layout = inflater.inflate(R.layout.fragment_specs, container, false)
        val tabLayout = layout.findViewById<TabLayout>(R.id.specs_tab)
        val panel = layout.findViewById<ViewPager2>(R.id.specs_panel)

        val tabTitleKeys = arrayOf(
            R.string.specs_tab_classic,
            R.string.specs_tab_exam,
            R.string.specs_tab_work,
            R.string.specs_tab_passport,
            R.string.specs_tab_local
        )
        // The page fragments are created once in each onCreateView call, and createFragment hands
        // back these same instances by position.
        val tabSpecs = arrayOf(
            SpecListFragment.newInstance("classic"),
            SpecListFragment.newInstance("exam"),
            SpecListFragment.newInstance("work"),
            SpecListFragment.newInstance("passport"),
            SpecListFragment.newInstance("local")
        )

        // Swiping is turned off, so pages change only when a tab is tapped.
        panel.isUserInputEnabled = false
        panel.setPageTransformer(null)
        panel.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount() = tabTitleKeys.size
            override fun createFragment(position: Int): Fragment {
                return tabSpecs[position]
            }
        }

        // Passing false for autoRefresh and smoothScroll makes a tab tap jump straight to its page
        // without a scroll animation.
        TabLayoutMediator(tabLayout, panel, false, false) { tab, position ->
            tab.text = resources.getString(tabTitleKeys[position])
        }.attach()

        return layout
    }

}
