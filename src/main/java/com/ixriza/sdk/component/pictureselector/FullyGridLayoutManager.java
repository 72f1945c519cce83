/*
 * Grid layout manager that measures its RecyclerView to fit all of its items. onMeasure walks
 * every position and has measureItem write an item size, margins included, into the shared
 * itemSize array. It then adds one item extent per row or column. An EXACTLY dimension from the
 * parent replaces the computed one.
 */
package com.ixriza.sdk.component.pictureselector;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class FullyGridLayoutManager extends GridLayoutManager {
    /**
     * Width and height of the last measured item, margins included; measureItem writes it and
     * onMeasure reads it right after.
     */
    public int[] itemSize = new int[]{0, 0};
    public final RecyclerView.State state = new RecyclerView.State();

    public FullyGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    public FullyGridLayoutManager(Context context, int spanCount, int orientation,
                                  boolean reverseLayout) {
        super(context, spanCount, orientation, reverseLayout);
    }

    // Every item is assumed to share the size of the first one.
    private void measureItem(RecyclerView.Recycler recycler, RecyclerView.State state, int position, int widthSpec, int heightSpec, int[] whArray) {
        // A position at or past the RecyclerView state's item count leaves whArray unchanged, so
        // the size from the previous call is reused.
        if (position < state.getItemCount()) {
            try {
                View view = recycler.getViewForPosition(0);
                if (view != null) {
                    RecyclerView.LayoutParams p = (RecyclerView.LayoutParams) view.getLayoutParams();
                    // A fixed child size becomes an EXACTLY spec, while match or wrap sizes stay
                    // UNSPECIFIED, because onMeasure passes UNSPECIFIED specs.
                    widthSpec = ViewGroup.getChildMeasureSpec(widthSpec, getPaddingLeft() + getPaddingRight(), p.width);
                    heightSpec = ViewGroup.getChildMeasureSpec(heightSpec, getPaddingTop() + getPaddingBottom(), p.height);
                    view.measure(widthSpec, heightSpec);
                    whArray[0] = view.getMeasuredWidth() + p.leftMargin + p.rightMargin;
                    whArray[1] = view.getMeasuredHeight() + p.bottomMargin + p.topMargin;
                    recycler.recycleView(view);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
        int widthMode = View.MeasureSpec.getMode(widthSpec);
        int heightMode = View.MeasureSpec.getMode(heightSpec);
        int widthSize = View.MeasureSpec.getSize(widthSpec);
        int heightSize = View.MeasureSpec.getSize(heightSpec);
        int width = 0;
        int height = 0;
        int count = this.getItemCount();
        int span = this.getSpanCount();

        for(int i = 0; i < count; ++i) {
            this.measureItem(recycler, state, i, View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(i, View.MeasureSpec.UNSPECIFIED), this.itemSize);
            if (this.getOrientation() == HORIZONTAL) {
                // One item width is added per column: 10 items with span 3 start columns at 0, 3,
                // 6 and 9, giving four widths.
                if (i % span == 0) {
                    width += this.itemSize[0];
                }

                if (i == 0) {
                    height = this.itemSize[1];
                }
            } else {
                // One item height is added per row: 10 items with span 4 start rows at 0, 4 and 8,
                // giving three heights, while the width stays one item wide.
                if (i % span == 0) {
                    height += this.itemSize[1];
                }

                if (i == 0) {
                    width = this.itemSize[0];
                }
            }
        }

        // With no items both sizes stay 0 unless the parent gives an EXACTLY size.
        if (widthMode == View.MeasureSpec.EXACTLY) {
            width = widthSize;
        }

        if (heightMode == View.MeasureSpec.EXACTLY) {
            height = heightSize;
        }
        this.setMeasuredDimension(width, height);
    }
}
