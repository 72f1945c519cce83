package com.ixriza.sdk.user.base.widget

import android.content.Context
import androidx.recyclerview.widget.GridLayoutManager
import com.ixriza.sdk.core.IxriZaCore

/**
 * A grid laid out from the right in right-to-left languages
 */
class DirectionGridLayoutManager(context: Context, spanCount: Int) : GridLayoutManager(context, spanCount) {

    override fun isLayoutRTL(): Boolean = IxriZaCore.isRTL()
}
