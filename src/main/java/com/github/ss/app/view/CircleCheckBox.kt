/*
 * Draws a round check box: a circular track, a progress arc that sweeps around it, and a check
 * mark that fades in as the arc grows. A touch-down starts a 250 ms animator running from 0 to 360
 * degrees. Each frame passes a sweep to setAngle, which stores it, sets the mark's alpha and
 * redraws. The last frame flips the checked state through setChecked. onDraw uses the shared angle
 * and checked fields to choose which way each arc sweeps.
 */
package com.github.ss.app.view

import android.animation.Animator
import android.animation.ValueAnimator
import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.util.AttributeSet
import android.util.DisplayMetrics
import android.view.MotionEvent
import android.view.View
import androidx.interpolator.view.animation.FastOutSlowInInterpolator

class CircleCheckBox : View {

  private val size: Float = dpToPx(30f)
  private val strokeWidth = dpToPx(2f)
  private val arcBounds: RectF
  private val trackColor: Int = Color.parseColor("#333333")
  private val progressColor: Int = Color.parseColor("#9e9ab8")

  private val animator = ValueAnimator()

  private val trackPaint = Paint()

  private val progressPaint = Paint()

  private val checkPaint = Paint()

  private val checkPath = Path()

  /**
   * Sweep in degrees, from 0 to 360; at 0 the check mark is not drawn, and at 360 it is fully
   * opaque.
   */
  private var angle: Float = 0f

  private var checked: Boolean = false

  // The listener is never stored; reads always yield null.
  var listener: CheckedListener?
    get() = null
    set(value) {}

  constructor(context: Context) : this(context, null)

  constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
    val radius = size / 2 - strokeWidth
    arcBounds = RectF(strokeWidth, strokeWidth, size - strokeWidth, size - strokeWidth)
    trackPaint.strokeWidth = strokeWidth
    trackPaint.style = Paint.Style.STROKE
    trackPaint.color = trackColor
    trackPaint.isAntiAlias = true

    progressPaint.strokeWidth = strokeWidth
    progressPaint.style = Paint.Style.STROKE
    progressPaint.color = progressColor
    progressPaint.isAntiAlias = true

    checkPaint.strokeWidth = dpToPx(2f)
    checkPaint.style = Paint.Style.STROKE
    checkPaint.color = progressColor
    checkPaint.isAntiAlias = true
    checkPaint.strokeJoin = Paint.Join.ROUND
    checkPaint.strokeCap = Paint.Cap.ROUND

    // Worked at density 2 (size 60 px, stroke 4 px): radius 26, q 6.5, h 3.25, l1 1.625, offset
    // 0.8125, so the mark runs through (12.19, 26), (25.19, 39) and (43.06, 19.5).
    val q = radius / 4
    val h = q / 2
    val l1 = h / 2
    val offset = h / 4
    val halfRadius = radius / 2

    // Check mark: short stroke down to the bottom point, long stroke up to the right
    checkPath.moveTo(radius - halfRadius - l1 + offset, radius)
    checkPath.lineTo(radius - l1 + offset, radius * 1.5f)
    checkPath.lineTo(halfRadius + radius + h + offset, radius - q)

    animator.duration = 250
    animator.setFloatValues(0f, 360f)
    animator.interpolator = FastOutSlowInInterpolator()
    animator.addUpdateListener { animation ->
      val value = animation.animatedValue as Float
      // The last frame, at 360, flips the checked state and sets its end angle.
      if (value < 360f) {
        // While checked, the sweep unwinds from 360 toward 0; otherwise it grows from 0.
        setAngle(if (checked) 360f - value else value)
      } else {
        setChecked(!checked)
      }
    }
    animator.addListener(object : Animator.AnimatorListener {
      override fun onAnimationRepeat(animation: Animator?) {}

      override fun onAnimationEnd(animation: Animator?) {
        if (!checked) {
          return
        }
        listener?.checkedChanged(this@CircleCheckBox, true)
      }

      override fun onAnimationCancel(animation: Animator?) {
        if (!checked) {
          return
        }
        listener?.checkedChanged(this@CircleCheckBox, true)
      }

      override fun onAnimationStart(animation: Animator?) {
        if (checked) {
          return
        }
        listener?.checkedChanged(this@CircleCheckBox, false)
      }
    })
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Stops frame updates once the view leaves the window, so the final flip does not happen after
    // detach.
    animator.cancel()
  }

  override fun onDraw(canvas: Canvas) {
    super.onDraw(canvas)
    if (!checked) {
      // Progress sweeps clockwise from the top; the track takes the rest with a negative sweep,
      // e.g. angle 90 gives -270.
      canvas.drawArc(arcBounds, -90f, angle, false, progressPaint)
      canvas.drawArc(arcBounds, -90f, angle - 360, false, trackPaint)
    } else {
      // Progress sweeps counterclockwise here, so at 360 it closes the circle and the track's 360
      // - angle sweep is empty.
      canvas.drawArc(arcBounds, -90f, -angle, false, progressPaint)
      canvas.drawArc(arcBounds, -90f, 360 - angle, false, trackPaint)
    }
    if (angle != 0f) {
      canvas.drawPath(checkPath, checkPaint)
    }
  }

  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    // Ignores the measure specs; at density 2 this gives 4 * 2 + 60 = 68 px each way.
    setMeasuredDimension(strokeWidth.toInt() * 2 + size.toInt(), strokeWidth.toInt() * 2 + size.toInt())
  }

  @SuppressLint("ClickableViewAccessibility")
  override fun onTouchEvent(event: MotionEvent): Boolean {
    when (event.action) {
      MotionEvent.ACTION_DOWN -> {
        // Touches during a running animation are consumed but start nothing, so each animation
        // flips the state once.
        if (!animator.isRunning) {
          animator.start()
        }
        return true
      }
      else -> return super.onTouchEvent(event)
    }
  }

  fun setChecked(checked: Boolean) {
    // Repeating the current state leaves a partly swept angle untouched.
    if (checked == this.checked) {
      return
    }
    this.checked = checked
    // Jumps straight to the end angle with no animation.
    setAngle(if (checked) 360f else 0f)
  }

  private fun setAngle(angle: Float) {
    this.angle = angle
    // Maps the sweep linearly to alpha, e.g. 180 degrees gives round(127.5) = 128.
    val animAlpha = Math.round(angle / 360 * 255)
    checkPaint.alpha = animAlpha
    invalidate()
  }

  private fun dpToPx(dp: Float): Float {
    val metrics = context.resources.displayMetrics
    // Scales by densityDpi over the 160 baseline, e.g. 30 dp at 320 dpi is 60 px.
    return (dp * (metrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT))
  }
}
