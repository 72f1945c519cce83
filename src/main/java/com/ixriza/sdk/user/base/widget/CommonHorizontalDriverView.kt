/*
 * Horizontal divider that inflates a layout of a centre label with a line view on each side.
 * setShowDiverLine toggles both side views together and setText fills the label. Each lookup is
 * null-safe, so ids missing from the layout are ignored.
 */
package com.ixriza.sdk.user.base.widget

import android.content.Context
import android.util.AttributeSet
import android.widget.LinearLayout
import android.widget.TextView
import com.ixriza.sdk.user.base.R

class CommonHorizontalDriverView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {
    init {
        inflate(context, R.layout.uc_common_thirds_horizontal_driver, this)
    }

    fun setShowDiverLine(isShowLine: Boolean) {
        if (isShowLine) {
            findViewById<TextView>(R.id.tvDriverLeft)?.visibility = VISIBLE
            findViewById<TextView>(R.id.tvDriverRight)?.visibility = VISIBLE
        } else {
            // INVISIBLE rather than GONE keeps the side views' space, so the label does not move
            // when the lines are hidden.
            findViewById<TextView>(R.id.tvDriverLeft)?.visibility = INVISIBLE
            findViewById<TextView>(R.id.tvDriverRight)?.visibility = INVISIBLE
        }
    }

    fun setText(txt: String?) {
        findViewById<TextView>(R.id.tvDriverLabel)?.text = txt
    }
}
