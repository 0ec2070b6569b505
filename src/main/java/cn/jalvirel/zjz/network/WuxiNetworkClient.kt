/*
 * Holds one Retrofit instance, built once when the object is first used, with Gson conversion,
 * header logging and 60-second timeouts; create hands out API proxies bound to it.
 */
package cn.jalvirel.zjz.network

import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object WuxiNetworkClient {

    /**
     * The base URL can be overridden by the zjz.wuxi_url system property.
     */
    private val BASE_URL = System.getProperty("zjz.wuxi_url", "https://apicall.id-photo-verify.com")
    private val TIMEOUT = 60

    private val retrofit: Retrofit
    val interceptor = HttpLoggingInterceptor()

    private val okHttpClientBuilder: OkHttpClient.Builder

    init {
        // HEADERS logs request and response lines and headers but no bodies, so uploaded file
        // contents are not logged.
        interceptor.level = HttpLoggingInterceptor.Level.HEADERS

        okHttpClientBuilder = OkHttpClient.Builder()
            .connectTimeout(TIMEOUT.toLong(), TimeUnit.SECONDS)
            .readTimeout(TIMEOUT.toLong(), TimeUnit.SECONDS)
            .writeTimeout(TIMEOUT.toLong(), TimeUnit.SECONDS)
            .addInterceptor(interceptor)

        retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .addConverterFactory(GsonConverterFactory.create())
            .client(okHttpClientBuilder.build())
            .build()
    }

    fun <T> create(apiClass: Class<T>): T {
        return retrofit.create(apiClass)
    }
}
