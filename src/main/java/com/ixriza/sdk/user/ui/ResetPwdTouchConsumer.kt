/*
 * Touch listener that consumes every touch event and performs a click only when the finger lifts.
 */
package com.ixriza.sdk.user.ui

import android.view.MotionEvent
import android.view.View

object ResetPwdTouchConsumer: View.OnTouchListener{
    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) v?.performClick()
        return true
    }
}
