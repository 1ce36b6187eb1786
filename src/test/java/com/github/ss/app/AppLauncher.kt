/*
 * Drives the real start path in Robolectric with native graphics. It points the API base and
 * contact page at API_URL or a loopback default, builds SplashActivity, waits for the intent it
 * starts and builds MainActivity from that intent. Once posted work has had time to run, it prints
 * the visible texts of the main window and of every showing dialog, then draws the window into a
 * PNG.
 */
package com.github.ss.app

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.github.ss.app.net.RetrofitManager
import com.github.ss.app.ui.HomeFragment
import com.github.ss.app.ui.MainActivity
import com.github.ss.app.utils.TTUtil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File

/**
 * Not a test: the host's part of the README's start command (run-app.sh). Starts SplashActivity
 * against the API at $API_URL, follows it to MainActivity and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {
    @Test
    fun launch() {
        // When API_URL is unset, a fixed loopback address is used.
        val api = System.getenv("API_URL") ?: "http://127.0.0.1:18080/"
        TTUtil.savePre(RetrofitManager.BASE_URL_KEY, api)
        TTUtil.savePre(HomeFragment.CONTACT_URL_KEY, api + "contact")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        val next = waitFor { shadowOf(splash).nextStartedActivity }
        // MainActivity is built from the intent the splash started, so it gets the same extras as
        // in a real launch.
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        // Twenty rounds of idling with 50 ms pauses, about a second, give answers posted back to
        // the main looper time to reach the screen.
        repeat(20) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50) }
        println("== ${main.javaClass.simpleName}")
        printTexts(main.window.decorView)
        ShadowDialog.getShownDialogs().filter { it.isShowing }.forEach {
            println("== dialog")
            printTexts(it.window!!.decorView)
        }
        screenshot(main)
    }

    /**
     * Idles the main looper and polls get up to 200 times, 50 ms apart (about ten seconds),
     * returning the first non-null result.
     */
    private fun <T> waitFor(get: () -> T?): T {
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            Thread.sleep(50)
        }
        error("the app did not get past the splash screen")
    }

    private fun printTexts(view: View) {
        // A view that is not shown ends the walk for its whole subtree. Texts print depth first,
        // in child order.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println(view.text)
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }

    private fun screenshot(activity: Activity) {
        try {
            val root = activity.window.decorView
            // createBitmap rejects a zero size, so a window that was never laid out still gets a
            // 1×1 bitmap.
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // The path is relative to the working directory.
            val file = File("target/screen.png")
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${file.absolutePath}")
        } catch (e: Throwable) {
            println("no screenshot: $e")
        }
    }
}
