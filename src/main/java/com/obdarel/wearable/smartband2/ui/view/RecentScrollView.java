/*
 * Vertical scroll view over a single RecentTimeLineLayout that keeps the reader's place when items
 * are added and reports scroll changes. Before an item is inserted or appended, saveAnchor records
 * the topmost visible item and its offset. The next layout scrolls to the position that item
 * reports and drops the anchor. Reaching either end asks the timeline to place its wait view
 * there, and each scroll change then goes to the listener if one is set. The timestamp getters
 * return 0 rather than failing when no item is found.
 */
package com.obdarel.wearable.smartband2.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ScrollView;

public class RecentScrollView extends ScrollView {
    private final String tag = getClass().getSimpleName() + "Tag";

    public interface OnScrollChangedListener {
        void onScrolled(int l, int t, int oldl, int oldt);
    }

    private OnScrollChangedListener scrollListener = null;


    public RecentScrollView(Context context) {
        super(context);
    }

    public RecentScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecentScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * The item to restore after the next layout. Only one is held, and it stays set until that
     * layout consumes it.
     */
    private RecentItemLayout pendingAnchor;

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // This runs after super.onLayout, so children already have their new positions when the
        // saved item's position is read.
        if (pendingAnchor != null) {
            scrollTo(0, pendingAnchor.getShowPos());
            pendingAnchor = null;
        }
    }

    @Override
    public void scrollTo(int x, int y) {
        super.scrollTo(x, y);
    }

    @Override
    public void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        final int contentHeight = getHeight();
        final View container = getChildAt(0);
        final int scrollY = getScrollY();
        // The child must be a RecentTimeLineLayout, or this cast fails.
        RecentTimeLineLayout timeline = (RecentTimeLineLayout) container;
        final int height = timeline.getMeasuredHeight();
        // At the very top the wait view goes to offset 0. When the viewport bottom meets the
        // content height, it goes to that height.
        if (scrollY == 0) {
            timeline.setWaitView(0);
        } else if (scrollY + contentHeight == height) {
            timeline.setWaitView(height);
        }

        if (scrollListener != null) {
            scrollListener.onScrolled(l, t, oldl, oldt);
        }
    }

    public void setOnListenScrollChanged(OnScrollChangedListener l) {
        scrollListener = l;
    }

    /**
     * Probes offsets scrollY, scrollY + 1 and onward, one pixel at a time for up to one viewport
     * height, and returns the first item that findItemFromTop reports. It returns null when
     * nothing is found or the child is not a timeline.
     */
    public RecentItemLayout getCurrentScrollYTopView() {
        RecentItemLayout item = null;
        final View container = getChildAt(0);
        final int scrollY = getScrollY();
        final int height = getHeight();

        if (container instanceof RecentTimeLineLayout) {
            // the first offset is always probed, even for an empty height
            int i = 0;
            do {
                item = ((RecentTimeLineLayout) container).findItemFromTop(scrollY + i);
                if (item != null) {
                    break;
                }
                i++;
            } while (i < height);
        }

        if(item == null) {
            return null;
        } else {
            return item;
        }
    }

    public void saveAnchor() {
        // An anchor already waiting for layout is kept. So several additions before one layout
        // restore the place seen before the first of them.
        if(pendingAnchor != null) {
            return;
        }
        pendingAnchor = getCurrentScrollYTopView();
        if (pendingAnchor == null) {
            return;
        }
        // The stored value is how far the viewport top lies below the item's top edge.
        pendingAnchor.setShowPos(getScrollY() - pendingAnchor.getTop());
    }

    public void insertItem(RecentItemLayout.DataItem itemData, boolean focused) {
        // The anchor is saved before the timeline changes, while the scroll position still matches
        // the old content.
        saveAnchor();
        ((RecentTimeLineLayout) getChildAt(0)).addTopItem(itemData, focused);
    }

    public void appendItem(RecentItemLayout.DataItem itemData, boolean focused) {
        saveAnchor();
        ((RecentTimeLineLayout) getChildAt(0)).addBottomItem(itemData, focused);
    }

    public void updateItemAt(int pos, boolean focused) {
        ((RecentTimeLineLayout) getChildAt(0)).addEdgeTimeTag(pos, focused);
    }

    public void clearItems() {
        ((RecentTimeLineLayout) getChildAt(0)).hideWaitView();
    }

    /**
     * A missing top item throws inside the try, so 0 means no item is visible.
     */
    public long getCurrentTimestamp() {
        long topTime = 0;
        try {
            topTime = getCurrentScrollYTopView().getTimeStamp();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return topTime;
    }

    /**
     * Returns 0 when there is no child. This getter and getBottomTimestamp read the timeline's own
     * extremes rather than what is on screen.
     */
    public long getTopTimestamp() {
        long topTime = 0;
        try {
            topTime = ((RecentTimeLineLayout) getChildAt(0)).getTopTimestamp();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return topTime;
    }

    public long getBottomTimestamp() {
        long bottomTime = 0;
        try {
            bottomTime = ((RecentTimeLineLayout) getChildAt(0)).getBottomTimestamp();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return bottomTime;

    }

    /**
     * Probes from the viewport bottom (scrollY + height) upward one pixel at a time, down to
     * scrollY + 1. It returns the timestamp of the first item that findItemFromBottom reports, or
     * 0 when none is found.
     */
    public long getCurrentVisibleBottomTimestamp() {
        long bottomTime = 0;
        try {
            final View container = getChildAt(0);
            final int scrollY = getScrollY();
            final int height = getHeight();
            if (container instanceof RecentTimeLineLayout) {
                int i = height;
                while (true) {
                    RecentItemLayout item
                            = ((RecentTimeLineLayout) container).findItemFromBottom(scrollY + i);
                    if (item == null) {
                        i--;
                        if (i > 0) {
                            continue;
                        }
                    }
                    // no item found leaves item null and falls into the catch below
                    return item.getTimeStamp();
                }
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        return bottomTime;
    }

}
