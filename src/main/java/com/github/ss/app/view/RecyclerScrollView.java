/*
 * A ScrollView that takes a touch gesture away from its children once the finger has moved
 * vertically past the system touch slop, so the drag scrolls this view instead of a child.
 */
package com.github.ss.app.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.ScrollView;

public class RecyclerScrollView extends ScrollView {

    public int lastTouchY;
    /**
     * Scaled touch slop in pixels from ViewConfiguration, set by every constructor.
     */
    public int touchSlop;

    public RecyclerScrollView(Context context) {
        super(context);
        setSlop(context);
    }

    public RecyclerScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSlop(context);
    }

    public RecyclerScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSlop(context);
    }

    private void setSlop(Context context) {
        ViewConfiguration conf = ViewConfiguration.get(context);
        touchSlop = conf.getScaledTouchSlop();
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                // Raw screen Y is used so the reference point does not move when this view
                // scrolls.
                lastTouchY = (int) ev.getRawY();
                break;

            case MotionEvent.ACTION_MOVE:
                // Intercept vertical drags beyond the touch slop
                final int deltaY = (int) ev.getRawY() - lastTouchY;
                if (Math.abs(deltaY) > touchSlop) {
                    return true;
                }
                break;
        }
        // Down events, small moves and all other actions fall back to ScrollView's own
        // interception logic.
        return super.onInterceptTouchEvent(ev);
    }
}
