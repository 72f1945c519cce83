/*
 * A LinearLayout that, once a back listener is set, consumes every back-key event passing through
 * it. The listener runs once per press, on key release. Without a listener, key events are
 * dispatched as usual.
 */
package com.ixriza.sdk.user.base.widget

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.widget.LinearLayout

/**
 * A LinearLayout that hands the back key (on release) to its listener
 */
class InterceptKeyEventLinearLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyle: Int = 0
) : LinearLayout(context, attrs, defStyle) {

    fun interface OnKeyBackListener {
        fun onKeyBack()
    }

    private var onKeyBackListener: OnKeyBackListener? = null

    fun setOnKeyBackListener(listener: OnKeyBackListener?) {
        onKeyBackListener = listener
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val listener = onKeyBackListener
        // Both the press and the release are consumed, so neither reaches the children or the
        // default handling. The release alone triggers the listener.
        if (listener != null && event.keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.action == KeyEvent.ACTION_UP) {
                listener.onKeyBack()
            }
            return true
        }
        return super.dispatchKeyEvent(event)
    }
}
