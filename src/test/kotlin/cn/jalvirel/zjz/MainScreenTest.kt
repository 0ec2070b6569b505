/*
 * Tests MainActivity's three tabs and the document pages opened from the mine tab and from the
 * consent dialog, under Robolectric with the server behind Host. The top-level helpers are also
 * used by other test files. checkIn runs LaunchActivity with consent stored and returns the
 * MainActivity intent it started, which setUp uses to build the activity under test. navHost and
 * shown find the fragment a NavHostFragment currently shows; tab and page compare it before and
 * after a tap.
 */
package cn.jalvirel.zjz

import android.app.Application
import android.content.*
import android.provider.MediaStore
import android.os.SystemClock
import android.text.Spanned
import android.text.style.URLSpan
import android.view.*
import android.webkit.WebView
import android.widget.*
import androidx.appcompat.app.AppCompatActivity
import androidx.navigation.fragment.NavHostFragment
import androidx.preference.PreferenceManager
import cn.jalvirel.zjz.ui.alone.AloneActivity
import cn.jalvirel.zjz.ui.main.MainActivity
import cn.jalvirel.zjz.ui.main.home.HomeFragment
import cn.jalvirel.zjz.model.OrderItem
import cn.jalvirel.zjz.ui.main.list.ListFragment
import cn.jalvirel.zjz.ui.main.list.OrdersFragment
import cn.jalvirel.zjz.ui.main.mine.MineFragment
import cn.jalvirel.zjz.ui.spec.SpecActivity
import com.google.android.material.tabs.TabLayout
import host.Host
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Checks in as the app does once the user has agreed; returns the main screen's intent. */
internal fun checkIn(app: Application): Intent {
    PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("accepted", true).commit()
    Robolectric.buildActivity(LaunchActivity::class.java).setup()
    // Waits without taking the intent; the next line removes it from the queue so a later check
    // cannot see it again.
    Host.idleUntil("check-in") { shadowOf(app).peekNextStartedActivity()?.component?.className == MainActivity::class.java.name }
    return shadowOf(app).nextStartedActivity
}

/** Installs a camera app on the device. */
internal fun installCamera(app: Application) {
    val camera = ComponentName("com.example.camera", "com.example.camera.Capture")
    shadowOf(app.packageManager).addActivityIfNotPresent(camera)
    // The default category is needed so that implicit capture intents resolve to this activity
    // through the shadow package manager.
    shadowOf(app.packageManager).addIntentFilterForActivity(camera,
        IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE).apply { addCategory(Intent.CATEGORY_DEFAULT) })
}

internal fun AppCompatActivity.navHost(id: Int) = supportFragmentManager.findFragmentById(id) as NavHostFragment
/**
 * The child manager's primary navigation fragment is the destination currently on screen.
 */
internal fun AppCompatActivity.shown(id: Int) = navHost(id).childFragmentManager.primaryNavigationFragment

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private lateinit var app: Application
    private lateinit var main: MainActivity
    private lateinit var controller: ActivityController<MainActivity>

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        Host.prepare(app)
        controller = Robolectric.buildActivity(MainActivity::class.java, checkIn(app)).setup()
        main = controller.get()
    }

    private fun click(id: Int) = main.findViewById<View>(id).performClick()
    private fun page() = main.shown(R.id.nav_host_fragment)

    /** Taps a bottom navigation item; returns the page it shows. */
    private fun tab(id: Int) = page().let { before ->
        click(id)
        // Waiting for a different fragment that has a view means the navigation has run and the
        // new page is built.
        Host.idleUntil { page().let { it !== before && it?.view != null } }
        page()
    }

    private fun specOpened() = shadowOf(main).nextStartedActivityForResult.intent.also {
        assertEquals(SpecActivity::class.java.name, it.component?.className)
    }

    @Test
    fun bottomNavigationSwitchesBetweenHomeOrdersAndMine() {
        assertTrue(page() is HomeFragment)
        assertTrue(tab(R.id.navigation_list) is ListFragment)
        assertTrue(tab(R.id.navigation_mine) is MineFragment)
        // Back on 订单 after another tab: its two order tabs again.
        val tabs = tab(R.id.navigation_list)!!.requireView().findViewById<TabLayout>(R.id.list_tab)
        assertEquals(listOf(R.string.list_tab_elec, R.string.list_tab_print).map { app.getString(it) },
            (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // Turning the screen rebuilds 订单 and the order page it shows.
        main = controller.recreate().get()
        // After recreate, waits until one of the list page's child fragments has a view again
        // before asking which one is visible.
        Host.idleUntil { (page() as? ListFragment)?.childFragmentManager?.fragments?.any { it.view != null } == true }
        // Exactly one child may be visible, and after recreation it must be the electronic order
        // page.
        assertEquals(OrderItem.Type.ELEC, (page()!!.childFragmentManager.fragments.single { it.isVisible } as OrdersFragment).type)
        assertTrue(tab(R.id.navigation_home) is HomeFragment)
    }

    @Test
    fun homeRanksTheHotSpecsAndItsEntriesOpenSpecScreens() {
        val grid = main.findViewById<GridView>(R.id.hot_grid)
        // getView builds each row straight from the adapter, so the rows are checked without the
        // grid laying them out.
        val rows = (0 until grid.adapter.count).map { grid.adapter.getView(it, null, grid) }
        fun texts(id: Int) = rows.map { it.findViewById<TextView>(id).text.toString() }
        assertEquals(listOf("一寸", "二寸", "身份证", "上海居住证", "护照", "国家公务员考试", "驾驶证", "上海市社保卡"), texts(R.id.nameTextView))
        // Rows carry their rank, 1 to 8, in the order listed above.
        assertEquals((1..8).map { "$it" }, texts(R.id.numberTextView))

        rows[3].performClick()
        // The fourth row opens SpecActivity for a result with its spec key as the only way to
        // choose the spec.
        assertEquals("391", specOpened().getStringExtra(SpecActivity.ARG_SPEC_KEY))
        for ((card, key) in listOf(R.id.left_spec to "1", R.id.right1_spec to "10", R.id.right2_spec to "391")) {
            click(card)
            assertEquals(key, specOpened().getStringExtra(SpecActivity.ARG_SPEC_KEY))
        }
        click(R.id.home_spec_search_btn)
        // The search button sends the search term as its single extra; the all-specs button below
        // sends no extras at all.
        assertEquals("上海", specOpened().extras!!.run { assertEquals(1, size()); getString(SpecActivity.ARG_SPEC_SEARCH) })
        click(R.id.home_specs_btn)
        assertNull(specOpened().extras)
    }

    @Test
    fun mineShowsClientIdAndVersionAndItsRowsOpenTheDocuments() {
        tab(R.id.navigation_mine)
        val cid = PreferenceManager.getDefaultSharedPreferences(app).getLong("client_id", 0)
        assertTrue(cid > 0)
        // The id shown must be the one that check-in stored in preferences.
        assertEquals("CID: $cid", main.findViewById<TextView>(R.id.mine_client_id).text.toString())
        assertEquals("1.1.8", main.findViewById<TextView>(R.id.mine_app_version).text.toString())
        click(R.id.mine_protocol)
        assertDocumentOpens("http://docs.example/html/protocol.html", "用户协议")
        click(R.id.mine_policy)
        assertDocumentOpens("http://docs.example/html/policy.html", "隐私政策")
    }

    @Test
    fun consentDialogLinksOpenTheDocuments() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("accepted", false).commit()
        Robolectric.buildActivity(LaunchActivity::class.java).setup()
        Host.idleUntil("the consent dialog") { Host.view<TextView>(R.id.dialog_accept_message2) != null }
        val links = Host.view<TextView>(R.id.dialog_accept_message2)!!
        for ((url, title) in listOf("http://docs.example/html/protocol.html" to "用户协议", "http://docs.example/html/policy.html" to "隐私政策")) {
            tap(links, url)
            assertDocumentOpens(url, title)
        }
    }

    /** Taps the link to url through the dialog's movement method. Robolectric lays text out so that a
     *  touch maps only to a line's start or end: the tap lands on the end of the text cut after the link. */
    private fun tap(links: TextView, url: String) {
        val text = links.text as Spanned
        val span = text.getSpans(0, text.length, URLSpan::class.java).single { it.url == url }
        // The probe holds the text only up to the link's end, so its last offset falls inside the
        // link.
        val probe = TextView(links.context).apply {
            setText(text.subSequence(0, text.getSpanEnd(span)))
            movementMethod = links.movementMethod
            measure(0, 0)
            layout(0, 0, measuredWidth, measuredHeight)
        }
        val now = SystemClock.uptimeMillis()
        for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP))
            // A down and an up at the right edge, at mid height, make a click that the movement
            // method resolves to the last offset and so to the link.
            probe.onTouchEvent(MotionEvent.obtain(now, now, action, probe.width - 1f, probe.height / 2f, 0))
    }

    private fun assertDocumentOpens(url: String, title: String) {
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(AloneActivity::class.java.name, intent.component?.className)
        // The intent must open the webview destination of AloneActivity.
        assertEquals(R.id.navigation_webview, intent.getIntExtra(AloneActivity.ARG_NAVIGATION_ID, 0))
        // Running the page that the intent opens lets the loaded URL and the action bar title be
        // checked.
        val page = Robolectric.buildActivity(AloneActivity::class.java, intent).setup().get()
        assertEquals(url, shadowOf(page.findViewById<WebView>(R.id.webview)).lastLoadedUrl)
        assertEquals(title, page.supportActionBar?.title)
    }
}
