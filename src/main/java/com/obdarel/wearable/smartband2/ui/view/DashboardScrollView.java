package com.obdarel.wearable.smartband2.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

/**
 * Vertical scroll view of the dashboard: the summary sits at the top and the history below it.
 * Every scroll offset change is passed to the listener, so the dashboard can lay out its summary
 * and chart for that offset.
 */
public class DashboardScrollView extends ScrollView {
    public interface OnScrollChangedListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }

    private OnScrollChangedListener scrollListener = null;

    /**
     * True while a showHistory call waits for the first layout, when the height is still unknown.
     */
    private boolean historyPending = false;

    public DashboardScrollView(Context context) {
        super(context);
    }

    public DashboardScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DashboardScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setOnListenScrollChanged(OnScrollChangedListener l) {
        scrollListener = l;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (scrollListener != null) {
            scrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (historyPending) {
            historyPending = false;
            showHistory();
        }
    }

    /**
     * Jumps to the history without animation. The history starts one view height down, the same
     * target the dashboard animates scrollY to.
     */
    public void showHistory() {
        int height = getMeasuredHeight();
        if (height <= 0) {
            historyPending = true;
            return;
        }
        scrollTo(getScrollX(), height);
    }

    /**
     * Jumps back to the summary at the top without animation.
     */
    public void hideHistory() {
        historyPending = false;
        scrollTo(getScrollX(), 0);
    }
}
