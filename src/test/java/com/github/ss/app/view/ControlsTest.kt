package com.github.ss.app.view

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.github.ss.app.R
import com.melriren.shop.view.EmptyRecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ControlsTest {
    private val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val attrs get() = Robolectric.buildAttributeSet()

    private fun <T : View> attach(view: T): T {
        activity.setContentView(FrameLayout(activity).apply { addView(view) })
        return view
    }

    @Test
    fun gheckboxJumpsWhenDetachedAndAnimatesWhenAttached() {
        val detached = RoundCheckBox(activity)
        detached.setChecked(true)
        assertEquals(1f, detached.progress)
        assertNull(detached.animator)

        val box = attach(RoundCheckBox(activity))
        box.setChecked(true)
        assertTrue(box.isChecked)
        assertTrue(box.animator.isRunning)
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        assertEquals(1f, box.progress)

        val running = box.animator
        box.setChecked(true)
        assertTrue(running === box.animator)
        box.setChecked(false, false)
        assertEquals(0f, box.progress)
    }

    @Test
    fun circleCheckBoxJumpsToTheEndStateAndKeepsNoListener() {
        val box = CircleCheckBox(activity, attrs.build())
        box.listener = object : CheckedListener {
            override fun checkedChanged(view: View, checked: Boolean) {}
        }
        assertNull(box.listener)

        box.setChecked(true)
        val angle = CircleCheckBox::class.java.getDeclaredField("angle").apply { isAccessible = true }
        assertEquals(360f, angle.getFloat(box))
        box.setChecked(false)
        assertEquals(0f, angle.getFloat(box))
        val down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0)
        assertTrue(box.onTouchEvent(down))
    }

    @Test
    fun circleCheckBoxMadeInCodeFlipsOnEachTap() {
        val box = attach(CircleCheckBox(activity))
        val field = { name: String -> CircleCheckBox::class.java.getDeclaredField(name).apply { isAccessible = true } }
        for (checked in listOf(true, false)) {
            box.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
            assertEquals(checked, field("checked").getBoolean(box))
            assertEquals(if (checked) 360f else 0f, field("angle").getFloat(box))
        }
    }

    @Test
    fun circleLoadingViewReadsItsAttributesAndAdvancesOnEachDraw() {
        val styled = attrs.addAttribute(R.attr.circleArcSpacing, "20").addAttribute(R.attr.circleArcWidth, "8").build()
        val view = CircleLoadingView(activity, styled)
        assertEquals(20f, view.arcSpacing)
        assertEquals(8f, view.arcWidth)
        assertEquals(ContextCompat.getColor(activity, R.color.colorPrimary), view.startColor)

        view.layout(0, 0, 100, 100)
        view.draw(Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888)))
        assertEquals(20f, view.sweepAngle)
    }

    @Test
    fun recyclerScrollViewTakesOnlyVerticalDragsPastTheSlop() {
        val view = RecyclerScrollView(activity)
        fun event(action: Int, y: Float) = MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, 10f, y, 0)
        view.onInterceptTouchEvent(event(MotionEvent.ACTION_DOWN, 100f))
        assertFalse(view.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 100f + view.touchSlop)))
        assertTrue(view.onInterceptTouchEvent(event(MotionEvent.ACTION_MOVE, 101f + view.touchSlop)))
    }

    @Test
    fun emptyRecyclerViewShowsTheEmptyViewWhileTheAdapterHasNoRows() {
        val rows = ArrayList<String>()
        val adapter = object : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            override fun getItemCount() = rows.size
            override fun onCreateViewHolder(parent: android.view.ViewGroup, viewType: Int) = object : RecyclerView.ViewHolder(View(activity)) {}
            override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {}
        }
        val list = EmptyRecyclerView(activity, attrs.build())
        val empty = View(activity)
        list.setEmptyView(empty)
        list.adapter = adapter
        assertEquals(View.VISIBLE, empty.visibility)
        assertEquals(View.GONE, list.visibility)

        rows.add("a")
        adapter.notifyItemInserted(0)
        assertEquals(View.GONE, empty.visibility)
        assertEquals(View.VISIBLE, list.visibility)

        rows.clear()
        adapter.notifyItemRemoved(0)
        assertEquals(View.VISIBLE, empty.visibility)
    }
}
