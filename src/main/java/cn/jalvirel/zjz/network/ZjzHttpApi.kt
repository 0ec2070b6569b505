/*
 * Declares the Retrofit endpoints the app calls, along with the request and response shapes they
 * carry. Each method returns a Call that does nothing until it is executed or enqueued, and
 * Retrofit builds it from the annotations. Bodies and typed responses go through the converters
 * set on the Retrofit instance, so JSON keys match the nested classes' property names exactly as
 * they are spelled. Paths that start with a slash resolve from the host root, so any path on the
 * base URL is dropped for them.
 */
package cn.jalvirel.zjz.network

import cn.jalvirel.zjz.data.Biz
import cn.jalvirel.zjz.model.AddressModel
import cn.jalvirel.zjz.model.AppItem
import cn.jalvirel.zjz.model.ClientItem
import cn.jalvirel.zjz.model.DeliveryInfoItem
import cn.jalvirel.zjz.model.DeviceInfo
import cn.jalvirel.zjz.model.NoticeItem
import cn.jalvirel.zjz.model.OrderItem
import cn.jalvirel.zjz.model.OrderPaidItem
import cn.jalvirel.zjz.model.UpdateItem

import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.QueryMap
import retrofit2.http.Url

interface ZjzHttpApi {
    @GET("/rest/paid-order")
    fun paidOrders(): Call<List<OrderPaidItem>>

    @GET("/rest/unpaid-order")
    fun unpaidOrders(): Call<List<OrderItem>>

    @GET("/rest/order/{id}")
    fun getOrder(@Path("id") orderId: Long): Call<OrderItem>

    /**
     * The address fields go into the query string as separate name-value pairs, while the order
     * itself is sent as the JSON body.
     */
    @POST("/rest/order")
    fun postOrder(
        @QueryMap address: Map<String, String>,
        @Body body: OrderReq
    ): Call<OrderItem>

    @PATCH("/rest/order/{id}")
    fun patchOrder(
        @Path("id") orderId: Long, @Body body: PatchOrderReq
    ): Call<OrderItem>

    @PATCH("/rest/order_by_pay_no/{pay_no}")
    fun patchOrderByPayNo(
        @Path("pay_no") payNo: String, @Body body: PatchOrderReq
    ): Call<OrderItem>

    /**
     * An array query value is sent once per element, so arrayOf("a", "b") is sent as
     * states[]=a&states[]=b.
     */
    @GET("/rest/orders")
    fun orders(
        @Query("type") type: String,
        @Query("states[]") states: Array<String>
    ): Call<List<OrderItem>>

    @GET("/rest/delivery")
    fun delivery(@Query("delivery_id") deliveryId: Long): Call<DeliveryResp>


    @POST("/rest/address")
    fun postAddress(@Body body: AddressModel): Call<Map<String, Any?>>

    @PUT("/rpc/take-photo")
    fun takePhoto(@Body body: Map<String, String?>): Call<RpcResp<Map<String, String>>>

    /**
     * Wildcards are suppressed on Any because Retrofit rejects parameter types that contain
     * wildcards, and Kotlin would otherwise emit one for the map's value type.
     */
    @POST("/rpc/make-photo")
    fun makePhoto(@Body body: Map<String, @JvmSuppressWildcards Any>): Call<RpcResp<MakePhotoResp?>?>

    /**
     * A String response is read as raw text by the scalars converter instead of being parsed as
     * JSON.
     */
    @GET("/http/alipay_app")
    fun alipayApp(@QueryMap options: Map<String, String>): Call<String>

    @GET("/http/wechat_pay_app")
    fun wechatPayApp(@QueryMap body: Map<String, String>): Call<Map<String, String>>

    @POST("/rpc/checkin")
    fun checkin(@Body body: CheckinReq): Call<RpcResp<CheckinResp>>

    /**
     * This path has no leading slash, so unlike the other endpoints it resolves against the base
     * URL's own path.
     */
    @GET("api/users?")
    fun getUserList(
        @QueryMap options: Map<String, String>
    ): Call<Map<String, Any>>

    /**
     * The caller supplies the full URL, and it replaces the base URL for this request only.
     */
    @GET
    fun meta(@Url uri: String): Call<MetaResp>

    @POST("/http/crash")
    fun crash(@Body info: CrashReq): Call<String>

    class OrderReq {
        var wrok_id: Int? = null
        var address_id: String? = null
        var type: String? = null

        var isCloth: Boolean? = null
        var isSfExpress: Boolean? = null
        var bgcolorIndex: Int? = null
        var Subject: String? = null
        var cost: Float? = null
        var payMethod: String? = null
        var plusPrint: Int? = null
    }


    class PatchOrderReq {
        var state: String? = null
    }


    class DeliveryResp {
        var cname: String? = null;
        var no: String? = null;
        var list: List<DeliveryInfoItem>? = null;
    }

    class MakePhotoResp(
        var work_id: String?,
        var marked_elec_urls_: List<String>?,
        var marked_elec_urls: List<String>?,
        var marked_print_urls: List<String>?,
        var marked_crop_urls: List<String>?
    ) {

    }

    class CheckinReq {
        var client: ClientItem? = null
        var app: AppItem? = null
        var device: DeviceInfo? = null;
        var biz: String? = null;
    }


    class CheckinResp(
        var client: ClientItem?,
        var notice: NoticeItem?,
        var update: UpdateItem?,
        var biz: Map<String, Biz>?,
        var bizHash: String?,
    ) {

    }

    class MetaResp {
        var notice: NoticeItem? = null
    }


    class CrashReq {
        var stackTrace: String? = null
        var level: String? = null
        var clientId: Long? = null
        var deviceId: Long? = null
        var device: DeviceInfo? = null
    }

}
