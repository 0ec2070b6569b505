/*
 * Retrofit declarations for the upload flow: a GET that returns the upload policy as an untyped
 * JSON map, and two ways to POST the signed form to any absolute URL.
 */
package cn.jalvirel.zjz.network

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Query
import retrofit2.http.Url

interface WuxiHttpApi {
    @GET("/api/get_upload_policy")
    fun getUploadPolicy(@Query("file_name") filename:String): Call<Map<String, Any>>

    @Multipart
    @POST
    fun postUpload(
        @Url url: String,
        @Part("key") key:RequestBody,
        @Part("OSSAccessKeyId") OSSAccessKeyId:RequestBody,
        @Part("signature") signature:RequestBody,
        @Part("policy") policy:RequestBody,
        @Part file:MultipartBody.Part): Call<ResponseBody>

    /**
     * Takes a fully built multipart body, whose boundary sets the request content type.
     */
    @POST
    fun postUploadForm(
        @Url url: String,
        @Body body: MultipartBody): Call<ResponseBody>
}
