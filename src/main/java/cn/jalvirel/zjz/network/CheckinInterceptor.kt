package cn.jalvirel.zjz.network

import android.os.Handler
import android.os.Looper
import cn.jalvirel.zjz.ui.alone.Alerts
import java.io.IOException
import okhttp3.Interceptor
import okhttp3.Response

/**
 * The response always passes through unchanged; a 401 only schedules a prompt.
 */
class CheckinInterceptor : Interceptor {
    val TAG = CheckinInterceptor::class.java.name
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()

        val response = chain.proceed(request)

        // A 401 means the session is no longer valid; ask the user to check in again on the UI thread
        if (!response.isSuccessful && response.code == 401) {
            // Each 401 posts its own alert, so concurrent failures can queue several.
            val mainHandle = Handler(Looper.getMainLooper())
            mainHandle.post {
                Alerts.reCheckin()
            }
        }

        return response
    }
}
