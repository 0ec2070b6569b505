/*
 * Robolectric tests of paying an order. atPayment opens a CREATED server order and follows its pay
 * button to the payment page. alipay submits through the PayTask test double, then builds the
 * AlipayTransitionActivity that the submit started and runs it until it finishes. Whether the
 * answer given to PayTask marks the order paid on the server first decides where the order screen
 * ends up: the take page when paid, the order page with paying tips when not, and the payment page
 * when the check fails. WeChat is covered through its SDK log and its entry activity.
 */
package cn.jalvirel.zjz

import android.view.View
import android.widget.RadioButton
import cn.jalvirel.zjz.data.SessionData
import cn.jalvirel.zjz.model.OrderItem
import cn.jalvirel.zjz.ui.stack.order.OrderStackActivity
import cn.jalvirel.zjz.wxapi.AlipayTransitionActivity
import cn.jalvirel.zjz.wxapi.WXPayEntryActivity
import com.alipay.sdk.app.PayTask
import com.tencent.mm.opensdk.modelpay.PayResp
import host.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PaymentTest {
    private val f = OrderFixture
    /**
     * PayTask.answer is static and shared across tests; the value seen at construction is kept so
     * tearDown can restore it, and one test's answer does not reach the next.
     */
    private val unpaid = PayTask.answer

    @Before
    fun setUp() = f.checkIn()

    @After
    fun tearDown() { PayTask.answer = unpaid }

    /** A server order in CREATED, opened and taken to the payment page by its pay button. */
    private fun atPayment(): Pair<OrderStackActivity, Long> {
        val order = f.serverOrder(OrderItem.Type.ELEC)
        val activity = f.open(order)
        Host.idleUntil { Host.view<View>(R.id.order_pay) != null }
        f.click(R.id.order_pay)
        // A non-null price text means the payment page has bound its order, not just been
        // navigated to.
        Host.idleUntil("payment page") { f.at(activity) == R.id.navigation_payment && f.text(R.id.order_price) != null }
        return activity to order.id!!
    }

    /** Pays by Alipay with the given answer and runs the transition page to its broadcast. */
    private fun alipay(activity: OrderStackActivity, answer: () -> Map<String, String>) {
        // The lambda runs when the app calls PayTask, so anything it does on the server happens
        // mid-payment, before the app checks the result.
        PayTask.answer = { answer() }
        f.click(R.id.payment_submit)
        // peekNextStartedActivity leaves the intent queued so nextStartedActivity can take it on
        // the next line.
        Host.idleUntil("the transition page") { shadowOf(f.app).peekNextStartedActivity()?.component?.className == AlipayTransitionActivity::class.java.name }
        val transition = Robolectric.buildActivity(AlipayTransitionActivity::class.java, shadowOf(f.app).nextStartedActivity).setup().get()
        f.runUntil("the pay result") { transition.isFinishing && f.at(activity) != R.id.navigation_payment }
    }

    @Test
    fun paymentShowsTotalAndUnpaidAlipayFailsWhileWechatGoesToItsSdk() {
        // The new order is not yet on the server; its confirm button leads to payment, after which
        // the view model holds a server id.
        val activity = f.open(f.newOrder(OrderItem.Type.ELEC))
        Host.idleUntil { Host.view<View>(R.id.order_confirm) != null }
        f.click(R.id.order_confirm)
        Host.idleUntil("payment page") { f.at(activity) == R.id.navigation_payment && f.text(R.id.order_price) != null }
        assertEquals("合计：¥ 9.90 元", f.text(R.id.order_price))
        val id = activity.viewModel.orderItem.value!!.id!!

        // Cleared before each submit, so the assertion after it shows that submitting records the
        // order id whatever the pay result.
        SessionData.orderId = null
        // With the default answer, Alipay reports failure: a failure toast, and the server order
        // stays CREATED.
        f.click(R.id.payment_submit)
        Host.idleUntil("the failure toast") { ShadowToast.getTextOfLatestToast() == "支付失败！" }
        assertEquals(id, SessionData.orderId)
        assertEquals("CREATED", Host.server.order(id)!!.state)

        SessionData.orderId = null
        Host.view<RadioButton>(R.id.payment_wechat_pay)!!.isChecked = true
        f.click(R.id.payment_submit)
        // No WeChat app is installed under Robolectric, so the SDK path ends in the weixinPay log
        // entry rather than a payment.
        Host.idleUntil("the WeChat SDK") { ShadowLog.getLogsForTag("weixinPay").any { it.msg == "未安装微信" } }
        assertEquals(id, SessionData.orderId)
    }

    @Test
    fun paidAlipayIsConfirmedByTheTransitionPageAndOpensTheTakePage() {
        val (activity, id) = atPayment()
        // Marking the order paid inside the answer lets the transition page's check find it PAID.
        alipay(activity) { Host.server.markPaid(id); mapOf("resultStatus" to "9000", "result" to "ok") }
        assertEquals(R.id.navigation_take_elec, f.at(activity))
        assertEquals("PAID", activity.viewModel.orderItem.value!!.state)
    }

    @Test
    fun unconfirmedPaymentShowsPayingTipsAndFailedWechatPaymentToasts() {
        val (activity, id) = atPayment()
        // Status 9000 without a server-side payment leaves the order PAYING and returns the screen
        // to the order page.
        alipay(activity) { mapOf("resultStatus" to "9000", "result" to "ok") }
        assertEquals(R.id.navigation_elec_order, f.at(activity))
        Host.idleUntil("the paying tips") { f.text(R.id.order_tips) == "支付确认中，请稍后查询！" }
        assertEquals("PAYING", Host.server.order(id)!!.state)

        // Reset so the earlier identical failure toast cannot satisfy the wait below.
        ShadowToast.reset()
        val wx = Robolectric.buildActivity(WXPayEntryActivity::class.java).setup().get()
        // errCode -1 is a failed WeChat payment; the entry activity toasts and finishes itself.
        wx.onResp(PayResp().apply { errCode = -1 })
        f.runUntil("the failure toast") { ShadowToast.getTextOfLatestToast() == "支付失败！" }
        assertEquals(true, wx.isFinishing)
    }

    @Test
    fun payCheckAnsweredWithAnErrorStillClosesTheTransitionPage() {
        val (activity, id) = atPayment()
        // Dropping the sessions inside the answer makes the following pay check fail, yet the
        // transition page must still close while the order screen stays on payment and the order
        // stays CREATED.
        PayTask.answer = { Host.server.dropSessions(); mapOf("resultStatus" to "9000", "result" to "ok") }
        f.click(R.id.payment_submit)
        Host.idleUntil("the transition page") { shadowOf(f.app).peekNextStartedActivity()?.component?.className == AlipayTransitionActivity::class.java.name }
        val transition = Robolectric.buildActivity(AlipayTransitionActivity::class.java, shadowOf(f.app).nextStartedActivity).setup().get()
        f.runUntil("the page to close") { transition.isFinishing }
        assertEquals(listOf<Any?>(R.id.navigation_payment, "CREATED"), listOf(f.at(activity), Host.server.order(id)!!.state))
    }
}
