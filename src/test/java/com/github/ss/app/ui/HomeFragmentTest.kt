/*
 * Covers the home tab of MainActivity: connecting through the API to VpnService and PingService,
 * showing whether the core runs, switching servers, sharing, the contact page and the update
 * download. start sets what VpnService's consent check returns, builds the activity and finds the
 * fragment by its tag. Every API answer is queued before the click that sends its request, since
 * ApiRule handles it inside the click. Started and stopped services are read in order from the
 * application's shadow.
 */
package com.github.ss.app.ui

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.TextView
import com.github.shadowsocks.bg.VpnService
import com.github.shadowsocks.preference.DataStore
import com.github.ss.app.ApiRule
import com.github.ss.app.R
import com.github.ss.app.utils.TTUtil
import okhttp3.mockwebserver.MockResponse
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
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(RobolectricTestRunner::class)
class HomeFragmentTest {
    @get:Rule
    val api = ApiRule()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var main: MainActivity
    private lateinit var home: HomeFragment
    /**
     * A shadow of the application, fetched on each use, that records started and stopped services
     * in order.
     */
    private val app get() = shadowOf(RuntimeEnvironment.getApplication())

    /**
     * A successful server answer: ret 1 with the link, a location ending in id, ping 45 and
     * service_id id.
     */
    private fun serverInfo(id: Int, link: String) =
        """{"ret":1,"msg":"ok","email":"","user":"u1","link":"$link","location":"东京 $id","ping":45,"service_id":$id}"""

    private fun start(consentGiven: Boolean = true) {
        // A null prepare result means consent is already given. An intent means the fragment must
        // launch it and wait for the result.
        ShadowVpnService.setPrepareResult(if (consentGiven) null else Intent("vpn.consent"))
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup()
        main = controller.get()
        home = main.supportFragmentManager.findFragmentByTag("home") as HomeFragment
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    private fun click(id: Int) = home.requireView().findViewById<View>(id).performClick()
    private fun text(id: Int) = home.requireView().findViewById<TextView>(id).text.toString()
    private fun dialogClick(id: Int) = ShadowDialog.getLatestDialog().findViewById<View>(id).performClick()

    @Test
    fun connectSavesTheServerAndStartsTheCoreAndPing() {
        // Route type false is expected to show up as bypassChina off below.
        TTUtil.setRouteType(false)
        start(consentGiven = false)
        api.answer(serverInfo(7, "ss://abc@h:1"))
        click(R.id.bt_connect)
        // Without consent, the tap first launches the consent intent for a result, and delivering
        // RESULT_OK lets the connect go on.
        val consent = shadowOf(main).nextStartedActivityForResult
        assertEquals("vpn.consent", consent.intent.action)
        shadowOf(main).receiveResult(consent.intent, Activity.RESULT_OK, null)

        assertEquals(setOf("imei", "user", "v", "cid"), api.fields().keys)
        assertEquals("ss://abc@h:1", TTUtil.getPre("link"))
        assertEquals(7, TTUtil.getIntPre("service_id"))
        assertEquals(45, TTUtil.getIntPre("ping"))
        assertEquals("ss://abc@h:1", DataStore.link)
        assertFalse(DataStore.bypassChina)
        // Services start in order: VpnService first, then PingService carrying the link and ping
        // as extras.
        assertEquals(VpnService::class.java.name, app.nextStartedService.component!!.className)
        val ping = app.nextStartedService
        assertEquals(PingService::class.java.name, ping.component!!.className)
        assertEquals("ss://abc@h:1", ping.getStringExtra("link"))
        assertEquals(45, ping.getIntExtra("ping", 0))
        assertEquals("已连接", text(R.id.tv_status))
        assertEquals("东京 7", text(R.id.tv_location))
    }

    @Test
    fun homeShowsWhetherTheCoreRunsWhenShownAgain() {
        // A running-service record naming VpnService makes the tab show the connected state when
        // it is created.
        val running = ActivityManager.RunningServiceInfo().apply {
            service = ComponentName(RuntimeEnvironment.getApplication(), VpnService::class.java)
        }
        val am = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager::class.java))
        am.setServices(listOf(running))
        start()
        assertEquals("已连接", text(R.id.tv_status))
        // Tapping while connected stops both services, VpnService first.
        click(R.id.bt_connect)
        assertEquals(VpnService::class.java.name, app.nextStoppedService.component!!.className)
        assertEquals(PingService::class.java.name, app.nextStoppedService.component!!.className)

        // Each resume checks the running services again. While VpnService is listed the status
        // stays; once the list is empty, status and button return to the disconnected texts.
        controller.pause().resume()
        assertEquals("已连接", text(R.id.tv_status))
        am.setServices(emptyList())
        controller.pause().resume()
        assertEquals("未连接", text(R.id.tv_status))
        assertEquals("连接", text(R.id.bt_connect))
    }

    @Test
    fun refusedConnectShowsTheMessageAndStartsNothing() {
        start()
        // ret 0 refuses the connect: its msg is toasted and no service starts.
        api.answer("""{"ret":0,"msg":"账号已过期","email":"","user":"","link":"","location":"","ping":0,"service_id":0}""")
        click(R.id.bt_connect)

        assertEquals("账号已过期", ShadowToast.getTextOfLatestToast())
        assertNull(app.nextStartedService)
        assertEquals("未连接", text(R.id.tv_status))
    }

    @Test
    fun connectErrorSaysTheServerIsBusy() {
        start()
        // A 500 answer gives the busy toast.
        api.fail()
        click(R.id.bt_connect)

        assertEquals("服务器忙，请稍后", ShadowToast.getTextOfLatestToast())
        assertNull(app.nextStartedService)
    }

    @Test
    fun disconnectStopsTheCoreAndPing() {
        start()
        api.answer(serverInfo(7, "ss://abc@h:1"))
        click(R.id.bt_connect)
        // The second tap, with the core now started, disconnects.
        click(R.id.bt_connect)

        assertEquals(VpnService::class.java.name, app.nextStoppedService.component!!.className)
        assertEquals(PingService::class.java.name, app.nextStoppedService.component!!.className)
        assertEquals("未连接", text(R.id.tv_status))
    }

    @Test
    fun pickedServerIsSavedSentAndReconnected() {
        start()
        // Two answers are queued: the first for the connect, the second for the request sent after
        // a server is picked.
        api.answer(serverInfo(1, "ss://one@h:1"), serverInfo(3, "ss://three@h:3"))
        click(R.id.bt_connect)
        // Takes the connect request off the server, so fields below reads the one sent for the
        // pick.
        api.request()

        click(R.id.bt_server)
        val pick = shadowOf(main).nextStartedActivityForResult
        assertEquals(ServerListActivity::class.java.name, pick.intent.component!!.className)
        // The picked id comes back in the result's id extra.
        shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, Intent().putExtra("id", 3))

        assertEquals(3, TTUtil.getIntPre("server_id"))
        assertEquals("3", api.fields()["id"])
        assertEquals("ss://three@h:3", DataStore.link)
        assertEquals("东京 3", text(R.id.tv_location))
    }

    @Test
    fun shareDialogSharesOrCopiesTheLink() {
        start()
        api.answer("""{"ret":1,"msg":"ok","link":"http://s/x","invite_code":"AB12","promo_text":"来用吧"}""")
        click(R.id.bt_share)
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.app_dialog_message).text.toString()
        // The message joins promo_text, link, and the invite label with invite_code, separated by
        // line breaks.
        assertEquals("来用吧\nhttp://s/x\n邀请码：AB12", message)

        // The negative button copies the message to the clipboard and closes the dialog.
        dialogClick(R.id.app_dialog_btn_negative)
        val clipboard = main.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(message, clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        // Each share tap asks the API again, so a second answer is queued.
        api.answer("""{"ret":1,"msg":"ok","link":"http://s/x","invite_code":"AB12","promo_text":"来用吧"}""")
        click(R.id.bt_share)
        // The positive button starts a chooser wrapping a send intent with the same text.
        dialogClick(R.id.app_dialog_btn_positive)
        val chooser = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(message, send.getStringExtra(Intent.EXTRA_TEXT))
    }

    @Test
    fun refusedShareShowsTheMessage() {
        start()
        api.answer("""{"ret":0,"msg":"请先登录"}""")
        click(R.id.bt_share)
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
        assertNull(ShadowDialog.getLatestDialog())
    }

    @Test
    fun contactOpensTheContactPageWithItsParameters() {
        // This contact URL already has a query, so WebActivity must join its own parameters with
        // &.
        TTUtil.savePre(HomeFragment.CONTACT_URL_KEY, "http://127.0.0.1:9/contact?lang=zh")
        start()
        click(R.id.bt_contact)
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(WebActivity::class.java.name, intent.component!!.className)
        assertEquals("联系我们", intent.getStringExtra("title"))
        assertEquals("http://127.0.0.1:9/contact?lang=zh", intent.getStringExtra("url"))

        val web = Robolectric.buildActivity(WebActivity::class.java, intent).setup().get()
        // The WebView is the first child of web_layout.
        val webView = web.findViewById<android.view.ViewGroup>(R.id.web_layout).getChildAt(0) as android.webkit.WebView
        val loaded = shadowOf(webView).lastLoadedUrl
        assertTrue(loaded, loaded.startsWith("http://127.0.0.1:9/contact?lang=zh&"))
        assertTrue(loaded, loaded.contains("imei=") && loaded.contains("cid=") && loaded.contains("id="))
    }

    private fun downloadUpdate(): View {
        // Whatever path is requested gets this body, since answers come from the queue in order.
        api.server.enqueue(MockResponse().setBody("apk bytes"))
        // startUpdate takes the apk URL, a home page URL and a message and shows a dialog, whose
        // positive button starts the download.
        home.startUpdate(api.server.url("/app.apk").toString(), "http://h/", "新版本")
        dialogClick(R.id.app_dialog_btn_positive)
        val setup = home.requireView().findViewById<View>(R.id.bt_setup)
        // The download finishes off the main thread. The looper is idled and polled up to 200
        // times, 20 ms apart, about four seconds, until bt_setup shows.
        repeat(200) {
            shadowOf(Looper.getMainLooper()).idle()
            if (setup.visibility == View.VISIBLE) return setup
            Thread.sleep(20)
        }
        throw AssertionError("the download did not finish")
    }

    @Test
    fun updateDownloadsAndInstallsThroughTheFileProvider() {
        start()
        shadowOf(main.packageManager).setCanRequestPackageInstalls(true)
        val setup = downloadUpdate()

        // The saved file holds the served bytes under the name SS App.apk.
        assertEquals("apk bytes", home.lastApkFile!!.readText())
        assertEquals("SS App.apk", home.lastApkFile!!.name)
        assertEquals(View.GONE, home.prograss_bar1.visibility)
        setup.performClick()
        val install = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("content", install.data!!.scheme)
        // The URI is a content URI whose authority is the package name, served through a
        // FileProvider.
        assertEquals("com.github.ss.app", install.data!!.authority)
    }

    @Test
    fun installFirstAsksForUnknownSourcesWhenNotAllowed() {
        start()
        // Without install permission, the tap opens the unknown-sources settings instead of
        // installing.
        shadowOf(main.packageManager).setCanRequestPackageInstalls(false)
        downloadUpdate().performClick()

        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(main).nextStartedActivity.action)
    }

    @Test
    fun failedDownloadSaysSo() {
        start()
        // An unparsable URL makes the download fail.
        home.startUpdate("not a url", "http://h/", "新版本")
        dialogClick(R.id.app_dialog_btn_positive)
        // Idles the looper 100 times, pausing 20 ms only while no toast has appeared yet.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            if (ShadowToast.getTextOfLatestToast() != null) return@repeat
            Thread.sleep(20)
        }
        assertEquals("下载失败，请尝试\"手动下载\"", ShadowToast.getTextOfLatestToast())
        // The install button stays hidden after a failed download.
        assertEquals(View.GONE, home.bt_setup.visibility)
    }

    @Test
    fun manualDownloadOpensTheHomePage() {
        start()
        home.startUpdate("http://h/app.apk", "http://h/home", "新版本")
        // The negative button skips the download and opens the home page URL in a view intent.
        dialogClick(R.id.app_dialog_btn_negative)
        val browse = shadowOf(main).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browse.action)
        assertEquals("http://h/home", browse.dataString)
    }
}
