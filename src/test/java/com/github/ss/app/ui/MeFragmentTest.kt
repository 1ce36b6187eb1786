/*
 * Exercises the account tab of MainActivity, the fragment tagged me. openMe stores a user, starts
 * the activity, queues the user-info and share-stats answers and clicks the tab, then keeps the
 * tab's root view in me so that text can read its fields. The tests check how each ret value fills
 * or leaves the fields, the bind-email, switch-account and unlock dialogs, the version check, the
 * route switch, and that answers arriving late raise nothing once the tab is gone. Alert dialogs
 * are confirmed through confirm, which idles the main looper so that the work the button posts
 * finishes before any assertion.
 */
package com.github.ss.app.ui

import android.app.AlertDialog
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.Switch
import android.widget.TextView
import com.github.shadowsocks.bg.VpnService
import com.github.ss.app.ApiRule
import com.github.ss.app.R
import com.github.ss.app.utils.TTUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MeFragmentTest {
    @get:Rule
    val api = ApiRule()
    /**
     * All three are set only by openMe, so every test must call it first or tearDown throws on the
     * uninitialised controller.
     */
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var main: MainActivity
    private lateinit var me: View

    /**
     * A ret 1 stats answer; the share line shows reward_days_total (14), not reward_days (7).
     */
    private val stats = """{"ret":1,"msg":"","invite_count":2,"active_count":1,"reward_days":7,"reward_days_total":14}"""
    /**
     * ret decides how much of the answer the tab applies: 2 applies every field, 1 applies only
     * some, and 0 toasts msg. user defaults to u2 so that a fully applied answer differs from the
     * stored u1.
     */
    private fun userInfo(ret: Int, user: String = "u2") =
        """{"ret":$ret,"msg":"无此设备","data":"不限流量","email":"me@x.cn","time":"2027-01-01","user":"$user","vip_level":"1","vip_level_name":null}"""

    private fun openMe(vararg answers: String) {
        // Stored before launch so that requests carry u1 and a partly applied answer leaves u1 on
        // screen.
        TTUtil.setUser("u1")
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup()
        main = controller.get()
        // Queued after setup and before the click, so the answers reach the two requests the tab
        // sends when first shown, in that order.
        api.answer(*answers)
        main.findViewById<View>(R.id.nav_me).performClick()
        me = main.supportFragmentManager.findFragmentByTag("me")!!.requireView()
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    private fun text(id: Int) = me.findViewById<TextView>(id).text.toString()

    private fun confirm(dialog: AlertDialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Button handlers may post their work, and idling runs it before the test reads views or
        // requests.
        ShadowLooper.idleMainLooper()
    }

    @Test
    fun fullAccountAnswerFillsEveryFieldAndTheShareLine() {
        openMe(userInfo(2), stats)
        assertEquals("/user/getuserinfo", api.request().path)
        assertEquals("/user/getShareStats", api.request().path)

        assertEquals("邮箱: me@x.cn", text(R.id.tv_tx))
        assertEquals("u2", text(R.id.tv_account))
        assertEquals("2027-01-01", text(R.id.tv_date))
        assertEquals("不限流量", text(R.id.tv_lim))
        // A vip_level of "1" is shown as the SVIP label, and a full answer also replaces the
        // stored user with u2.
        assertEquals("身份:SVIP", text(R.id.vip_level))
        assertEquals("u2", TTUtil.getUser())
        // The line is built from invite_count 2, active_count 1 and reward_days_total 14.
        assertEquals("邀请2人，激活1人，奖励14天", text(R.id.tv_share_stats))
    }

    @Test
    fun partialAnswerLeavesEmailAndAccountAndFailuresShowZeros() {
        // With ret 1 the email and account keep their defaults (the bind prompt and the stored u1)
        // while the date still updates; a ret 0 stats answer still fills the share line, with
        // zeros.
        openMe(userInfo(1), """{"ret":0,"msg":"x","invite_count":0,"active_count":0,"reward_days":0,"reward_days_total":0}""")
        assertEquals("绑定邮箱", text(R.id.tv_tx))
        assertEquals("u1", text(R.id.tv_account))
        assertEquals("2027-01-01", text(R.id.tv_date))
        assertEquals("邀请0人，激活0人，奖励0天", text(R.id.tv_share_stats))
    }

    @Test
    fun partialAnswerKeepsTheAccountWhenTheTabIsShownAgain() {
        openMe(userInfo(1, "u1"), stats)
        main.toHome()
        // Showing the tab again fetches again, and the partial answer there must not blank the
        // account.
        api.answer(userInfo(1, "u1"), stats)
        main.findViewById<View>(R.id.nav_me).performClick()
        assertEquals("u1", text(R.id.tv_account))
        assertEquals("2027-01-01", text(R.id.tv_date))
    }

    @Test
    fun answersArrivingAfterTheTabIsRemovedAreDropped() {
        openMe(userInfo(1), stats)
        // errors gathers the throwables raised when held answers are delivered; holding the
        // answers until the looper idles lets the tab be removed before the replies arrive.
        val errors = api.answersWaitForTheLooper()
        api.answer("""{"ret":0,"msg":"ok","user":"u1"}""")
        me.findViewById<View>(R.id.me_ver).performClick()
        val tab = main.supportFragmentManager.findFragmentByTag("me")!!
        main.supportFragmentManager.beginTransaction().remove(tab).commitNow()
        ShadowLooper.idleMainLooper()
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    fun refusedAccountShowsTheMessageAndTheTabReloadsWhenShownAgain() {
        // A ret 0 user-info answer toasts its msg.
        openMe(userInfo(0), stats)
        assertEquals("无此设备", ShadowToast.getTextOfLatestToast())

        main.toHome()
        api.answer(userInfo(2, "u1"), stats)
        main.findViewById<View>(R.id.nav_me).performClick()
        assertEquals("u1", text(R.id.tv_account))
        // Four requests in all: two when the tab is first shown and two more when it is shown
        // again after the refusal.
        assertEquals(4, api.server.requestCount)
    }

    @Test
    fun bindEmailRefusesEmptyInputAndShowsTheBoundEmail() {
        openMe(userInfo(1, "u1"), stats)
        me.findViewById<View>(R.id.rl_email).performClick()
        // Confirming with an empty field toasts a prompt and sends nothing.
        confirm(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("请输入邮箱", ShadowToast.getTextOfLatestToast())

        me.findViewById<View>(R.id.rl_email).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        // The bind dialog shows the current account.
        assertEquals("u1", dialog.findViewById<TextView>(R.id.tv_user).text.toString())
        dialog.findViewById<EditText>(R.id.et_email).setText("new@x.cn")
        api.answer("""{"ret":1,"msg":"绑定成功"}""")
        confirm(dialog)
        // Reads past the two tab-load requests so that fields parses the bind request that follows
        // them.
        repeat(2) { api.request() }
        assertEquals("new@x.cn", api.fields()["email"])
        // No space after the colon here, unlike the label built from a user-info answer.
        assertEquals("邮箱:new@x.cn", text(R.id.tv_tx))
        assertEquals("绑定成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun switchAccountRefusesEmptyInputAndRefreshesAfterLogin() {
        openMe(userInfo(1, "u1"), stats)
        me.findViewById<View>(R.id.rl_change_acc).performClick()
        confirm(ShadowAlertDialog.getLatestAlertDialog())
        assertEquals("请输入要切换的账号信息", ShadowToast.getTextOfLatestToast())

        me.findViewById<View>(R.id.rl_change_acc).performClick()
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        (shadowOf(dialog).view as EditText).setText("100007")
        // The login answer comes first, then the user-info reload that fills the tab with the new
        // account.
        api.answer("""{"ret":1,"msg":"登录成功"}""", userInfo(2, "100007"))
        confirm(dialog)
        repeat(2) { api.request() }
        val login = api.fields()
        // The login request sends the new account as new and the old one as user.
        assertEquals("100007", login["new"])
        assertEquals("u1", login["user"])
        assertEquals("100007", text(R.id.tv_account))
        assertEquals("登录成功", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun unlockStopsTheCoreClearsTheUserAndRefreshes() {
        openMe(userInfo(1), stats)
        me.findViewById<View>(R.id.rl_unlock).performClick()
        // The unlock answer is followed by a ret 0 reload; confirming the dialog stops VpnService,
        // sends /user/unlock with an empty user and clears the stored user.
        api.answer("""{"ret":1,"msg":"解除绑定成功"}""", userInfo(0))
        confirm(ShadowAlertDialog.getLatestAlertDialog())

        val stopped = shadowOf(RuntimeEnvironment.getApplication()).nextStoppedService
        assertEquals(VpnService::class.java.name, stopped.component!!.className)
        // Reads past the two tab-load requests, so the third request read is the unlock.
        repeat(2) { api.request() }
        assertEquals("/user/unlock", api.request().path)
        assertEquals("", api.fields()["user"])
        assertEquals("", TTUtil.getUser())
    }

    @Test
    fun versionTapOffersTheUpdateOnHomeOrSaysItIsCurrent() {
        openMe(userInfo(1), stats)
        // ret 1 with url and dlMsg opens the update dialog with dlMsg as its message, while the
        // ret 0 answer below toasts that the version is current.
        api.answer("""{"ret":1,"msg":"ok","user":"u1","url":"http://h/a.apk","homeUrl":"http://h/","dlMsg":"3.1.0 可用"}""")
        me.findViewById<View>(R.id.me_ver).performClick()
        assertEquals("3.1.0 可用", ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.app_dialog_message).text.toString())

        api.answer("""{"ret":0,"msg":"ok","user":"u1"}""")
        me.findViewById<View>(R.id.me_ver).performClick()
        assertEquals("当前已是最新版本", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun routeSwitchShowsAndStoresTheRoute() {
        TTUtil.setRouteType(false)
        openMe(userInfo(1), stats)
        val route = me.findViewById<Switch>(R.id.sw_fq)
        assertFalse(route.isChecked)

        // Setting isChecked fires the change listener, which stores the route type and toasts
        // filter_msg.
        route.isChecked = true
        assertTrue(TTUtil.getRouteType())
        assertEquals(main.getString(R.string.filter_msg), ShadowToast.getTextOfLatestToast())
    }
}
