/*
 * Lays out children in a single row when the orientation is horizontal. Each child that is not
 * GONE is placed right after the previous one, starting at the left edge, at its measured width
 * and height, and is centered vertically in the layout's height. GONE children take no space.
 * Vertical orientation uses LinearLayout's own layout, and measuring is left to LinearLayout in
 * both cases, so only the child positions differ.
 */
package com.obdarel.wearable.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class DashboardCustomLayout extends LinearLayout {

    public DashboardCustomLayout(Context context) {
        super(context);
    }

    public DashboardCustomLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DashboardCustomLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getOrientation() == LinearLayout.HORIZONTAL) {
            layoutHorizontally(l, t, r, b);
        } else {
            super.onLayout(changed, l, t, r, b);
        }
    }

    private void layoutHorizontally(int l, int t, int r, int b) {
        final int height  = b - t;
        // Child positions are relative to this layout, so the first child starts at x = 0; neither
        // padding nor margins are added.
        int left = 0;
        final int childCount = getChildCount();

        for (int i = 0; i < childCount; i++) {
            final View child = getChildAt(i);
            if (child == null) {
                left += 0;
            } else if (child.getVisibility() != GONE) {
                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();

                // Example: a height of 100 and a child 41 tall give a top of 29, because integer
                // division rounds down. A child taller than the layout gets a negative top.
                final int childTop = (height - childHeight) / 2;

                child.layout(left, childTop, left + childWidth, childTop + childHeight);

                left += childWidth;
            }
        }
    }
}
