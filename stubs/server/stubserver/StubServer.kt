// Stand-in for the ID-photo app's backend, its metadata service and its photo-upload host, for
// runs and tests on this machine. It listens on 127.0.0.1 only and keeps all state in memory; every
// answer is computed from the request and that state. Tests drive payment through markPaid and
// markShipped in-process: no HTTP endpoint confirms a payment.
package stubserver

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonParseException
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.math.BigDecimal
import java.math.RoundingMode
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.net.URLEncoder
import java.security.MessageDigest
import java.security.SecureRandom
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.util.Base64
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO

class StubServer(val settings: StubSettings = StubSettings()) {
    companion object {
        const val COOKIE = "ZJZSESSION"
        const val ACCESS_KEY_ID = "STUB-OSS-ACCESS-KEY"
        const val ALIPAY_APP_ID = "2021000000000001"
        const val WECHAT_APP_ID = "wx00000000stub0001"
        const val WECHAT_PARTNER_ID = "1900000001"
        private val CN: ZoneId = ZoneId.of("Asia/Shanghai")
        private val STATES = listOf("CREATED", "PAYING", "PAID", "SHIPPED")
    }

    private class Req(val ex: HttpExchange, val query: Map<String, List<String>>, val body: ByteArray, val groups: List<String>) {
        var clientId = 0L
        fun q(name: String) = query[name]?.firstOrNull()
        val text get() = String(body, Charsets.UTF_8)
    }

    private class Reply(val status: Int, val body: ByteArray = ByteArray(0), val type: String = "application/json; charset=utf-8",
                        val headers: Map<String, String> = emptyMap())

    private class Route(val method: String, path: String, val session: Boolean, val handle: (Req) -> Reply) {
        val pattern = Regex(path)
    }

    private class HttpError(val status: Int, message: String) : RuntimeException(message)

    private val gson: Gson = GsonBuilder().disableHtmlEscaping().create()
    private val random = SecureRandom()
    private val secret = randomHex(24).toByteArray()
    private val lock = Any()
    private var server: HttpServer? = null
    private var executor: ExecutorService? = null

    private val clients = HashMap<Long, String>()            // clientId -> clientSecret
    private val sessions = HashMap<String, Long>()           // cookie value -> clientId
    private val issued = HashMap<String, String>()           // upload key -> policy
    private val uploadStore = LinkedHashMap<String, ByteArray>()
    private val files = HashMap<String, ByteArray>()         // path under /files/ -> bytes
    private val works = HashMap<String, Work>()
    private val orderStore = LinkedHashMap<Long, Order>()
    private val addressStore = LinkedHashMap<String, Address>()
    private val deliveries = HashMap<Long, Delivery>()
    private val crashes = ArrayList<Map<String, Any?>>()
    private val makes = ArrayList<Map<String, Any?>>()
    private val checkins = ArrayList<Map<String, Any?>>()
    private var nextClient = 10001L
    private var nextDevice = 20001L
    private var nextApp = 30001L
    private var nextWork = 1001L
    private var nextOrder = 1L
    private var nextAddress = 1L
    private var nextDelivery = 1L

    init {
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true")
    }

    // ---- lifecycle and test helpers ----

    /** Starts on 127.0.0.1:[port]; 0 picks a free port. */
    fun start(port: Int = 0): StubServer {
        check(server == null) { "already started" }
        val s = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        val ex = Executors.newFixedThreadPool(4) { r -> Thread(r, "stub-server").apply { isDaemon = true } }
        s.executor = ex
        s.createContext("/") { handle(it) }
        s.start()
        server = s
        executor = ex
        return this
    }

    fun stop() {
        server?.stop(0)
        executor?.shutdownNow()
        server = null
        executor = null
    }

    val port: Int get() = server?.address?.port ?: throw IllegalStateException("not started")
    val baseUrl: String get() = "http://127.0.0.1:$port"

    /** The only way an order becomes PAID. A SHIPPED order stays SHIPPED. */
    fun markPaid(orderId: Long): Unit = synchronized(lock) {
        val o = orderStore[orderId] ?: throw NoSuchElementException("no order $orderId")
        if (o.state != "SHIPPED") o.state = "PAID"
    }

    /** Ships a PAID PRINT order: makes a delivery with courier, tracking number and traces, sets the
     *  order SHIPPED with its delivery_id, and returns that id (the same one when called again). */
    fun markShipped(orderId: Long): Long = synchronized(lock) {
        val o = orderStore[orderId] ?: throw NoSuchElementException("no order $orderId")
        require(o.order_type == "PRINT") { "order $orderId is ${o.order_type}, only PRINT orders ship" }
        check(o.state == "PAID" || o.state == "SHIPPED") { "order $orderId is ${o.state}, not PAID" }
        o.delivery_id?.let { return it }
        val id = nextDelivery++
        val cname = if (o.is_sf_express) "顺丰速运" else "中国邮政EMS"
        val no = (if (o.is_sf_express) "SF" else "EMS") + (1..12).map { random.nextInt(10) }.joinToString("")
        val now = Instant.now()
        val fmt = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(CN)
        val to = listOfNotNull(o.address?.province, o.address?.city).joinToString("")
        val traces = listOf(
            Trace(fmt.format(now), "快件已发出，正运往$to"),
            Trace(fmt.format(now.minus(2, ChronoUnit.HOURS)), "${cname}已揽收"),
            Trace(fmt.format(now.minus(3, ChronoUnit.HOURS)), "商家已打包，等待揽收"),
        )
        deliveries[id] = Delivery(cname, no, traces, o.clientId)
        o.delivery_id = id
        o.state = "SHIPPED"
        id
    }

    /** Forgets every session: the next call that needs one answers 401. */
    fun dropSessions(): Unit = synchronized(lock) { sessions.clear() }

    val crashReports: List<Map<String, Any?>> get() = synchronized(lock) { crashes.toList() }
    val makeRequests: List<Map<String, Any?>> get() = synchronized(lock) { makes.toList() }
    val lastMakeRequest: Map<String, Any?>? get() = synchronized(lock) { makes.lastOrNull() }
    val checkinRequests: List<Map<String, Any?>> get() = synchronized(lock) { checkins.toList() }
    val orders: List<Order> get() = synchronized(lock) { orderStore.values.map { it.copy() } }
    fun order(id: Long): Order? = synchronized(lock) { orderStore[id]?.copy() }
    val addresses: List<Address> get() = synchronized(lock) { addressStore.values.map { it.copy() } }
    /** Uploaded file bytes by upload key. */
    val uploads: Map<String, ByteArray> get() = synchronized(lock) { LinkedHashMap(uploadStore) }
    val sessionCount: Int get() = synchronized(lock) { sessions.size }

    // ---- dispatch ----

    private val routes = listOf(
        Route("POST", "/rpc/checkin", false, ::checkin),
        Route("GET", "/http/meta", false) { json(200, mapOf("notice" to settings.metaNotice)) },
        Route("POST", "/http/crash", false, ::crash),
        Route("GET", "/api/get_upload_policy", false, ::uploadPolicy),
        Route("POST", "/oss", false, ::ossUpload),
        Route("GET", "/files/(.+)", false, ::file),
        Route("POST", "/rpc/make-photo", true, ::makePhoto),
        Route("POST", "/rest/order", true, ::createOrder),
        Route("GET", "/rest/order/(\\d+)", true) { json(200, ownOrder(it, it.groups[0])) },
        Route("PATCH", "/rest/order/(\\d+)", true) { patch(it, ownOrder(it, it.groups[0])) },
        Route("PATCH", "/rest/order_by_pay_no/([^/]+)", true) { patch(it, byTradeNo(it, it.groups[0])) },
        Route("GET", "/rest/orders", true, ::listOrders),
        Route("GET", "/rest/delivery", true, ::delivery),
        Route("POST", "/rest/address", true, ::postAddress),
        Route("GET", "/http/alipay_app", true, ::alipay),
        Route("GET", "/http/wechat_pay_app", true, ::wechatPay),
        Route("PUT", "/rpc/take-photo", true, ::takePhoto),
    )

    private fun handle(ex: HttpExchange) {
        val reply = try {
            dispatch(ex)
        } catch (e: HttpError) {
            error(e.status, e.message ?: "")
        } catch (e: Exception) {
            e.printStackTrace()
            error(500, e.toString())
        }
        if (settings.verbose) println("${ex.requestMethod} ${ex.requestURI} -> ${reply.status}")
        try {
            reply.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            if (reply.status == 204 || reply.body.isEmpty()) {
                ex.sendResponseHeaders(reply.status, -1)
            } else {
                ex.responseHeaders.set("Content-Type", reply.type)
                ex.sendResponseHeaders(reply.status, reply.body.size.toLong())
                ex.responseBody.use { it.write(reply.body) }
            }
        } finally {
            ex.close()
        }
    }

    private fun dispatch(ex: HttpExchange): Reply {
        val path = ex.requestURI.path
        val matches = routes.mapNotNull { r -> r.pattern.matchEntire(path)?.let { r to it } }
        if (matches.isEmpty()) return error(404, "not found: $path")
        val (route, m) = matches.firstOrNull { it.first.method == ex.requestMethod } ?: return error(405, "method not allowed")
        val req = Req(ex, parseQuery(ex.requestURI.rawQuery), ex.requestBody.readBytes(), m.groupValues.drop(1))
        return synchronized(lock) {
            if (route.session) req.clientId = sessionClient(ex) ?: return error(401, "未登录或会话已过期，请重新签到")
            route.handle(req)
        }
    }

    private fun sessionClient(ex: HttpExchange): Long? =
        ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(';') }.map { it.trim() }
            .filter { it.startsWith("$COOKIE=") }.firstNotNullOfOrNull { sessions[it.substringAfter('=')] }

    private fun parseQuery(raw: String?): Map<String, List<String>> =
        raw.orEmpty().split('&').filter { it.isNotEmpty() }.map {
            URLDecoder.decode(it.substringBefore('='), Charsets.UTF_8) to URLDecoder.decode(it.substringAfter('=', ""), Charsets.UTF_8)
        }.groupBy({ it.first }, { it.second })

    // ---- reply helpers ----

    private fun json(status: Int, body: Any?, vararg headers: Pair<String, String>) =
        Reply(status, gson.toJson(body).toByteArray(), headers = mapOf(*headers))

    private fun text(status: Int, body: String) = Reply(status, body.toByteArray(), "text/plain; charset=utf-8")
    private fun error(status: Int, message: String) = json(status, mapOf("code" to status, "message" to message))
    private fun rpc(code: Int, message: String, data: Any? = null) = json(200, RpcResp(code, message, data))
    private fun fail(status: Int, message: String): Nothing = throw HttpError(status, message)

    private fun <T> Req.json(type: Class<T>): T =
        try { gson.fromJson(text, type) } catch (e: JsonParseException) { null } ?: fail(400, "请求体不是有效的 JSON")

    @Suppress("UNCHECKED_CAST")
    private fun Req.map(): Map<String, Any?> = json(Map::class.java) as Map<String, Any?>

    private fun randomHex(bytes: Int) = ByteArray(bytes).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
    private fun hmac(data: String): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(secret, "HmacSHA256")) }.doFinal(data.toByteArray())
    private fun hmacHex(data: String) = hmac(data).joinToString("") { "%02x".format(it) }
    private fun md5Hex(data: String) = MessageDigest.getInstance("MD5").digest(data.toByteArray()).joinToString("") { "%02x".format(it) }
    private fun fileUrl(path: String) =
        "$baseUrl/files/" + path.split('/').joinToString("/") { URLEncoder.encode(it, Charsets.UTF_8).replace("+", "%20") }
    private fun money(v: Double) = BigDecimal(v.toString()).setScale(2, RoundingMode.HALF_UP).toPlainString()

    // ---- check-in, meta, crash ----

    private fun checkin(r: Req): Reply {
        val forced = settings.checkinStatus
        if (forced != 200) return error(forced, "服务暂不可用")
        checkins += r.map()
        val req = r.json(CheckinIn::class.java)
        val c = req.client ?: ClientIn()
        var clientId = c.clientId ?: 0L
        var clientSecret = c.clientSecret
        if (clientId == 0L || clientSecret == null || clients[clientId] != clientSecret) {
            clientId = nextClient++
            clientSecret = randomHex(16)
            clients[clientId] = clientSecret
        }
        val deviceId = c.deviceId?.takeIf { it > 0 } ?: if (req.device != null) nextDevice++ else null
        val appId = c.appId?.takeIf { it > 0 } ?: if (req.app != null) nextApp++ else null
        val token = randomHex(16)
        sessions[token] = clientId
        val biz = settings.biz
        val bizHash = md5Hex(gson.toJson(biz))
        val fresh = req.biz != bizHash
        val data = linkedMapOf(
            "client" to ClientOut(clientId, clientSecret, deviceId, appId),
            "notice" to settings.notice, "update" to settings.update,
            "biz" to biz.takeIf { fresh }, "bizHash" to bizHash.takeIf { fresh },
        )
        return json(200, RpcResp(200, "ok", data), "Set-Cookie" to "$COOKIE=$token; Path=/; HttpOnly")
    }

    private fun crash(r: Req): Reply {
        crashes += r.map()
        return text(200, "ok")
    }

    // ---- upload host ----

    private fun uploadPolicy(r: Req): Reply {
        if (settings.policyStatus != 200) return error(settings.policyStatus, "服务暂不可用")
        val name = r.q("file_name").orEmpty().trim().replace('/', '_').replace('\\', '_')
        if (name.isEmpty() || name == "." || name == "..") return json(200, mapOf("code" to 400, "error" to "文件名不能为空"))
        val key = "uploads/${randomHex(8)}/$name"
        val expiry = Instant.now().plus(1, ChronoUnit.HOURS).truncatedTo(ChronoUnit.SECONDS).toString()
        val policy = Base64.getEncoder().encodeToString(gson.toJson(linkedMapOf("expiration" to expiry, "key" to key)).toByteArray())
        issued[key] = policy
        val result = linkedMapOf(
            "host" to "$baseUrl/oss", "key" to key, "OSSAccessKeyId" to ACCESS_KEY_ID,
            "signature" to Base64.getEncoder().encodeToString(hmac(policy)), "policy" to policy, "origin_pic_url" to fileUrl(key),
        )
        return json(200, mapOf("code" to 200, "result" to result))
    }

    private fun ossUpload(r: Req): Reply {
        if (settings.uploadStatus != 200) fail(settings.uploadStatus, "拒绝上传")
        val parts = Multipart.parse(r.ex.requestHeaders.getFirst("Content-Type"), r.body)?.associateBy { it.name }
            ?: fail(400, "需要 multipart/form-data 请求体")
        val key = parts["key"]?.text
        val policy = parts["policy"]?.text
        val signature = parts["signature"]?.text
        val file = parts["file"]
        if (key == null || policy == null || signature == null || file == null || parts["OSSAccessKeyId"] == null)
            fail(400, "缺少 key、OSSAccessKeyId、signature、policy 或 file")
        val expected = Base64.getEncoder().encodeToString(hmac(policy))
        if (parts["OSSAccessKeyId"]!!.text != ACCESS_KEY_ID || !MessageDigest.isEqual(expected.toByteArray(), signature.toByteArray()))
            fail(403, "签名不匹配")
        if (issued[key] != policy) fail(403, "该 key 未签发")
        val expiration = try {
            Instant.parse(gson.fromJson(String(Base64.getDecoder().decode(policy)), Map::class.java)["expiration"] as String)
        } catch (e: Exception) { fail(403, "policy 无效") }
        if (expiration.isBefore(Instant.now())) fail(403, "policy 已过期")
        uploadStore[key] = file.data
        files[key] = file.data
        return Reply(204)
    }

    private fun file(r: Req): Reply {
        val path = r.groups[0]
        val bytes = files[path] ?: fail(404, "文件不存在")
        return Reply(200, bytes, Render.contentType(bytes, path))
    }

    // ---- photo work ----

    private fun colour(m: Map<*, *>): Colour {
        fun rgb(v: Any?): Int = when (v) {
            is Number -> v.toLong().toInt() and 0xFFFFFF
            is String -> v.removePrefix("#").toLong(16).toInt() and 0xFFFFFF
            else -> fail(400, "背景色无效")
        }
        val start = rgb(m["start_color"])
        return Colour(start, m["enc_color"]?.let(::rgb) ?: start, m["color_name"] as? String, m["key"] as? String,
            (m["index"] as? Number)?.toInt())
    }

    private fun makePhoto(r: Req): Reply {
        val body = r.map()
        makes += body
        val bytes = (body["uploaded_photo_key"] as? String)?.let { uploadStore[it] } ?: return rpc(404, "照片不存在，请重新上传")
        val specKey = (body["specKey"] as? String)?.takeIf { it.isNotBlank() } ?: return rpc(400, "缺少证件照规格")
        val colours = (body["bg_colors"] as? List<*>).orEmpty().map { colour(it as? Map<*, *> ?: fail(400, "背景色无效")) }
        if (colours.isEmpty()) return rpc(400, "缺少背景色")
        val photo = try { ImageIO.read(ByteArrayInputStream(bytes)) } catch (e: Exception) { null }
            ?: return rpc(415, "无法识别的图片格式，请上传 JPEG 或 PNG 照片")
        val cloth = (body["cloth"] as? String)?.takeIf { it.isNotBlank() }
        val id = (nextWork++).toString()
        val src = Render.prepare(photo)
        val made = colours.map { Render.renderAll(src, it, cloth != null) }
        fun put(name: String, i: Int, data: ByteArray) = "works/$id/${name}_$i.png".also { files[it] = data }.let(::fileUrl)
        val preview = made.mapIndexed { i, m -> put("preview", i, m.preview) }
        val elec = made.mapIndexed { i, m -> put("marked_elec", i, m.markedElec) }
        val print = made.mapIndexed { i, m -> put("marked_print", i, m.markedPrint) }
        val crop = made.mapIndexed { i, m -> put("marked_crop", i, m.markedCrop) }
        works[id] = Work(id, r.clientId, specKey, cloth, colours, elec, print, made.map { it.madeElec }, made.map { it.madePrint })
        return rpc(200, "ok", linkedMapOf("work_id" to id, "marked_elec_urls_" to preview, "marked_elec_urls" to elec,
            "marked_print_urls" to print, "marked_crop_urls" to crop))
    }

    // ---- orders ----

    private fun ownOrder(r: Req, id: String): Order =
        id.toLongOrNull()?.let { orderStore[it] }?.takeIf { it.clientId == r.clientId } ?: fail(404, "订单不存在")

    private fun byTradeNo(r: Req, tradeNo: String?): Order =
        orderStore.values.firstOrNull { it.trade_no == tradeNo && it.clientId == r.clientId } ?: fail(404, "订单不存在")

    private fun createOrder(r: Req): Reply {
        val req = r.json(OrderIn::class.java)
        val work = (r.q("work_id") ?: req.wrok_id)?.let { works[it] }?.takeIf { it.clientId == r.clientId } ?: fail(404, "作品不存在")
        val type = req.type?.takeIf { it == "ELEC" || it == "PRINT" } ?: fail(400, "订单类型无效")
        val address = (r.q("address_id") ?: req.address_id)?.let { addressStore[it] }?.takeIf { it.clientId == r.clientId }
        if (type == "PRINT" && address == null) fail(400, "请填写收货地址")
        val index = req.bgcolorIndex ?: 0
        if (index !in work.colours.indices) fail(400, "背景色无效")
        val cloth = req.isCloth ?: (work.cloth != null)
        val sf = type == "PRINT" && (req.isSfExpress ?: false)
        val plus = if (type == "PRINT") req.plusPrint ?: 0 else 0
        if (plus !in 0..99) fail(400, "加印数量无效")
        val bizKey = if (type == "ELEC") (if (cloth) "ELEC_CLOTH" else "ELEC") else (if (sf) "PRINT_SF" else "PRINT")
        val biz = settings.biz[bizKey] ?: fail(400, "暂不支持该业务：$bizKey")
        val cost = BigDecimal(biz.price.toString()).add(BigDecimal(5 * plus)).setScale(2, RoundingMode.HALF_UP).toDouble()
        val now = Instant.now().truncatedTo(ChronoUnit.SECONDS)
        val id = nextOrder++
        val tradeNo = "ZJZ" + DateTimeFormatter.ofPattern("yyyyMMddHHmmss").withZone(CN).format(now) + "%06d".format(id)
        val order = Order(id, tradeNo, "CREATED", type, work.id, work.specKey, index, cloth, sf, plus, biz.name, now.toString(),
            cost, work.markedElec[index], work.markedPrint[index], address?.id, address, clientId = r.clientId)
        orderStore[id] = order
        return json(200, order)
    }

    private fun listOrders(r: Req): Reply {
        val type = r.q("type")
        val states = (r.query["states[]"] ?: r.query["states"]).orEmpty()
        return json(200, orderStore.values.filter {
            it.clientId == r.clientId && (type == null || it.order_type == type) && (states.isEmpty() || it.state in states)
        }.sortedByDescending { it.id })
    }

    /** CREATED and PAYING may be set freely; PAID and SHIPPED only come from markPaid / markShipped
     *  and never go back: a PATCH on such an order leaves it as it is. */
    private fun patch(r: Req, o: Order): Reply {
        val state = (r.map()["state"] as? String)?.takeIf { it in STATES } ?: fail(400, "订单状态无效")
        if (o.state == "PAID" || o.state == "SHIPPED") return json(200, o)
        if (state == "PAID" || state == "SHIPPED") fail(403, "支付结果只能由支付平台确认")
        o.state = state
        return json(200, o)
    }

    private fun delivery(r: Req): Reply =
        json(200, r.q("delivery_id")?.toLongOrNull()?.let { deliveries[it] }?.takeIf { it.clientId == r.clientId }
            ?: fail(404, "物流信息不存在"))

    private fun postAddress(r: Req): Reply {
        val a = r.json(Address::class.java)
        if (a.name.isNullOrBlank()) fail(400, "请填写有效姓名")
        if (a.mobile?.matches(Regex("\\d{11}")) != true) fail(400, "请填写有效手机号码")
        if (a.address.isNullOrBlank()) fail(400, "请填写有效详细地址")
        val id = (nextAddress++).toString()
        addressStore[id] = a.copy(id = id, clientId = r.clientId)
        return json(200, mapOf("address_id" to id))
    }

    // ---- payment ----

    private fun payable(r: Req): Order {
        val o = byTradeNo(r, r.q("trade_no"))
        if (o.state != "CREATED" && o.state != "PAYING") fail(409, "订单状态为 ${o.state}，无需支付")
        return o
    }

    private fun alipay(r: Req): Reply {
        val o = payable(r)
        val biz = gson.toJson(linkedMapOf("out_trade_no" to o.trade_no, "total_amount" to money(o.cost),
            "subject" to o.subject, "product_code" to "QUICK_MSECURITY_PAY"))
        val params = linkedMapOf("app_id" to ALIPAY_APP_ID, "biz_content" to biz, "charset" to "utf-8",
            "method" to "alipay.trade.app.pay", "sign_type" to "HMAC-SHA256", "timestamp" to o.date, "version" to "1.0")
        // Alipay's own app-pay order strings are signed with RSA2 or RSA by the app's private key,
        // carry the timestamp as yyyy-MM-dd HH:mm:ss and URL-encode each value. This one joins the
        // raw values, passes the order's ISO-8601 date as the timestamp and signs with HMAC-SHA256
        // under the per-run secret, so only this same instance can check the signature.
        val unsigned = params.entries.joinToString("&") { "${it.key}=${it.value}" }
        return text(200, "$unsigned&sign=${hmacHex(unsigned)}")
    }

    private fun wechatPay(r: Req): Reply {
        val o = payable(r)
        // WeChat Pay issues the prepay id from its unified-order call. Here it is derived locally
        // from an HMAC of the trade number and amount, so within one run the same order and cost
        // always give the same id.
        val fields = sortedMapOf("appid" to WECHAT_APP_ID, "partnerid" to WECHAT_PARTNER_ID,
            "prepayid" to "wx" + hmacHex("prepay:${o.trade_no}:${money(o.cost)}").take(30), "package" to "Sign=WXPay",
            "noncestr" to randomHex(16), "timestamp" to Instant.now().epochSecond.toString())
        // WeChat Pay's version-2 app signature appends &key= and the merchant API key to this
        // sorted string before hashing. Here nothing is appended, and the HMAC key is the per-run
        // secret instead.
        val sign = hmacHex(fields.entries.joinToString("&") { "${it.key}=${it.value}" }).uppercase()
        return json(200, linkedMapOf("appId" to fields["appid"], "partnerId" to fields["partnerid"], "prepayId" to fields["prepayid"],
            "packageValue" to fields["package"], "nonceStr" to fields["noncestr"], "timeStamp" to fields["timestamp"], "sign" to sign))
    }

    private fun takePhoto(r: Req): Reply {
        val tradeNo = r.map()["trade_no"] as? String ?: return rpc(400, "缺少订单号")
        val o = orderStore.values.firstOrNull { it.trade_no == tradeNo && it.clientId == r.clientId } ?: return rpc(404, "订单不存在")
        if (o.state != "PAID" && o.state != "SHIPPED") return rpc(403, "订单未支付")
        val w = works.getValue(o.work_id)
        val i = o.bgcolor_index
        val elec = "works/${w.id}/made_elec_$i.png".also { files[it] = w.madeElec[i] }
        val print = "works/${w.id}/made_print_$i.png".also { files[it] = w.madePrint[i] }
        o.made_elec_url = fileUrl(elec)
        o.made_print_url = fileUrl(print)
        return rpc(200, "ok", linkedMapOf("made_elec_url" to o.made_elec_url, "made_print_url" to o.made_print_url))
    }
}

/** Runs the stand-in on args[0] (default 18080), with settings from the JSON file args[1] if given. */
fun main(args: Array<String>) {
    val settings = args.getOrNull(1)?.let { StubSettings.load(it) } ?: StubSettings()
    settings.verbose = true
    val server = StubServer(settings).start(args.getOrNull(0)?.toInt() ?: 18080)
    Runtime.getRuntime().addShutdownHook(Thread { server.stop() })
    println(server.baseUrl)
    CountDownLatch(1).await()
}
