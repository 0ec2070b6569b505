/*
 * Tests the order screens end to end against Host's server. OrderFixture checks in, uploads and
 * makes a photo, then builds orders as WorkResultFragment does or creates them through the app's
 * own API. It opens OrderStackActivity at the page that matches the order type. Tests tap views
 * and wait on the main looper, then compare the order, address, payment, delivery and take pages
 * with the server's records. markPaid and markShipped move an order's state before the page is
 * opened, and several tests leave a page while its request is pending to check that late answers
 * change nothing.
 */
package cn.jalvirel.zjz

import android.Manifest
import android.content.Intent
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import cn.jalvirel.zjz.data.WorkConfigProvider
import cn.jalvirel.zjz.model.AddressModel
import cn.jalvirel.zjz.model.OrderItem
import cn.jalvirel.zjz.network.Wuxi
import cn.jalvirel.zjz.network.ZjzHttpApi
import cn.jalvirel.zjz.network.ZjzNetworkClient
import cn.jalvirel.zjz.ui.stack.order.OrderFragment
import cn.jalvirel.zjz.ui.stack.order.OrderStackActivity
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
import org.robolectric.shadows.ShadowMediaScannerConnection
import org.robolectric.shadows.ShadowToast
import com.squareup.picasso.Picasso
import com.google.gson.Gson
import com.google.gson.JsonParser
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.awt.image.BufferedImage
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.time.Duration
import javax.imageio.ImageIO

/** Test setup shared by the order, payment and list tests: check-in, a made work, orders. */
internal object OrderFixture {
    /**
     * A getter, so each use gets the current test's application rather than one from an earlier
     * test.
     */
    val app get() = RuntimeEnvironment.getApplication()

    /** Readies the host and checks in as the app does. */
    fun checkIn() {
        Host.prepare(app)
        checkIn(app)
    }

    /** Uploads a photo with the app's Wuxi.upload and makes it on the server, as the workshop does. */
    fun makeWork(): ZjzHttpApi.MakePhotoResp {
        // A blank 300 by 400 PNG in a temp file is enough for the upload.
        val file = File.createTempFile("photo", ".png").apply { ImageIO.write(BufferedImage(300, 400, BufferedImage.TYPE_INT_RGB), "png", this) }
        var key: String? = null
        // The callback stores the key the upload answers with; the wait below runs the looper
        // until it is set.
        Wuxi.upload("me.png", file.path) { key = it!!["key"] as String }
        Host.idleUntil("upload") { key != null }
        // The body is what the workshop posts for spec 1: the configured background colours and
        // the uploaded key.
        val body = Gson().toJson(mapOf("specKey" to "1", "specId" to 1, "bg_colors" to WorkConfigProvider.instance(app).bgcolors(), "uploaded_photo_key" to key!!))
        // Sharing the app client's cookie jar makes this raw call run in the session that check-in
        // opened.
        val http = OkHttpClient.Builder().cookieJar(ZjzNetworkClient.instance(app).cookieJar).build()
        val request = Request.Builder().url(Host.server.baseUrl + "/rpc/make-photo").post(body.toRequestBody("application/json".toMediaType())).build()
        val answer = http.newCall(request).execute().use { it.body!!.string() }
        // The envelope's data member holds the result, so it is unwrapped by hand before mapping
        // to MakePhotoResp.
        return Gson().fromJson(JsonParser.parseString(answer).asJsonObject["data"], ZjzHttpApi.MakePhotoResp::class.java)
    }

    fun api() = ZjzNetworkClient.instance(app).api

    /** A new order as WorkResultFragment builds it. */
    fun newOrder(type: OrderItem.Type) = makeWork().let { work ->
        OrderItem().apply {
            // Colour index 0 matches the first marked URLs taken here, and spec key 1 is the spec
            // just made.
            work_id = work.work_id; spec_key = "1"; order_type = type.name; bgcolor_index = 0; is_cloth = false
            marked_elec_url = work.marked_elec_urls!![0]; marked_print_url = work.marked_print_urls!![0]; subject = "一寸${type.value}"
        }
    }

    /** An order created on the server through the app's API, with an address for prints. */
    fun serverOrder(type: OrderItem.Type): OrderItem {
        val params = hashMapOf("work_id" to newOrder(type).work_id!!)
        // A print order needs an address on the server, so one is posted first and its returned id
        // is sent with the order.
        if (type == OrderItem.Type.PRINT) params["address_id"] = api().postAddress(AddressModel().apply {
            name = "张三"; mobile = "13800000000"; province = "北京市"; city = "北京市"; area = "东城区"; address = "长安街一号"
        }).execute().body()!!["address_id"] as String
        return api().postOrder(params, ZjzHttpApi.OrderReq().apply { this.type = type.name; bgcolorIndex = 0 }).execute().body()!!
    }

    fun reload(order: OrderItem) = api().getOrder(order.id!!).execute().body()!!

    /** Opens the order page the way WorkResultFragment and the order list do. */
    fun open(order: OrderItem): OrderStackActivity {
        // Print orders open at the print order page, and every other type opens at the electronic
        // one.
        val nav = if (order.order_type == OrderItem.Type.ELEC.name) R.id.navigation_elec_order else R.id.navigation_print_order
        val intent = Intent(app, OrderStackActivity::class.java).putExtra(OrderFragment.ARG_ORDER, order)
            .putExtra("nav_id", nav).putExtra("nav_graph", R.navigation.order_stack_navigation)
        return Robolectric.buildActivity(OrderStackActivity::class.java, intent).setup().get()
    }

    /** Like Host.idleUntil, but lets the main looper's clock run, for delayed posts. */
    fun runUntil(what: String, done: () -> Boolean) = Host.idleUntil(what) {
        // Each check moves the looper clock 100 ms before testing done, so n checks cover about n
        // times 100 ms of posted work.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done()
    }

    fun text(id: Int) = Host.view<TextView>(id)?.text?.toString()
    fun click(id: Int) = Host.view<View>(id)!!.performClick()
    fun at(activity: OrderStackActivity) = activity.navController.currentDestination?.id
    fun back(activity: OrderStackActivity) = activity.onBackPressedDispatcher.onBackPressed()

    /** Runs the main looper for about ms milliseconds of real time, for answers nothing shows. */
    fun settle(ms: Long = 500) = (System.currentTimeMillis() + ms).let { end -> Host.idleUntil { System.currentTimeMillis() > end } }
}

@RunWith(RobolectricTestRunner::class)
class OrderTest {
    private val f = OrderFixture

    @Before
    fun setUp() = f.checkIn()

    /**
     * newOrder only builds the order locally; nothing exists on the server until confirm is
     * tapped.
     */
    @Test
    fun elecOrderShowsSpecAndPriceAndConfirmCreatesOrderThenPayment() {
        val activity = f.open(f.newOrder(OrderItem.Type.ELEC))
        Host.idleUntil("order page") { f.text(R.id.order_price) != null }
        assertEquals("电子版一寸证件照", f.text(R.id.order_elec_title))
        assertEquals("295 x 413 px", f.text(R.id.order_elec_pixel))
        assertEquals("合计：¥ 9.90 元", f.text(R.id.order_price))
        assertEquals("电子版证件照", f.text(R.id.order_detail_key))
        f.runUntil("the preview") { Host.view<ImageView>(R.id.order_marked_photo)?.drawable != null }

        f.click(R.id.order_confirm)
        Host.idleUntil("payment page") { f.at(activity) == R.id.navigation_payment }
        // The view model now holds the order the server created; that record must be CREATED and
        // electronic, and it must carry the same trade number.
        val mine = activity.viewModel.orderItem.value!!
        val order = Host.server.order(mine.id!!)!!
        assertEquals(listOf("CREATED", "ELEC", mine.trade_no), listOf(order.state, order.order_type, order.trade_no))
        Host.idleUntil("payment price") { f.text(R.id.order_price) == "合计：¥ 9.90 元" }
    }

    @Test
    fun printOrderNeedsAddressThenTakesExpressAndExtraPrintsIntoTheOrder() {
        val activity = f.open(f.newOrder(OrderItem.Type.PRINT))
        // 19.90 is the print price before express and extra prints; confirming now, with no
        // address, shows a toast and creates no order.
        Host.idleUntil("order page") { f.text(R.id.order_price) == "合计：¥ 19.90 元" }
        val before = Host.server.orders.size
        f.click(R.id.order_confirm)
        Host.idleUntil { ShadowToast.getTextOfLatestToast() == "请填写收货地址！" }
        assertEquals(before, Host.server.orders.size)

        f.click(R.id.address_item)
        Host.idleUntil("address page") { f.at(activity) == R.id.navigation_address }
        fun spinner(id: Int) = Host.view<Spinner>(id)!!
        // Index 2 of the province, then index 1 of its city and area, give the three codes checked
        // below.
        spinner(R.id.address_province_spinner).setSelection(2)
        // Each list loads after the selection above it, so every step waits for the next spinner
        // to fill.
        f.runUntil("the cities") { spinner(R.id.address_city_spinner).count == 2 }
        spinner(R.id.address_city_spinner).setSelection(1)
        f.runUntil("the areas") { spinner(R.id.address_area_spinner).selectedItem == "罗湖区" }
        spinner(R.id.address_area_spinner).setSelection(1)
        Host.view<EditText>(R.id.address_name_edit)!!.setText("张三")
        Host.view<EditText>(R.id.address_mobile_edit)!!.setText("13800000000")
        Host.view<EditText>(R.id.address_address_edit)!!.setText("长安街一号院")
        f.click(R.id.address_confirm)
        Host.idleUntil("back on the order") { f.at(activity) == R.id.navigation_print_order && f.text(R.id.address_info)!!.startsWith("张三") }
        // The address text is name and mobile joined by four spaces, then province, city and area,
        // then the detail line.
        assertEquals("张三    13800000000\n广东省深圳市福田区\n长安街一号院", f.text(R.id.address_info))
        val address = Host.server.addresses.last()
        assertEquals(listOf("440000", "440300", "440304"), listOf(address.provinceCode, address.cityCode, address.areaCode))

        f.click(R.id.sf_express_btn)
        // Express adds 10.00 to the 19.90 print price.
        Host.idleUntil { f.text(R.id.order_price) == "合计：¥ 29.90 元" }
        // Decrementing at 0 leaves the count at 0.
        f.click(R.id.order_print_plus_dec_btn); Host.idleUntil { true }
        assertEquals("0", f.text(R.id.order_print_plus_value))
        f.click(R.id.order_print_plus_add_btn); Host.idleUntil { f.text(R.id.order_print_plus_value) == "1" }
        f.click(R.id.order_print_plus_add_btn); Host.idleUntil { f.text(R.id.order_print_plus_value) == "2" }
        // Two extra prints cost 10.00, so the total is 19.90 + 10.00 express + 10.00 = 39.90.
        assertEquals("¥ 10.00 元", f.text(R.id.order_print_plus_cost))
        assertEquals("合计：¥ 39.90 元", f.text(R.id.order_price))

        f.click(R.id.order_confirm)
        Host.idleUntil("payment page") { f.at(activity) == R.id.navigation_payment }
        val order = Host.server.order(activity.viewModel.orderItem.value!!.id!!)!!
        // The server's order must carry everything chosen on the page: type, express, extra print
        // count, total and the posted address id.
        assertEquals(listOf<Any?>("PRINT", true, 2, 39.9, address.id), listOf(order.order_type, order.is_sf_express, order.plus_print, order.cost, order.address_id))
        Host.idleUntil("payment price") { f.text(R.id.order_price) == "合计：¥ 39.90 元" }
    }

    @Test
    fun printOrderPageFollowsTheOrderState() {
        val order = f.serverOrder(OrderItem.Type.PRINT)
        val created = f.open(order)
        fun shown(a: OrderStackActivity, id: Int) = a.findViewById<View>(id)?.isShown == true
        // A created order from the server shows the pay button, but no confirm button, no extra
        // print controls and no tips.
        Host.idleUntil { shown(created, R.id.order_pay) }
        assertEquals(listOf(false, false, false), listOf(R.id.order_confirm, R.id.order_print_plus_add_btn, R.id.order_tips).map { shown(created, it) })
        assertTrue(created.findViewById<TextView>(R.id.address_info)!!.text.startsWith("张三    13800000000"))

        Host.server.markPaid(order.id!!)
        // Each state gets its own page, opened with the order as reloaded from the server.
        val paid = f.open(f.reload(order))
        Host.idleUntil { paid.findViewById<TextView>(R.id.order_tips)!!.text == "支付成功，请等待发货！" }
        assertEquals(listOf(false, false, false), listOf(R.id.order_confirm, R.id.order_pay, R.id.order_print_plus_dec_btn).map { shown(paid, it) })
        // Once paid, the address row can no longer be tapped.
        assertEquals(false, paid.findViewById<View>(R.id.address_item)!!.isEnabled)
    }

    @Test
    fun addressChecksShowTheirErrorsAndPostNothing() {
        val activity = f.open(f.newOrder(OrderItem.Type.PRINT))
        Host.idleUntil { f.text(R.id.order_price) != null }
        f.click(R.id.address_item)
        Host.idleUntil("address page") { f.at(activity) == R.id.navigation_address }
        val name = Host.view<EditText>(R.id.address_name_edit)!!
        val mobile = Host.view<EditText>(R.id.address_mobile_edit)!!
        val address = Host.view<EditText>(R.id.address_address_edit)!!
        val posted = Host.server.addresses.size
        // Old errors are cleared first, so each result holds only the errors this confirm set.
        fun confirm(n: String, m: String, a: String): List<String?> {
            listOf(name, mobile, address).forEach { it.error = null }
            name.setText(n); mobile.setText(m); address.setText(a)
            f.click(R.id.address_confirm)
            return listOf(name, mobile, address).map { it.error?.toString() }
        }
        // Names of one character, or mixing Latin and Chinese, fail, while all-Latin or
        // all-Chinese names pass. A ten-digit mobile number also fails.
        assertEquals(listOf("请填写有效姓名", null, null), confirm("张", "13800000000", "长安街一号院"))
        assertEquals(listOf("请填写有效姓名", null, null), confirm("Li 明", "13800000000", "长安街一号院"))
        assertEquals(listOf(null, "请填写有效手机号码", null), confirm("Li Ming", "1380000000", "长安街一号院"))
        assertEquals(listOf(null, null, "请填写有效详细地址"), confirm("李明", "13800000000", "长安街"))
        Host.idleUntil { true }
        // Invalid input never reaches the server, and the page stays open.
        assertEquals(posted, Host.server.addresses.size)
        assertEquals(R.id.navigation_address, f.at(activity))
    }

    @Test
    fun shippedOrderAddressOpensDeliveryWithCourierNumberAndTraces() {
        val order = f.serverOrder(OrderItem.Type.PRINT)
        Host.server.markPaid(order.id!!)
        Host.server.markShipped(order.id!!)
        val activity = f.open(f.reload(order))
        Host.idleUntil { f.text(R.id.order_tips) == "已经发货，请关注物流信息！" }
        f.click(R.id.address_item)
        // The courier number shows a dash until the delivery answer arrives.
        Host.idleUntil("delivery") { f.at(activity) == R.id.navigation_delivery && f.text(R.id.delivery_express_no) != "-" }
        assertEquals("中国邮政EMS", f.text(R.id.delivery_express_name))
        assertTrue(f.text(R.id.delivery_express_no)!!.matches(Regex("EMS\\d{12}")))
        val list = Host.view<RecyclerView>(R.id.list_delivery_info_recycler)!!
        // The recycler lists three traces; the third holder exists only once it is laid out, so
        // the next line waits for it.
        assertEquals(3, list.adapter!!.itemCount)
        f.runUntil("the traces") { list.findViewHolderForAdapterPosition(2) != null }
        val traces = (0..2).map { list.findViewHolderForAdapterPosition(it)!!.itemView.findViewById<TextView>(R.id.delivery_info_info)!!.text.toString() }
        assertEquals(listOf("快件已发出，正运往北京市北京市", "中国邮政EMS已揽收", "商家已打包，等待揽收"), traces)
    }

    @Test
    fun paidElecOrderTakesThePhotoAndSavesItAsPngOnceAllowed() {
        val order = f.serverOrder(OrderItem.Type.ELEC)
        Host.server.markPaid(order.id!!)
        val activity = f.open(f.reload(order))
        Host.idleUntil { f.text(R.id.order_tips) == "支付成功，可保存证件照！" }
        f.click(R.id.order_take_item)
        // Opening the take page fetches the made photo URL, which must equal the one the server
        // recorded.
        f.runUntil("made photo") { activity.viewModel.orderItem.value?.made_elec_url != null }
        assertEquals(R.id.navigation_take_elec, f.at(activity))
        assertEquals(Host.server.order(order.id!!)!!.made_elec_url, activity.viewModel.orderItem.value!!.made_elec_url)
        f.runUntil("the made photo") { Host.view<ImageView>(R.id.made_photo_image)?.drawable != null }

        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        fun saved() = pictures.listFiles().orEmpty().filter { it.name.startsWith("zjz_") && it.length() > 0 }
        f.click(R.id.take_save_btn)
        Host.idleUntil { true }
        // Without the storage permission, the save asks for it and writes nothing.
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE))
        assertTrue(saved().isEmpty())

        shadowOf(f.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        f.click(R.id.take_save_btn)
        Host.idleUntil("saved") { saved().size == 1 && ShadowToast.getTextOfLatestToast() == "保存成功，请在相册中查看！" }
        val png = saved().single().readBytes()
        // The first four bytes must be the PNG signature, compared as unsigned values.
        assertEquals(listOf(0x89, 'P'.code, 'N'.code, 'G'.code), png.take(4).map { it.toInt() and 0xff })
        assertTrue(ImageIO.read(saved().single()).width > 0)
    }

    @Test
    fun addressErrorStaysAndAnAnswerAfterLeavingOrASecondTapDoesNothing() {
        val activity = f.open(f.newOrder(OrderItem.Type.PRINT))
        Host.idleUntil { f.text(R.id.order_price) != null }
        fun fill(mobile: String) {
            f.click(R.id.address_item)
            Host.idleUntil("address page") { Host.view<View>(R.id.address_confirm) != null }
            Host.view<EditText>(R.id.address_name_edit)!!.setText("张三")
            Host.view<EditText>(R.id.address_mobile_edit)!!.setText(mobile)
            Host.view<EditText>(R.id.address_address_edit)!!.setText("长安街一号院")
        }
        val posted = Host.server.addresses.size
        fill("010-8888888") // 11 characters, but the server wants 11 digits
        f.click(R.id.address_confirm)
        // The server's rejection shows as a toast that starts with its status, and the address
        // page stays open.
        Host.idleUntil("the error") { ShadowToast.getTextOfLatestToast()?.startsWith("400,") == true }
        assertEquals(R.id.navigation_address, f.at(activity))

        // Left while the post is pending: its answer changes nothing.
        Host.view<EditText>(R.id.address_mobile_edit)!!.setText("13800000000")
        f.click(R.id.address_confirm)
        f.back(activity)
        Host.idleUntil("the post") { Host.server.addresses.size == posted + 1 }
        // settle gives the late answer time to arrive before the check, since nothing on screen
        // waits for it.
        f.settle()
        assertEquals(null, activity.viewModel.orderItem.value!!.address)

        // Two quick taps post once and go back once.
        fill("13800000000")
        f.click(R.id.address_confirm); f.click(R.id.address_confirm)
        Host.idleUntil("back on the order") { f.text(R.id.address_info)?.startsWith("张三") == true }
        f.settle()
        // posted + 2 counts the earlier pending post plus this one, so the double tap added a
        // single address.
        assertEquals(listOf(R.id.navigation_print_order, posted + 2), listOf(f.at(activity), Host.server.addresses.size))
    }

    @Test
    fun leavingTheDeliveryPageBeforeItsAnswerIsQuiet() {
        val order = f.serverOrder(OrderItem.Type.PRINT)
        Host.server.markPaid(order.id!!); Host.server.markShipped(order.id!!)
        val activity = f.open(f.reload(order))
        Host.idleUntil { f.text(R.id.order_tips) == "已经发货，请关注物流信息！" }
        f.click(R.id.address_item)
        // Runs the move to the delivery page at once, so back leaves it while its request is still
        // out.
        activity.navHost(R.id.stack_nav_host_fragment).childFragmentManager.executePendingTransactions()
        f.back(activity)
        f.settle()
        // The late answer must not change the destination.
        assertEquals(R.id.navigation_print_order, f.at(activity))
    }

    /** A paid ELEC order's page with its take page opened and the take-photo call answered. */
    private fun atTakePage(): Pair<OrderStackActivity, Long> {
        val order = f.serverOrder(OrderItem.Type.ELEC)
        Host.server.markPaid(order.id!!)
        val activity = f.open(f.reload(order))
        Host.idleUntil { f.text(R.id.order_tips) == "支付成功，可保存证件照！" }
        f.click(R.id.order_take_item)
        // Waits both for the server's made URL and for the view model's loading flag to clear, so
        // the take call has fully answered.
        Host.idleUntil("take-photo") { Host.server.order(order.id!!)!!.made_elec_url != null && activity.viewModel.loading.value == false }
        return activity to order.id!!
    }

    @Test
    fun aFailedReloadKeepsTheOrder() {
        val (activity, id) = atTakePage()
        // Dropping the sessions makes the page's next reload fail; the test waits for the toast
        // that the failure shows.
        Host.server.dropSessions()
        val toasts = ShadowToast.shownToastCount()
        f.runUntil("the reload") { ShadowToast.shownToastCount() > toasts }
        // The failed reload keeps the order already held, and after back the order page still
        // shows its paid state.
        assertEquals(id, activity.viewModel.orderItem.value?.id)
        f.back(activity)
        Host.idleUntil { f.text(R.id.order_tips) == "支付成功，可保存证件照！" }
    }

    @Test
    fun takePageLeftBeforeTheReloadStaysQuietAndSavesReportTheirOutcomeAlsoAfterLeaving() {
        val (activity, _) = atTakePage()
        // Back is pressed before the reload answers; the reload still fills the made URL in the
        // view model.
        f.back(activity)
        f.runUntil("the reload") { activity.viewModel.orderItem.value?.made_elec_url != null }
        f.click(R.id.order_take_item)
        f.runUntil("the made photo") { Host.view<ImageView>(R.id.made_photo_image)?.drawable != null }
        shadowOf(f.app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
        fun saved() = pictures.listFiles().orEmpty().filter { it.name.startsWith("zjz_") && it.length() > 0 }

        pictures.deleteRecursively(); Files.createSymbolicLink(pictures.toPath(), Paths.get("/proc")) // a read-only folder
        f.click(R.id.take_save_btn)
        // The save into the read-only folder must fail and report it in a toast.
        Host.idleUntil("the failure") { ShadowToast.getTextOfLatestToast()?.startsWith("保存失败") == true }
        // The folder is recreated empty for the saves that follow.
        pictures.delete(); pictures.mkdirs()

        // Not in the memory cache, the photo loads while a collection runs.
        val url = activity.viewModel.orderItem.value!!.made_elec_url
        Picasso.get().invalidate(url)
        f.click(R.id.take_save_btn); System.gc()
        f.runUntil("saved") { saved().size == 1 && ShadowToast.getTextOfLatestToast() == "保存成功，请在相册中查看！" }

        // The page is left before the photo arrives: it is still saved and scanned.
        val save = Host.view<View>(R.id.take_save_btn)!!
        Picasso.get().invalidate(url)
        save.performClick(); f.back(activity)
        // Both saved files must also be among the paths the media scanner was given.
        f.runUntil("scanned") { saved().size == 2 && ShadowMediaScannerConnection.getSavedPaths().containsAll(saved().map { it.absolutePath }) }
        // Confirms that the page had really been detached when the save finished.
        assertEquals(false, save.isAttachedToWindow)
    }
}
