/*
 * Draws an animated gradient ring in two phases, paced by sweepAngle. Each onDraw advances
 * sweepAngle by arcSpacing and redraws 30 ms later until the value passes 720. Up to 360 the ring
 * shrinks while a fan of short ticks grows. Past 360 a solid arc grows back while the ticks
 * shrink, with the canvas spinning throughout. onSizeChanged builds the bounds and the shader that
 * onDraw needs.
 */
package com.github.ss.app.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.github.ss.app.R;

import status.LoadingStatus;

public class CircleLoadingView extends View {

    /**
     * Maps the circleLoadingStatus attribute value to a LoadingStatus; a value with no entry makes
     * get return null.
     */
    public static final SparseArray statuses = new SparseArray(3);

    static {
        statuses.put(0, LoadingStatus.LOADING);
        statuses.put(1, LoadingStatus.UNLOADING);
    }

    public final Paint arcPaint;
    public final float arcWidth;
    public final float arcLength;
    public final int startColor;
    public final int endColor;
    public final float arcSpacing;
    /**
     * Degrees the canvas turns for each 360 degrees of sweep, so the ring spins 60 degrees in each
     * phase.
     */
    public final int spinAngle;
    public float sweepAngle = 0;
    public int viewWidth;
    public int viewHeight;
    public RectF bounds;

    public CircleLoadingView(Context context) {
        this(context, null);
    }

    public CircleLoadingView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleLoadingView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        spinAngle = 60;

        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.CircleLoadingView);
        startColor = array.getColor(R.styleable.CircleLoadingView_circleStartColor, ContextCompat.getColor(context, R.color.colorPrimary));
        endColor = array.getColor(R.styleable.CircleLoadingView_circleEndColor, ContextCompat.getColor(context, R.color.colorPrimaryDark));
        // These are read as integers and widened to float; arcSpacing is both the gap in degrees
        // between ticks and the amount sweepAngle grows each frame.
        arcSpacing = array.getInteger(R.styleable.CircleLoadingView_circleArcSpacing, 10);
        arcWidth = array.getInteger(R.styleable.CircleLoadingView_circleArcWidth, 5);
        arcLength = array.getInteger(R.styleable.CircleLoadingView_circleArcLength, 5);
        int status = array.getInt(R.styleable.CircleLoadingView_circleLoadingStatus, 0);
        array.recycle();

        arcPaint = new Paint();
        arcPaint.setAntiAlias(true);
        arcPaint.setStyle(Paint.Style.STROKE);
        arcPaint.setStrokeWidth(arcWidth);
        arcPaint.setStrokeCap(Paint.Cap.ROUND);

        setStatus((LoadingStatus) statuses.get(status));
    }

    @Override
    public final void onDraw(Canvas canvas) {

        if (sweepAngle <= 360) {
            // The spin grows linearly: sweepAngle 180 turns the canvas 30 degrees, reaching 60 at
            // 360, where the second phase carries on from 60.
            canvas.rotate(sweepAngle * spinAngle / 360, viewWidth / 2, viewHeight / 2);
            canvas.drawArc(bounds, sweepAngle, 360 - sweepAngle, false, arcPaint); // 画加载剩余的圆弧

            // Draws one tick for each arcSpacing degrees already swept, each at angle 0 and then
            // shifted by turning the canvas; lengths ramp from 0 up to arcLength, so sweep 30,
            // spacing 10 and length 5 give 0, 1.67, 3.33 and 5 degrees.
            for (float swAng = 0; swAng <= sweepAngle; swAng += arcSpacing) {
                float swep = arcLength * swAng / sweepAngle;
                canvas.drawArc(bounds, 0, swep, false, arcPaint);
                canvas.rotate(arcSpacing, viewWidth / 2, viewHeight / 2);
            }
        } else {
            canvas.rotate(spinAngle + spinAngle * (sweepAngle - 360) / 360, viewWidth / 2, viewHeight / 2);
            canvas.drawArc(bounds, 0, sweepAngle - 360, false, arcPaint); // 画卸载已经加载的圆弧

            canvas.rotate(sweepAngle - 360, viewWidth / 2, viewHeight / 2); // 画卸载剩余的圆弧
            // The same fan over the 720 - sweepAngle degrees not yet swept, so it shrinks away as
            // sweepAngle nears 720.
            for (float swAng = 0; swAng <= 720 - sweepAngle; swAng += arcSpacing) {
                float swep = arcLength * swAng / (720 - sweepAngle);
                canvas.drawArc(bounds, 0, swep, false, arcPaint);
                canvas.rotate(arcSpacing, viewWidth / 2, viewHeight / 2);
            }
        }

        // Stops scheduling frames once the counter passes 720, leaving a solid ring as the last
        // frame.
        if (sweepAngle <= 720) {
            sweepAngle += arcSpacing;
            postInvalidateDelayed(30);
        }
    }

    @Override
    public final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        viewWidth = getWidth();
        viewHeight = getHeight();
        // Insets by the stroke width on each side so the stroke, centred on the path, stays inside
        // the view.
        bounds = new RectF(arcWidth, arcWidth, viewWidth - arcWidth, viewHeight - arcWidth);

        // Diagonal gradient from the top-left to the bottom-right corner, rebuilt whenever the
        // size changes.
        LinearGradient gradient = new LinearGradient(0, 0, viewWidth, viewHeight, startColor, endColor, Shader.TileMode.CLAMP);
        arcPaint.setShader(gradient);
    }

    public void setStatus(LoadingStatus status) {
    }
}
