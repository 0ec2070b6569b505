// Stand-in for the ID-photo app's backend, metadata service and upload host, for runs and tests
// on this machine: settings a test may change between calls, and the records the server keeps.
package stubserver

import com.google.gson.Gson
import java.io.File

/** Shaped like the app's NoticeItem. */
data class Notice(var id: Long = 1, var title: String = "", var content: String = "", var interrupt: Boolean = false,
                  var state: String = "ACTIVE")

/** Shaped like the app's UpdateItem; updateLevel is MUST, SHOULD or MAY. */
data class Update(var updateLevel: String = "MAY", var updateUrl: String = "", var updateVersion: String = "", var updateNotice: String = "")

/** Shaped like the app's Biz: one priced product. */
data class Price(var name: String = "", var price: Double = 0.0)

/** Mutable at any time, also from another thread; every request reads the values it needs anew. */
class StubSettings {
    /** Served by /rpc/checkin; null leaves it out. */
    @Volatile var notice: Notice? = null
    @Volatile var update: Update? = null
    /** Served by GET /http/meta as {"notice": ...}; null answers {}. */
    @Volatile var metaNotice: Notice? = null
    /** HTTP status forced on /rpc/checkin; 200 means answer normally. */
    @Volatile var checkinStatus: Int = 200
    /** HTTP statuses forced on the upload policy and on the upload host; 200 means answer normally. */
    @Volatile var policyStatus: Int = 200
    @Volatile var uploadStatus: Int = 200
    /** Keys ELEC, ELEC_CLOTH, PRINT, PRINT_SF. Replace the whole map to change prices. */
    @Volatile var biz: Map<String, Price> = defaultBiz()
    /** Print one line per request to stdout. */
    @Volatile var verbose: Boolean = false

    companion object {
        fun defaultBiz(): Map<String, Price> = linkedMapOf(
            "ELEC" to Price("电子版证件照", 9.9),
            "ELEC_CLOTH" to Price("电子版证件照(换装)", 12.9),
            "PRINT" to Price("冲印证件照", 19.9),
            "PRINT_SF" to Price("冲印证件照(顺丰)", 29.9),
        )

        /** Fields missing from the JSON keep their defaults. */
        fun fromJson(json: String): StubSettings =
            Gson().fromJson(json, StubSettings::class.java) ?: StubSettings()

        fun load(path: String): StubSettings = fromJson(File(path).readText())
    }
}

/** Shaped like the app's AddressModel; clientId is the owner and never goes on the wire. */
data class Address(
    var id: String? = null, var name: String? = null, var mobile: String? = null,
    var province: String? = null, var provinceCode: String? = null, var city: String? = null, var cityCode: String? = null,
    var area: String? = null, var areaCode: String? = null, var address: String? = null,
    @Transient var clientId: Long = 0,
)

/** Field names are the app's OrderItem ones; date is ISO-8601 UTC ("2026-12-17T13:00:00Z"). */
data class Order(
    val id: Long, val trade_no: String, var state: String, val order_type: String,
    val work_id: String, val spec_key: String?, val bgcolor_index: Int,
    val is_cloth: Boolean, val is_sf_express: Boolean, val plus_print: Int,
    val subject: String, val date: String, val cost: Double,
    val marked_elec_url: String?, val marked_print_url: String?,
    val address_id: String?, val address: Address?,
    var made_elec_url: String? = null, var made_print_url: String? = null, var delivery_id: Long? = null,
    @Transient val clientId: Long = 0,
)

data class Trace(val time: String, val content: String)

/** Wire shape of GET /rest/delivery. */
data class Delivery(val cname: String, val no: String, val list: List<Trace>, @Transient val clientId: Long = 0)

data class RpcResp(val code: Int, val message: String?, val data: Any? = null)

/** One requested background colour; start and end are 24-bit RGB. */
data class Colour(val start: Int, val end: Int, val name: String?, val key: String?, val index: Int?)

/** One make-photo result; made images (unmarked) are published under /files only by take-photo. */
internal class Work(
    val id: String, val clientId: Long, val specKey: String, val cloth: String?, val colours: List<Colour>,
    val markedElec: List<String>, val markedPrint: List<String>, val madeElec: List<ByteArray>, val madePrint: List<ByteArray>,
)

internal class ClientIn(var clientId: Long? = null, var clientSecret: String? = null, var deviceId: Long? = null, var appId: Long? = null)

internal class CheckinIn(var client: ClientIn? = null, var app: Map<String, Any?>? = null, var device: Map<String, Any?>? = null,
                         var biz: String? = null)

internal data class ClientOut(val clientId: Long, val clientSecret: String, val deviceId: Long?, val appId: Long?)

/** The app's OrderReq (JSON names isCloth / isSfExpress, as Gson writes Kotlin `isX` properties). */
internal class OrderIn(
    var type: String? = null, var isCloth: Boolean? = null, var isSfExpress: Boolean? = null, var bgcolorIndex: Int? = null,
    var plusPrint: Int? = null, var wrok_id: String? = null, var address_id: String? = null,
)
