/*
 * Checks how SplashActivity handles the answer to its startup request. Because ApiRule runs Rx
 * work in place, setup alone sends the request and handles the answer. Each test can therefore
 * inspect the saved preferences, the toast and the intent for MainActivity right after building
 * the activity.
 */
package com.github.ss.app

import android.widget.TextView
import com.github.ss.app.ui.MainActivity
import com.github.ss.app.utils.TTUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {
    @get:Rule
    val api = ApiRule()

    @Test
    fun launchSavesInfoAndOpensMain() {
        // A body with ret 0 is taken here as valid user info.
        api.answer("""{"ret":0,"msg":"ok","email":"a@b.c","user":"u100","is_new_user":true,"free_days":3}""")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        assertEquals("SS App", splash.findViewById<TextView>(R.id.tv_splash).text.toString())
        val request = api.request()
        assertEquals("/user/getInfo", request.path)
        // Exactly these four form fields are sent.
        assertEquals(setOf("imei", "user", "v", "cid"), api.fields(request).keys)
        assertEquals("u100", TTUtil.getUser())
        assertEquals("a@b.c", TTUtil.getEmail())
        assertEquals(3, TTUtil.getIntPre("free_days"))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // The default is true, so reading false proves the extra was set.
        assertFalse(next.getBooleanExtra("info_bean_error", true))
        assertTrue(next.getBooleanExtra("is_new_user", false))
        assertTrue(splash.isFinishing)
    }

    @Test
    fun launchFailureToastsAndOpensMainWithError() {
        // A 500 answer shows the busy toast, and MainActivity still opens, flagged as an error and
        // carrying no info extra.
        api.fail()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

        assertEquals("服务器忙，请稍后", ShadowToast.getTextOfLatestToast())
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(next.getBooleanExtra("info_bean_error", false))
        assertFalse(next.hasExtra("info_bean"))
    }

    @Test
    fun unreadableAnswerOpensMainWithError() {
        // A body that is not JSON is treated like a failed request.
        api.answer("<html>busy</html>")
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        assertTrue(shadowOf(splash).nextStartedActivity.getBooleanExtra("info_bean_error", false))
    }
}
