/*
 * Collects dialog settings through chained setters that only write private fields, then show()
 * turns them into a live Dialog. show() inflates the common layout and reveals the title, message,
 * input box and buttons only when their text is non-blank. It wires the click, cancel and dismiss
 * callbacks, sizes the window and shows the dialog. The calls run in order: build(context), then
 * any setters, then show(). Button callbacks are read from this builder when clicked, while the
 * cancel and dismiss listeners are captured once inside show().
 */
package com.github.ss.app.utils

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.github.ss.app.R

/**
 * 通用弹框封装
 *
 * 约定：
 * - 负向/中立按钮点击后先执行业务回调，再由本类统一 dismiss；正向按钮只执行回调，不自动关闭。
 */
class AppDialog private constructor(
    private val context: Context
) {

    // 是否允许点击外部关闭当前对话框（需同时 cancelable=true 才生效）
    private var cancelOnTouchOutside = true
    // 是否允许能取消
    private var cancelable = true
    // 标题
    private var title: CharSequence? = null
    // 信息
    private var message: CharSequence? = null
    // 是否输入
    private var inputEnabled = false
    // 输入框提示
    private var inputHint: CharSequence = "请输入"
    // 输入框预填文本（为空则不回填）
    private var inputPrefill: CharSequence? = null
    /**
     * 负向按钮点击回调（第一个参数为当前弹窗实例）
     * 注意：关闭行为不依赖该回调返回值。
     */
    private var negativeClick: ((Dialog) -> Unit)? = null
    /**
     * 中立按钮点击回调（第一个参数为当前弹窗实例）
     * 注意：关闭行为不依赖该回调返回值。
     */
    private var neutralClick: ((Dialog) -> Unit)? = null
    /**
     * 正向按钮点击回调（第一个参数为当前弹窗实例，第二个参数为输入内容）
     */
    private var positiveClick: ((Dialog, String) -> Unit)? = null
    // 取消监听器（用户通过 back/返回、取消触发时回调）
    private var onCancelListener: ((Dialog) -> Unit)? = null
    // 销毁监听器（任何关闭方式都会回调：点击按钮/返回/取消等）
    private var onDismissListener: ((Dialog) -> Unit)? = null
    // 正向按钮文本（为空则不显示该按钮）
    private var positiveText: CharSequence? = null
    // 负向按钮文本（为空则不显示该按钮）
    private var negativeText: CharSequence? = null
    // 中立按钮文本（为空则不显示该按钮）
    private var neutralText: CharSequence? = null
    // 负向按钮样式（调用 negativeStyle 时会被设置）
    private var negativeStyleValue: NegativeStyle = NegativeStyle.Default
    /*
    * 负向按钮样式枚举
    * Default：默认（不设置背景色/字体颜色等，跟随 XML）
    * Primary：bg_app_dialog_btn_primary 背景，白色粗体文字
    * PrimaryLight：bg_app_dialog_btn_primary_light 背景，白色粗体文字
    * */
    enum class NegativeStyle {
        Default,
        Primary,
        PrimaryLight
    }

    /**
     * 是否允许取消
     *
     * @param flag 是否允许取消
     */
    fun cancelable(flag: Boolean): AppDialog {
        // Turning this off also turns off outside-touch closing in show(), whatever
        // canceledOnTouchOutside was given.
        cancelable = flag
        return this
    }

    /**
     * 是否允许点击外部取消弹窗
     *
     * @param flag 是否允许取消
     */
    fun canceledOnTouchOutside(flag: Boolean): AppDialog {
        cancelOnTouchOutside = flag
        return this
    }

    /*
    * 添加输入框
    * hint：提示信息
    * prefill：预填文本（为空则不回填）
    * */
    fun input(hint: CharSequence = "请输入", prefill: CharSequence? = null): AppDialog {
        // Only this method sets inputEnabled, and nothing resets it, so once called every later
        // show() from this builder includes the input box.
        inputEnabled = true
        inputHint = hint
        inputPrefill = prefill
        return this
    }

    /**
     * 设置内容
     *
     */
    fun message(text: CharSequence?): AppDialog {
        // A null or blank value only means show() never sets the message view to VISIBLE.
        message = text
        return this
    }

    /**
     * 负向按钮文本 + 点击监听
     *
     * 注意：按钮关闭行为由 AppDialog 统一处理（dismiss），
     *       onClick 仅用于业务回调，不支持“返回 false 来阻止关闭”。
     */
    fun negative(text: CharSequence, onClick: ((Dialog) -> Unit)? = null): AppDialog {
        // A blank text keeps the button from being shown, so its callback can never run; calling
        // again replaces both text and callback.
        negativeText = text
        negativeClick = onClick
        return this
    }

    /**
     * 设置负向按钮样式
     */
    fun negativeStyle(style: NegativeStyle): AppDialog {
        // The style is applied only if the negative button is shown, meaning its text is
        // non-blank.
        negativeStyleValue = style
        return this
    }

    /**
     * 布尔型：true=Primary 样式，false=默认
     */
    fun negativeStyle(primary: Boolean): AppDialog {
        // Passing false resets to Default and overrides any earlier PrimaryLight choice.
        negativeStyleValue = if (primary) NegativeStyle.Primary else NegativeStyle.Default
        return this
    }

    /**
     * 中立按钮文本 + 点击监听
     *
     * 注意：按钮关闭行为由 AppDialog 统一处理（dismiss），
     *       onClick 仅用于业务回调，不支持“返回 false 来阻止关闭”。
     */
    fun neutral(text: CharSequence, onClick: ((Dialog) -> Unit)? = null): AppDialog {
        neutralText = text
        neutralClick = onClick
        return this
    }

    /**
     * 用户触发取消（back/返回/canceledOnTouchOutside）时回调
     */
    fun onCancel(listener: ((Dialog) -> Unit)?): AppDialog {
        // Only the listener held when show() runs is registered; setting it after show() does not
        // reach that dialog.
        onCancelListener = listener
        return this
    }

    /**
     * 弹窗销毁（dismiss）时回调。
     */
    fun onDismiss(listener: ((Dialog) -> Unit)?): AppDialog {
        // Like onCancel, it is captured at show() time, and a null listener registers nothing.
        onDismissListener = listener
        return this
    }

    /**
     * 标题
     *
     */
    fun title(text: CharSequence?): AppDialog {
        title = text
        return this
    }

    /**
     * 正向按钮文本 + 点击监听（回调会带上输入内容，非输入框则为空串）
     *
     * 注意：点击正向按钮不会自动关闭弹窗。
     */
    fun positive(text: CharSequence, onClick: ((Dialog, String) -> Unit)? = null): AppDialog {
        // The callback gets the trimmed input, or an empty string when input() was never called;
        // it has to dismiss the dialog itself if it should close.
        positiveText = text
        positiveClick = onClick
        return this
    }

    /**
     * 生成并展示
     */
    fun show(): Dialog {
        // Each call builds a new Dialog, so one builder can show several independent dialogs that
        // share its callbacks.
        val dialog = Dialog(context, R.style.AppDialogTheme)

        // The cast needs the layout root to be a LinearLayout; any other root type throws
        // ClassCastException here.
        val root = LayoutInflater.from(context)
            .inflate(
                R.layout.dialog_app_common,
                null,
                false
            ) as LinearLayout

        dialog.setContentView(root)

        val tvTitle = root.findViewById<TextView>(R.id.app_dialog_title)
        val tvMessage = root.findViewById<TextView>(R.id.app_dialog_message)
        val etInput = root.findViewById<EditText>(R.id.app_dialog_input)
        val row = root.findViewById<LinearLayout>(R.id.app_dialog_btn_row)
        val btnNeg = root.findViewById<TextView>(R.id.app_dialog_btn_negative)
        val gapNeg = root.findViewById<View>(R.id.app_dialog_btn_gap)
        val btnPos = root.findViewById<TextView>(R.id.app_dialog_btn_positive)
        val btnNeutral = root.findViewById<TextView>(R.id.app_dialog_btn_neutral)
        val gapNeutral =
            root.findViewById<View>(R.id.app_dialog_btn_gap_neutral)

        // 标题（为空则不显示）
        if (!title.isNullOrBlank()) {
            tvTitle.text = title
            tvTitle.visibility = View.VISIBLE
        }

        // 信息（为空则不显示）
        if (!message.isNullOrBlank()) {
            tvMessage.text = message
            tvMessage.visibility = View.VISIBLE
        }

        // 输入框（enabled=true 才显示）
        if (inputEnabled) {
            etInput.hint = inputHint
            // A prefill of only spaces counts as blank and is not filled in.
            if (!inputPrefill.isNullOrBlank()) {
                etInput.setText(inputPrefill)
                try {
                    // Any exception from moving the cursor is swallowed so the dialog still shows
                    // with the text filled in.
                    etInput.setSelection(inputPrefill!!.length) // 光标放末尾
                } catch (_: Exception) {
                }
            }
            etInput.visibility = View.VISIBLE
        }

        // Blank text hides a button; for example positive("  ") gives hasPositive = false, so that
        // button stays hidden.
        val hasPositive = !positiveText.isNullOrBlank()
        val hasNegative = !negativeText.isNullOrBlank()
        val hasNeutral = !neutralText.isNullOrBlank()
        val hideAllButtons = !hasPositive && !hasNegative && !hasNeutral

        // 正向按钮（有文本才显示），并根据是否有输入决定回调参数
        if (hasPositive) {
            btnPos.text = positiveText
            btnPos.visibility = View.VISIBLE
            btnPos.setOnClickListener {
                // The text is read at click time, not at show(); an input of "  abc " is passed as
                // "abc".
                val content = if (inputEnabled) etInput.text?.toString()?.trim().orEmpty() else ""
                // No dismiss follows, so the dialog stays open unless the callback closes it.
                positiveClick?.invoke(dialog, content)
            }
        }

        // 负向按钮（有文本才显示）
        if (hasNegative) {
            btnNeg.text = negativeText
            btnNeg.visibility = View.VISIBLE

            // Default changes nothing, so the button keeps the background and colors from the
            // layout.
            when (negativeStyleValue) {
                NegativeStyle.Default -> Unit
                NegativeStyle.Primary -> {
                    btnNeg.setBackgroundResource(R.drawable.bg_app_dialog_btn_primary)
                    btnNeg.setTextColor(ContextCompat.getColor(context, R.color.color_white))
                    // Passing the current typeface keeps its font family and only adds bold.
                    btnNeg.setTypeface(btnNeg.typeface, android.graphics.Typeface.BOLD)
                }

                NegativeStyle.PrimaryLight -> {
                    btnNeg.setBackgroundResource(R.drawable.bg_app_dialog_btn_primary_light)
                    btnNeg.setTextColor(ContextCompat.getColor(context, R.color.color_white))
                    btnNeg.setTypeface(btnNeg.typeface, android.graphics.Typeface.BOLD)
                }
            }

            btnNeg.setOnClickListener {
                // Inside this lambda, this is the AppDialog builder, so the companion helper reads
                // negativeClick at click time.
                runNegativeClick(this, dialog)
            }
        }

        // 中立按钮（有文本才显示）
        if (hasNeutral) {
            btnNeutral.text = neutralText
            btnNeutral.visibility = View.VISIBLE
            btnNeutral.setOnClickListener {
                // Here too, this is the builder; the helper runs neutralClick and then dismisses.
                runNeutralClick(this, dialog)
            }
        }

        // 两个按钮都显示时，中间加分割线（有多个按钮才显示）
        if (hasNegative && hasPositive) {
            // Example: with negative and positive shown, this gap appears. With only neutral and
            // positive, only the neutral gap below appears.
            gapNeg.visibility = View.VISIBLE
        }
        // 有中立按钮且与其它按钮同时存在时，显示对应分割线
        if (hasNeutral && (hasPositive || hasNegative)) {
            // A lone neutral button gets no divider, but neutral plus either other button does.
            gapNeutral.visibility = View.VISIBLE
        }

        // 如果三个按钮都没有，隐藏整行（避免底部留白）
        if (hideAllButtons) {
            // Example: title("Hi") with no buttons hides the whole row.
            row.visibility = View.GONE
        }

        // Dialog 层面：控制是否可取消/点击外部是否可取消
        dialog.setCancelable(cancelable)
        // Example: cancelable=false and cancelOnTouchOutside=true give false, so a tap outside
        // does nothing.
        dialog.setCanceledOnTouchOutside(cancelable && cancelOnTouchOutside)

        // 统一处理销毁回调
        onDismissListener?.let { listener ->
            dialog.setOnDismissListener {
                // The listener gets the Dialog built here rather than the DialogInterface
                // argument; it runs on every dismissal, including button dismisses.
                listener.invoke(dialog)
            }
        }

        // 统一处理取消回调
        onCancelListener?.let { listener ->
            dialog.setOnCancelListener {
                // On Android a cancel is followed by a dismiss, so after back or an outside tap
                // this runs before the dismiss listener.
                listener.invoke(dialog)
            }
        }

        // 透明背景，宽度为屏幕宽度的 85%，高度自适应
        try {
            dialog.window?.let { w ->
                w.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                val lp = w.attributes
                if (lp != null) {
                    // Example: a display 1080 px wide gives 1080 * 0.85 = 918 px.
                    lp.width = (context.resources.displayMetrics.widthPixels * 0.85f).toInt()
                    lp.height = ViewGroup.LayoutParams.WRAP_CONTENT
                    // The changed attributes are assigned back to the window so that the new size
                    // is applied.
                    w.attributes = lp
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            // A failure while showing is only printed, and the dialog is still returned even if it
            // never appeared.
            dialog.show()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return dialog
    }

    /**
     * These helpers read a builder's private fields, which is why the click listeners pass the
     * builder in.
     */
    companion object {
        /**
         * 从 AppDialog.show() 返回的 Dialog 里，获取输入框控件（已 inflate .dialog_app_common 视图时）。
         * @return EditText 若当前 dialog 不包含输入框或未使用 .dialog_app_common，则返回 null
         * */
        @JvmStatic
        fun getInput(dialog: Dialog): EditText? {
            return try {
                // Returns null when the view tree has no view with this ID; any exception from the
                // lookup also becomes null.
                dialog.findViewById<EditText>(R.id.app_dialog_input)
            } catch (_: Exception) {
                null
            }
        }

        /**
         * 创建 AppDialog 构造器，链式配置后调用 .show() 展示弹窗。
         * @param context 建议使用 Activity 实例，避免使用 Application
         * @return AppDialog 构造器，可链式调用 .title、.message、.positive、.negative 等，最后 .show()
         */
        @JvmStatic
        fun build(context: Context) = AppDialog(context)

        // 执行负向按钮回调后关闭弹窗
        private fun runNegativeClick(dialog: AppDialog, d: Dialog) {
            // A throwing callback is printed and swallowed so the dismiss below still runs.
            try {
                dialog.negativeClick?.let { listener ->
                    listener.invoke(d)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                // Errors from dismissing, for example an already closed dialog, are ignored
                // without logging.
                d.dismiss()
            } catch (_: Exception) {}
        }

        // 执行中立按钮回调后关闭弹窗
        private fun runNeutralClick(dialog: AppDialog, d: Dialog) {
            // Same order as the negative helper: callback first, then an unconditional dismiss.
            try {
                dialog.neutralClick?.let { listener ->
                    listener.invoke(d)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
            try {
                d.dismiss()
            } catch (_: Exception) {}
        }
    }
}
