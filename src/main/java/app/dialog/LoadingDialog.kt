/*
 * Shows a spinning image as a blocking loading indicator. The init block inflates the layout and
 * finds the image, show starts a fresh endless two-second rotation on it, and onStop cancels that
 * rotation.
 */
package app.dialog

import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.app.Dialog
import android.content.Context
import android.widget.ImageView
import com.github.ss.app.R

class LoadingDialog(context: Context) : Dialog(context, R.style.CustomProgressDialog) {
    val imageView: ImageView?
    private var animator: ObjectAnimator? = null
    override fun show() {
        super.show()
        // Cancelling the earlier animator keeps repeated show calls from stacking rotations on one
        // view.
        this.animator?.cancel()
        val animator = ObjectAnimator.ofFloat(imageView, "rotation", 0f, 359f)
        this.animator = animator
        animator.repeatCount = ValueAnimator.INFINITE
        animator.repeatMode = ValueAnimator.RESTART
        animator.duration = 2000
        animator.start()
        setCancelable(false)
    }

    // The endless rotation stops when the dialog is dismissed.
    override fun onStop() {
        animator?.cancel()
        super.onStop()
    }

    init {
        setContentView(R.layout.loading_dialog)
        imageView = findViewById(R.id.imgIv)
        imageView?.setBackgroundColor(0x00000000)
    }
}
