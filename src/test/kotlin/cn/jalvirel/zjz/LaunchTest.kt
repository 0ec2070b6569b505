package cn.jalvirel.zjz

import android.widget.TextView
import host.Host
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LaunchTest {
    @Before
    fun setUp() = Host.prepare(RuntimeEnvironment.getApplication())

    @Test
    fun firstLaunchShowsConsentWithAppNameAndExitFinishes() {
        val activity = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        Host.idleUntil("the consent dialog") { Host.view<TextView>(R.id.dialog_accept_message) != null }
        val message = Host.view<TextView>(R.id.dialog_accept_message)!!.text.toString()
        assertTrue(message, message.contains("证件照") && !message.contains("[APP_NAME]"))

        Host.view<TextView>(R.id.dialog_accept_exit)!!.performClick()
        assertTrue(activity.isFinishing)
    }
}
