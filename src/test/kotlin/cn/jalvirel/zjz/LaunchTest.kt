/*
 * Drives LaunchActivity under Robolectric against the server that Host provides. Each test stores
 * the consent flag, builds the activity and waits until check-in's answer shows a dialog or starts
 * MainActivity. setUp clears the notice, the update and the metadata notice and restores a 200
 * check-in, so each test sets only what it checks. The tests cover the consent dialog, the stored
 * ids and business list, notices and update offers from check-in, and what is shown when check-in
 * fails.
 */
package cn.jalvirel.zjz

import android.app.Application
import android.content.DialogInterface
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.PreferenceManager
import cn.jalvirel.zjz.ui.main.MainActivity
import host.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runners.MethodSorters
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubserver.Notice
import stubserver.Update

// The app's stored ids live in an object that outlives a test (as in one process), bound to the
// preferences of the first test that checks in: the test that checks those preferences runs first.
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class LaunchTest {
    private lateinit var app: Application
    /**
     * A getter, because app is replaced in every setUp.
     */
    private val prefs get() = PreferenceManager.getDefaultSharedPreferences(app)

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        Host.prepare(app)
        Host.server.settings.apply { notice = null; update = null; metaNotice = null; checkinStatus = 200 }
    }

    private fun launch(accepted: Boolean = true): LaunchActivity {
        // commit rather than apply, so the flag is written before the activity reads it during
        // setup.
        prefs.edit().putBoolean("accepted", accepted).commit()
        return Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
    }

    /**
     * Peeking leaves the intent queued; tests that go on take it with nextStartedActivity, so a
     * later mainStarted only sees a new start.
     */
    private fun mainStarted() = shadowOf(app).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name

    private var shown: android.app.Dialog? = null

    /** The next dialog the launch screen shows once check-in has answered. */
    private fun awaitDialog(): AlertDialog {
        // Comparing against the last dialog returned makes each call wait for a new one, since
        // several launches in one test each show their own.
        Host.idleUntil("a dialog") { ShadowDialog.getLatestDialog().let { it !== shown && it?.isShowing == true } }
        shown = ShadowDialog.getLatestDialog()
        return shown as AlertDialog
    }

    @Test
    fun firstLaunchShowsConsentWithAppNameAndExitFinishes() {
        val activity = launch(accepted = false)
        Host.idleUntil("the consent dialog") { Host.view<TextView>(R.id.dialog_accept_message) != null }
        val message = Host.view<TextView>(R.id.dialog_accept_message)!!.text.toString()
        assertTrue(message, message.contains("证件照") && !message.contains("[APP_NAME]"))

        Host.view<TextView>(R.id.dialog_accept_exit)!!.performClick()
        assertTrue(activity.isFinishing)
        assertTrue(!prefs.getBoolean("accepted", false))
    }

    /** Dialog buttons act through a message on the main looper. */
    private fun AlertDialog.press(which: Int) {
        getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun agreeChecksInAndStoresIdsThenNextLaunchSkipsTheDialog() {
        launch(accepted = false)
        Host.idleUntil("the consent dialog") { Host.view<TextView>(R.id.dialog_accept_agree) != null }
        Host.view<TextView>(R.id.dialog_accept_agree)!!.performClick()
        Host.idleUntil("check-in to open the main screen") { mainStarted() }
        // Removes the first MainActivity intent so the second launch's wait cannot be met by it.
        shadowOf(app).nextStartedActivity

        assertTrue(prefs.getBoolean("accepted", false))
        val clientId = prefs.getLong("client_id", 0)
        assertTrue(clientId > 0 && prefs.getLong("device_id", 0) > 0 && prefs.getLong("app_id", 0) > 0)
        assertTrue(prefs.getString("biz", "")!!.contains("ELEC_CLOTH"))

        launch()
        Host.idleUntil("the second check-in") { mainStarted() }
        assertNull(Host.view<TextView>(R.id.dialog_accept_message))
        // The second check-in must send the id that the first one stored; the recorded map's
        // numbers compare as Double, hence the conversion.
        val second = Host.server.checkinRequests.last()["client"] as Map<*, *>
        assertEquals(clientId.toDouble(), second["clientId"])
    }

    @Test
    fun noticesAndUpdatesFromCheckin() {
        val settings = Host.server.settings
        settings.notice = Notice(title = "停机维护", content = "今晚维护", interrupt = true)
        val interrupted = launch()
        // An interrupting notice's positive button finishes the launch screen without opening the
        // main screen; the notice below that does not interrupt lets launch go on.
        awaitDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(interrupted.isFinishing)
        assertTrue(!mainStarted())

        settings.notice = Notice(title = "新规格", content = "新增规格", interrupt = false)
        launch()
        awaitDialog().press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(mainStarted())
        shadowOf(app).nextStartedActivity

        // A mandatory update offers only exit (which ends the process) and upgrading.
        settings.notice = null
        settings.update = Update("MUST", "http://127.0.0.1/app.apk", "1.2.0", "必须升级")
        launch()
        assertEquals("退出应用", awaitDialog().getButton(DialogInterface.BUTTON_NEGATIVE).text)

        // A suggested update can be declined with the negative button, after which launch opens
        // MainActivity.
        settings.update = Update("SHOULD", "http://127.0.0.1/app.apk", "1.2.0", "建议升级")
        launch()
        val should = awaitDialog()
        assertEquals("马上升级", should.getButton(DialogInterface.BUTTON_POSITIVE).text)
        should.press(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(mainStarted())
    }

    @Test
    fun failedCheckinAsksMetaForANoticeElseShowsUnavailable() {
        val settings = Host.server.settings
        // A 503 check-in makes the launch screen ask the metadata address for a notice, whose
        // title then shows in the dialog.
        settings.checkinStatus = 503
        settings.metaNotice = Notice(title = "服务升级中", content = "请稍后", interrupt = true)
        launch()
        awaitDialog()
        assertTrue(Host.texts().contains("服务升级中"))

        settings.metaNotice = null
        // With no metadata notice either, the unavailable dialog's positive button finishes the
        // activity.
        val activity = launch()
        val unavailable = awaitDialog()
        assertTrue(Host.texts().contains("服务暂不可用，请稍后再试！！"))
        unavailable.press(DialogInterface.BUTTON_POSITIVE)
        assertTrue(activity.isFinishing)

        // An unreachable metadata address shows the same dialog.
        val metaUrl = System.getProperty("zjz.meta_url")
        // Binding port 0 and closing the socket gives a local port with nothing listening, so the
        // metadata request fails to connect.
        val closedPort = java.net.ServerSocket(0).use { it.localPort }
        System.setProperty("zjz.meta_url", "http://127.0.0.1:$closedPort/http/meta")
        try {
            launch()
            awaitDialog()
            assertTrue(Host.texts().contains("服务暂不可用，请稍后再试！！"))
        } finally {
            // Restores the address for the tests that follow.
            System.setProperty("zjz.meta_url", metaUrl)
        }
    }
}
