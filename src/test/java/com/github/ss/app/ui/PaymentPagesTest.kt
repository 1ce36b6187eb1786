/*
 * Covers the payment log list and the payment web page. BuyLogActivity requests /user/paylog on
 * setup and either lists the rows or toasts a refusal. WebActivity loads the url extra into a
 * WebView placed in web_layout. Its WebViewClient intercepts the return address to check the
 * order, and hands other schemes to an outside app. payPage builds or accepts the page and checks
 * the loaded url, the title and the mixed-content mode, and navigate calls the client directly,
 * the way the WebView would.
 */
package com.github.ss.app.ui

import android.app.AlertDialog
import android.content.Intent
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.github.ss.app.ApiRule
import com.github.ss.app.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class PaymentPagesTest {
    @get:Rule
    val api = ApiRule()

    @Test
    fun payLogListsRowsAndBackFinishes() {
        api.answer("""{"ret":1,"msg":"","log":[{"time":"2026-12-01 10:00","goods_name":"月卡"},{"time":"2026-12-02 11:00","goods_name":"年卡"}]}""")
        val activity = Robolectric.buildActivity(BuyLogActivity::class.java).setup().get()
        assertEquals("/user/paylog", api.request().path)

        val list = activity.findViewById<RecyclerView>(R.id.list)
        // Robolectric does not lay out views by itself; measuring and laying out at a fixed size
        // creates the view holders, so rows can be read by position.
        list.measure(0, 0)
        list.layout(0, 0, 480, 1000)
        val row = list.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals(2, list.adapter!!.itemCount)
        assertEquals("2026-12-02 11:00", row.findViewById<TextView>(R.id.time).text.toString())
        assertEquals("年卡", row.findViewById<TextView>(R.id.product).text.toString())

        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is android.widget.ImageButton }.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun refusedPayLogShowsTheMessage() {
        api.answer("""{"ret":0,"msg":"暂无记录","log":[]}""")
        Robolectric.buildActivity(BuyLogActivity::class.java).setup()
        assertEquals("暂无记录", ShadowToast.getTextOfLatestToast())
    }

    /**
     * The order_no 9 here matches the return address used in the tests below.
     */
    private val payIntent = Intent().putExtra("title", "支付").putExtra("url", "http://pay/page?order_no=9")

    private fun payPage(activity: WebActivity = Robolectric.buildActivity(WebActivity::class.java, payIntent).setup().get()): Pair<WebActivity, WebView> {
        val webView = activity.findViewById<android.view.ViewGroup>(R.id.web_layout).getChildAt(0) as WebView
        assertEquals("http://pay/page?order_no=9", shadowOf(webView).lastLoadedUrl)
        assertEquals("支付", activity.findViewById<TextView>(R.id.tv_header_title).text.toString())
        // The page never allows http content inside an https page.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
        return activity to webView
    }

    @Test
    fun payPageLoadsAgainOnceAfterARecreation() {
        // After the recreation only one fragment may exist, and payPage confirms the url was
        // loaded again.
        val activity = Robolectric.buildActivity(WebActivity::class.java, payIntent).setup().recreate().get()
        assertEquals(1, activity.supportFragmentManager.fragments.size)
        payPage(activity)
    }

    private fun navigate(webView: WebView, url: String) =
        shadowOf(webView).webViewClient.shouldOverrideUrlLoading(webView, url)

    @Test
    fun paidOrderSaysSoAndGoesBack() {
        val (activity, webView) = payPage()
        // Queued before the intercept, which sends the order check with order_no 9 as the order_sn
        // field.
        api.answer("""{"status":1,"paid":true,"msg":"已支付"}""")
        assertTrue(navigate(webView, "http://pay/aggregate_return?order_no=9"))
        // Advances the looper two seconds of simulated time, so the delayed steps run before the
        // assertions.
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)

        assertEquals("9", api.fields()["order_sn"])
        assertEquals("支付成功", ShadowToast.getTextOfLatestToast())
        assertTrue(activity.isFinishing)
    }

    @Test
    fun unpaidOrderOffersToAskAgainOrGoBack() {
        val (activity, webView) = payPage()
        // Two unpaid answers: one for the first check and one for the retry.
        api.answer("""{"status":1,"paid":false,"msg":"未支付"}""", """{"status":1,"paid":false,"msg":"未支付"}""")
        navigate(webView, "http://pay/aggregate_return?order_no=9")
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        val retry = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("支付结果确认中，是否继续等待？", shadowOf(retry).message.toString())

        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        ShadowLooper.idleMainLooper()
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS)
        // Two requests: the first check and the one sent by the positive button; the negative
        // button on the second prompt then finishes the page.
        assertEquals(2, api.server.requestCount)
        val again = ShadowAlertDialog.getLatestAlertDialog()
        again.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        ShadowLooper.idleMainLooper()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun returnWithoutOrderNumberSaysSo() {
        val (activity, webView) = payPage()
        // Without order_no the url is still intercepted and a toast is shown, but no request is
        // sent and the page stays open.
        assertTrue(navigate(webView, "http://pay/aggregate_return?x=1"))
        assertEquals("无法获取订单号", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        assertEquals(0, api.server.requestCount)
    }

    @Test
    fun payAppAddressesGoToAnOutsideApp() {
        val (activity, webView) = payPage()
        // A url with a non-http scheme is handed to exactly one outside activity, while an https
        // url returns false so the WebView loads it.
        assertTrue(navigate(webView, "weixin://wap/pay?x=1"))
        assertEquals("weixin://wap/pay?x=1", shadowOf(activity).nextStartedActivity.dataString)
        assertNull(shadowOf(activity).nextStartedActivity)
        assertFalse(navigate(webView, "https://pay/next"))
    }
}
