/*
 * A text view that counts down once per second from a set number of seconds and stays disabled
 * while counting. The tick text comes from the optional action; without one, it shows the whole
 * seconds left. When time runs out or stop is called, the button is re-enabled and the action's
 * onFinish runs. Detaching from the window only cancels the timer.
 */
package com.ixriza.sdk.user.base.widget

import android.content.Context
import android.os.CountDownTimer
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatTextView

/**
 * The resend button of a verify code: disabled while it counts down, its label given by [Action.format].
 */
class CountDownButton @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = 0
) : AppCompatTextView(context, attrs, defStyle) {

    interface Action {
        fun format(millisUntilFinished: Long): CharSequence

        fun onFinish()
    }

    /**
     * Read only when start builds the timer, so a change applies to the next countdown.
     */
    private var countDownSecs = 60
    private var action: Action? = null
    private var timer: CountDownTimer? = null

    fun setCountDownSecs(secs: Int) {
        countDownSecs = secs
    }

    fun setAction(action: Action?) {
        this.action = action
    }

    fun start() {
        // Cancelling first means a restart never leaves two timers writing the label.
        timer?.cancel()
        isEnabled = false
        // The Long product avoids Int overflow for large second counts.
        timer = object : CountDownTimer(countDownSecs * 1000L, 1000L) {
            override fun onTick(millisUntilFinished: Long) {
                // Without an action, 59000 ms left shows "59": the division truncates toward zero.
                text = action?.format(millisUntilFinished) ?: (millisUntilFinished / 1000).toString()
            }

            override fun onFinish() {
                finishCountDown()
            }
        }.start()
    }

    /**
     * Does nothing when no countdown is running, so onFinish is not reported twice.
     */
    fun stop() {
        if (timer != null) {
            finishCountDown()
        }
    }

    private fun finishCountDown() {
        timer?.cancel()
        timer = null
        isEnabled = true
        action?.onFinish()
    }

    /**
     * Cancels without re-enabling or calling onFinish, so the action is not called on a detached
     * view.
     */
    override fun onDetachedFromWindow() {
        timer?.cancel()
        timer = null
        super.onDetachedFromWindow()
    }
}
