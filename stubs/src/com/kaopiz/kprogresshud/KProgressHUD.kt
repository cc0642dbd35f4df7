// Stand-in for com.kaopiz.kprogresshud.KProgressHUD (KProgressHUD library): a dialog with a spinner and a label.
package com.kaopiz.kprogresshud

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.View
import android.view.Window
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

class KProgressHUD private constructor(context: Context) {

    /**
     * setStyle ignores its argument and the dialog always shows a spinner, whereas KProgressHUD
     * also has pie, annular and bar styles that change the indicator.
     */
    enum class Style { SPIN_INDETERMINATE }

    private val label = TextView(context).apply { setTextColor(Color.WHITE); visibility = View.GONE }
    private val dialog = Dialog(context).apply {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val pad = (16 * context.resources.displayMetrics.density).toInt()
        setContentView(LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            setPadding(pad, pad, pad, pad)
            background = GradientDrawable().apply { setColor(0xB0000000.toInt()); cornerRadius = pad / 2f }
            addView(ProgressBar(context).apply { isIndeterminate = true })
            addView(label)
        })
    }

    /** Only the spinning style exists. */
    fun setStyle(style: Style) = this

    fun setCancellable(isCancellable: Boolean) = apply { dialog.setCancelable(isCancellable) }

    fun setLabel(text: String?) = apply {
        label.text = text
        label.visibility = if (text.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    fun show() = apply { dialog.show() }

    fun dismiss() = dialog.dismiss()

    companion object {
        @JvmStatic
        fun create(context: Context) = KProgressHUD(context)
    }
}
