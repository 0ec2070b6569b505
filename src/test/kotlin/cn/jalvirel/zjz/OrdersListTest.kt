/*
 * Robolectric tests of the orders list on the main screen's list tab. Each test seeds orders on
 * the host server through OrderFixture, switches the bottom navigation to the list, then reads
 * each row back as its state text followed by the texts of its visible buttons. Rows come out
 * newest first, so the order in which a test creates orders decides which row each state lands on.
 * The second test shows that server-side changes stay hidden until a pull-to-refresh reloads the
 * list.
 */
package cn.jalvirel.zjz

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import cn.jalvirel.zjz.adapter.list.OrdersAdapter
import cn.jalvirel.zjz.model.OrderItem
import cn.jalvirel.zjz.network.ZjzHttpApi
import cn.jalvirel.zjz.ui.main.MainActivity
import cn.jalvirel.zjz.ui.stack.order.OrderFragment
import cn.jalvirel.zjz.ui.stack.order.OrderStackActivity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.tabs.TabLayout
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class OrdersListTest {
    private val f = OrderFixture
    private lateinit var main: MainActivity

    @Before
    fun setUp() {
        // Runs before the activity is built, so the main screen starts against a checked-in
        // client.
        f.checkIn()
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun showList() {
        main.findViewById<BottomNavigationView>(R.id.nav_view)!!.selectedItemId = R.id.navigation_list
    }

    private fun list() = Host.view<RecyclerView>(R.id.orders_recycler)

    /** The row at this position: its state text and the texts of its shown buttons. */
    private fun row(position: Int): List<String> {
        // A RecyclerView binds only positions in range, and findViewHolderForAdapterPosition
        // returns null until then, so the row is scrolled to and the test waits for a holder
        // before reading it.
        list()!!.scrollToPosition(position)
        Host.idleUntil("row $position") { list()!!.findViewHolderForAdapterPosition(position) != null }
        val item = list()!!.findViewHolderForAdapterPosition(position)!!.itemView
        // mapNotNull drops ids the row layout lacks and the visibility filter drops hidden
        // buttons, so the list holds only what shows, always in the order cancel, pay, pay alert,
        // take.
        val buttons = listOf(R.id.item_order_cancel, R.id.item_order_pay, R.id.item_order_pay_alert, R.id.item_order_take)
            .mapNotNull { item.findViewById<View>(it) }.filter { it.visibility == View.VISIBLE }.map { (it as TextView).text.toString() }
        return listOf(item.findViewById<TextView>(R.id.order_state)!!.text.toString()) + buttons
    }

    @Test
    fun tabsListTheirOrdersWithStateButtonsAndARowOpensItsOrder() {
        // Three ELEC orders are created oldest first: one left as created, one marked paid, one
        // patched to PAYING. The rows below show them reversed, PAYING at 0 and the untouched
        // order at 2.
        f.serverOrder(OrderItem.Type.ELEC)
        Host.server.markPaid(f.serverOrder(OrderItem.Type.ELEC).id!!)
        val paying = f.serverOrder(OrderItem.Type.ELEC)
        f.api().patchOrder(paying.id!!, ZjzHttpApi.PatchOrderReq().apply { state = "PAYING" }).execute()
        val print = f.serverOrder(OrderItem.Type.PRINT)

        showList()
        // Waiting on the count keeps row reads off a list still loading; a count of 3 also shows
        // the PRINT order is not on this tab.
        Host.idleUntil("the elec orders") { list()?.adapter?.itemCount == 3 }
        // The PAYING row shows its state and no button, the paid row one button, the created row
        // three.
        assertEquals(listOf("支付确认中"), row(0))
        assertEquals(listOf("已支付", "保存照片"), row(1))
        assertEquals(listOf("已创建，待支付", "取消订单", "去支付", "订单待支付"), row(2))

        // Tab 1 switches the same RecyclerView to print orders, so the wait is for its count to
        // become 1.
        main.findViewById<TabLayout>(R.id.list_tab)!!.getTabAt(1)!!.select()
        Host.idleUntil("the print orders") { list()?.adapter?.itemCount == 1 }
        assertEquals(listOf("已创建，待支付", "取消订单", "去支付", "订单待支付"), row(0))

        // A tap on a row's button reaches the row.
        Host.tap(list()!!.findViewHolderForAdapterPosition(0)!!.itemView.findViewById(R.id.item_order_pay))
        // nextStartedActivity consumes the started intent, which is then used to build the order
        // screen by hand.
        val intent = shadowOf(f.app).nextStartedActivity
        assertEquals(OrderStackActivity::class.java.name, intent.component!!.className)
        assertEquals(print.id, (intent.getSerializableExtra(OrderFragment.ARG_ORDER) as OrderItem).id)
        val stack = Robolectric.buildActivity(OrderStackActivity::class.java, intent).setup().get()
        assertEquals(R.id.navigation_print_order, f.at(stack))
        Host.idleUntil("the order page") { f.text(R.id.address_info)?.startsWith("张三") == true }
    }

    /**
     * The safe cast yields null while the adapter is missing or of another type, so waits on
     * orders() just stay false.
     */
    private fun orders() = (list()?.adapter as? OrdersAdapter<*>)?.orderItems

    @Test
    fun pullToRefreshReloadsTheOrdersAndTheirRowsButtons() {
        val paid = f.serverOrder(OrderItem.Type.ELEC)
        val paying = f.serverOrder(OrderItem.Type.ELEC)
        showList()
        // The newest order, paying, at the front of the adapter's list shows both orders have
        // loaded.
        Host.idleUntil("the elec orders") { orders()?.firstOrNull()?.id == paying.id }
        f.settle(1000)
        val created = listOf("已创建，待支付", "取消订单", "去支付", "订单待支付")
        assertEquals(listOf(created, created), listOf(row(0), row(1)))

        // These changes happen after the list loaded; row 0 still reading as created after idling
        // shows the list does not reload by itself.
        Host.server.markPaid(paid.id!!)
        f.api().patchOrder(paying.id!!, ZjzHttpApi.PatchOrderReq().apply { state = "PAYING" }).execute()
        Host.idleUntil { true }
        assertEquals(created, row(0))

        val swipe = Host.view<SwipeRefreshLayout>(R.id.swipeRefreshLayout)!!
        // setRefreshing does not call the refresh listener, so the private mListener is fetched by
        // reflection and invoked as a swipe would; isRefreshing is set first so the wait can see
        // the screen clear it.
        swipe.isRefreshing = true
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // Done only when the first order carries the new state and the spinner has been turned
        // off.
        Host.idleUntil("the reload") { orders()!![0].state == "PAYING" && !swipe.isRefreshing }
        assertEquals(listOf(listOf("支付确认中"), listOf("已支付", "保存照片")), listOf(row(0), row(1)))
    }
}
