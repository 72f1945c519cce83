/*
 * Checks that FullyGridLayoutManager lays seven 40-pixel cells into three equal columns inside a
 * 300-pixel parent. The grid, sized to wrap its content, is expected to take the height of all its
 * rows. A second measure pass is expected to leave the cell height in the manager's itemSize.
 */
package com.ixriza.sdk.component.pictureselector;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FullyGridLayoutManagerTest {

    /** Seven cells in three columns make three rows, also in a grid that wraps its content. */
    @Test
    public void laysOutAGrid() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        RecyclerView grid = new RecyclerView(parent.getContext());
        grid.setLayoutManager(new FullyGridLayoutManager(parent.getContext(), 3));
        grid.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
                View cell = new View(group.getContext());
                // The cell height is fixed at 40 and the width matches the parent, so the column
                // width decides each cell's width.
                cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
                return new RecyclerView.ViewHolder(cell) {
                };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 7;
            }
        });
        // With 300 pixels and 3 columns each column is 300 / 3 = 100 wide.
        parent.addView(grid, new FrameLayout.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
        // The height is AT_MOST 1000, so the wrap-content grid must measure its rows rather than
        // take the whole bound.
        parent.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        parent.layout(0, 0, 300, 1000);

        // Seven cells in three columns make ceil(7 / 3) = 3 rows, and 3 × 40 = 120.
        assertEquals(120, grid.getHeight());
        assertEquals(7, grid.getChildCount());
        // Cell 6 is the only one in the third row: left 0, top 2 × 40 = 80.
        View last = grid.getChildAt(6);
        assertEquals(0, last.getLeft());
        assertEquals(80, last.getTop());
        // Cell 4 is the middle column of the second row: left 1 × 100, width 100.
        assertEquals(100, grid.getChildAt(4).getLeft());
        assertEquals(100, grid.getChildAt(4).getWidth());
        // measured again once laid out, the manager measures its cells itself too
        grid.requestLayout();
        grid.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST));
        // The value at index 1 equals the 40-pixel cell height.
        assertEquals(40, ((FullyGridLayoutManager) grid.getLayoutManager()).itemSize[1]);
    }
}
