/*
 * Drives the app end to end under Robolectric against the stub server that Host starts: setUp
 * opens MainActivity for every test, and the tests feed it a picked or captured photo through
 * shadowed activity results, wait for the upload to start WorkStackActivity, then build that
 * activity from the captured intent. They check the make requests the server recorded, the view
 * model's state, and which image Picasso was last asked for. setUp's order matters: Host.prepare
 * runs before any activity, the shared server's statuses are reset, and Picasso is installed
 * before MainActivity is built. Every wait goes through Host.idleUntil, which runs the main looper
 * and fails after its timeout.
 */
package cn.jalvirel.zjz

import android.Manifest
import android.app.*
import android.content.*
import android.net.Uri
import android.os.*
import android.provider.MediaStore
import android.view.View
import android.widget.SeekBar
import androidx.recyclerview.widget.RecyclerView
import cn.jalvirel.zjz.model.OrderItem
import cn.jalvirel.zjz.ui.main.MainActivity
import cn.jalvirel.zjz.ui.main.home.HomeFragment
import cn.jalvirel.zjz.ui.spec.SpecActivity
import cn.jalvirel.zjz.ui.stack.order.*
import cn.jalvirel.zjz.ui.stack.work.*
import com.google.android.material.tabs.TabLayout
import com.squareup.picasso.Picasso
import host.Host
import java.awt.image.BufferedImage
import java.io.File
import java.time.Duration
import javax.imageio.ImageIO
import org.junit.*
import org.junit.Assert.*
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class WorkshopTest {
    // Picasso's singleton can be set only once, so it lives here and is installed once. Its list
    // is never cleared between tests, so tests read only its last entry or the entries added after
    // a size they recorded.
    companion object {
        /** Every image address the app hands Picasso, in order. */
        val loaded = mutableListOf<String>()
        private val picasso by lazy {
            // The transformer sees each request before it is sent; it records the address and
            // returns the request unchanged.
            Picasso.setSingletonInstance(Picasso.Builder(RuntimeEnvironment.getApplication()).requestTransformer { loaded += "${it.uri}"; it }.build())
        }
    }

    // Holds the PNGs a test writes; they are deleted after each test.
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var app: Application
    private lateinit var main: MainActivity
    private lateinit var work: WorkStackActivity
    // This is a getter, so it follows whichever workshop was last assigned to work; reading it
    // before work is set throws.
    private val model get() = work.viewModel as WorkshopViewModel

    @Before
    fun setUp() {
        app = RuntimeEnvironment.getApplication()
        Host.prepare(app)
        // The server is one lazy object for the whole run, so statuses changed by an earlier test
        // would otherwise carry over.
        Host.server.settings.apply { policyStatus = 200; uploadStatus = 200 }
        // Touching the lazy value installs the recording Picasso before MainActivity can use the
        // default one.
        picasso
        main = Robolectric.buildActivity(MainActivity::class.java, checkIn(app)).setup().get()
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    private fun png(name: String) = File(tmp.root, name).also {
        // Writes a valid 300x400 PNG whose pixels all keep the default value; the tests use only
        // its bytes and its name.
        ImageIO.write(BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "png", it)
    }

    /** Answers the gallery Home opened with file, as a gallery app does: by its content address. */
    private fun pick(file: File, uri: Uri = Uri.parse("content://com.example.gallery/photos/${file.name}")) {
        // Drains the queue of activities started for a result up to its end and keeps the last
        // gallery pick; last() throws if Home started none.
        val picker = generateSequence { shadowOf(main).nextStartedActivityForResult?.intent }.last { it.action == Intent.ACTION_PICK }
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, picker.data)
        // Each open of the address reads the file anew, so the app may read it more than once.
        shadowOf(app.contentResolver).registerInputStreamSupplier(uri) { file.inputStream() }
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
    }

    // Each nextStartedActivity call removes the intent from the queue, so a second call returns
    // only workshops started since the first.
    private fun workshops() = generateSequence { shadowOf(app).nextStartedActivity }
        .filter { it.component?.className == WorkStackActivity::class.java.name }.toList()

    /** Waits for the upload to open the workshop; returns its intent. */
    private fun uploaded(): Intent {
        var started = emptyList<Intent>()
        // The last poll's result is kept because workshops() has already consumed it; single()
        // fails if the upload started two workshops.
        Host.idleUntil("the upload") { started = workshops(); started.isNotEmpty() }
        return started.single()
    }

    private fun upload(file: File): Intent {
        main.findViewById<View>(R.id.fab_gallery).performClick()
        pick(file)
        return uploaded()
    }

    // The progress bar is visible only while the waiting dialog is open.
    private fun waiting() = Host.view<View>(R.id.dialog_progress_bar) != null
    private fun workshop(intent: Intent) = Robolectric.buildActivity(WorkStackActivity::class.java, intent).setup().get()
    private fun page() = work.shown(R.id.stack_nav_host_fragment)!!
    // idleFor moves the looper's clock forward and runs messages that come due; idle() alone would
    // never reach Picasso's delayed deliveries.
    private fun later(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Runs action, waits (letting time pass: Picasso delivers every 200 ms) until the one photo it
     *  asks for is made and shown, and returns the request. */
    private fun made(action: () -> Unit): Map<String, Any?> {
        // The baseline makes the wait exact: with 3 recorded makes it waits for exactly 4, and an
        // action that causes two makes reaches 5, never matches, and times out.
        val before = Host.server.makeRequests.size
        action()
        // Each poll advances the clock by 50 ms, so Picasso's 200 ms deliveries happen while the
        // loading flag and the dialog are checked.
        Host.idleUntil("the made photo") { later(50); Host.server.makeRequests.size == before + 1 && model.loading.value == false && !waiting() }
        return Host.server.lastMakeRequest!!
    }

    /** Shows operation tab i and lets it settle (it focuses the current choice 100 ms later). */
    private fun operation(i: Int): View {
        page().requireView().findViewById<TabLayout>(R.id.operation_tab).getTabAt(i)!!.view.performClick()
        // The tab's page fragment is found by the tag "f" plus its position; the wait ends only
        // once its view is on screen.
        Host.idleUntil("operation $i") { page().childFragmentManager.findFragmentByTag("f$i")?.view?.isShown == true }
        later(200)
        return page().childFragmentManager.findFragmentByTag("f$i")!!.requireView()
    }

    private fun View.row(list: Int, i: Int): View {
        val rows = findViewById<RecyclerView>(list)
        // Rows appear only after the list lays them out. getChildAt counts laid-out children, so i
        // names a position only while the list shows its first row.
        Host.idleUntil("row $i") { rows.childCount > i }
        return rows.getChildAt(i)
    }

    @Test
    fun aPhotoPickedForAChosenSpecIsUploadedAndMadeAtThatSpec() {
        main.findViewById<View>(R.id.right1_spec).performClick()
        // Answers the spec screen with spec key "10" and gallery as the image source, so Home's
        // next step is the gallery pick.
        shadowOf(main).receiveResult(shadowOf(main).nextStartedActivityForResult.intent, Activity.RESULT_OK,
            Intent().putExtra(SpecActivity.ARG_SPEC_KEY, "10").putExtra(SpecActivity.ARG_IMAGE_SRC, "gallery"))
        val photo = png("me.png")
        // A documents provider's address: MediaStore has no path for it and its name holds '/'.
        pick(photo, Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADCIM%2FCamera%2Fme.png"))
        val intent = uploaded()
        assertFalse(waiting())
        assertEquals(R.id.navigation_workshop, intent.getIntExtra("nav_id", 0))
        val key = intent.getStringExtra(WorkshopFragment.ARG_UPLOADED_PHOTO_KEY)!!
        assertTrue(key.endsWith("/me.png") && photo.readBytes().contentEquals(Host.server.uploads[key]))
        assertTrue(intent.getStringExtra(WorkshopFragment.ARG_UPLOADED_PHOTO_URL)!!.endsWith(key))

        val first = made { work = workshop(intent) }
        // specId is compared as 10.0 because the recorded request holds its numbers as Double.
        assertEquals(listOf("10", 10.0, key), listOf(first["specKey"], first["specId"], first["uploaded_photo_key"]))
    }

    @Test
    fun aRefusedUploadPolicyShowsItsErrorAndStaysOnHome() {
        main.findViewById<View>(R.id.fab_gallery).performClick()
        // A name of three spaces makes the upload policy refuse the file, which the toast then
        // reports.
        pick(png("   "))
        Host.idleUntil("the policy error") { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("文件名不能为空", ShadowToast.getTextOfLatestToast())
        Host.idleUntil("the waiting dialog to close") { !waiting() }
        assertEquals(emptyList<Intent>(), workshops())
        assertTrue(main.shown(R.id.nav_host_fragment) is HomeFragment)

        // An error status from the policy service or from the upload host stays on Home too.
        for ((policy, upload) in listOf(500 to 200, 200 to 403)) {
            Host.server.settings.apply { policyStatus = policy; uploadStatus = upload }
            // The dialog shown so far is recorded so that the wait below ends only on a newer
            // dialog that has closed; the check is by identity.
            val shown = ShadowDialog.getLatestDialog()
            main.findViewById<View>(R.id.fab_gallery).performClick()
            pick(png("me.png"))
            Host.idleUntil("the upload to end") { ShadowDialog.getLatestDialog().let { it !== shown && !it.isShowing } }
            assertEquals(emptyList<Intent>(), workshops())
        }
    }

    @Test
    fun aMakeAskedBeforeASpecAndColourAreChosenLeavesTheNextMakeFree() {
        val early = WorkshopViewModel()
        early.makePhoto()
        // Accepts false or null: the early make must not leave loading set to true, which would
        // block the next make.
        assertNotEquals(true, early.loading.value)
    }

    @Test
    fun aPhotoTakenWithTheCameraIsUploadedToo() {
        installCamera(app)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        main.findViewById<View>(R.id.fab_camera).performClick()
        val capture = shadowOf(main).nextStartedActivityForResult.intent
        // The camera writes into the file Home named and answers without data.
        val shot = main.getExternalFilesDir(Environment.DIRECTORY_PICTURES)!!.listFiles()!!.single()
        ImageIO.write(BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "jpg", shot)
        val bytes = shot.readBytes()
        // The camera answers OK with no data intent, so the app must read the file it named
        // itself.
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null)
        val key = uploaded().getStringExtra(WorkshopFragment.ARG_UPLOADED_PHOTO_KEY)!!
        assertTrue(key.endsWith("/${shot.name}") && bytes.contentEquals(Host.server.uploads[key]))
    }

    @Test
    fun theWorkshopMakesTheDefaultPhotoAndMakesItAgainForEachChoice() {
        val intent = upload(png("face.png"))
        val first = made { work = workshop(intent) }
        assertEquals("1", first["specKey"])
        // The first make uses the default spec "1" and sends no beauty or cloth settings.
        assertFalse(first.containsKey("beauty") || first.containsKey("cloth"))
        assertEquals(model.workData.value!!.markedElecUrls_!![0], loaded.last())

        // Changing the colour makes nothing new; it only shows the made photo at colour index 2,
        // checked through Picasso's last address.
        Host.tap(operation(1).row(R.id.oper_bgcolor_list, 2))
        Host.idleUntil { model.bgcolorValue()?.index == 2 }
        assertEquals(model.workData.value!!.markedElecUrls_!![2], loaded.last())

        assertEquals("2", made { Host.tap(operation(0).row(R.id.oper_spec_list_1, 1)) }["specKey"])

        val beauty = operation(2)
        // The slider's new position reaches the app only through onStopTrackingTouch, as it would
        // when a finger lifts.
        fun slide(bar: Int, progress: Int) = made {
            val seek = beauty.findViewById<SeekBar>(bar).apply { this.progress = progress }
            shadowOf(seek).onSeekBarChangeListener.onStopTrackingTouch(seek)
        }["beauty"]
        // Progress maps to a tenth of its value (40 gives 0.4). Settings accumulate across
        // sliders, and the eye slider sets both eye keys.
        assertEquals(mapOf("leyelarge" to 0.4, "reyelarge" to 0.4), slide(R.id.oper_beauty_eye, 40))
        assertEquals(mapOf("leyelarge" to 0.4, "reyelarge" to 0.4, "skinwhite" to 0.3), slide(R.id.oper_beauty_white, 30))
        assertEquals(mapOf("leyelarge" to 0.4, "reyelarge" to 0.4, "skinwhite" to 0.3, "mouthlarge" to 0.2), slide(R.id.oper_beauty_mouth, 20))

        val cloth = made { Host.tap(operation(3).row(R.id.oper_cloth_list_3, 1)) }
        // Cloth row 1 of list 3 makes with "cloth_kid_2" while the spec chosen earlier, "2", is
        // kept.
        assertEquals(listOf("cloth_kid_2", "2"), listOf(cloth["cloth"], cloth["specKey"]))
    }

    @Test
    fun aTransportFailureToastsAndARefusedMakeAlertsWithAButtonThatClosesTheWorkshop() {
        val intent = upload(File(tmp.root, "notes.png").apply { writeText("not a photo") })
        val port = Host.server.port
        // With the server stopped, the make fails in transport, and the toast must name the port
        // that was refused.
        Host.server.stop()
        try {
            work = workshop(intent)
            Host.idleUntil("the failure") { model.loading.value == false }
            assertTrue(ShadowToast.getTextOfLatestToast().contains("$port"))
        } finally {
            // The server restarts on the same port because the app's base addresses, set once as
            // system properties, point at it.
            Host.server.start(port)
        }

        // With the server back, the make of a file that is not an image is refused and shown as an
        // alert rather than a toast.
        work = workshop(intent)
        Host.idleUntil("the alert") { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true }
        assertTrue(Host.texts().containsAll(listOf("制作失败", "无法识别的图片格式，请上传 JPEG 或 PNG 照片")))
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        Host.idleUntil("the workshop to close") { work.isFinishing }
    }

    @Test
    fun savingShowsTheResultInTheChosenColourAndOpensItsOrders() {
        val intent = upload(png("result.png"))
        made { work = workshop(intent) }
        made { Host.tap(operation(3).row(R.id.oper_cloth_list_3, 0)) }
        shadowOf(work).clickMenuItem(R.id.menu_workshop_save)
        Host.idleUntil("the result") { page() is WorkResultFragment && page().view != null }
        val result = page().requireView()
        val data = model.workData.value!!
        // Waiting for row 3 makes sure the whole colour list is laid out before row 2 is tapped.
        result.row(R.id.result_bgcolor_list, 3)
        Host.tap(result.row(R.id.result_bgcolor_list, 2))
        assertEquals(data.markedElecUrls!![2], loaded.last())

        for ((button, type, destination) in listOf(Triple(R.id.result_elec_btn, OrderItem.Type.ELEC, R.id.navigation_elec_order),
                                                   Triple(R.id.result_print_btn, OrderItem.Type.PRINT, R.id.navigation_print_order))) {
            result.findViewById<View>(button).performClick()
            val order = shadowOf(app).nextStartedActivity
            assertEquals(OrderStackActivity::class.java.name, order.component?.className)
            assertEquals(listOf(destination, R.navigation.order_stack_navigation), listOf("nav_id", "nav_graph").map { order.getIntExtra(it, 0) })
            val item = order.getSerializableExtra(OrderFragment.ARG_ORDER) as OrderItem
            // The order carries the work, the default spec "1", colour index 2, the cloth chosen
            // above, and both marked addresses at index 2.
            assertEquals(listOf(model.workId.value, "1", type.name, 2, true, data.markedElecUrls!![2], data.markedPrintUrls!![2], "一寸${type.value}"),
                item.run { listOf(work_id, spec_key, order_type, bgcolor_index, is_cloth, marked_elec_url, marked_print_url, subject) })
        }

        // Back in the workshop the made photo in the chosen colour shows again, with no new make.
        val shown = loaded.size
        val makes = Host.server.makeRequests.size
        work.onBackPressedDispatcher.onBackPressed()
        // Only addresses loaded after the back press count, so the photo must be requested again
        // in colour 2 once the workshop page is back.
        Host.idleUntil("the workshop's photo") { later(50); page() is WorkshopFragment && loaded.drop(shown).contains(data.markedElecUrls_!![2]) }
        // Going back must not send another make request.
        assertEquals(makes, Host.server.makeRequests.size)
    }
}
