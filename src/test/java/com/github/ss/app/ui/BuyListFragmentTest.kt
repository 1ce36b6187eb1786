/*
 * Checks the Buy tab of MainActivity: the plan list built from the API's paylist, and the purchase
 * flow that follows a tap on a plan. openBuyTab queues the list answer, taps the tab, waits for
 * its request and lays the RecyclerView out by hand so every row has a view holder. Each test then
 * reads or clicks those rows, queueing the next answer first, because ApiRule handles it inside
 * the click.
 */
package com.github.ss.app.ui

import android.content.Intent
import android.graphics.Color
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.list.getRecyclerView
import com.github.ss.app.ApiRule
import com.github.ss.app.R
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
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class BuyListFragmentTest {
    @get:Rule
    val api = ApiRule()
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var main: MainActivity

    /**
     * Two groups: a type 1 group with plans 11 and 12, then a type 0 group with plan 21. payTypes
     * is spliced in raw as the paytype JSON array.
     */
    private fun plans(payTypes: String) = """{"ret":1,"msg":"","email":"","user":"u","paylist":[
        {"name":"vip会员","type":1,"icon":"","info":[
            {"charge":"¥15","id":11,"menu":"月卡","name":"","type":0,"check":false,"icon":""},
            {"charge":"¥40","id":12,"menu":"季卡","name":"","type":0,"check":false,"icon":""}]},
        {"name":"推荐套餐","type":0,"icon":"","info":[
            {"charge":"¥128","id":21,"menu":"年卡","name":"","type":0,"check":false,"icon":""}]}],
        "paytype":$payTypes}"""

    private fun openBuyTab(answer: String): List<View> {
        // A fresh activity is built for each test, and tearDown destroys it.
        controller = Robolectric.buildActivity(MainActivity::class.java, Intent()).setup()
        main = controller.get()
        // The answer is queued before the click, since the tab sends its request and handles the
        // answer during performClick.
        api.answer(answer)
        main.findViewById<View>(R.id.nav_buy).performClick()
        // Takes the list request off the server, so a later fields call reads the purchase
        // request.
        api.request()
        val list = main.supportFragmentManager.findFragmentByTag("buy")!!.requireView().findViewById<RecyclerView>(R.id.list)
        // Robolectric runs no layout pass here. Measuring and laying out at 480×2000 binds every
        // row, so findViewHolderForAdapterPosition finds each one.
        list.measure(0, 0)
        list.layout(0, 0, 480, 2000)
        // A missing adapter counts as zero rows.
        return (0 until (list.adapter?.itemCount ?: 0)).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    @After
    fun tearDown() {
        controller.pause().stop().destroy()
    }

    @Test
    fun plansAreListedUnderGroupHeaders() {
        val rows = openBuyTab(plans("""[{"typeid":2,"typename":"微信支付"}]"""))

        // Rows are the plans in order, and the group header shows only on the first plan of each
        // group.
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE), rows.map { it.findViewById<View>(R.id.rl_group).visibility })
        // Header icons follow the group: ic_jinbi for the type 1 group, ic_tuijian for the type 0
        // group.
        val icons = listOf(rows[0], rows[2]).map { shadowOf(it.findViewById<ImageView>(R.id.iv_icon).drawable).createdFromResId }
        assertEquals(listOf(R.drawable.ic_jinbi, R.drawable.ic_tuijian), icons)
        val titles = rows.map { it.findViewById<TextView>(R.id.tv_title) }
        assertEquals(listOf("月卡", "季卡", "年卡"), titles.map { it.text.toString() })
        // The first row's title is red, while the second keeps the main text color.
        assertEquals(Color.RED, titles[0].currentTextColor)
        assertEquals(main.getColor(R.color.color_text_main), titles[1].currentTextColor)
    }

    @Test
    fun refusedPlansShowTheMessage() {
        // ret 0 is a refusal here: no rows are shown, and msg becomes the toast.
        val rows = openBuyTab("""{"ret":0,"msg":"请先登录","email":"","user":"","paylist":[],"paytype":[]}""")
        assertTrue(rows.isEmpty())
        assertEquals("请先登录", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun answerArrivingAfterTheTabIsRemovedIsDropped() {
        // Answers now wait for the main looper, so the tab is gone before its answer is handled.
        // The empty error list shows the late answer is dropped without an undeliverable error.
        val errors = api.answersWaitForTheLooper()
        openBuyTab("""{"ret":0,"msg":"请先登录","email":"","user":"","paylist":[],"paytype":[]}""")
        val tab = main.supportFragmentManager.findFragmentByTag("buy")!!
        // commitNow removes the tab at once rather than on a later looper turn.
        main.supportFragmentManager.beginTransaction().remove(tab).commitNow()
        ShadowLooper.idleMainLooper()
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    fun singlePayTypeAsksForPaymentAtOnceAndOpensThePayPage() {
        val rows = openBuyTab(plans("""[{"typeid":2,"typename":"微信支付"}]"""))
        api.answer("""{"status":1,"type":2,"result":"http://pay/page?order_no=5","msg":"ok"}""")
        // Row 1 is plan 12. With only one pay type, the tap sends the order at once with that
        // type.
        rows[1].findViewById<View>(R.id.rl_item).performClick()

        val fields = api.fields()
        assertEquals("2", fields["typeid"])
        assertEquals("12", fields["goods_id"])
        // Started intents are drained until one names a component; first throws if none does.
        val page = generateSequence { shadowOf(main).nextStartedActivity }.first { it.component != null }
        assertEquals(WebActivity::class.java.name, page.component!!.className)
        assertEquals("支付", page.getStringExtra("title"))
        assertEquals("http://pay/page?order_no=5", page.getStringExtra("url"))
    }

    @Test
    fun severalPayTypesAskWhichOneAndARefusalShowsTheMessage() {
        val rows = openBuyTab(plans("""[{"typeid":1,"typename":"支付宝"},{"typeid":5,"typename":"聚合支付"}]"""))
        // Row 2 is plan 21. With two pay types nothing is sent within 100 ms, because a dialog
        // asks for the type first.
        rows[2].findViewById<View>(R.id.rl_item).performClick()
        assertNull(api.server.takeRequest(100, java.util.concurrent.TimeUnit.MILLISECONDS))
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        val types = dialog.getRecyclerView()
        // The dialog's list gets the same manual layout as the plan list.
        types.measure(0, 0)
        types.layout(0, 0, 480, 1000)
        assertEquals("聚合支付", types.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<TextView>(R.id.tv_tx).text.toString())

        // status 0 is a refusal; its msg becomes the toast and the dialog closes.
        api.answer("""{"status":0,"type":0,"result":"","msg":"商品已下架"}""")
        types.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.rl_item).performClick()
        val fields = api.fields()
        assertEquals("5", fields["typeid"])
        assertEquals("21", fields["goods_id"])
        assertEquals("商品已下架", ShadowToast.getTextOfLatestToast())
        assertFalse(dialog.isShowing)
        // All started intents are collected, and none may be WebActivity.
        val started = generateSequence { shadowOf(main).nextStartedActivity }.map { it.component?.className }.toList()
        assertFalse(WebActivity::class.java.name in started)
    }
}
