/*
 * Draws a checkable round box whose look depends on progress, from 0 when unchecked to 1 when
 * checked. setChecked either animates progress over 300 ms with an ObjectAnimator or jumps to the
 * end value, and each change of progress triggers a redraw. onDraw paints the border straight onto
 * the canvas, then draws fill and icon into their bitmaps and cuts parts away with the CLEAR
 * paints. setVisibility creates those bitmaps, and the constructor calls it.
 */
package com.github.ss.app.view;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;

import com.github.ss.app.R;

/**
 * Checkable circle that fills with checkedColor and then reveals the check icon. Fill and icon go
 * to offscreen bitmaps so the CLEAR paints erase only those layers, not what lies under the view.
 */
public class RoundCheckBox extends View implements Checkable {

    /**
     * Stroked CLEAR paint; onDraw sets its width to size on each frame to erase a ring of the
     * icon.
     */
    public final Paint maskPaint;
    public final Drawable iconDrawable;
    public final Paint borderPaint;
    public final Paint fillPaint;
    /**
     * Filled CLEAR paint that cuts the inner disc out of the fill.
     */
    public final Paint clearPaint;

    /**
     * Holds dp only until the constructor reads the size attribute; from then on it is pixels,
     * dp(22) by default (44 px at density 2).
     */
    public int size = 22;
    /**
     * ARGB defaults, replaced by the color_background and color_border attributes when they are
     * set.
     */
    public int checkedColor = 0xff3f51b5;
    public int borderColor = 0xffffffff;

    public Bitmap borderBitmap;
    public Canvas borderCanvas;
    public Bitmap iconBitmap;
    public Canvas iconCanvas;

    /**
     * Runs from 0 to 1; the animator changes it through setProgress.
     */
    public float progress;
    /**
     * setChecked animates only while this is true; otherwise it jumps.
     */
    public boolean attached;
    /**
     * The target state: it flips at once, even while the animation is still running.
     */
    public boolean checked;
    /**
     * The latest animator, kept so a change without animation can cancel it.
     */
    public ObjectAnimator animator;

    public RoundCheckBox(Context context) {
        this(context, null);
    }

    public RoundCheckBox(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RoundCheckBox(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Read first because the size taken here sets the bitmap dimensions in setVisibility
        // below; recycled at the end.
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.CheckBox_Sample);
        size = typedArray.getDimensionPixelSize(R.styleable.CheckBox_Sample_size, dp(size));
        checkedColor = typedArray.getColor(R.styleable.CheckBox_Sample_color_background, checkedColor);
        borderColor = typedArray.getColor(R.styleable.CheckBox_Sample_color_border, borderColor);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        clearPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        clearPaint.setColor(Color.TRANSPARENT);
        clearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        maskPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        maskPaint.setColor(Color.TRANSPARENT);
        maskPaint.setStyle(Paint.Style.STROKE);
        maskPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(dp(2));

        iconDrawable = context.getResources().getDrawable(R.drawable.ic_check);
        // Must come after size is read, since this call builds the bitmaps from it.
        setVisibility(View.VISIBLE);

        typedArray.recycle();
    }


    public int dp(final float dpValue) {
        // Rounds up: 2 dp at density 1.5 gives 3 px.
        return (int) Math.ceil(dpValue == 0 ? 0 : (getContext().getResources().getDisplayMetrics().density * dpValue));
    }


    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // Both bitmaps exist only after setVisibility(VISIBLE) has run, which the constructor
        // does.
        if (getVisibility() != VISIBLE) {
            return;
        }

        // Set on every frame because setSize can change size after construction.
        maskPaint.setStrokeWidth(size);

        // Erased each frame so the previous frame's fill does not remain.
        borderBitmap.eraseColor(Color.TRANSPARENT);
        // Divided as integers before the float conversion: a 45 px width gives 22.
        float circleRadius = getMeasuredWidth() / 2;
        // The first half of progress grows the fill and the second half reveals the icon. At 0.75,
        // circleProgress is 1 and iconProgress is 0.5.
        float circleProgress = progress >= 0.5f ? 1 : (progress / 0.5f);
        float iconProgress = progress < 0.5f ? 0 : ((progress - 0.5f) / 0.5f);
        // Rises with progress while checking and with 1 - progress while unchecking, so both
        // directions follow the same curve.
        float substractRadius = checked ? progress : (1f - progress);
        // The radius shrinks only while substractRadius is below 0.4; above that the full radius
        // is used.
        if (substractRadius < .2f) {
            // With dp(2) = 4 px, a value of 0.1 takes 0.4 px off the radius.
            circleRadius -= dp(2) * substractRadius;
        } else if (substractRadius < .4f) {
            // With dp(2) = 4 px, a value of 0.3 takes 4 - 1.2 = 2.8 px off.
            circleRadius -= dp(2) - dp(2) * substractRadius;
        }

        borderPaint.setColor(borderColor);
        // The stroke is dp(2) wide and centred dp(1) inside the radius, so it stays within
        // circleRadius: radius 22 at 2 px per dp gives a ring from 18 to 22.
        canvas.drawCircle(getMeasuredWidth() / 2, getMeasuredHeight() / 2, circleRadius - dp(1), borderPaint);

        fillPaint.setColor(checkedColor);
        // The fill goes into borderBitmap, so the CLEAR disc below erases only that bitmap.
        borderCanvas.drawCircle(getMeasuredWidth() / 2, getMeasuredHeight() / 2, circleRadius, fillPaint);
        // Clearing an inner disc leaves a ring that thickens as circleProgress rises. At 1 the
        // disc is fully filled.
        borderCanvas.drawCircle(getMeasuredWidth() / 2, getMeasuredHeight() / 2, circleRadius * (1 - circleProgress), clearPaint);
        canvas.drawBitmap(borderBitmap, 0, 0, null);

        iconBitmap.eraseColor(Color.TRANSPARENT);

        int w = iconDrawable.getIntrinsicWidth();
        int h = iconDrawable.getIntrinsicHeight();
        // Centres the icon at its intrinsic size: a 44 px view and a 24 px icon give x = 10.
        int x = (getMeasuredWidth() - w) / 2;
        int y = (getMeasuredHeight() - h) / 2;
        iconDrawable.setBounds(x, y, w + x, h + y);
        iconDrawable.draw(iconCanvas);

        // A stroked CLEAR ring erases part of the icon. Its radius shrinks to 0 as iconProgress
        // reaches 1.
        iconCanvas.drawCircle(getMeasuredWidth() / 2, getMeasuredHeight() / 2, circleRadius * (1 - iconProgress), maskPaint);
        canvas.drawBitmap(iconBitmap, 0, 0, null);
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(Math.min(widthMeasureSpec, heightMeasureSpec));
        // The same spec is used for both dimensions, so the view is always square at size pixels.
        int size = MeasureSpec.makeMeasureSpec(this.size, widthMode);
        super.onMeasure(size, size);
    }


    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        // No redraw is requested; onDraw sets the paint colour again on the next draw.
        borderPaint.setColor(borderColor);
    }

    @Override
    public void setChecked(boolean value) {
        // The Checkable entry point animates whenever the view is attached.
        setChecked(value, true);
    }

    public void setChecked(boolean value, boolean animated) {
        // Repeating the current state does nothing, so no animation restarts.
        if (value == checked) {
            return;
        }
        checked = value;

        if (attached && animated) {
            // ObjectAnimator finds setProgress/getProgress by the name "progress"; renaming them
            // stops the animation.
            animator = ObjectAnimator.ofFloat(this, "progress", value ? 1.0f : 0);
            animator.setDuration(300);
            animator.start();
        } else {
            // Cancels a running animator so it cannot overwrite the jump to the end state.
            if (animator != null) {
                animator.cancel();
            }
            setProgress(value ? 1 : 0);
        }
    }

    @Override
    public boolean isChecked() {
        // Returns the target state, even during the animation.
        return checked;
    }

    public void setCheckedColor(int checkedColor) {
        // No redraw is requested; the new colour shows at the next draw.
        this.checkedColor = checkedColor;
    }

    @Override
    public void toggle() {
        // Uses the animated path.
        setChecked(!checked);
    }

    public float getProgress() {
        return progress;
    }

    public void setProgress(float value) {
        // An unchanged value skips the redraw.
        if (progress == value) {
            return;
        }
        progress = value;
        invalidate();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == VISIBLE && borderBitmap == null) {
            // Created only once, on the first VISIBLE; a later setSize does not resize them.
            borderBitmap = Bitmap.createBitmap(dp(size), dp(size), Bitmap.Config.ARGB_8888);
            borderCanvas = new Canvas(borderBitmap);
            iconBitmap = Bitmap.createBitmap(dp(size), dp(size), Bitmap.Config.ARGB_8888);
            iconCanvas = new Canvas(iconBitmap);
        }
    }

    public void setSize(int size) {
        // Neither layout nor redraw is requested; the new size applies at the next measure and
        // draw.
        this.size = size;
    }
}
