/*
 * Hands out one cached ApiManager and builds a new one only when the configured base URL differs
 * from the one it was built with. Replies come back as raw strings, which callers parse with Gson.
 * The other functions are interceptor and hostname-check bodies exposed as static methods.
 */
package com.github.ss.app.net

import android.util.Log
import com.github.ss.app.App
import com.github.ss.app.Constants
import com.github.ss.app.R
import com.github.ss.app.utils.TTUtil
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory
import java.util.concurrent.TimeUnit
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession

/**
 * Builds the one ApiManager of the app. Its base URL is the setting [BASE_URL_KEY], by default
 * the string resource api_base_url; the service is built again when the setting changes.
 */
object RetrofitManager {
    const val BASE_URL_KEY = "api_base_url"

    private var service: ApiManager? = null
    private var serviceUrl: String? = null

    fun baseUrl(): String = TTUtil.getPre(BASE_URL_KEY, App.instance.getString(R.string.api_base_url))

    @JvmStatic
    @Synchronized
    fun getService(): ApiManager {
        val url = baseUrl()
        service?.let { if (url == serviceUrl) return it }
        // Application interceptors run in the order added; the network interceptor sees each
        // request once a connection is chosen and runs again for every redirect or retry.
        val client = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .addInterceptor(RetrofitInterceptor(0))
            .addInterceptor(RetrofitInterceptor(1))
            .addNetworkInterceptor(RetrofitInterceptor(2))
            .hostnameVerifier(RetrofitHostnameVerifier())
            .build()
        return Retrofit.Builder()
            .baseUrl(url)
            .client(client)
            .addConverterFactory(ScalarsConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build()
            .create(ApiManager::class.java)
            .also {
                service = it
                serviceUrl = url
            }
    }

    /** Logs each request before it is sent. */
    @JvmStatic
    fun interceptRequest(chain: Interceptor.Chain): Response {
        val request = chain.request()
        Log.d(Constants.TAG, "--> ${request.method} ${request.url}")
        return chain.proceed(request)
    }

    /** Logs each response with its status and time taken. */
    @JvmStatic
    fun interceptResponse(chain: Interceptor.Chain): Response {
        val start = System.nanoTime()
        val response = chain.proceed(chain.request())
        // Counts the time spent in the rest of the chain, cut to whole milliseconds: 15,900,000 ns
        // logs as 15ms.
        val ms = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start)
        Log.d(Constants.TAG, "<-- ${response.code} ${response.request.url} (${ms}ms)")
        return response
    }

    @JvmStatic
    fun interceptDefault(chain: Interceptor.Chain): Response = chain.proceed(chain.request())

    /** The platform's hostname check. */
    @JvmStatic
    fun verifyHostname(host: String, session: SSLSession): Boolean =
        HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)
}
