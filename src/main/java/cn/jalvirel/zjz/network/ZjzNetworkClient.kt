/*
 * Builds one shared Retrofit client whose OkHttp stack logs traffic, runs the checkin interceptor
 * and keeps cookies in shared preferences, so sessions survive app restarts. instance returns the
 * singleton, created on first use, and api or create give typed interfaces that all use this same
 * setup.
 */
package cn.jalvirel.zjz.network

import android.content.Context

import com.franmontiel.persistentcookiejar.ClearableCookieJar
import com.franmontiel.persistentcookiejar.PersistentCookieJar
import com.franmontiel.persistentcookiejar.cache.SetCookieCache
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor

import java.util.concurrent.TimeUnit

import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

class ZjzNetworkClient(context: Context) {
    companion object {
        @Volatile
        private var INSTANCE: ZjzNetworkClient? = null
        /**
         * Double-checked locking: the volatile read skips the lock once the instance is set, and
         * the second check inside stops two threads from both building a client. Only the first
         * call uses the context.
         */
        fun instance(context: Context): ZjzNetworkClient {
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: ZjzNetworkClient(context).also { INSTANCE = it }
            }
        }
    }

    private val TIMEOUT: Int = 60

    // Session cookies are kept out of the logged headers
    val interceptor: HttpLoggingInterceptor = HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY)
        .apply {
            redactHeader("Cookie")
            redactHeader("Set-Cookie")
        }

    val checkinInterceptor: CheckinInterceptor = CheckinInterceptor()

    var cookieJar: ClearableCookieJar = PersistentCookieJar(SetCookieCache(), SharedPrefsCookiePersistor(context))

    /**
     * The logging interceptor is added first, so it is the outermost one and logs each request
     * before the checkin interceptor runs.
     */
    private val okHttpClientBuilder: OkHttpClient.Builder = OkHttpClient.Builder()
        .connectTimeout(TIMEOUT.toLong(), TimeUnit.SECONDS)
        .readTimeout(TIMEOUT.toLong(), TimeUnit.SECONDS)
        .writeTimeout(TIMEOUT.toLong(), TimeUnit.SECONDS)
        .addInterceptor(interceptor)
        .addInterceptor(checkinInterceptor)
        .cookieJar(
            cookieJar
        )


    private val retrofit: Retrofit = Retrofit.Builder()
        .baseUrl(System.getProperty("zjz.base_url", "https://api.photo-service.example:8080"))
        .addConverterFactory(ScalarsConverterFactory.create())
        .addConverterFactory(GsonConverterFactory.create())
        .client(okHttpClientBuilder.build())
        .build()


    /**
     * This must stay below retrofit, because property initializers run in declaration order and an
     * earlier one would find retrofit unset.
     */
    val api: ZjzHttpApi = create(ZjzHttpApi::class.java)

    fun <T> create(tClass: Class<T>): T {
        return retrofit.create(tClass)
    }
}
