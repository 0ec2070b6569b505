// Stand-in for the device that hosts the app: Robolectric plays it, and this file does the part a
// device does by itself and Robolectric lacks. It starts the stand-in server (stubs/server) on
// 127.0.0.1 and points the app's server settings at it, gives the device an android id, registers
// Picasso's provider (no manifest merger or provider start-up here), keeps the screen in touch mode
// and taps by touch events, runs the main looper until something has happened, and reads or draws
// what the screen shows.
package host

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import stubserver.StubServer
import java.io.File

object Host {
    val server: StubServer by lazy {
        StubServer().start().also {
            System.setProperty("zjz.base_url", it.baseUrl)
            System.setProperty("zjz.meta_url", it.baseUrl + "/http/meta")
            System.setProperty("zjz.wuxi_url", it.baseUrl)
        }
    }

    /** Call once the application exists and before the first activity starts. */
    fun prepare(app: Application) {
        server
        // Retrofit hands answers to the main looper only on a Dalvik VM; it decides once, when
        // its Platform class loads. Let it see one, and nothing else.
        val vm = System.getProperty("java.vm.name")
        System.setProperty("java.vm.name", "Dalvik")
        Class.forName("retrofit2.Platform")
        System.setProperty("java.vm.name", vm)
        Settings.System.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5a1d0c7e2b9f4e63")
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5a1d0c7e2b9f4e63")
        Robolectric.setupContentProvider(PicassoProvider::class.java, "cn.jalvirel.zjz.com.squareup.picasso")
        // A phone used by finger is in touch mode: focus moves only where a touch puts it.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true)
    }

    /** Runs the main looper, letting network answers arrive, until done() holds. */
    fun idleUntil(what: String = "the screen to settle", timeoutMs: Long = 15000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Taps the view as a finger does: a press and a release at its centre, sent to its window. */
    fun tap(view: View) {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        val time = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP)) {
            val event = MotionEvent.obtain(time, time, action, at[0] + view.width / 2f, at[1] + view.height / 2f, 0)
            view.rootView.dispatchTouchEvent(event)
            event.recycle()
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The root views of every window shown, the activity's first and dialogs after. */
    fun windows(): List<View> = WindowManagerGlobal.getInstance().windowViews.filter { it.isShown }

    /** The shown view with this id in any window, dialogs first. */
    fun <T : View> view(id: Int): T? = windows().reversed().firstNotNullOfOrNull { it.findViewById<T>(id)?.takeIf { v -> v.isShown } }

    /** The texts of the visible text views (buttons too), window by window, top to bottom. */
    fun texts(): List<String> = windows().flatMap { texts(it) }

    fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    /** Draws every window, each centred on the largest, into target/screens/NAME.png. */
    fun screenshot(name: String): File {
        val roots = windows().sortedByDescending { it.width * it.height }
        val base = roots.first()
        val bitmap = Bitmap.createBitmap(base.width.coerceAtLeast(1), base.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        for (root in roots) {
            canvas.save()
            canvas.translate((base.width - root.width) / 2f, (base.height - root.height) / 2f)
            root.draw(canvas)
            canvas.restore()
        }
        val out = File("target/screens/$name.png")
        out.parentFile!!.mkdirs()
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return out
    }
}
