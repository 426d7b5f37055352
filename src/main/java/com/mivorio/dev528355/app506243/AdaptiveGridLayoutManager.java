package com.mivorio.dev528355.app506243;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * A vertical grid whose column count follows the list's width. Sizes are in dp. With stretch the
 * columns are as many as fit at the minimum item width and the items widen to fill the row;
 * without it there are just enough columns to keep the items at most the maximum width. Items
 * are at least the minimum height and keep the spacing between each other.
 */
public class AdaptiveGridLayoutManager extends GridLayoutManager {
    private final int minItemWidth;
    private final int maxItemWidth;
    private final int minItemHeight;
    private final int horizontalSpacing;
    private final int verticalSpacing;
    private final boolean stretchToFit;

    public AdaptiveGridLayoutManager(Context context, int minItemWidth, int maxItemWidth, int minItemHeight,
                                     float horizontalSpacing, float verticalSpacing, boolean stretchToFit) {
        super(context, 1);
        float density = context.getResources().getDisplayMetrics().density;
        this.minItemWidth = Math.round(minItemWidth * density);
        this.maxItemWidth = Math.round(maxItemWidth * density);
        this.minItemHeight = Math.round(minItemHeight * density);
        this.horizontalSpacing = Math.round(horizontalSpacing * density);
        this.verticalSpacing = Math.round(verticalSpacing * density);
        this.stretchToFit = stretchToFit;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        if (width > 0) {
            int columns;
            if (stretchToFit) {
                columns = (width + horizontalSpacing) / Math.max(1, minItemWidth + horizontalSpacing);
            } else {
                int column = Math.max(1, maxItemWidth + horizontalSpacing);
                columns = (width + horizontalSpacing + column - 1) / column;
            }
            setSpanCount(Math.max(1, columns));
        }
        super.onLayoutChildren(recycler, state);
    }

    @Override
    public void addView(View child, int index) {
        RecyclerView.LayoutParams lp = (RecyclerView.LayoutParams) child.getLayoutParams();
        lp.leftMargin = horizontalSpacing / 2;
        lp.rightMargin = horizontalSpacing - horizontalSpacing / 2;
        lp.topMargin = verticalSpacing / 2;
        lp.bottomMargin = verticalSpacing - verticalSpacing / 2;
        child.setMinimumHeight(minItemHeight);
        super.addView(child, index);
    }
}
