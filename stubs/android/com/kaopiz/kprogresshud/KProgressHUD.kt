/*
 * Stand-in for KProgressHUD (com.kaopiz:kprogresshud is not served): a dialog with a spinner and a
 * label over a dimmed screen.
 */
package com.kaopiz.kprogresshud

import android.app.Dialog
import android.content.Context
import android.view.Gravity
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class KProgressHUD private constructor(private val context: Context) {
    enum class Style { SPIN_INDETERMINATE }

    private var label: String? = null
    private var cancellable = true
    private var dimAmount = 0f
    private var dialog: Dialog? = null

    /**
     * The style argument is ignored and the enum offers only SPIN_INDETERMINATE, unlike
     * KProgressHUD, which also offers determinate styles.
     */
    fun setStyle(style: Style) = this

    fun setLabel(label: String) = apply { this.label = label }

    fun setCancellable(cancellable: Boolean) = apply { this.cancellable = cancellable }

    /** The platform spinner runs at its own speed. */
    fun setAnimationSpeed(scale: Int) = this

    fun setDimAmount(dimAmount: Float) = apply { this.dimAmount = dimAmount }

    fun show() = apply {
        if (dialog?.isShowing == true) return@apply
        val content = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(48, 48, 48, 48)
            addView(ProgressBar(context))
            addView(TextView(context).apply { text = label })
        }
        dialog = Dialog(context).apply {
            setContentView(content)
            setCancelable(cancellable)
            window?.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            window?.setDimAmount(dimAmount)
            show()
        }
    }

    fun dismiss() {
        dialog?.dismiss()
    }

    companion object {
        @JvmStatic
        fun create(context: Context) = KProgressHUD(context)
    }
}
