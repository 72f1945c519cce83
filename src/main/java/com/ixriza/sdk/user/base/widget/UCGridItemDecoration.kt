/*
 * Sets item offsets for a multi-column list. It adds horizontal space between items in a row and
 * vertical space below every row except the last. The row count is fixed at construction from
 * totalCount and spanCount, so spanCount must not be zero, and totalCount has to match the
 * adapter's size.
 */
package com.ixriza.sdk.user.base.widget

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.sdk.core.IxriZaCore

/**
 * 布局方向垂直，列表水平排列。分别指定各元素所在的位置及行间距
 * @param horizontalSpace 同一行内元素的左右间距
 * @param verticalSpace 列表元素上下间距
 * @param spanCount 每行显示的个数
 * @param totalCount 元素总数
 */
class UCGridItemDecoration(
    private val horizontalSpace: Int,
    private val verticalSpace: Int,
    private val spanCount: Int,
    private val totalCount: Int
) : RecyclerView.ItemDecoration() {

    /**
     * Ceiling division, so totalCount 7 with spanCount 3 gives 3 rows.
     */
    private val totalRow: Int = if (totalCount % spanCount == 0) {
        totalCount / spanCount
    } else {
        totalCount / spanCount + 1
    }

    override fun getItemOffsets(
        outRect: Rect,
        view: View,
        parent: RecyclerView,
        state: RecyclerView.State
    ) {
        val position = parent.getChildAdapterPosition(view)
        // Gives the 1-based row of the item. Position 5 is row 2. Position 6 is row 3, which is
        // the last of the 3 rows for 7 items, so it gets a bottom offset of 0.
        val currentRow = if ((position + 1) % spanCount == 0) {
            (position + 1) / spanCount
        } else {
            (position + 1) / spanCount + 1
        }
        val bottom = if (currentRow == totalRow) {
            0
        } else {
            verticalSpace
        }
        // The first column puts its space on the end side and every other column on the start
        // side. In RTL the left and right insets swap.
        if (IxriZaCore.isRTL()) {
            if (position % spanCount == 0){
                outRect.set(horizontalSpace, 0, 0, bottom)
            }else {
                outRect.set(0, 0, horizontalSpace, bottom)
            }
        } else {
            if (position % spanCount == 0){
                outRect.set(0, 0, horizontalSpace, bottom)
            }else {
                outRect.set(horizontalSpace, 0, 0, bottom)
            }
        }
    }
}
