/*
 * Drives MainActivity under Robolectric with the HTTP backend supplied by the ApiRule field. The
 * tests cover tab switching, tab state after a recreation, the launch dialogs chosen by intent
 * extras, and the notification permission flow. Every test starts the activity through start,
 * which keeps the controller so tearDown can end its lifecycle. Server answers are queued with
 * api.answer before the action that sends the request, and api.request then reads back what was
 * sent. Dialog and toast checks read the latest ones Robolectric recorded, so each assertion must
 * come after the step that produced it.
 */
package com.github.ss.app.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.widget.EditText
import android.widget.TextView
import com.github.ss.app.ApiRule
import com.github.ss.app.R
import com.github.ss.app.bean.InfoBean
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import pub.devrel.easypermissions.AppSettingsDialogHolderActivity
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val api = ApiRule()
    /**
     * Stays null until start runs, so tearDown does nothing for a test that fails before an
     * activity is built.
     */
    private var controller: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        controller?.pause()?.stop()?.destroy()
    }

    /**
     * setup takes the activity through create, start, resume and visible, so the returned activity
     * is fully shown; the default empty intent carries no extras.
     */
    private fun start(intent: Intent = Intent()): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java, intent).also { controller = it }.setup().get()

    /**
     * Reads a view from the most recently shown dialog; it throws if no dialog has been shown,
     * because getLatestDialog then returns null.
     */
    private fun dialogText(id: Int) = ShadowDialog.getLatestDialog().findViewById<TextView>(id)

    @Test
    fun tabsShowOneFragmentAtATimeAndReloadWhenShownAgain() {
        val main = start(Intent().putExtra("info_bean_error", true))
        val home = main.supportFragmentManager.findFragmentByTag("home")!!
        assertTrue(home.isVisible)

        // Queued before the click because showing the buy tab sends the paylist request during
        // performClick.
        api.answer("""{"ret":0,"msg":"no user","paylist":[],"paytype":[]}""")
        main.findViewById<android.view.View>(R.id.nav_buy).performClick()
        val buy = main.supportFragmentManager.findFragmentByTag("buy")!!
        assertTrue(buy.isVisible)
        assertTrue(home.isHidden)
        assertEquals("/user/getpaylist", api.request().path)

        // toHome switches back without a click; showing buy again must send a second request, and
        // the second answer's msg showing up in the toast proves that it did.
        main.toHome()
        assertTrue(home.isVisible)
        assertTrue(buy.isHidden)

        api.answer("""{"ret":0,"msg":"again","paylist":[],"paytype":[]}""")
        main.findViewById<android.view.View>(R.id.nav_buy).performClick()
        assertEquals("/user/getpaylist", api.request().path)
        assertEquals("again", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun afterARecreationOneTabShowsAtATime() {
        start().findViewById<android.view.View>(R.id.nav_me).performClick()
        // recreate rebuilds the activity with its restored fragments; visible() keeps only the tab
        // tags whose fragment is visible, so exactly one tag must remain after each switch.
        val main = controller!!.recreate().get()
        fun visible() = listOf("home", "buy", "me").filter { main.supportFragmentManager.findFragmentByTag(it)?.isVisible == true }
        assertEquals(listOf("me"), visible())

        main.findViewById<android.view.View>(R.id.nav_buy).performClick()
        assertEquals(listOf("buy"), visible())
        main.findViewById<android.view.View>(R.id.nav_home).performClick()
        assertEquals(listOf("home"), visible())
    }

    @Test
    fun newerVersionInInfoOffersTheUpdate() {
        // Passing this bean as info_bean makes launch open the update dialog, with the bean's
        // message as the dialog body.
        val info = InfoBean(null, "ok", 1, "u1", "http://x/app.apk", "http://x/", "3.1.0 is out", null, false, null, null)
        start(Intent().putExtra("info_bean", info))

        assertEquals("3.1.0 is out", dialogText(R.id.app_dialog_message).text.toString())
        assertEquals("立即更新", dialogText(R.id.app_dialog_btn_positive).text.toString())
    }

    @Test
    fun newUserGetsTheInviteDialog() {
        start(Intent().putExtra("is_new_user", true))
        val dialog = ShadowDialog.getLatestDialog()

        // Confirming with an empty input must only toast a prompt and leave the dialog open.
        dialog.findViewById<TextView>(R.id.app_dialog_btn_positive).performClick()
        assertEquals("请输入邀请码", ShadowToast.getTextOfLatestToast())
        assertTrue(dialog.isShowing)

        api.answer("""{"ret":1,"msg":"邀请码使用成功","days":7}""")
        // The surrounding spaces are trimmed before sending, so code arrives as AB12 alongside
        // exactly the four common fields imei, user, v and cid.
        dialog.findViewById<EditText>(R.id.app_dialog_input).setText(" AB12 ")
        dialog.findViewById<TextView>(R.id.app_dialog_btn_positive).performClick()
        val fields = api.fields()
        assertEquals("AB12", fields["code"])
        assertEquals(setOf("imei", "user", "v", "cid", "code"), fields.keys)
        // The toast joins the answer's msg with its days value of 7, and a successful answer
        // closes the dialog.
        assertEquals("邀请码使用成功（增加7天）", ShadowToast.getTextOfLatestToast())
        assertFalse(dialog.isShowing)
    }

    @Test
    fun oldUserGetsNoInviteDialog() {
        start(Intent().putExtra("is_new_user", false))
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun deniedNotificationPermissionOpensTheSettingsDialog() {
        val main = start()
        // The request made during setup is recorded, so the test reuses its request code and
        // permission list to deliver the result.
        val asked = shadowOf(main).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())

        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals("部分权限被拒绝，应用可能无法正常工作", ShadowToast.getTextOfLatestToast())
        // generateSequence drains the started activities until one is null, and first throws if
        // none of them is the settings holder.
        val settings = generateSequence { shadowOf(main).nextStartedActivity }
            .first { it.component?.className == AppSettingsDialogHolderActivity::class.java.name }
        // Building the holder activity is what shows the settings dialog, whose message names the
        // denied notification permission.
        Robolectric.buildActivity(AppSettingsDialogHolderActivity::class.java, settings).setup()
        assertEquals("应用需要以下权限才能正常运行：\n• 通知权限：用于在后台连接状态通知展示\n\n请前往设置页面开启相应权限",
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
    }

    @Test
    fun grantedNotificationPermissionOpensNothing() {
        val main = start()
        val asked = shadowOf(main).lastRequestedPermission
        // The permission is also granted on the application, so a later permission check agrees
        // with the granted result delivered below.
        shadowOf(main.application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)

        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        // Drains every started activity; none of them may be the settings holder, and no toast may
        // have been shown.
        val started = generateSequence { shadowOf(main).nextStartedActivity }.map { it.component?.className }.toList()
        assertFalse(AppSettingsDialogHolderActivity::class.java.name in started)
        assertNull(ShadowToast.getTextOfLatestToast())
    }
}
