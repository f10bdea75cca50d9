/*
 * A custom ViewGroup that stacks recent-activity item views into a vertical timeline, with date
 * tags and connector line views between neighbouring items. Items enter through addItem, either
 * inserted above the first item (position 0) or appended after the last one (position 1). Each
 * insertion compares the new item's end time with its nearest item neighbour to decide whether a
 * date tag (different day) or a line view (different short stamp) goes between them. The
 * topTimeTag and bottomTimeTag fields track the edge tags so they can be dropped and rebuilt, and
 * the overridden removal methods clear those fields and recycle item views. onMeasure sums child
 * heights, and onLayout stacks children from top to bottom, while the wait view floats at its own
 * offset.
 */
package com.obdarel.wearable.smartband2.ui.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.format.DateUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.ui.activities.HeartRateActivity;
import com.obdarel.wearable.smartband2.ui.activities.graphics.BitmapCache;
import com.obdarel.wearable.smartband2.ui.view.RecentItemLayout.DataItem;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;

import java.util.List;

public class RecentTimeLineLayout extends ViewGroup{

    private final boolean enabled = true;

    private final String tag = getClass().getName() + "_RecentLayoutTag";
    /**
     * Field initializers run after the ViewGroup constructor, so dpToPx can already read resources
     * here; this padding is counted twice in each gap size.
     */
    private final int padding = (int) dpToPx(11);
    /**
     * 85dp plus both paddings; at density 2.0 that is 170 + 44 = 214 px. getGapSize picks it for
     * neighbours more than three hours apart.
     */
    private final int longGapSize = (int) dpToPx(85) + padding * 2;
    /**
     * 73dp plus both paddings; at density 2.0 that is 146 + 44 = 190 px.
     */
    private final int shortGapSize = (int) dpToPx(73) + padding * 2;
    /**
     * Sentinel timestamp: createTimeTagView shows the "now" text for it, and createLineView picks
     * the "now" drawable.
     */
    private final long unsetTime = -1;

    private int availableWidth = 0;
    private int totalHeight = 0;

    /**
     * Written by setWaitView and read only by onLayout, which places the wait view here instead of
     * in the running stack.
     */
    private int waitViewTop = 0;
    /**
     * Inflated lazily by the add-items methods; hideWaitView and setWaitView dereference it
     * directly, so one of those methods must have run first.
     */
    private View waitView;
    private DisplayMetrics displayMetrics = null;
    /**
     * Edge tags are recognised by identity against these fields, so any path that removes them
     * must also null the field, as removeViewAt and removeAllViews do.
     */
    private View bottomTimeTag = null;
    private View topTimeTag = null;

    public RecentTimeLineLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public RecentTimeLineLayout(Context context) {
        super(context);
    }

    public RecentTimeLineLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Only the first item goes in at position 0, and only when needFirstTimeLine is set; it then
     * gets the "now" line and top tag. Every later item is appended at position 1.
     */
    public void addItemsToTop(List<DataItem> items, boolean needFirstTimeLine, boolean needLastTimeTag){
        if (waitView == null) {
            waitView = getWaitView();
        }
        // The parent check keeps the single wait view from being added a second time, which
        // addView would reject.
        if (waitView.getParent() == null) {
            addView(waitView);
        }

        int i = 0;
        for (DataItem item: items) {
            if (i == 0) {
                boolean last = (item == items.get(0) & needFirstTimeLine);
                if (last) {
                    addItem(item, 0, false, last);
                }
            }
            else {
                // Because i follows the loop position, the comparison always holds, so last equals
                // needLastTimeTag for each later item.
                boolean last = (item == items.get(i) & needLastTimeTag);
                addItem(item, 1, false, last);
            }
            ++i;
        }

        hideWaitView();
    }

    /**
     * Each item is appended in order. When needLastTimeTag is set, each item gets a bottom tag,
     * and the next append's backward scan removes the previous one, so only the final item keeps
     * it.
     */
    public void addItemsToBottom(List<DataItem> items, boolean needFirstTimeLine, boolean needLastTimeTag){
        if (waitView == null) {
            waitView = getWaitView();
        }
        if (waitView.getParent() == null) {
            addView(waitView);
        }

        int i = 0;
        for (DataItem item: items) {
            boolean last = (item == items.get(i) & needLastTimeTag);
            addItem(item, 1, false, last);
            ++i;
        }

        hideWaitView();
    }

    public void addTopItem(final DataItem item, boolean needLastTimeTag) {
        addItem(item, 0, false, needLastTimeTag);
    }

    public void addBottomItem(final DataItem item, boolean needLastTimeTag){
        addItem(item, 1, false, needLastTimeTag);
    }

    /**
     * INVISIBLE rather than GONE keeps the wait view measured and laid out, so setWaitView can
     * show it again at a computed top.
     */
    public void hideWaitView() {
        waitView.setVisibility(View.INVISIBLE);
    }

    /**
     * Adds an edge tag only when loading has reached the end and that edge has no tag yet. For the
     * top, the "now" line is inserted at 0 and the tag is then inserted at 0 above it. For the
     * bottom, a last-style tag for the bottom item's timestamp is appended.
     */
    public void addEdgeTimeTag(int loadPosition, boolean reachEnd) {
        if (reachEnd) {
            if (loadPosition == 0 && topTimeTag == null) {
                View timeLineView = createLineView(unsetTime);
                addView(timeLineView, 0);
                topTimeTag = createTimeTagView(unsetTime, false);
                if (topTimeTag != null)
                    addView(topTimeTag, 0);
            }
            else if (loadPosition == 1 && bottomTimeTag == null) {
                bottomTimeTag = createTimeTagView(getBottomTimestamp(), true);
                if (bottomTimeTag != null)
                    addView(bottomTimeTag);
            }
        }
        hideWaitView();
    }

    /**
     * Walks children from the end and returns the first item whose isPositionVisible accepts the
     * key, or null. The loop stops at index 1, so the child at index 0 is not examined.
     */
    public RecentItemLayout findItemFromBottom(int key) {
        final int childCount = getChildCount();
        RecentItemLayout item = null;
        for (int i = childCount - 1; i > 0; i--) {
            View v = getChildAt(i);
            if (v instanceof RecentItemLayout) {
                if (((RecentItemLayout) v).isPositionVisible(key)) {
                    Log.d(tag, "getViewFromBottom:" + ((RecentItemLayout) v).item.getLabel(0));
                    item = (RecentItemLayout) v;
                    break;
                }
            }
        }

        return item;
    }

    /**
     * Same search from index 0 forward; it returns the topmost matching item, or null when none
     * matches.
     */
    public RecentItemLayout findItemFromTop(int key) {
        final int childCount = getChildCount();
        RecentItemLayout item = null;

        for (int i = 0; i < childCount; i++) {
            View v = getChildAt(i);
            if (v instanceof RecentItemLayout) {
                if (((RecentItemLayout) v).isPositionVisible(key)) {
                    item = (RecentItemLayout) v;
                    break;
                }
            }

        }

        return item;
    }

    /**
     * Each call inflates a fresh, unattached view; callers keep the result in waitView.
     */
    public View getWaitView() {
        return inflate(this.getContext(), R.layout.recent_wait, null);
    }

    private boolean isBottomTimeTag (View v) {
        return v == bottomTimeTag;
    }

    private boolean isTopTimeTag (View v) {
        return v == topTimeTag;
    }

    /**
     * Builds one of three tag styles. An unsetTime timestamp gives a grey 12sp "now" label with no
     * line. A last-style tag gives the same grey look with date text. Otherwise the label sits on
     * a full-screen-width line bitmap. Returns null when inflation or lookup throws
     * NullPointerException, and callers check for null before adding.
     */
    public View createTimeTagView(long timestamp, boolean lastTimeTag){
        View view = null;
        try {
            view = inflate(this.getContext(), R.layout.recent_time_tag, null);
            TextView textView = (TextView) view.findViewById(R.id.date_text_view);
            ImageView tagLine = (ImageView) view.findViewById(R.id.time_tag_line);
            if (timestamp == unsetTime) {
                Log.d(tag, "getTimeTagView_add now: " + timestamp);
                textView.setTextColor(Color.argb(255, 153, 153, 153));
                textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                tagLine.setVisibility(View.GONE);
                textView.setText(getContext().getString(R.string.string_now));
                int topPad = (int) WearableApplication.dpToPx(10);
                textView.setPadding(topPad, 0, topPad, 0);
            } else {
                if (lastTimeTag) {
                    textView.setTextColor(Color.argb(255, 153, 153, 153));
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
                    tagLine.setVisibility(View.GONE);
                    int topPad = (int) WearableApplication.dpToPx(10);
                    textView.setPadding(topPad, 0, topPad, 0);
                } else {
                    // The line bitmap width comes from the default display's pixel width, not from
                    // this view's measured width.
                    DisplayMetrics displayMetrics = new DisplayMetrics();
                    WindowManager windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
                    Display display = windowManager.getDefaultDisplay();
                    display.getMetrics(displayMetrics);
                    tagLine.setImageBitmap(createLineBitmap(displayMetrics.widthPixels));
                }

                // The label is chosen by string comparison of ISO dates. A timestamp from earlier
                // today matches today and shows "today". One from the previous calendar day
                // matches the date 24 hours ago and shows "yesterday". Anything else shows the
                // formatted date.
                String dateOnly = DateTimeUtil.formatDateOnly(getContext(), timestamp);
                String dateIso = DateTimeUtil.formatIsoDate(timestamp);
                String today = DateTimeUtil.formatIsoDate(System.currentTimeMillis());
                String yestoday = DateTimeUtil.formatIsoDate(System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS);

                Log.d(tag, "getTimeTagView: " + timestamp);
                if (dateIso.equals(today)) {
                    textView.setText(getContext().getString(R.string.today));
                } else if (dateIso.equals(yestoday)) {
                    textView.setText(getContext().getString(R.string.yesterday));
                } else {
                    textView.setText(dateOnly);
                }

            }

        }catch (NullPointerException e) {
            e.printStackTrace();
            view = null;
        }
        return view;
    }

    /**
     * onMeasure measures it but never counts its height. onLayout gives it the l, t, r, b bounds
     * passed to this view, without advancing the stack.
     */
    class PlaceholderView extends View {
        PlaceholderView(Context context) {
            super(context);
        }

        @SuppressLint("DrawAllocation")
        @Override
        public void onDraw(Canvas canvas) {
            super.onDraw(canvas);
        }
    }

    /**
     * Passes the item's time span as long extras named startTime and endTime.
     */
    private void openHeartRateActivity(long startTime, long endTime){
        Intent hearRate = new Intent(this.getContext(), HeartRateActivity.class);
        hearRate.putExtra("startTime", startTime);
        hearRate.putExtra("endTime", endTime);
        this.getContext().startActivity(hearRate);
    }

    /**
     * Item views are recycled while still attached, then everything is detached. The edge tag
     * fields are cleared so addEdgeTimeTag and addItem can create new tags.
     */
    @Override
    public void removeAllViews() {
        final int childCount = getChildCount();

        for (int i=0; i<childCount; i++) {
            final View v = getChildAt(i);
            if (v instanceof RecentItemLayout) {
                ((RecentItemLayout)v).recycle();
            }
        }

        super.removeAllViews();
        topTimeTag = null;
        bottomTimeTag = null;
    }

    /**
     * The edge tag fields are cleared before removal so identity checks stop matching a detached
     * view. recycle runs only after the item has left this group.
     */
    @Override
    public void removeViewAt(int i) {
        final View v = getChildAt(i);

        if(isBottomTimeTag(v)) {
            bottomTimeTag = null;
        }
        else if (isTopTimeTag(v)) {
            topTimeTag = null;
        }

        super.removeViewAt(i);

        if (v instanceof RecentItemLayout) {
            ((RecentItemLayout)v).recycle();
        }
    }

    // position 0 inserts the item at the top, position 1 appends it at the bottom
    public  synchronized  void addItem(final DataItem item, int position, boolean clear, boolean addRecentTimeTag){
        // Item views come from RecentItemLayout's pool and are returned to it on removal.
        RecentItemLayout recentView = RecentItemLayout.obtain(this.getContext(),null);
        if(position == 0){
            if (clear) {
                // The scan runs from the end so removals don't shift unvisited indices. It drops
                // tags and lines after the bottom-most item, removes that item, and stops.
                for (int i = getChildCount() - 1; i >= 0; --i) {
                    final View v = getChildAt(i);
                    if (v != null && R.id.time_tag_layout == v.getId()) {
                        removeViewAt(i);
                    }
                    else if (v != null && R.id.time_line_layout == v.getId()) {
                        removeViewAt(i);
                    }
                    else if (v instanceof RecentItemLayout) {
                        removeViewAt(i);
                        break;
                    }
                }
            }

            int childCount = getChildCount();
            RecentItemLayout downView = null;
            int index = 0;

            if (childCount > 0) {
                View v = getChildAt(0);
                // A leading edge tag is dropped so a fresh top tag can be rebuilt below. downView
                // becomes the first item, and index is its position after that removal.
                if (isTopTimeTag(v) ||
                        isBottomTimeTag(v)) {
                    removeViewAt(0);
                }
                for (int i = 0; i < childCount; ++i) {
                    v = getChildAt(i);
                    if(v instanceof RecentItemLayout){
                        downView = (RecentItemLayout)v;
                        index = i;
                        break;
                    }
                }
            }

            recentView.setItem(item);

            // Every insertion uses the same index, so each one lands above the previous. The
            // result, from top to bottom, is new item, line, day tag, downView.
            if(downView != null){
                // The day tag carries downView's date and separates it from the newer item above
                // when their end times fall on different days.
                boolean sameDay = DateTimeUtil.isSameDay(downView.getTimeEnd(), recentView.getTimeEnd());
                if(!sameDay){
                    View timeTagView = createTimeTagView(downView.getTimeEnd(), false);
                    if(timeTagView != null)
                        addView(timeTagView, index);
                    Log.v(tag, "add recent_time_tag_front ");
                }

                // A connector line is added only when the two end times format to different short
                // stamps; equal stamps sit directly adjacent.
                String startStr  = DateTimeUtil.formatShortFileStamp(downView.getTimeEnd());
                String endStr  = DateTimeUtil.formatShortFileStamp(recentView.getTimeEnd());
                boolean sameTime = startStr.equals(endStr);
                if(!sameTime){
                    View timeLineView = createLineView(recentView.getTimeEnd());
                    addView(timeLineView, index);
                    Log.v(tag, "add recent_time_line_front ");
                }
            }
            addView(recentView, index);

            // With the tag requested and an item from today, the top reads top tag, "now" line,
            // item. With an older item, a date tag and a duration line are also inserted, giving
            // top tag, duration line, date tag, "now" line, item.
            if(addRecentTimeTag){
                View timeLineView = createLineView(unsetTime);
                addView(timeLineView, index);

                String dateStamp = DateTimeUtil.formatIsoDate(recentView.getTimeEnd());
                String now = DateTimeUtil.formatIsoDate(System.currentTimeMillis());

                if(!dateStamp.equals(now)) {
                    View timeTagView = createTimeTagView(recentView.getTimeEnd(), false);
                    if (timeTagView != null)
                        addView(timeTagView, index);
                    Log.v(tag, "add recent_time_tag_last ");

                    View timeLineView1 = createLineView(recentView.getTimeStamp());
                    addView(timeLineView1, index);
                }

                topTimeTag = createTimeTagView(unsetTime, false);
                if(topTimeTag != null){
                    addView(topTimeTag, index);
                }
            }

        }else if(position == 1){
            if (clear) {
                final int childCount = getChildCount();
                // Forward scan from the top: i-- after each removal revisits the index that the
                // next child shifted into. It stops after removing the first item found.
                for (int i=0; i< childCount; i++) {
                    final View v = getChildAt(i);
                    if (v != null && R.id.time_tag_layout == v.getId()) {
                        removeViewAt(i--);
                    }
                    else if (v != null && R.id.time_line_layout == v.getId()) {
                        removeViewAt(i--);
                    }
                    else if (v instanceof RecentItemLayout) {
                        removeViewAt(i);
                        break;
                    }
                }
            }

            RecentItemLayout upView = null;
            int childCount = getChildCount();
            if (childCount > 0) {
                View v = null;
                // Walks back from the end, dropping any edge tags after the last item until it
                // reaches that item, which becomes upView. Index 0 is not visited.
                for (int i = childCount - 1; i > 0; --i) {
                    v = getChildAt(i);
                    if (isBottomTimeTag(v) ||
                            isTopTimeTag(v)) {
                        removeViewAt(i);
                    }
                    else if (v instanceof RecentItemLayout) {
                        upView = (RecentItemLayout)v;
                        break;
                    }
                }
            }
            // Show type 2 is set on the data item only on this append path, before setItem.
            item.setShowType(2);
            recentView.setItem(item);

            if(upView != null){
                boolean sameDay = DateTimeUtil.isSameDay(upView.getTimeEnd(), recentView.getTimeEnd());
                if(!sameDay){
                    // The new item's day tag is appended only if upView starts and ends on the
                    // same day. For example, an upView spanning 23:30 to 00:30 adds no day tag
                    // even when the new item falls on another day.
                    boolean isDateFinish = DateTimeUtil.isSameDay(upView.getTimeStamp(), upView.getTimeEnd());
                    if(isDateFinish){
                        View timeTagView = createTimeTagView(recentView.getTimeEnd(), false);
                        if(timeTagView != null)
                            addView(timeTagView);
                        Log.d(tag,"add recent_time_tag_botom ");
                    }
                }
                String startStr  = DateTimeUtil.formatShortFileStamp(upView.getTimeEnd()) ;
                String endStr  = DateTimeUtil.formatShortFileStamp(recentView.getTimeEnd());
                boolean sameTime = startStr.equals(endStr);
                if(!sameTime){
                    View timeLineView = createLineView(recentView.getTimeEnd());
                    addView(timeLineView);
                    Log.v(tag, "add recent_time_line_botom ");
                }
            }
            // Appended after any day tag and line, so the new item ends up last among items.
            addView(recentView);

            if(addRecentTimeTag){
                // The bottom tag is last-style (grey, no line) and uses the new item's own
                // timestamp rather than its end time.
                bottomTimeTag = createTimeTagView(recentView.getTimeStamp(), true);
                if(bottomTimeTag != null){
                    addView(bottomTimeTag);
                    Log.d(tag, "add recent_last_time_tag ");
                }
            }
        }
        // Only items with valid heart rates open the heart-rate screen on click. The time range is
        // captured once setItem has counted the heart rates in the span.
        if(item.hasValidHeartRates()){
            // The span is copied into finals so the listener opens the heart-rate screen with the
            // values present at insertion time.
            final long startTime = item.startTime;
            final long endTime = item.endTime;
            recentView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openHeartRateActivity(startTime, endTime);
                }
            });
        }
    }

    /**
     * Uses the absolute difference, so argument order doesn't matter. 09:00 to 13:00 is 4 h, above
     * 10,800,000 ms, giving longGapSize. Exactly 3 h is not greater, so it gives shortGapSize.
     */
    private int getGapSize(long start, long end) {
        final long delta = Math.abs(start - end);
        // more than three hours apart
        return (delta > 10800000L) ? longGapSize : shortGapSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        availableWidth = MeasureSpec.getSize(widthMeasureSpec);
        totalHeight = 0;

        if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
        }

        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
        }

        // Children are measured with the parent's sizes but UNSPECIFIED mode, so each reports its
        // natural height, however tall.
        final int widthSpec =
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec),
                        MeasureSpec.UNSPECIFIED);
        final int heightSpec =
                MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(heightMeasureSpec),
                        MeasureSpec.UNSPECIFIED);

        int count = this.getChildCount();
        // With no children, the default ViewGroup measurement runs on the relaxed specs and the
        // summing below is skipped.
        if (count == 0) {
            super.onMeasure(widthSpec, heightSpec);
            return;
        }
        long lastStamp = 0;

        int topEdge = 0;
        int bottomEdge = 0;
        for (int i = 0; i < count; i++) {
            View child = this.getChildAt(i);

            // GONE children are neither measured nor counted, matching onLayout, which also skips
            // them.
            if (child.getVisibility() == View.GONE) {
                continue;
            }

            child.measure(widthSpec, heightSpec);

            // Placeholder and wait views are measured so onLayout has their sizes, but they add no
            // height, since neither advances the stack in onLayout.
            if (child instanceof PlaceholderView) {
                continue;
            }
            if(child.getId() == R.id.wait_layout) {
                continue;
            }
            // Each item adds its full measured height. lastStamp walks the items in child order,
            // starting from 0 for the first.
            if (child instanceof RecentItemLayout) {
                RecentItemLayout item = (RecentItemLayout)child;
                final int gapSize = (lastStamp == 0) ? shortGapSize : getGapSize(lastStamp, item.getTimeStamp());
                lastStamp = item.getTimeStamp();

                final int height = child.getMeasuredHeight();
                topEdge = topEdge >= item.getCenterPosY() ? topEdge : item.getCenterPosY();
                bottomEdge = bottomEdge >= (item.getMeasuredHeight() - item.getCenterPosY()) ? bottomEdge : item.getMeasuredHeight() - item.getCenterPosY();

                totalHeight += height;
            }
            else if (R.id.time_tag_layout == child.getId()) {
                final int height = child.getMeasuredHeight();
                totalHeight += height;
            }
            else {
                final int height = child.getMeasuredHeight();
                totalHeight += height;
            }
        }

        // Extra 30dp below the content when a bottom tag exists.
        if (bottomTimeTag != null) {
            totalHeight += dpToPx(30);
        }

        // resolveSize returns the spec size for EXACTLY, the smaller of the two for AT_MOST, and
        // the summed height for UNSPECIFIED.
        setMeasuredDimension(resolveSize(availableWidth, widthMeasureSpec),
                resolveSize(totalHeight, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // currentY is the running top edge; each stacked child starts where the previous one
        // ended.
        int currentY = 0;
        final int width = r - l;
        final int count = this.getChildCount();
        if(count == 0){
            return;
        }
        for (int i = 0; i < count; i++) {
            View child = this.getChildAt(i);
            if (child == null || child.getVisibility() == View.GONE) {
                continue;
            }
            int childHeight = child.getMeasuredHeight();
            int childWidth = child.getMeasuredWidth();

            if (child instanceof RecentItemLayout) {
                RecentItemLayout item = (RecentItemLayout)child;
                long timestamp = item.getTimeStamp();
                int centerX = item.getCenterPosX();
                Log.d(tag, "getCenterPosY: " +item.getCenterPosY());
                // Places the item so its own center x lines up with this view's center. With width
                // 1080 and centerX 100, childLeft is 440.
                int childLeft = width / 2 - centerX;
                Log.d(tag,"top:"+currentY);
                Log.d(tag,"gridH: " + childHeight);
                child.layout(childLeft, currentY, childLeft + childWidth, currentY + childHeight);
                currentY += childHeight;

            }

            else if(child instanceof PlaceholderView){
                child.layout(l, t, r, b);
            }
            else if(R.id.time_tag_layout == child.getId()){
                View tagLine = child.findViewById(R.id.time_tag_line);
                int currentX = 0;
                // A tag without its line is centered at its own width; a tag with its line spans
                // the full width.
                if(tagLine.getVisibility() == View.GONE) {
                    currentX = (width - childWidth) / 2;
                    child.layout(currentX, currentY, currentX + childWidth, currentY + childHeight);
                }else{
                    child.layout(0, currentY, width, currentY + childHeight);
                }

                currentY += childHeight;
            }
            else if(R.id.wait_layout == child.getId()){
                // The wait view sits at waitViewTop and does not advance currentY, so it overlaps
                // whatever is stacked there.
                int currentX = (width - childWidth) / 2;
                child.layout(currentX, waitViewTop, currentX + childWidth, waitViewTop + childHeight);
            }
            else {
                // Line views and any other children are centered horizontally and stacked.
                int currentX = (width - childWidth) / 2;
                child.layout(currentX, currentY, currentX + childWidth, currentY + childHeight);
                currentY += childHeight ;
            }
        }
    }

    /**
     * Returns the timestamp of the first item child, or 0 when there are no items.
     */
    public long getTopTimestamp(){
        final int childCount = getChildCount();
        long timestamp = 0;
        for (int i = 0; i < childCount; ++i) {
            View v = getChildAt(i);
            if (v instanceof RecentItemLayout) {
                Log.d(tag, "getTopTimestamp:" + ((RecentItemLayout) v).item.getLabel(0));
                timestamp = ((RecentItemLayout) v).getTimeStamp();
                break;
            }
        }

        return timestamp;
    }

    /**
     * Returns the timestamp of the last item child, or 0 when none is found. The loop does not
     * visit index 0.
     */
    public long getBottomTimestamp(){
        final int childCount = getChildCount();
        long timestamp = 0;
        for (int i = childCount -1; i > 0; i--) {
            View v = getChildAt(i);
            if (v instanceof RecentItemLayout) {
                Log.d(tag, "getBottomTimestamp:" + ((RecentItemLayout) v).item.getLabel(0));
                timestamp = ((RecentItemLayout) v).getTimeStamp();
                break;
            }
        }

        return timestamp;
    }

    /**
     * A non-negative location places the wait view so its bottom meets that y, clamped at 0. For
     * example, location 100 with a 150 px view gives -50, clamped to 0. A negative location hides
     * it. The new top takes effect when onLayout next runs.
     */
    public void setWaitView(int location) {
        if (location >= 0) {
            waitViewTop = location - waitView.getMeasuredHeight();
            if (waitViewTop < 0) {
                waitViewTop = 0;
            }
            waitView.setVisibility(View.VISIBLE);
        }
        else {
            waitView.setVisibility(View.INVISIBLE);
        }
        invalidate();
    }

    /**
     * The display metrics are cached on first use. For example, 11dp at density 2.625 gives
     * 28.875, which callers truncate to 28.
     */
    public float dpToPx(int dp) {
        if (displayMetrics == null) {
            displayMetrics = getResources().getDisplayMetrics();
        }

        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, displayMetrics);

        return px;
    }

    /**
     * Takes a 2dp-high bitmap from BitmapCache for this view and size, draws a grey line along its
     * top row, and returns null if that throws NullPointerException.
     */
    public Bitmap createLineBitmap(int width){
        int height = (int) dpToPx(2);
        Bitmap ret = null;
        try {
            ret = BitmapCache.getHashedBitmap(this, width, height, 0);
            Canvas canvas = new Canvas(ret);
            Paint paint = new Paint();
            paint.setColor(Color.GRAY);
            paint.setStyle(Paint.Style.FILL);
            paint.setAntiAlias(true);
            canvas.drawLine(0, 0, width, 0, paint);
        } catch (NullPointerException e) {
            e.printStackTrace();
            ret = null;
        }

        return ret;
    }

    /**
     * The "now" drawable is used for unsetTime and the duration drawable for any other value. The
     * timestamp only picks the drawable, and the view is null if inflation or lookup throws
     * NullPointerException.
     */
    public View createLineView(long timestamp){
        View ret = null;
        try {
            ret = inflate(this.getContext(), R.layout.recentline_time, null);
            ImageView lineView = (ImageView) ret.findViewById(R.id.recent_timeline);
            int drawable = (timestamp == unsetTime) ? R.drawable.recent_line_now : R.drawable.recent_line_duration;
            Bitmap bitmap = BitmapCache.getResourceBitmap(drawable);

            lineView.setImageBitmap(bitmap);
        }catch (NullPointerException e) {
            e.printStackTrace();
            ret = null;
        }

        return ret;
    }

}
