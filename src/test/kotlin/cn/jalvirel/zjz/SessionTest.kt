/*
 * Robolectric tests of session handling. Once the host server drops every session, the next
 * request brings up a dialog whose confirm button checks in again. An exception thrown on a worker
 * thread reaches the server as a crash report. setUp prepares the host and checks in, keeping the
 * returned intent to start the main screen with.
 */
package cn.jalvirel.zjz

import android.app.Application
import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import cn.jalvirel.zjz.data.ClientDataProvider
import cn.jalvirel.zjz.ui.main.MainActivity
import cn.jalvirel.zjz.ui.main.MainViewModel
import cn.jalvirel.zjz.model.OrderItem
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SessionTest {
    private lateinit var app: Application
    private lateinit var main: android.content.Intent

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        Host.prepare(app)
        main = checkIn(app)
    }

    @Test
    fun a401AsksToCheckInAgainAndOpensANewSession() {
        Robolectric.buildActivity(MainActivity::class.java, main).setup()
        // Counted first, so the assertion below checks for exactly one new check-in.
        val checkins = Host.server.checkinRequests.size
        Host.server.dropSessions()

        // A fresh view model's request meets the dropped session and raises the re-check-in
        // dialog.
        MainViewModel().fetchOrders(OrderItem.Type.ELEC)
        Host.idleUntil("the re-check-in dialog") { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertTrue(Host.texts().contains("会话已中断，请点击确认重新连接后进行后续操作！"))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        Host.idleUntil("the new check-in") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("会话已重新建立！", ShadowToast.getTextOfLatestToast())
        assertEquals(checkins + 1, Host.server.checkinRequests.size)
        // Afterwards only the session opened by the new check-in exists.
        assertEquals(1, Host.server.sessionCount)
    }

    @Test
    fun anUncaughtExceptionIsReportedToTheServer() {
        val clientId = ClientDataProvider.clientItem!!.clientId!!
        val cause = java.net.UnknownHostException("no.such.host")
        // join returns after the thread dies, which is after its uncaught-exception handler has
        // run, so the report is expected on the server by the next line.
        Thread { throw IllegalStateException("boom in worker", cause) }.apply { start(); join() }

        val report = Host.server.crashReports.last()
        val trace = report["stackTrace"].toString()
        // The trace carries the cause chain, so the cause's type and message appear beside the
        // thrown message.
        assertTrue(trace, trace.contains("boom in worker") && trace.contains("UnknownHostException: no.such.host"))
        assertEquals("FATEL", report["level"])
        // Numbers in the report map are held as Double, hence the conversion.
        assertEquals(clientId.toDouble(), report["clientId"])
    }
}
