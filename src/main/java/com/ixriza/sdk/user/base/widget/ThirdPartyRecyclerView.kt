/*
 * A RecyclerView for the third-party login list that caps its own width once it is attached.
 * onAttachedToWindow posts computeMaxWidth to run after the current message, then writes any
 * non-null result into layoutParams.width and requests a new layout.
 */
package com.ixriza.sdk.user.base.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * 第三方登录列表
 */
class ThirdPartyRecyclerView  : RecyclerView {

    private val maxShowCount:Int = 5

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(
        context,
        attrs,
        defStyle
    )

    /**
     * 重新计算第三方登录列表宽度
     * 最多显示5个第三方登录图标
     */
    private fun computeMaxWidth(): Int? {
        // Returns null, leaving the width unchanged, for vertical lists and for layout managers
        // other than LinearLayoutManager.
        if (this.layoutManager is LinearLayoutManager){
            val layoutManager = this.layoutManager as LinearLayoutManager
            if(layoutManager.orientation == RecyclerView.VERTICAL){
                return null
            }
            val last = layoutManager.findLastVisibleItemPosition()
            val first = layoutManager.findFirstVisibleItemPosition()
            // This applies only when more than five items are visible. For example, an item width
            // of 100 gives 100*5 + 100/4 = 525 px. If nothing has been laid out yet, both
            // positions are NO_POSITION, so the difference is 0 and the width falls back to
            // WRAP_CONTENT.
            if (last - first > maxShowCount - 1) {
                val firstChild = layoutManager.findViewByPosition(
                    layoutManager.findFirstCompletelyVisibleItemPosition()
                )
                val itemWidth: Int = firstChild?.width ?: 0
                if(itemWidth > 0){
                    return (itemWidth * maxShowCount) + (itemWidth / 4)
                }
            }
            return ViewGroup.LayoutParams.WRAP_CONTENT
        }
        return null
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        post {
            computeMaxWidth()?.let {
                layoutParams.width = it
                requestLayout()
            }
        }
    }
}
