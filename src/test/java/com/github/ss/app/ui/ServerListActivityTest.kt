/*
 * Checks ServerListActivity. It requests /user/getlist and flattens the answer's groups into one
 * row per server. A group header shows only on the first row of its group, and the row whose id
 * matches the server_id extra is checked. Clicking a row returns that row's id with RESULT_OK and
 * finishes the activity; a refused answer toasts its msg.
 */
package com.github.ss.app.ui

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.ss.app.ApiRule
import com.github.ss.app.R
import com.github.ss.app.view.RoundCheckBox
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class ServerListActivityTest {
    @get:Rule
    val api = ApiRule()

    /**
     * Two groups, holding ids 1 and 2 and then id 3, so rows 0 and 2 begin a group and show a
     * header.
     */
    private val groups = """{"ret":1,"msg":"","group":[
        {"name":"免费线路","type":0,"server":[{"id":1,"location":"香港","name":"","type":0,"check":false},
                                              {"id":2,"location":"新加坡","name":"","type":0,"check":false}]},
        {"name":"vip线路","type":1,"server":[{"id":3,"location":"东京","name":"","type":1,"check":false}]}]}"""

    @Test
    fun listsGroupsWithHeadersChecksTheCurrentServerAndReturnsThePick() {
        api.answer(groups)
        val intent = Intent().putExtra("server_id", 2)
        val activity = Robolectric.buildActivity(ServerListActivity::class.java, intent).setup().get()
        assertEquals("/user/getlist", api.request().path)

        val list = activity.findViewById<RecyclerView>(R.id.list)
        list.measure(0, 0)
        // A layout this tall binds all three rows at once.
        list.layout(0, 0, 480, 2000)
        val rows = (0 until 3).map { list.findViewHolderForAdapterPosition(it)!!.itemView }
        assertEquals(listOf(View.VISIBLE, View.GONE, View.VISIBLE), rows.map { it.findViewById<View>(R.id.rl_group).visibility })
        assertEquals("vip线路", rows[2].findViewById<TextView>(R.id.tv_group_id).text.toString())
        assertEquals("新加坡", rows[1].findViewById<TextView>(R.id.tv_title).text.toString())
        // server_id 2 checks only the second row.
        assertEquals(listOf(false, true, false), rows.map { it.findViewById<RoundCheckBox>(R.id.gb_check).isChecked })
        // a row bound again after a later one keeps the header rule of its own group
        list.itemAnimator = null
        list.adapter!!.notifyItemChanged(1)
        list.measure(0, 0)
        list.layout(0, 0, 480, 2000)
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.rl_group).visibility)

        // Clicking the third row returns id 3 and finishes.
        rows[2].findViewById<View>(R.id.rl_item).performClick()
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(3, shadowOf(activity).resultIntent.getIntExtra("id", 0))
        assertTrue(activity.isFinishing)
    }

    @Test
    fun refusedListShowsTheMessage() {
        // A ret 0 answer toasts its msg instead of listing anything.
        api.answer("""{"ret":0,"msg":"账号已过期","group":[]}""")
        Robolectric.buildActivity(ServerListActivity::class.java).setup()
        assertEquals("账号已过期", ShadowToast.getTextOfLatestToast())
    }
}
