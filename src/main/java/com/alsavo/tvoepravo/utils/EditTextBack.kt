/*
 * Provides an edit text that tells an optional listener, with its current text, when Back is
 * released before the soft keyboard handles the key.
 */
package com.alsavo.tvoepravo.utils

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent

import androidx.appcompat.widget.AppCompatEditText

class EditTextBack : AppCompatEditText {

    var onImeBackListener: EditTextImeBackListener? = null

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)

    override fun onKeyPreIme(keyCode: Int, event: KeyEvent?): Boolean {
        // Only the key-up of Back fires the listener, so one press reports once, and the event
        // still goes on to default handling, so the keyboard closes as usual.
        if (event!=null && event.keyCode == KeyEvent.KEYCODE_BACK  && event.action == KeyEvent.ACTION_UP)
            onImeBackListener?.onImeBack(this, text.toString())
        return super.onKeyPreIme(keyCode, event)
    }

    interface EditTextImeBackListener {
        fun onImeBack(ctrl: EditTextBack, text: String)
    }

}
