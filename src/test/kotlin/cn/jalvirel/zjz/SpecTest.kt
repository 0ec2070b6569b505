/*
 * Robolectric tests of the spec screens. SpecActivity opens on the type tabs when given a search
 * extra and on the search page without one, and a spec row leads to its detail page. The third
 * test drives the round trip from Home: a card starts SpecActivity for a result, a detail button
 * returns a spec key and image source, and Home then asks for permissions and starts the gallery
 * picker or the camera. Started intents are drained from the shadow activity as they are read, so
 * each read sees only what was started since the last one.
 */
package cn.jalvirel.zjz

import android.Manifest.permission.*
import android.app.Activity.RESULT_CANCELED
import android.app.Activity.RESULT_OK
import android.app.Application
import android.content.*
import android.content.pm.PackageManager
import android.provider.MediaStore
import android.view.View
import android.widget.*
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import cn.jalvirel.zjz.ui.main.MainActivity
import cn.jalvirel.zjz.ui.spec.SpecActivity
import cn.jalvirel.zjz.ui.spec.detail.SpecDetailFragment
import com.google.android.material.tabs.TabLayout
import host.Host
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SpecTest {
    private lateinit var app: Application

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        Host.prepare(app)
    }

    private fun open(intent: Intent) = Robolectric.buildActivity(SpecActivity::class.java, intent).setup().get()
    /**
     * The fragment shown in the spec nav host, that is, the current page.
     */
    private fun SpecActivity.page() = shown(R.id.spec_nav_host_fragment)!!
    private fun SpecActivity.destination() = navHost(R.id.spec_nav_host_fragment).navController.currentDestination?.id
    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    /** The rows a spec list shows: name, pixels, millimetres. */
    private fun rows(list: RecyclerView, count: Int): List<List<String>> {
        // childCount counts laid-out rows, so the wait covers both the adapter's data and the
        // layout pass.
        Host.idleUntil("$count rows") { list.childCount == count }
        return (0 until count).map { i -> listOf(R.id.spec_name, R.id.spec_px, R.id.spec_mm).map { text(list.getChildAt(i), it) } }
    }

    @Test
    fun aSearchOpensTheTypeTabsWhichListTheirSpecsAndARowOpensItsDetail() {
        // With the search extra the activity opens on the spec type tabs.
        val activity = open(Intent(app, SpecActivity::class.java).putExtra(SpecActivity.ARG_SPEC_SEARCH, "上海"))
        assertEquals(R.id.navigation_specs, activity.destination())
        val specs = activity.page()
        val tabs = specs.requireView().findViewById<TabLayout>(R.id.specs_tab)
        val expected = listOf(
            "常用" to listOf("一寸", "二寸", "小一寸", "大一寸"),
            "考试" to listOf("国家公务员考试", "英语四六级考试", "计算机等级考试"),
            "工作" to listOf("身份证", "驾驶证", "社保卡"),
            "护照签证" to listOf("护照", "港澳通行证", "美国签证"),
            "本地" to listOf("上海居住证", "上海市社保卡", "北京市居住证"),
        )
        // Tab titles must match the five groups in order.
        assertEquals(expected.map { it.first }, (0 until tabs.tabCount).map { "${tabs.getTabAt(it)!!.text}" })
        // Assigned on each pass, so after the loop it holds the last tab's list, which the next
        // lines read.
        lateinit var list: RecyclerView
        for ((i, tab) in expected.withIndex()) {
            tabs.getTabAt(i)!!.view.performClick()
            // ViewPager2's fragment adapter tags each page "f" plus its item id, which is the
            // position here, so the test waits for that page's view to show before reading its
            // list.
            Host.idleUntil("page $i") { specs.childFragmentManager.findFragmentByTag("f$i")?.view?.isShown == true }
            list = specs.childFragmentManager.findFragmentByTag("f$i")!!.requireView() as RecyclerView
            assertEquals(tab.second, rows(list, tab.second.size).map { it[0] })
        }
        // The first local row gives its name, pixel and millimetre texts.
        assertEquals(listOf("上海居住证", "358 x 441 px", "26 x 32 mm"), rows(list, 3)[0])

        // The third row opens the detail, which receives that spec's key as a string argument.
        list.getChildAt(2).performClick()
        Host.idleUntil { activity.destination() == R.id.navigation_spec_detail && activity.page().view != null }
        assertEquals("50", activity.page().requireArguments().getString(SpecDetailFragment.ARG_SPEC))
    }

    @Test
    fun noExtrasOpenTheSearchWhichListsTheSpecsWhoseNameHoldsTheLastQuery() {
        val activity = open(Intent(app, SpecActivity::class.java))
        assertEquals(R.id.navigation_spec_search, activity.destination())
        val search = activity.findViewById<SearchView>(R.id.spec_search_view)
        val list = activity.findViewById<RecyclerView>(R.id.spec_search_recycler)
        // Submitting a query replaces the list with the specs whose names contain it.
        search.setQuery("上海", true)
        assertEquals(listOf("上海居住证", "上海市社保卡"), rows(list, 2).map { it[0] })
        search.setQuery("社保", true)
        assertEquals(listOf("社保卡", "上海市社保卡"), rows(list, 2).map { it[0] })
        // Two items in the adapter, not just two laid out, so the earlier results were replaced
        // rather than appended.
        assertEquals(2, list.adapter!!.itemCount)
    }

    @Test
    fun theDetailShowsTheSpecAndItsButtonsMakeHomePickAPhotoForIt() {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        installCamera(app)
        val ask = PackageManager.ACTION_REQUEST_PERMISSIONS
        // Drains every intent started for a result since the last call, stopping when the shadow
        // returns null; each call consumes what it reads.
        fun started() = generateSequence { shadowOf(main).nextStartedActivityForResult?.intent }.toList()
        // The last request that is not a permission request; throws if only permission requests
        // were started.
        fun last() = started().last { it.action != ask }

        /** Opens a spec from a Home card, presses a detail button and hands the result back to Home. */
        fun pick(card: Int, button: Int, check: (SpecActivity) -> Unit = {}): List<String?> {
            main.findViewById<View>(card).performClick()
            // The card starts SpecActivity for a result, and that intent opens the detail
            // directly.
            val request = last()
            val detail = open(request).also(check)
            detail.findViewById<View>(button).performClick()
            // The button must finish the detail with RESULT_OK; its result intent is then handed
            // to Home as the answer to the original request.
            assertTrue(detail.isFinishing)
            assertEquals(RESULT_OK, shadowOf(detail).resultCode)
            val result = shadowOf(detail).resultIntent.also { shadowOf(main).receiveResult(request, RESULT_OK, it) }
            return listOf(SpecActivity.ARG_SPEC_KEY, SpecActivity.ARG_IMAGE_SRC).map { result.getStringExtra(it) }
        }

        /** Home asked for exactly these permissions: the user grants them. */
        fun grant(vararg wanted: String) {
            val names = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
            // Names are compared as sets, so the order Home lists them in does not matter.
            val request = started().last { it.action == ask }
            assertEquals(wanted.toSet(), request.getStringArrayExtra(names)!!.toSet())
            // Granted in the shadow app and answered with a result array of all-granted entries,
            // one per name.
            shadowOf(app).grantPermissions(*wanted)
            shadowOf(main).receiveResult(request, RESULT_OK, Intent().putExtra(names, wanted)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(wanted.size) { PackageManager.PERMISSION_GRANTED }))
        }

        // The first card's spec opens on the detail destination with its title, size texts, four
        // background colours and four pages; the gallery button returns key 10 with source
        // gallery.
        assertEquals(listOf("10", "gallery"), pick(R.id.right1_spec, R.id.spec_detail_gallary_btn) { detail ->
            assertEquals(R.id.navigation_spec_detail, detail.destination())
            assertEquals("身份证", detail.supportActionBar?.title)
            val view = detail.page().requireView()
            assertEquals(listOf("26x32 mm", "358x441 px", "350 dpi"), listOf(R.id.order_spec_size, R.id.order_spec_pixel, R.id.order_spec_ppi).map { text(view, it) })
            assertEquals(4, view.findViewById<LinearLayout>(R.id.spec_detail_bgcolors).childCount)
            assertEquals(4, view.findViewById<ViewPager2>(R.id.spec_detail_viewpager).adapter!!.itemCount)
        })
        // Gallery asks only for storage read and write; after the grant Home starts ACTION_PICK.
        grant(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val picker = last()
        assertEquals(Intent.ACTION_PICK, picker.action)
        // A picker always answers (here: backed out); Home's fragment manager pairs answers with requests in turn.
        shadowOf(main).receiveResult(picker, RESULT_CANCELED, null)

        // The camera button also needs CAMERA, and the capture intent must carry an output
        // location.
        assertEquals(listOf("391", "camera"), pick(R.id.right2_spec, R.id.spec_detail_camera_btn))
        grant(CAMERA, READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE)
        val capture = last()
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        assertTrue(capture.hasExtra(MediaStore.EXTRA_OUTPUT))
    }
}
