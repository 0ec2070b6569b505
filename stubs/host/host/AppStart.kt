// The start harness (run by the README's start command): Robolectric hosts the app as a device
// would. It creates MyApplication and LaunchActivity from the manifest against the stand-in
// server, prints what the screen shows and saves a PNG of it; with -Dstart.agree=true it then
// taps Agree and shows the main screen that the check-in leads to.
package host

import cn.jalvirel.zjz.LaunchActivity
import cn.jalvirel.zjz.R
import cn.jalvirel.zjz.ui.main.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    private fun show(name: String) {
        Host.idleUntil { Host.windows().isNotEmpty() }
        println("== $name: " + Host.texts().joinToString(" | "))
        println("== saved ${Host.screenshot(name).absolutePath}")
    }

    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        Host.prepare(app)
        println("== stand-in server at ${Host.server.baseUrl}")
        val launch = Robolectric.buildActivity(LaunchActivity::class.java).setup().get()
        Host.idleUntil { launch.supportFragmentManager.fragments.isNotEmpty() || launch.isFinishing }
        show("launch")
        if (System.getProperty("start.agree") == "true") {
            Host.view<android.view.View>(R.id.dialog_accept_agree)!!.performClick()
            Host.idleUntil("check-in") { shadowOf(app).peekNextStartedActivity() != null }
            Robolectric.buildActivity(MainActivity::class.java, shadowOf(app).nextStartedActivity).setup()
            show("main")
        }
    }
}
