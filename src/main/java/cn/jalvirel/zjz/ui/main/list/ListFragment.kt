/*
 * Hosts a two-tab screen with one OrdersFragment page for ELEC orders and one for PRINT orders.
 * Both pages are built up front and served to a ViewPager2 by a FragmentStateAdapter, and a
 * TabLayoutMediator labels each tab from the string resource at the same index.
 */
package cn.jalvirel.zjz.ui.main.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2

import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.model.OrderItem
import cn.jalvirel.zjz.ui.main.MainViewModel

import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class ListFragment : Fragment() {
	private lateinit var viewModel : MainViewModel

	override fun onCreateView(inflater: LayoutInflater,
	                          container: ViewGroup?,
	                          savedInstanceState: Bundle?): View? {

		viewModel = ViewModelProvider(this)[MainViewModel::class.java]
		val view : View = inflater.inflate(R.layout.fragment_list, container, false)

		val tl : TabLayout = view.findViewById(R.id.list_tab)
		val vp2 : ViewPager2 = view.findViewById(R.id.list_panel)

		val tabTexts = arrayOf(R.string.list_tab_elec, R.string.list_tab_print)
		// Index 0 is ELEC and index 1 is PRINT, matching the order of tabTexts; a tab index with
		// no page here would make createFragment throw on the null entry.
		val fragments = arrayOfNulls<OrdersFragment>(tabTexts.size)

	    fragments[0] = OrdersFragment.newInstance(OrderItem.Type.ELEC)
		fragments[1] = OrdersFragment.newInstance(OrderItem.Type.PRINT)

		// Swiping is turned off, so pages change only through tab taps.
		vp2.isUserInputEnabled = false
		vp2.setPageTransformer(null)
		vp2.adapter = object : FragmentStateAdapter(this) {
			override fun getItemCount(): Int = tabTexts.size
			override fun createFragment(position: Int): Fragment = fragments[position]!!
		}

		// no auto refresh, no smooth scroll
		val mediator = TabLayoutMediator(tl, vp2, false, false,
			TabLayoutMediator.TabConfigurationStrategy { tab, position -> tab.text = resources.getString(tabTexts[position])}
		)
		// This has to come after the adapter is set, since attach fails on a ViewPager2 that has
		// no adapter.
		mediator.attach()

		return view
	}
}
