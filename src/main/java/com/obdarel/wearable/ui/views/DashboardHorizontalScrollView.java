/*
 * A horizontal, snapping time line for the dashboard: it lays out a row of equal-width period
 * labels (days, weeks, months or years) and lets the user pick one by scrolling, tapping or
 * jumping back to the current period. rebuildTimeLine fills the row and scrollToItem,
 * onClickGoOneDay and snapToNearest all move the selection the same way, each by posting a
 * runnable on the shared handler. That runnable unlocks scrolling at the target x, restyles the
 * row through updateTimeLine and posts the update task to the caller. The handler also detects the
 * end of a drag by polling the scroll position and schedules a rebuild each midnight.
 * attachActivity has to run first, because it supplies the screen width and the outside layouts
 * that the rest of the code reads.
 */
package com.obdarel.wearable.ui.views;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.ui.view.TimeTagPopupMenu;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.FontHelper;
import com.obdarel.wearable.smartband2.util.LanguageUtil;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.ui.dashboard.DashboardFragment.TimeType;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DashboardHorizontalScrollView extends HorizontalScrollView {
    private static final String logTag = "Move/" + DashboardHorizontalScrollView.class.getSimpleName();

    /**
     * Handles two message codes. Code 0 polls the scroll position until it stops moving, and code
     * 2 rebuilds the time line and re-arms itself for the next day.
     */
    class TimeLineHandler extends Handler {
        public TimeLineHandler() {
        }

        @Override
        public void handleMessage(Message msg) {
            long millisToNextDay;
            switch (msg.what) {
                // Started on touch-up and pushed back by onScrollChanged. When two checks 100 ms
                // apart see the same scrollX, the scroll has settled and scrollEndTask runs.
                // Otherwise the new position is stored and the check repeats.
                case 0:
                    if (lastScrollX == getScrollX()) {
                        if (scrollEndTask != null) {
                            handler.postDelayed(scrollEndTask, 0);
                        }
                    } else {
                        lastScrollX = getScrollX();
                        handler.sendEmptyMessageDelayed(0, 100);
                    }
                    break;
                case 2:
                    millisToNextDay = DateTimeUtil.millisDaysAgo(-1) - System.currentTimeMillis();//milliseconds to next day since now.
                    // Dropping any queued refresh before re-posting keeps at most one midnight
                    // refresh pending, even when requestRefresh is called many times.
                    handler.removeMessages(2);
                    handler.sendEmptyMessageDelayed(2, millisToNextDay);
                    rebuildTimeLine(selectedIndex);
                    break;
            }
        }
    }

    /*Controls*/
    private Context context;

    private ViewGroup dateTagLayout;
    private TimeTagPopupMenu dateTagSelector;
    private TextView dateTagText;
    private View gotoTodayLayout;
    private View timeTagLayout;

    /**
     * Created in every constructor on the thread building the view. Selection moves, scroll-end
     * polling and the daily refresh all run through it, so they happen in posting order.
     */
    private final Handler handler;

    /**
     * Zero means no colour has been set, and getBackgroundColorID then falls back to the blue
     * resource.
     */
    private int backgroundColorId;
    private int itemCount, itemWidth, scrollRange;

    /**
     * Position of the selected child in the row. itemCount - 3 is the current period, and smaller
     * values are older periods.
     */
    private int selectedIndex;
    /*For data*/
    private TimeType timeScale;

    /**
     * True after updateTimeLine(true). The scroll listener reads it so that the row is dimmed once
     * at the start of a scroll, not on every scroll step.
     */
    private boolean timeLineHighlighted;
    private int offColor;

    private int screenWidth;
    private Runnable touchDownTask;
    private Runnable scrollEndTask;
    private Runnable updateTask;

    private int lastScrollX;

    /**
     * Together with lastTimeScale, this lets rebuildTimeLine skip re-inflating the row when
     * neither the scale nor the current day has changed.
     */
    private long lastUpdateTime;

    private TimeType lastTimeScale;
    private OnScrollChangedListener scrollListener;
    private float density;

    private boolean showHistory;

    /**
     * needsScrollRestore and pendingScrollX carry a scroll target across a layout pass. scrolling
     * acts as a lock that suppresses layout while the row is being rebuilt.
     */
    private boolean needsScrollRestore;
    /**
     * Records whether a midnight refresh was queued when the view left the window, so that
     * onAttachedToWindow can restart it.
     */
    private boolean dailyRefreshPending;
    boolean scrolling;
    private int pendingScrollX;


    public interface OnScrollChangedListener {
        void onScrolled(int x, int y, int oldX, int oldY);
    }

    /**
     * The three constructors set up the same state. Because lastTimeScale starts as null, the
     * first rebuildTimeLine always inflates the row. Direction 0 forces left-to-right so that
     * child position N always sits at x = N * itemWidth.
     */
    public DashboardHorizontalScrollView(Context context) {
        super(context);
        this.scrollListener = null;
        this.needsScrollRestore = false;
        this.pendingScrollX = 0;
        this.selectedIndex = 0;
        this.timeScale = TimeType.DAY;
        this.lastTimeScale = null;
        this.density = WearableApplication.dpToPx(1);
        this.context = context;
        this.handler = new TimeLineHandler();
        setLayoutDirection(0);
    }


    public DashboardHorizontalScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.scrollListener = null;
        this.needsScrollRestore = false;
        this.pendingScrollX = 0;
        this.selectedIndex = 0;
        this.timeScale = TimeType.DAY;
        this.lastTimeScale = null;
        this.density = WearableApplication.dpToPx(1);
        this.context = context;
        this.handler = new TimeLineHandler();
        
        setLayoutDirection(0);
    }

    
    public DashboardHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.scrollListener = null;
        this.needsScrollRestore = false;
        this.pendingScrollX = 0;
        this.selectedIndex = 0;
        this.timeScale = TimeType.DAY;
        this.lastTimeScale = null;
        this.density = WearableApplication.dpToPx(1);
        this.context = context;
        this.handler = new TimeLineHandler();
        setLayoutDirection(0);
    }

    public void setOnTouchDown(Runnable action) {
        this.touchDownTask = action;
    }

    /**
     * With enable true, the selected child is drawn in the highlight colour and the time tag is
     * shown; with enable false, the whole row is drawn in the off colour. Any failure, such as the
     * outside layouts still being null before attachActivity, is logged and swallowed.
     */
    private void updateTimeLine(boolean enable) {
        try {
            LinearLayout scrollView = (LinearLayout) getChildAt(0);
            int count = scrollView.getChildCount();
            // The last two children are padding, so they are skipped here.
            for (int i = 0; i < count - 2; i++) {
                if (i != this.selectedIndex) {
                    ((TextView) scrollView.getChildAt(i).findViewById(R.id.date_text_view))
                            .setTextColor(Color.argb(255, 222, 222, 222));
                    ((ImageView) scrollView.getChildAt(i).findViewById(R.id.line_image_view))
                            .setBackgroundColor(this.offColor);
                }
                TextView text = (TextView) scrollView.getChildAt(i).findViewById(R.id.date_text_view);
                ImageView line = (ImageView) scrollView.getChildAt(i).findViewById(R.id.line_image_view);
                // Only the real entries, positions 2 to itemCount - 3, change visibility. When
                // highlighted, entries more than one step newer than the selection are hidden.
                // While dimmed, every entry is shown.
                if (i >= 2 && i < this.itemCount - 2) {
                    if (!enable || i <= this.selectedIndex + 1) {
                        text.setVisibility(View.VISIBLE);
                        line.setVisibility(View.VISIBLE);
                    } else {
                        text.setVisibility(View.INVISIBLE);
                        line.setVisibility(View.INVISIBLE);
                    }
                }
            }
            if (this.selectedIndex < this.itemCount - 2) {
                View v = scrollView.getChildAt(this.selectedIndex);
                TextView time = null;
                ImageView dot = null;
                if (v != null) {
                    time = (TextView) v.findViewById(R.id.date_text_view);
                    dot = (ImageView) v.findViewById(R.id.line_image_view);
                }
                if (enable) {
                    if (time != null) {
                        time.setTextColor(getBackgroundColorID());
                    }
                    if (dot != null) {
                        dot.setBackgroundColor(getBackgroundColorID());
                    }
                    timeTagLayout.setVisibility(View.VISIBLE);
                } else {
                    if (time != null) {
                        time.setTextColor(this.offColor);
                    }
                    if (dot != null) {
                        dot.setBackgroundColor(this.offColor);
                    }
                    timeTagLayout.setVisibility(View.INVISIBLE);
                }
            }
            // The go-to-today button shows whenever the selection is not the current period. The
            // date-scale button shows only on the current period and only when history is enabled.
            if (this.selectedIndex != this.itemCount - 3) {
                gotoTodayLayout.setVisibility(View.VISIBLE);
                dateTagLayout.setVisibility(View.INVISIBLE);
            } else {
                gotoTodayLayout.setVisibility(View.INVISIBLE);
                if (this.showHistory) {
                	dateTagLayout.setVisibility(View.VISIBLE);
                }

            }
        } catch (Exception e) {
            Logger.error(logTag, "changeTimeLineColor " + e.toString(), 
                    e);
        }
        // Stored even if the restyling threw, so the scroll listener's dimming check still follows
        // the last request.
        this.timeLineHighlighted = enable;
    }

    /**
     * The new colour is applied through the refresh message, which reruns rebuildTimeLine and
     * therefore updateTimeLine.
     */
    public void setBackgroundColorID(int colorID) {
        this.backgroundColorId = colorID;
        requestRefresh();
    }

    private int getBackgroundColorID() {
        return this.backgroundColorId != 0 ? this.backgroundColorId
                : getResources().getColor(R.color.blue);
    }

    public String getCurrentTimeTag() {
        return this.timeScale.name();
    }

    /**
     * Converts the child position into how many periods back the selection is. For DAY, itemCount
     * is 11, so today (index 8) gives 0 and index 5 gives 3.
     */
    public int getCurrentItem() {
        return ((this.itemCount - 1) - 2) - this.selectedIndex;
    }

    /**
     * Builds the row only when the scale or the day start differs from the last build. Otherwise
     * it just reselects selectedItem. Either way it ends by highlighting and scrolling to the
     * selection.
     */
    private void rebuildTimeLine(int selectedItem) {
        long updateTime = DateTimeUtil.currentDayStart();
        if (this.lastTimeScale == this.timeScale && this.lastUpdateTime == updateTime) {
            this.selectedIndex = selectedItem;
        } else {
            this.lastUpdateTime = updateTime;
            this.lastTimeScale = this.timeScale;
            switch (this.timeScale) {
                case DAY:
                    this.itemCount = 11;
                    break;
                case WEEK:
                    this.itemCount = 9;
                    break;
                case MONTH:
                    this.itemCount = 16;
                    break;
                case YEAR:
                    this.itemCount = 9;
                    break;
            }
            // A full rebuild always resets the selection to the current period. itemCount includes
            // two padding slots at each end, so DAY shows 7 real entries, WEEK and YEAR 5, and
            // MONTH 12.
            this.selectedIndex = this.itemCount - 3;
            // Five slots fit across the screen. The selection is scrolled to (index - 2) *
            // itemWidth, which puts it in the middle slot. With a width of 1080, slots are 216 px
            // wide and today (index 8) in DAY sits at x = 1296.
            this.itemWidth = this.screenWidth / 5;
            this.scrollRange = this.itemCount + this.itemWidth;
            // Locks layout while the children are replaced. scrollToItem's posted runnable unlocks
            // it later with the real target.
            setScrollLocked(true, 0);
            LinearLayout container = (LinearLayout) findViewById(R.id.time_line_scroll_layout);
            container.removeAllViews();
            DateTimeUtil dtu = DateTimeUtil.getInstance(this.context);
            for (int i = 0; i < this.itemCount; i++) {
                View v = View.inflate(this.context, R.layout.time_item, null);
                // Each view is added at position 0, so the loop's i runs from newest to oldest and
                // ends up reversed. The tag itemCount - 1 - i is exactly the child's final
                // position, which onClickGoOneDay relies on.
                v.setTag( Integer.valueOf((this.itemCount - 1) - i) );
                TextView text = (TextView) v.findViewById(R.id.date_text_view);
                text.setTextColor(this.offColor);
                ((ImageView) v.findViewById(R.id.line_image_view)).setBackgroundColor(this.offColor);
                String title = "";
                // Two slots at each end stay empty, so the first and last real entries can still
                // be scrolled to the centre.
                if (i < 2 || i >= this.itemCount - 2) {
                    v.findViewById(R.id.line_image_view).setVisibility(View.INVISIBLE);
                } else {
                    switch (this.timeScale) {
                        case DAY:
                            if (i != 2) {
                                // i - 2 is the distance back from the current period. i = 2 is
                                // labelled as today, this week, this month or this year.
                                title = dtu.formatMonthDay(DateTimeUtil.millisDaysAgo(i - 2));
                                break;
                            } else {
                                title = getLocalizedString(R.string.today);
                                break;
                            }
                        case WEEK:
                            if (i == 2) {
                                title = getLocalizedString(R.string.str_this_week);
                                break;
                            } else {
                                long weekStart;
                                if (LanguageUtil.isChinese() || LanguageUtil.isRussian()) {
                                    weekStart = DateTimeUtil.weekStartMillis(i - 2, 2);
                                } else {
                                    weekStart = DateTimeUtil.weekStartMillis(i - 2, 1);
                                }
                                // 604800000 ms is seven days. A week that ends before the start of
                                // the current year gets the last-year label.
                                if (604800000 + weekStart < DateTimeUtil.yearStartMillis(0)) {
                                    title = String.format(getLocalizedString(R.string.week_of_last_year), new Object[]{Integer.valueOf(DateTimeUtil.weekOfYear(weekStart))});
                                    break;
                                }
                                title = String.format(getLocalizedString(R.string.week_of_year), new Object[]{Integer.valueOf(DateTimeUtil.weekOfYear(weekStart))});
                                break;
                            }
                        case MONTH:
                            if (i != 2) {
                                title = dtu.formatMonthYear(DateTimeUtil.monthStartMillis(i - 2));
                                break;
                            } else {
                                title = getLocalizedString(R.string.str_this_month);
                                break;
                            }
                        case YEAR:
                            if (i == 2) {
                            	
                                title = getLocalizedString(R.string.str_this_year);
            
                            } else { 
                                title = formatDate(DateTimeUtil.yearStartMillis(i - 2), "yyyy");
                            }
                        // YEAR has no break and falls through to this case, which only exits the
                        // switch.
                        default:
                            break;
                    }
                }
                text.setText(title);
                container.addView(v, 0);
                ViewGroup.LayoutParams lp = v.getLayoutParams();
                lp.width = this.itemWidth;
                v.setLayoutParams(lp);
            }
            FontHelper.applyFontToGroup(container, this.context,
                    3);
        }
        updateTimeLine(true);
        scrollToItem(null, this.selectedIndex);
    }

    public void onClickGoToday(View arg0) {
        this.handler.postDelayed(new Runnable() {
            public void run() {
                DashboardHorizontalScrollView.this.selectedIndex = DashboardHorizontalScrollView.this.itemCount - 3;
                DashboardHorizontalScrollView.this.scrollToItem(null, DashboardHorizontalScrollView.this.selectedIndex);
            }
        }, 0);
    }

    /**
     * An item of 0 (a padding slot) means the current period. The scroll itself is posted, so it
     * runs after any pending layout work that is already queued.
     */
    private void scrollToItem(View v, int item) {
        if (item == 0) {
            this.selectedIndex = this.itemCount - 3;
        } else {
            this.selectedIndex = item;
        }
        this.handler.postDelayed(new Runnable() {
            public void run() {
                // Unlocking with the target x marks the scroll for restoration in the next
                // onLayout. scrollToX then moves there right away.
                DashboardHorizontalScrollView.this.setScrollLocked(false, (DashboardHorizontalScrollView.this.selectedIndex - 2) * DashboardHorizontalScrollView.this.itemWidth);
                DashboardHorizontalScrollView.this.scrollToX((DashboardHorizontalScrollView.this.selectedIndex - 2) * DashboardHorizontalScrollView.this.itemWidth);
                DashboardHorizontalScrollView.this.updateTimeLine(true);
                DashboardHorizontalScrollView.this.notifyUpdate(false);
                
                // Uses GONE here, while updateTimeLine and setShowHistory use INVISIBLE for the
                // same button, so its space in the parent's layout changes as well.
                if (DashboardHorizontalScrollView.this.selectedIndex != DashboardHorizontalScrollView.this.itemCount - 3) {
                    gotoTodayLayout.setVisibility(View.VISIBLE);
                } else {
                    gotoTodayLayout.setVisibility(View.GONE);
                }

            }
        }, 0);
    }

    public void onClickGoOneDay(View v) {
        int current = ((Integer) v.getTag()).intValue();
        // The tag is the child position. Taps on the padding slots are ignored, but the log line
        // below is still written.
        if (current < this.itemCount - 2 && current >= 2) {
            this.selectedIndex = current;
            this.handler.postDelayed(new Runnable() {
                public void run() {
                    DashboardHorizontalScrollView.this.setScrollLocked(false, (DashboardHorizontalScrollView.this.selectedIndex - 2) * DashboardHorizontalScrollView.this.itemWidth);
                    DashboardHorizontalScrollView.this.scrollToX((DashboardHorizontalScrollView.this.selectedIndex - 2) * DashboardHorizontalScrollView.this.itemWidth);
                    DashboardHorizontalScrollView.this.updateTimeLine(true);
                    DashboardHorizontalScrollView.this.notifyUpdate(false);
                }
            }, 0);
        }
        Logger.debug(logTag, "onClickGoOneDay currentItem=" + this.selectedIndex + ",n=" + current);
    }

    public static String formatDate(long time, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    /**
     * A change of scale always triggers a full rebuild, because lastTimeScale no longer matches,
     * so the selection moves to the current period.
     */
    private void setTimeScale(TimeType timeType) {
        this.timeScale = timeType;
        rebuildTimeLine(this.selectedIndex);
    }

    /**
     * Keeps the activity as the context for string lookups and inflation. It also wires the
     * dim-on-scroll, snap-on-scroll-end and dim-on-touch tasks that drive the row's interaction.
     */
    public void attachActivity(Activity activity, int width) {
        this.context = activity;
        this.screenWidth = width;
        this.offColor = getResources().getColor(R.color.dashboard_time_line_off);
        this.dateTagLayout = (ViewGroup) activity.findViewById(R.id.date_tag_button_layout);
        this.gotoTodayLayout = activity.findViewById(R.id.goto_today_layout);
        
        
        this.timeTagLayout = activity.findViewById(R.id.time_tag_layout);
        this.dateTagLayout.setVisibility(View.INVISIBLE);
        this.dateTagText = (TextView) activity.findViewById(R.id.date_tag_button_text);
        this.dateTagSelector = new TimeTagPopupMenu(this.context, this.dateTagLayout,
                new Runnable() {
                    public void run() {
                        // The popup reports only display text, so the scale is found by comparing
                        // it with each localized label. Text that matches none of them leaves the
                        // scale and the button text unchanged.
                        if (DashboardHorizontalScrollView.this.getLocalizedString(R.string.str_day).equals(DashboardHorizontalScrollView.this.dateTagSelector.getSelectedText())) {
                            DashboardHorizontalScrollView.this.setTimeScale(TimeType.DAY);
                        } else if (DashboardHorizontalScrollView.this.getLocalizedString(R.string.str_week).equals(DashboardHorizontalScrollView.this.dateTagSelector.getSelectedText())) {
                            DashboardHorizontalScrollView.this.setTimeScale(TimeType.WEEK);
                        } else if (DashboardHorizontalScrollView.this.getLocalizedString(R.string.str_month).equals(DashboardHorizontalScrollView.this.dateTagSelector.getSelectedText())) {
                            DashboardHorizontalScrollView.this.setTimeScale(TimeType.MONTH);
                        } else if (DashboardHorizontalScrollView.this.getLocalizedString(R.string.str_year).equals(DashboardHorizontalScrollView.this.dateTagSelector.getSelectedText())) {
                            DashboardHorizontalScrollView.this.setTimeScale(TimeType.YEAR);
                        } else {
                            return;
                        }
                        DashboardHorizontalScrollView.this.dateTagText.setText(DashboardHorizontalScrollView.this.dateTagSelector.getSelectedText());
                    }
                });
        setOnListenScrollChanged(new OnScrollChangedListener() {
            public void onScrolled(int x, int y, int oldX, int oldY) {
                if (DashboardHorizontalScrollView.this.timeLineHighlighted) {
                    DashboardHorizontalScrollView.this.updateTimeLine(false);
                }
            }
        });
        setScrollEnd(new Runnable() {
            public void run() {
                snapToNearest(null);
            }
        });
        setOnTouchDown(new Runnable() {
            public void run() {
                DashboardHorizontalScrollView.this.updateTimeLine(false);
            }
        });
    }

    /**
     * Picks the slot whose left edge is nearest the middle slot's position. Example with itemWidth
     * 216 and scrollX 1000: 1432 / 216 gives n = 6, x1 = 1296 and x2 = 1512, and 1512 is closer,
     * so index 7 is selected and the view scrolls to 1080.
     */
    public void snapToNearest(View pressed) {
        this.selectedIndex = 0;
        // Adding two slot widths turns the left edge of the view into the left edge of the middle
        // slot.
        int scrollX = (this.itemWidth * 2) + getScrollX();
        int n = scrollX / this.itemWidth;
        int x1 = this.itemWidth * n;
        int x2 = this.itemWidth * (n + 1);
        if (Math.abs(x1 - scrollX) < Math.abs(x2 - scrollX)) {
            this.selectedIndex = n;
        } else {
            this.selectedIndex = n + 1;
        }
        // The 10 ms delay puts the correcting scroll after the scroll-end callback has returned.
        this.handler.postDelayed(new Runnable() {
            public void run() {
                DashboardHorizontalScrollView.this.setScrollLocked(false, (DashboardHorizontalScrollView.this.selectedIndex - 2) * DashboardHorizontalScrollView.this.itemWidth);
                DashboardHorizontalScrollView.this.scrollToX((DashboardHorizontalScrollView.this.selectedIndex - 2) * DashboardHorizontalScrollView.this.itemWidth);
                DashboardHorizontalScrollView.this.updateTimeLine(true);
                DashboardHorizontalScrollView.this.notifyUpdate(false);
            }
        }, 10);
        Logger.debug(logTag, "scrollX:" + scrollX + " x1:" + x1 + " x2:" + x2 + " n:" + n + " currentItem:" + this.selectedIndex);
    }

    private String getLocalizedString(int resId) {
        if (this.context != null) {
            return this.context.getString(resId);
        }
        return "";
    }

    public void setUpdateView(Runnable task) {
        this.updateTask = task;
    }

    /**
     * The task is posted, not run directly, so the caller's update runs after the current scroll
     * and restyle work.
     */
    private void notifyUpdate(boolean clearChart) {
        if (this.updateTask != null && this.handler != null) {
            this.handler.post(this.updateTask);
        }
    }

    /**
     * Sends code 2 with no delay, which rebuilds now and schedules the next midnight refresh.
     */
    public void requestRefresh() {
        if (this.handler != null) {
            this.handler.sendEmptyMessage(2);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.dailyRefreshPending) {
            this.dailyRefreshPending = false;
            requestRefresh();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A queued refresh is cancelled while the view is off screen and remembered here, so
        // reattaching sends a fresh one that uses the current time.
        this.dailyRefreshPending = this.handler.hasMessages(2);
        this.handler.removeMessages(2);
        super.onDetachedFromWindow();
    }

    /**
     * Moving from locked to unlocked sets a pending restore and requests layout, so the stored
     * scrollX is applied at the next onLayout.
     */
    public void setScrollLocked(boolean lockScroll, int scrollX) {
        this.pendingScrollX = scrollX;
        if (this.scrolling && !lockScroll) {
            this.needsScrollRestore = true;
            requestLayout();
        }
        this.scrolling = lockScroll;
    }

    /**
     * While locked, layout is skipped entirely, so children added during a rebuild are not laid
     * out until the lock is released.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (!this.scrolling) {
            if (this.needsScrollRestore) {
                this.needsScrollRestore = false;
                // The restore runs before super.onLayout and only once per unlock.
                scrollTo(this.pendingScrollX, 0);
            }
            super.onLayout(changed, l, t, r, b);
        }
    }

    public void scrollToX(int x) {
        this.pendingScrollX = x;
        scrollTo(x, 0);
    }

    /**
     * Whatever x a caller passes, this view moves to pendingScrollX, so a horizontal target must
     * be set through scrollToX or setScrollLocked first. y is passed through unchanged.
     */
    public void scrollTo(int x, int y) {
        super.scrollTo(this.pendingScrollX, y);
    }

    public boolean onTouchEvent(MotionEvent ev) {
        // Action 1 (up) starts the scroll-end polling. Action 0 (down) posts the touch-down task,
        // which dims the row.
        if (ev.getAction() == 1) {
            this.handler.sendEmptyMessage(0);
        } else if (ev.getAction() == 0) {
            this.handler.post(this.touchDownTask);
        }
        return super.onTouchEvent(ev);
    }

    public void setScrollEnd(Runnable scrollEndTask) {
        this.scrollEndTask = scrollEndTask;
    }

    public void onScrollChanged(int x, int y, int ox, int oy) {
        super.onScrollChanged(x, y, ox, oy);
        // Only a poll that is already pending gets pushed back. Movement keeps delaying the settle
        // check until 100 ms pass with no scroll.
        if (this.handler != null && this.handler.hasMessages(0)) {
            this.handler.removeMessages(0);
            this.handler.sendEmptyMessageDelayed(0, 100);
        }
        if (this.scrollListener != null) {
            this.scrollListener.onScrolled(x, y, ox, oy);
        }
    }

    public void setOnListenScrollChanged(OnScrollChangedListener scrollListener) {
        this.scrollListener = scrollListener;
    }

    public boolean isShowHistory() {
        return this.showHistory;
    }

    /**
     * Turning history off forces the DAY scale, resets the popup to its first entry and hides the
     * scale button. Turning it on applies the same button visibility rules as updateTimeLine.
     */
    public void setShowHistory(boolean showHistory) {
        Logger.debug(logTag, "setShowHistory = " + showHistory);
        this.showHistory = showHistory;
        if (!showHistory) {
            if (!TimeType.DAY.equals(this.timeScale)) {
                setTimeScale(TimeType.DAY);
                this.dateTagSelector.setSelectedIndex(0);
                this.dateTagText.setText(this.dateTagSelector.getSelectedText());
            }
            this.dateTagLayout.setVisibility(View.INVISIBLE);
        } else if (this.selectedIndex != this.itemCount - 3) {
            gotoTodayLayout.setVisibility(View.VISIBLE);
            dateTagLayout.setVisibility(View.INVISIBLE);
        } else {
            gotoTodayLayout.setVisibility(View.INVISIBLE);
            if (this.showHistory) {
            	dateTagLayout.setVisibility(View.VISIBLE);
            }

        }
    }

}
