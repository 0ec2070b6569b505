/*
 * Uploads a local image in two steps: it asks the server for a signed upload policy for the file
 * name, then posts a multipart form with that policy and the file to the host the policy names.
 * Both requests are async Retrofit calls, and the second starts from the first's callback. The
 * caller's callback runs later on Retrofit's callback thread, which is the main thread on Android,
 * and gets the policy map on success or null on failure. Errors from the policy step are also
 * shown as a Toast.
 */
package cn.jalvirel.zjz.network

import android.util.Log
import android.widget.Toast
import cn.jalvirel.zjz.MyApplication
import java.io.File
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object Wuxi {
    val TAG = this.javaClass.name;

    fun upload(filename: String, filepath: String, callback: (m: Map<String, Any>?)->Unit) {
        val httpApi = WuxiNetworkClient.create(WuxiHttpApi::class.java)
        val call = httpApi.getUploadPolicy(filename)

        call.enqueue(object : Callback<Map<String, Any>> {
            override fun onResponse(call: Call<Map<String, Any>>, response: Response<Map<String, Any>>) {
                if (response.isSuccessful) {
                    val map = response.body();
                    Log.i(TAG, map.toString());
                    // Gson reads JSON numbers in an untyped map as Double, so 200 arrives as
                    // 200.0; going through the string and Float turns "200.0" into 200.
                    val code = map?.get("code").toString().toFloat().toInt()
                    if (code != 200) {
                        Toast.makeText(MyApplication.context, map?.get("error") as String, Toast.LENGTH_LONG).show()
                        callback(null);
                        return
                    }

                    // On success the policy sits under result, and this same map is what the
                    // caller finally receives.
                    val result = map?.get("result") as Map<String, Any>
                    Log.i(TAG, result.toString());

                    // Upload the file straight to the host returned with the signed upload policy
                    val host = result["host"] as String;
                    val builder = MultipartBody.Builder();
                    builder.setType(MultipartBody.FORM);

                    // Each field is copied from the policy map and must be present as a string, or
                    // the cast throws.
                    builder.addFormDataPart("key", result["key"] as String);
                    builder.addFormDataPart("OSSAccessKeyId", result["OSSAccessKeyId"] as String);
                    builder.addFormDataPart("signature", result["signature"] as String);
                    builder.addFormDataPart("policy", result["policy"] as String);

                    val file = File(filepath)
                    val requestFile = file.asRequestBody("image/*".toMediaType())
                    // The file part goes in last, after the signed fields, under the file name
                    // passed in.
                    builder.addFormDataPart("file", filename,requestFile);

                    // host is a full URL, so @Url sends the form there instead of to the base URL.
                    val uploadCall = httpApi.postUploadForm(host, builder.build());
                    uploadCall.enqueue(object : Callback<ResponseBody> {
                        // Retrofit calls this for any HTTP status, so only a success status hands
                        // on the result.
                        override fun onResponse(call: Call<ResponseBody>, response: Response<ResponseBody>) {
                            val body = response.body();
                            Log.i(TAG, body.toString());
                            callback(if (response.isSuccessful) result else null);
                        }

                        override fun onFailure(call: Call<ResponseBody>, t: Throwable) {
                            Log.e(TAG, t.message ?: "unknown");
                            t.printStackTrace()
                            callback(null);
                        }
                    })
                } else {
                    // Falls back to a fixed message when the HTTP reason phrase is null or empty.
                    Toast.makeText(MyApplication.context, response.message()?.takeIf { it.isNotEmpty() } ?: "未知错误", Toast.LENGTH_LONG).show()
                    callback(null)
                }
            }

            override fun onFailure(call: Call<Map<String, Any>>, t: Throwable) {
                Log.e(TAG, t.message ?: "unknown");
                t.printStackTrace()
                callback(null)
            }
        })
    }
}
