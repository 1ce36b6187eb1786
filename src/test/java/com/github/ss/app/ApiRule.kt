/*
 * A JUnit rule around a MockWebServer. before starts the server, stores its URL as the app's API
 * base through TTUtil, makes RxJava run work in place and clears two tab singletons. after shuts
 * the server down and resets the Rx hooks. Tests queue bodies with answer or fail, then read what
 * the app sent with request and fields.
 */
package com.github.ss.app

import com.github.ss.app.net.RetrofitManager
import com.github.ss.app.ui.BuyListFragment
import com.github.ss.app.ui.MeFragment
import com.github.ss.app.utils.TTUtil
import io.reactivex.android.plugins.RxAndroidPlugins
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.Schedulers
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.QueueDispatcher
import okhttp3.mockwebserver.RecordedRequest
import org.junit.rules.ExternalResource
import java.util.concurrent.TimeUnit

/**
 * A local mock of the backend API that the app's API setting points at, with RxJava's io and
 * main schedulers run in place so that an answer is handled before the call returns.
 */
class ApiRule : ExternalResource() {
    val server = MockWebServer()

    override fun before() {
        // trampoline runs each task on the calling thread, so a click's request and its result
        // handling both finish inside the click.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        RxAndroidPlugins.setMainThreadSchedulerHandler { Schedulers.trampoline() }
        // an answer no test queued is a 404, not a wait
        server.dispatcher = QueueDispatcher().apply { setFailFast(true) }
        server.start()
        // The URL is stored before any screen is built, so the app's first request already comes
        // here.
        TTUtil.savePre(RetrofitManager.BASE_URL_KEY, server.url("/").toString())
        // the app keeps its Buy and Me tabs as singletons: each test starts with new ones
        for (tab in listOf(BuyListFragment::class.java, MeFragment::class.java)) {
            // This is a static field, so a null receiver is used and the field is set to null.
            tab.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        }
    }

    override fun after() {
        server.shutdown()
        RxJavaPlugins.reset()
        RxAndroidPlugins.reset()
    }

    /**
     * Each body becomes one queued 200 answer. Answers are used in queue order, one per request,
     * whatever the path.
     */
    fun answer(vararg bodies: String) = bodies.forEach { server.enqueue(MockResponse().setBody(it)) }

    fun fail() = server.enqueue(MockResponse().setResponseCode(500))

    /** From here on answers wait for the main looper; gives the errors RxJava could not deliver. */
    fun answersWaitForTheLooper(): List<Throwable> {
        // Only the main-thread hook is reset. io work still runs in place, but results are posted
        // to the main looper and handled when a test idles it.
        RxAndroidPlugins.reset()
        // Errors with no subscriber to take them go into the returned list; the handler stays set
        // until after resets it.
        return ArrayList<Throwable>().also { errors -> RxJavaPlugins.setErrorHandler { errors.add(it) } }
    }

    /**
     * Waits up to 5 seconds; if no request arrives, !! throws.
     */
    fun request(): RecordedRequest = server.takeRequest(5, TimeUnit.SECONDS)!!

    /** The form fields of the next request, decoded. */
    fun fields(request: RecordedRequest = request()): Map<String, String> =
        request.body.readUtf8().split('&').filter { it.isNotEmpty() }.associate {
            // Padding with an empty string gives a field without '=' an empty value, and limit 2
            // keeps later '=' signs in the value, so "a=b=c" gives a to "b=c". A repeated key
            // keeps its last value.
            val (k, v) = (it.split('=', limit = 2) + "").take(2)
            java.net.URLDecoder.decode(k, "UTF-8") to java.net.URLDecoder.decode(v, "UTF-8")
        }
}
