/*
 * Builds a two-tab screen in which a TabLayout is linked to a ViewPager2 whose pages are
 * OrdersFragment instances. The first page lists ELEC orders in state CREATED, and the second
 * lists PRINT orders in state PAID or SHIPPED. The tabs and fragments arrays are matched by index,
 * so position 0 supplies both the first tab's title and its page. The user cannot swipe between
 * pages, so they change only when a tab is tapped.
 */
package com.garsalin.zjz_android.ui.main.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator
import com.garsalin.zjz_android.R
import com.garsalin.zjz_android.adapter.list.ElecOrdersAdapter
import com.garsalin.zjz_android.adapter.list.PrintOrdersAdapter
import com.garsalin.zjz_android.model.OrderItem

class ListFragment : Fragment() {

    private lateinit var viewModel: ListViewModel

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Scoped to this fragment, so this is a different instance from the activity-scoped
        // ListViewModel that each OrdersFragment obtains.
        viewModel = ViewModelProvider(this).get(ListViewModel::class.java)

        val root = inflater.inflate(R.layout.fragment_list, container, false)

        val tabLayout = root.findViewById<TabLayout>(R.id.list_tab)
        val viewPager = root.findViewById<ViewPager2>(R.id.list_panel)

        // The page count comes from tabs.size and each page from fragments[position], so both
        // arrays must keep the same length and order.
        val tabs = arrayOf(
            R.string.list_tab_elec,
            R.string.list_tab_print
        )

        val fragments = arrayOf(
            OrdersFragment.newInstance(
                arrayOf(OrderItem.State.CREATED.name),
                OrderItem.Type.ELEC
            ),
            OrdersFragment.newInstance(
                arrayOf(OrderItem.State.PAID.name, OrderItem.State.SHIPPED.name),
                OrderItem.Type.PRINT
            )
        )

        // Turns off swiping, so the page changes only through the TabLayout.
        viewPager.isUserInputEnabled = false
        // Passing null clears any page transformer.
        viewPager.setPageTransformer(null)

        viewPager.adapter = object : FragmentStateAdapter(this) {
            override fun getItemCount(): Int = tabs.size
            override fun createFragment(position: Int): Fragment = fragments[position]
        }

        // The first false (autoRefresh) stops the tabs from being rebuilt when the adapter's data
        // changes. The second false (smoothScroll) makes a tab tap jump straight to the page
        // without scrolling.
        TabLayoutMediator(tabLayout, viewPager, false, false)
        { tab, position -> tab.text = resources.getString(tabs[position]) }.attach()

        return root
    }
}
