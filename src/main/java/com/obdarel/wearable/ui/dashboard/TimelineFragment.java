/*
 * Shows a scrolling timeline of the current user's activity, sleep, heart-rate, achievement and
 * emotion records, read from content-provider tables in windows around the newest data or around a
 * date the user picks. Full reloads run off the main thread, in loadRunnable or in a date-picker
 * thread: they choose a window with queryBoundaryTimestamp, turn the rows into DataItem entries
 * with loadRecentData, and post a message to TimelineHandler, which rebuilds the view on the main
 * looper. When scrolling reaches either edge, scrollListener waits 100 ms and then calls
 * fillViews. fillViews renders up to ten more items and calls loadMoreItems once the loaded list
 * runs out. The items list is shared by worker threads and the main thread and is locked by
 * synchronizing on it. A reload needs markShown to have been called first; refreshData clears that
 * flag and the list.
 */
package com.obdarel.wearable.ui.dashboard;

import android.app.Fragment;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.datetimepicker.date.DatePickerDialog;
import com.obdarel.wearable.common.ThreadPools;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.achievement.Achievements;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.cloud.provider.CloudProviderContract;
import com.obdarel.wearable.smartband2.cloud.workout.CloudWorkoutData;
import com.obdarel.wearable.smartband2.emotion.EmotionManager;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.sync.ActivityType;
import com.obdarel.wearable.smartband2.sync.HealthDataType;
import com.obdarel.wearable.smartband2.sync.SyncKeys;
import com.obdarel.wearable.smartband2.ui.view.LoadingDialog;
import com.obdarel.wearable.smartband2.ui.view.RecentItemLayout;
import com.obdarel.wearable.smartband2.ui.view.RecentScrollView;
import com.obdarel.wearable.smartband2.ui.view.RecentTimeLineLayout;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.MathUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

public class TimelineFragment extends Fragment implements HistoryCallback {
    private static final String TAG = "Move/" + TimelineFragment.class.getSimpleName() + "Tag";
    private View rootView;
    private RecentScrollView scrollView;
    private TextView dayTagTextView;
    private LinearLayout goDayTagLayout;
    private final long defaultInterval = 30;
    /**
     * Loaded entries, newest first after sorting (index 0 is the newest, as loadMoreItems shows).
     * Reloads and extensions change it inside synchronized (items), and the renderers read
     * sublists under the same lock.
     */
    private ArrayList<RecentItemLayout.DataItem> items;
    private Calendar todayCalendar;
    private Calendar selectedCalendar;
    /**
     * Timestamp of the day the day tag currently refers to; it is set by the scroll update, by the
     * date-picker reload and by handler message 1.
     */
    private long displayedTimestamp;
    private LoadingDialog loadingDialog;
    /**
     * Fixed when the fragment is built, 30 days (2,592,000,000 ms) before that moment;
     * queryBoundaryTimestamp raises any past boundary below this value up to it.
     */
    private final long earliestTimestamp;
    /**
     * Set when a forward boundary query finds no rows beyond its window. fillViews then flags
     * index 0 as the final entry while inserting at the top.
     */
    private boolean reachedLatest;
    /**
     * Created in initViews on the thread that builds the view, and used by updateScrollState to
     * move loads from the timer thread back onto that thread.
     */
    private Handler handler;
    /**
     * Gate for reloads and for the loading dialog: markShown sets it and refreshData clears it.
     */
    private boolean shown;
    /**
     * Bound to the main looper, so worker threads can post messages 1 to 4 to it and the view
     * changes happen on the UI thread.
     */
    private Handler messageHandler;
    private Runnable loadRunnable;

    public TimelineFragment() {
        // 30 days is 30 * 86,400,000 ms; the long suffix keeps the product from overflowing int
        // arithmetic.
        earliestTimestamp = System.currentTimeMillis() - 30 * 24 * 60 * 60 * 1000L;
        reachedLatest = false;
        shown = false;
        loadRunnable = new Runnable() {
            public void run() {
                try {
                    // Message 4 shows the loading dialog on the main thread before the slow
                    // provider queries start.
                    messageHandler.sendEmptyMessage(4);
                    long end = System.currentTimeMillis();
                    // Direction 1 searches backward from now over at most 20 rows, so start
                    // becomes the oldest of the 20 newest start times, limited to the 30-day
                    // floor.
                    long start = queryBoundaryTimestamp(end, 20, 1);
                    if (items != null) {
                        // items is null until onCreateView has run initViews, so a load that runs
                        // earlier does nothing but keep isLoading set.
                        synchronized (items) {
                            clearItems();
                            items.addAll(loadRecentData(start, end));
                            Collections.sort(items);
                        }
                        // Message 1 redraws the first 20 items and resets the day tag to today;
                        // isLoading is cleared only after the message has been posted.
                        messageHandler.sendEmptyMessage(1);
                        isLoading = false;
                    }
                } catch (RuntimeException e) {
                    Logger.e(TAG, "updateViewRunnable " + e.toString(), e);
                    isLoading = false;
                }
            }
        };

        Logger.d(TAG, "instance()");
    }

    @Override
    public void onViewCreated(View arg0, Bundle arg1) {
        super.onViewCreated(arg0, arg1);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.i(TAG, "onCreateView:   " + savedInstanceState);
        // Inflated with no parent; the container returns the view, so no layout parameters come
        // from the container.
        rootView = inflater.inflate(R.layout.timeline, null);
        // Must exist before any load runs, because loadRunnable and the date-picker thread post to
        // it.
        messageHandler = new TimelineHandler(Looper.getMainLooper());
        // Looks up views inside rootView, so it has to run after inflation.
        initViews();
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.i(TAG, "onResume " + WearableApplication.isInitialized());
        // A false application flag triggers a reload. A true flag is reset and the reload is
        // skipped, so one resume after the flag is set does not reload.
        if(!WearableApplication.isInitialized()){
            exitEditMode();
        }else{
            WearableApplication.setInitialized(false);
        }
    }

    private void initViews() {
        long timestampStart = System.currentTimeMillis();

        // new Handler() binds to the looper of the calling thread; onCreateView runs on the main
        // thread, so posted loads run there too.
        handler = new Handler();

        dayTagTextView = (TextView) rootView.findViewById(R.id.day_tag_text_view);
        // A new, empty list per view creation; the null checks elsewhere depend on this happening
        // only here.
        items = new ArrayList<RecentItemLayout.DataItem>();
        scrollView = (RecentScrollView) rootView.findViewById(R.id.list_item_view);
        selectedCalendar = Calendar.getInstance();
        todayCalendar = Calendar.getInstance();

        goDayTagLayout = (LinearLayout) rootView.findViewById(R.id.go_day_tag_layout);
        // Tapping the day tag area opens the date picker, which reloads the timeline for the
        // chosen day.
        goDayTagLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDatePicker();
            }
        });
    }

    private void hideLoadingDialog() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
        // Dropping the reference makes showLoadingDialog create a fresh dialog next time.
        loadingDialog = null;
    }

    private void showLoadingDialog() {
        // Needs an attached activity to build the dialog; a detached fragment shows nothing.
        if (getActivity() != null) {
            if (loadingDialog == null) {
                loadingDialog = LoadingDialog.show(getActivity());
            }
            // An existing dialog is shown again only while the fragment is marked shown.
            if (shown && !loadingDialog.isShowing()) {
                loadingDialog.show();
            }
        }
    }

    /**
     * True from the start of exitEditMode until loadRunnable finishes or fails; it stops reloads
     * from overlapping.
     */
    private boolean isLoading = false;

    /**
     * Starts a full reload only when no load is in progress and the fragment has been marked shown
     * by markShown. When the fragment is not yet attached, the load is deferred by 500 ms instead of
     * running at once.
     */
    @Override
    public void exitEditMode() {
        Logger.w(TAG, "updateView isLoading =" + isLoading + " mShow=" + shown);
        // The flag is set before the work is handed off, so a second call that arrives before the
        // runnable starts is ignored.
        if (!isLoading && shown) {
            isLoading = true;
            CloudRequest.loadLoginState(null, false);
            if (isAdded()) {
                // The SPORT_DATA_KEY broadcast goes out before the load and needs the activity,
                // which is why this path is taken only when isAdded() is true.
                getActivity().sendBroadcast(new Intent(SyncKeys.SPORT_DATA_KEY));
                ThreadPools.getExecutor().execute(loadRunnable);
            } else {
                // isLoading stays true during the 500 ms delay, so calls made meanwhile are
                // dropped rather than queued.
                ThreadPools.getScheduledExecutor().schedule(loadRunnable, 500, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Returns the far edge of a window of up to count rows in the extended recent table for this
     * user. Direction 0 reads rows at or after timestamp in ascending order, so the last row is
     * the newest in the window. Direction 1 reads rows before timestamp in descending order, so
     * the last row is the oldest. The result is limited to the range from the 30-day floor to now,
     * except that a null cursor returns 0 unchanged.
     */
    private long queryBoundaryTimestamp(long timestamp, int count, int last_endtime) {
        long ts = 0L;
        String selection;
        String[] order_value;
        Cursor cursor;
        String[] projection;
        String desc;
        if (last_endtime == 0) {
            selection = "(usr_id = " + CloudRequest.getUserId() + " and start_time >= ?)";
            order_value = new String[] {String.valueOf(timestamp)};
            projection = new String[] { "start_time" };
            desc = "start_time ASC  LIMIT " + String.valueOf(count);
            cursor = getActivity().getContentResolver().query(CloudProviderContract.RecentNewExtTable.CONTENT_URI, projection, selection,
                    order_value, desc);
        } else {
            selection = "(usr_id = " + CloudRequest.getUserId() + " and start_time < ?)";
            order_value = new String[] {String.valueOf(timestamp)};
            projection = new String[] { "start_time" };
            desc = "start_time DESC  LIMIT " + String.valueOf(count);
            cursor = getActivity().getContentResolver().query(CloudProviderContract.RecentNewExtTable.CONTENT_URI, projection, selection,
                    order_value, desc);
        }

        // With no cursor the method returns 0 and leaves reachedLatest as it was.
        if (cursor == null) {
            Logger.w(TAG, "getTimestamp cursor is null ");
        } else {
            try {
                if (cursor.moveToLast()) {
                    ts = cursor.getLong(3);
                }

                // countItemsFrom asks for count + 1 rows, so equal counts mean nothing lies past
                // the window. Example with count 10: if 7 rows exist, both counts are 7 and
                // reachedLatest is set; if 15 exist, the counts are 10 and 11 and it is not.
                if ((0 == last_endtime) && (cursor.getCount() == countItemsFrom(timestamp, count))) {
                    reachedLatest = true;
                }

                // A short backward window means the table has run out. The start is then moved
                // back to the earliest heart-rate or achievement time when that is older. Example:
                // ts 1000, heart 800, achievement 0 gives 800, because 0 counts as missing.
                if ((1 == last_endtime) && (cursor.getCount() < count)) {
                    long tsToHeart = getLastHeartRateTimestamp();
                    long tsToAchieve = getLastAchieveTimestamp();
                    if (tsToHeart > 0 && tsToHeart < ts) {
                        ts = tsToHeart;
                    }
                    if (tsToAchieve > 0 && tsToAchieve < ts) {
                        ts = tsToAchieve;
                    }
                }

            } finally {
                cursor.close();
            }

            // A boundary in the future is lowered to now; on the forward path that also counts as
            // having reached the newest data.
            if (ts > System.currentTimeMillis()) {
                ts = System.currentTimeMillis();
                if (last_endtime == 0) {
                    reachedLatest = true;
                }
            } else {
                // Any past boundary before the 30-day floor, including 0 from an empty result,
                // becomes earliestTimestamp.
                if (ts < earliestTimestamp) {
                    ts = earliestTimestamp;
                }
            }

            Logger.i(TAG, "getTimestamp  : " + ts);
        }
        return ts;
    }

    /**
     * Counts this user's rows at or after timestamp, up to count + 1. The extra row lets
     * queryBoundaryTimestamp tell whether more rows exist beyond a count-sized window.
     */
    private int countItemsFrom(long timestamp, int count) {
        int c = 0;
        Cursor cursor = getResolver().query(CloudProviderContract.RecentNewExtTable.CONTENT_URI,
                new String[] { "start_time" }, "(usr_id = " + CloudRequest.getUserId() + " and start_time >= ?)",
                new String[] { String.valueOf(timestamp) }, "start_time ASC  LIMIT " + String.valueOf(count + 1));
        if (cursor == null) {
            Logger.w(TAG, "getUpCount cursor is null ");
        } else {
            try {
                c = cursor.getCount();
            } finally {
                cursor.close();
            }
        }

        return c;
    }

    /**
     * Rows are sorted by check_time descending and read from the last row, so this returns the
     * user's oldest heart-rate time. It returns 0 when there is no cursor, no rows, or an
     * exception.
     */
    private long getLastHeartRateTimestamp() {
        String ID = "(usr_id = " + CloudRequest.getUserId()+ ")";
        Cursor cursor = null;
        long timeStamp = 0L;

        try {
            cursor = getResolver().query(CloudProviderContract.HeartRateTable.CONTENT_URI, null, ID, null, "check_time DESC ");
            if (null == cursor) {
                return 0L;
            }

            if (!cursor.moveToLast()) {
                return 0L;
            }
            timeStamp = cursor.getLong(cursor.getColumnIndex("check_time"));
            Logger.w(TAG, "getHeartRateTimeStamp_timeStamp: " + timeStamp);

        } catch (Exception e) {
            Logger.e(TAG, "getHeartRateTimeStamp error! " + e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return timeStamp;
    }

    /**
     * Works like the heart-rate lookup on the achievement table. It filters on the user_id column
     * rather than usr_id and returns the oldest update_time, or 0.
     */
    private long getLastAchieveTimestamp() {
        String ID = "(user_id = " + CloudRequest.getUserId()+ ")";
        Cursor cursor = null;
        long timeStamp = 0L;

        try {
            cursor = getResolver().query(CloudProviderContract.AchievementTable.CONTENT_URI, null, ID, null,
                    "update_time DESC ");
            if (null == cursor) {
                return 0L;
            }

            if (!cursor.moveToLast()) {
                return 0L;
            }
            timeStamp = cursor.getLong(cursor.getColumnIndex("update_time"));
            Logger.w(TAG, "getAchieveTimeStamp_timeStamp: " + timeStamp);

        } catch (Exception e) {
            Logger.e(TAG, "getAchieveTimeStamp error! " + e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }

        return timeStamp;
    }

    /**
     * Queries the recent table with from and to as selection arguments and no selection string. It
     * then walks the rows in cursor order and builds DataItems whose numbered labels carry title,
     * values, color and extra info. Runs of heart-rate rows merge into one item, IDLE rows are
     * skipped, and activity rows inside the previous sleep entry are dropped or trimmed. The
     * result is sorted by DataItem's own ordering. A null cursor gives an empty list, and an
     * SQLiteException keeps the items built so far.
     */
    public List<RecentItemLayout.DataItem> loadRecentData(long from, long to) {
        // prev_* hold the bounds of the most recent sleep row; later activity rows are tested
        // against them.
        long prev_endtime = 0L;
        long prev_starttime = 0L;
        // last_* hold the bounds of the most recent activity row that passed the sleep checks; the
        // sleep branch uses them to trim a preceding sleep item.
        long last_endtime = 0L;
        long last_starttime = 0L;
        long starttime = 0L;
        long endtime = 0L;
        String action = null;
        String xinfo3 = null;
        long xinfo1 = 0;
        int durations = 0;
        int distance = 0;
        int steps = 0;
        int calories = 0;

        // Accumulators for the open heart-rate run. A min_rate of 0 means no value is recorded
        // yet, and lastHeartItem is the item being extended while isHeartStart is true.
        String avg_heart_rate = null;
        int min_rate = 0;
        int max_rate = 0;
        int sum_rate = 0;
        int heart_rate_count = 0;
        RecentItemLayout.DataItem lastHeartItem = null;
        boolean isHeartStart = false;

        int value = 0;
        int value_min = 0;
        int value_max = 0;
        int sleep_awake = 0;
        int sleep_light = 0;
        int sleep_deep = 0;
        // An Integer, so color.toString() stores the signed decimal ARGB value in label 3, e.g.
        // -54164 for Color.argb(255, 255, 44, 108).
        Integer color = 0;

        Logger.d(TAG, "loadRecentData from " + DateTimeUtil.formatLogTimestamp(from) + " To " + DateTimeUtil.formatLogTimestamp(to));
        List<RecentItemLayout.DataItem> datas = new ArrayList<RecentItemLayout.DataItem>();

        String[] range_value = new String[] { String.valueOf(from), String.valueOf(to) };
        Cursor cursor = null;
        try {
            cursor = getResolver().query(CloudProviderContract.RecentNewTable.CONTENT_URI, null, null, range_value, null);
            if (null == cursor) {
                return datas;
            }

            Logger.i(TAG, "cursor.getCount(): " + cursor.getCount());
            // Settings are read once per query, only when there is at least one row, and are used
            // for the climbing checks below.
            if (cursor.moveToFirst()) {
                WearableSettings wearableSettings = WearableSettings.getInstance(getActivity());
                do {
                    starttime = cursor.getLong(cursor.getColumnIndex("start_time"));
                    endtime = cursor.getLong(cursor.getColumnIndex("time_end"));
                    action = cursor.getString(cursor.getColumnIndex("action"));
                    durations = cursor.getInt(cursor.getColumnIndex("durations"));
                    distance = cursor.getInt(cursor.getColumnIndex("distance"));
                    steps = cursor.getInt(cursor.getColumnIndex("steps"));
                    calories = cursor.getInt(cursor.getColumnIndex("Calories"));
                    value = cursor.getInt(cursor.getColumnIndex("value"));
                    value_min = cursor.getInt(cursor.getColumnIndex("value_min"));
                    value_max = cursor.getInt(cursor.getColumnIndex("value_max"));
                    sleep_awake = cursor.getInt(cursor.getColumnIndex("sleep_awake"));
                    sleep_light = cursor.getInt(cursor.getColumnIndex("sleep_light"));
                    sleep_deep = cursor.getInt(cursor.getColumnIndex("sleep_deep"));
                    xinfo3 = cursor.getString(cursor.getColumnIndex("xinfo3"));
                    xinfo1 = cursor.getLong(cursor.getColumnIndex("xinfo1"));

                    // Label texts, title and color reset on every row, so values from one row
                    // never leak into the next item.
                    String sub_title = "";
                    int resId_title = 0;
                    String sub_time = "";
                    String sub_distance = "";
                    String sub_steps = "";
                    String sub_cals = "";
                    String sub_heart_min = "";
                    RecentItemLayout.DataItem wdi = null;
                    color = 0;
                    Logger.i(TAG, "Action_name: " + action);
                    Logger.i(TAG, "isHeartStart: " + isHeartStart);


                    // close the last heart rate
                    if (!"heart_rate".equals(action) && isHeartStart) {
                        if (null != lastHeartItem) {
                            color = Color.argb(255, 255, 44, 108);
                            avg_heart_rate = Integer.toString(sum_rate / heart_rate_count);
                            resId_title = HealthDataType.HEALTH_RATE.getNameResId();
                            if (resId_title != 0) {
                                sub_title = getString(resId_title);
                            }
                            lastHeartItem.setLabel(0, sub_title);
                            lastHeartItem.setLabel(1, Integer.toString(min_rate));
                            lastHeartItem.setLabel(2, avg_heart_rate);
                            lastHeartItem.setLabel(3, color.toString());
                            lastHeartItem.setLabel(6, Integer.toString(max_rate));
                            lastHeartItem.setLabel(7, "");
                            lastHeartItem.setLabel(8, "");
                            lastHeartItem.setLabel(9, xinfo3);
                            datas.add(lastHeartItem);
                            sum_rate = 0;
                            max_rate = 0;
                            isHeartStart = false;
                            heart_rate_count = 0;
                            min_rate = 0;
                        }
                    }


                    // A heart row while a run is open either extends the run or closes it,
                    // depending on the day and the gap to the run's current end.
                    if ("heart_rate".equals(action) && isHeartStart && null != lastHeartItem) {
                        // A reading merges only on the same day as the run's start and less than
                        // 3,600,000 ms after the run's current end; the end then moves to this
                        // reading.
                        if (DateTimeUtil.isSameDay(starttime, lastHeartItem.startTime)
                                && starttime - lastHeartItem.endTime < 3600000L) { // don't merge through 1 hour
                            lastHeartItem.endTime = starttime;
                            if (min_rate == 0) {
                                min_rate = value;
                            } else {
                                min_rate = min_rate < value ? min_rate : value;
                            }
                            max_rate = max_rate > value ? max_rate : value;
                            sum_rate += value;
                            heart_rate_count += 1;

                            // No later row will close the run, so on the final cursor row it is
                            // finished and added here.
                            if (cursor.isLast()) {
                                color = Color.argb(255, 255, 44, 108);
                                avg_heart_rate = Integer.toString(sum_rate / heart_rate_count);
                                resId_title = HealthDataType.HEALTH_RATE.getNameResId();
                                if (resId_title != 0) {
                                    sub_title = getString(resId_title);
                                }
                                lastHeartItem.setLabel(0, sub_title);
                                lastHeartItem.setLabel(1, Integer.toString(min_rate));
                                lastHeartItem.setLabel(2, avg_heart_rate);
                                lastHeartItem.setLabel(3, color.toString());
                                lastHeartItem.setLabel(6, Integer.toString(max_rate));
                                lastHeartItem.setLabel(7, "");
                                lastHeartItem.setLabel(8, "");
                                lastHeartItem.setLabel(9, xinfo3);
                                datas.add(lastHeartItem);
                                isHeartStart = false;
                                heart_rate_count = 0;
                                sum_rate = 0;
                                max_rate = 0;
                                min_rate = 0;
                            }
                            // Skips the generic label code below; the merged reading is already
                            // counted in lastHeartItem.
                            continue;
                        } else {
                            color = Color.argb(255, 255, 44, 108);
                            avg_heart_rate = Integer.toString(sum_rate / heart_rate_count);
                            resId_title = HealthDataType.HEALTH_RATE.getNameResId();
                            if (resId_title != 0) {
                                sub_title = getString(resId_title);
                            }
                            lastHeartItem.setLabel(0, sub_title);
                            lastHeartItem.setLabel(1, Integer.toString(min_rate));
                            lastHeartItem.setLabel(2, avg_heart_rate);
                            lastHeartItem.setLabel(3, color.toString());
                            lastHeartItem.setLabel(6, Integer.toString(max_rate));
                            lastHeartItem.setLabel(7, "");
                            lastHeartItem.setLabel(8, "");
                            lastHeartItem.setLabel(9, xinfo3);
                            datas.add(lastHeartItem);
                            sum_rate = 0;
                            max_rate = 0;
                            isHeartStart = false;
                            heart_rate_count = 0;
                            min_rate = 0;
                        }
                    }


                    if ("sleep".equals(action)) {
                        // Sleep items place awake minutes in label 1, light in 6, deep in 7 and
                        // light + deep in 8.
                        wdi = RecentItemLayout.DataItem.obtain().setTimes(starttime, endtime);
                        sub_time = Integer.toString(sleep_awake);
                        sub_distance = Integer.toString(sleep_light);
                        sub_steps = Integer.toString(sleep_deep);
                        sub_heart_min = Integer.toString(sleep_light + sleep_deep);

                        color = Color.argb(255, 204, 112, 242);
                        if (null != datas && datas.size() > 0) {
                            RecentItemLayout.DataItem lastItem = datas.get(datas.size() - 1);
                            if (null != lastItem) {
                                if ("sleep".equals(lastItem.getLabel(0))) {
                                    // The previous item is changed only when its title label
                                    // equals "sleep" and the last activity's bounds cover this
                                    // sleep's start. Its label 8 becomes the seconds between them
                                    // (last start 1,000,000 and start 1,600,000 give 600) and its
                                    // end is moved to this start.
                                    if (0 != last_starttime && 0 != last_endtime && last_starttime < starttime
                                            && last_endtime > starttime && last_starttime < endtime) {
                                        lastItem.setLabel(8,
                                                Integer.toString((int) (starttime - last_starttime) / 1000));
                                        lastItem.endTime = starttime;
                                    }
                                }
                            }
                            resId_title = R.string.string_goals_sleep;
                            sub_cals = "";
                        } else {
                            resId_title = R.string.string_goals_sleep;
                            sub_cals = "";
                        }

                        // later activities are checked for overlap against this sleep entry
                        prev_endtime = endtime;
                        prev_starttime = starttime;
                    } else if ("heart_rate".equals(action)) {
                        // Only a reading above 0 opens a run. A heart row with value 0 or less and
                        // no open run adds nothing, because wdi stays null.
                        if (value > 0 && !isHeartStart) { // begin a new
                            isHeartStart = true;
                            lastHeartItem = RecentItemLayout.DataItem.obtain().setTimes(starttime, starttime);

                            // The accumulators were reset when the last run closed, so this
                            // normally stores value as both min and max.
                            min_rate = min_rate == 0 ? value : (min_rate < value ? min_rate : value);
                            max_rate = max_rate > value ? max_rate : value;
                            sum_rate += value;
                            heart_rate_count = 1;

                            // A run that opens on the final row holds a single reading, so min,
                            // max and average are all that value.
                            if (cursor.isLast()) { // show last item if reached the end
                                color = Color.argb(255, 255, 44, 108);
                                avg_heart_rate = Integer.toString(sum_rate / heart_rate_count);
                                resId_title = HealthDataType.HEALTH_RATE.getNameResId();
                                if (resId_title != 0) {
                                    sub_title = getString(resId_title);
                                }
                                lastHeartItem.setLabel(0, sub_title);
                                lastHeartItem.setLabel(1, Integer.toString(min_rate));
                                lastHeartItem.setLabel(2, avg_heart_rate);
                                lastHeartItem.setLabel(3, color.toString());
                                lastHeartItem.setLabel(6, Integer.toString(max_rate));
                                lastHeartItem.setLabel(7, "");
                                lastHeartItem.setLabel(8, "");
                                lastHeartItem.setLabel(9, xinfo3);
                                datas.add(lastHeartItem);
                                isHeartStart = false;
                                heart_rate_count = 0;
                                sum_rate = 0;
                                max_rate = 0;
                                min_rate = 0;
                            }
                            continue;
                        }
                    } else if ("IDLE".equals(action)) {
                        continue;
                    } else if ("achievement".equals(action)) {
                        Logger.i(TAG, "value : " + value);
                        // Achievement rows carry the medal code in value. Codes of 0 or below and
                        // the OTHERS_POST_COMMENTS_50_TIMES code are not shown.
                        if (value <= 0 || value == Achievements.Medal.OTHERS_POST_COMMENTS_50_TIMES.getCode()) {
                            continue;
                        }

                        // Drawn as a point event, ending one millisecond after its start.
                        wdi = RecentItemLayout.DataItem.obtain().setTimes(starttime, starttime + 1);
                        sub_time = Integer.toString(value);

                        int[] colorArray = { 0xff25c3f2, 0xff343d44, 0xffb176ac, 0xff72a137, 0xffd14840,
                                0xffe15770, 0xff2099e2, 0xff5bc364, 0xfff4d257, 0xff434243,
                                0xfffacb39, 0xff2ec697, 0xffffa1be };
                        Logger.w(TAG, "achievement type: " + value);
                        int colorIndex = 0;
                        // Codes below 40 map to value % 30 - 1 and the rest to value % 40 + 9. For
                        // example, 5 gives index 4, 42 gives 11, and 50 gives 19, which is past
                        // the 13 entries and so uses the fallback color.
                        if (value < 40) {
                            colorIndex = value % 30 - 1;
                        } else {
                            colorIndex = value % 40 + 9;
                        }
                        if (colorIndex < colorArray.length) {
                            color = colorArray[colorIndex];
                        } else {
                            color = Color.argb(255, 35, 187, 232);
                        }
                        sub_cals = "";
                        resId_title = R.string.ahieve_unlock_medal;
                    } else if ("EmotionalPulse".equals(action)) {
                        // An emotion row with no xinfo3 leaves wdi null and adds nothing; an
                        // xinfo3 that maps to no string resource is skipped.
                        if (xinfo3 != null) {
                            wdi = RecentItemLayout.DataItem.obtain().setTimes(starttime, endtime);
                            sub_distance = "";
                            sub_steps = "";
                            sub_heart_min = "";
                            color = Color.argb(255, 255, 0, 0);
                            EmotionManager manager = new EmotionManager(getActivity());
                            if (manager.getEmotionStringId(xinfo3) > 0) {
                                // Label 1 gets the emotion text looked up from xinfo3, and label 2
                                // gets xinfo1 as a number string.
                                sub_time = getString(manager.getEmotionStringId(xinfo3));
                                sub_cals = Long.toString(xinfo1);
                                resId_title = R.string.emotional_pulse_menu;
                            } else {
                                continue;
                            }
                        }
                    } else {
                        // skip or trim activities overlapping the previous sleep entry
                        if (0L != prev_starttime && 0L != prev_endtime) {
                            // An activity fully inside the sleep span is dropped. One that starts
                            // inside it and ends after it is clipped to begin at the sleep end:
                            // sleep 22:00 to 06:00 and a walk 05:30 to 06:30 give 06:00 to 06:30.
                            // Activities that start before the sleep are kept as they are.
                            if (starttime >= prev_starttime && endtime <= prev_endtime) {
                                continue;
                            } else if (endtime > prev_endtime && starttime > prev_starttime) {
                                if (starttime < prev_endtime) {
                                    starttime = prev_endtime;
                                }
                            }
                        }

                        wdi = RecentItemLayout.DataItem.obtain().setTimes(starttime, endtime);

                        if ("WALK".equals(action)) {
                            resId_title = ActivityType.WALK.getNameResId();
                            color = Color.argb(255, 35, 187, 232);
                        } else if ("RUN".equals(action)) {
                            resId_title = ActivityType.RUN.getNameResId();
                            color = Color.argb(255, 119, 226, 255);
                        } else if ("CLIMBING".equals(action)) {
                            // Climbing rows, and workouts whose xinfo3 is CLIMBING, are hidden
                            // while the climbing setting is off.
                            if (!wearableSettings.isClimbingEnable()) {
                                continue;
                            }
                            resId_title = R.string.string_climbing;
                            color = Color.argb(255, 170, 231, 248);

                        } else {
                            if ("CLIMBING".equals(xinfo3) && !wearableSettings.isClimbingEnable()) {
                                continue;
                            }
                            resId_title = R.string.string_recent_workout;
                            color = 0xFFFF8219;
                            // Workout samples with a heart rate, from this activity's time span,
                            // extend the row's own min and max heart values; a value of 0 counts
                            // as unset.
                            List<CloudWorkoutData> workoutDatas = CloudWorkoutData.query(getResolver(),
                                "save_time >= ? and save_time <= ? and heart_rate > 0",
                                new String[] { String.valueOf(starttime), String.valueOf(endtime) },
                                "save_time ASC");
                            if (null != workoutDatas && workoutDatas.size() > 0) {
                                long saveTime;
                                for (CloudWorkoutData data : workoutDatas) {
                                    saveTime = data.getSaveTime();
                                    // Samples exactly at the start or end time are ignored, so
                                    // only samples strictly inside the span count.
                                    if (saveTime <= starttime || saveTime >= endtime) {
                                        continue;
                                    }
                                    if (value_min > 0) {
                                        value_min = Math.min(value_min, data.getHeartRate());
                                    } else {
                                        value_min = data.getHeartRate();
                                    }
                                    if (value_max > 0) {
                                        value_max = Math.max(value_max, data.getHeartRate());
                                    } else {
                                        value_max = data.getHeartRate();
                                    }
                                }
                            }
                        }

                        // Non-workout entries never show 0 steps or 0 distance; 0 is shown as 1.
                        // Workouts keep their real values.
                        if (steps == 0 && R.string.string_recent_workout != resId_title) {
                            steps = 1;
                        }
                        sub_distance = Integer.toString(distance == 0 && R.string.string_recent_workout != resId_title ? 1
                                : distance);
                        sub_steps = Integer.toString(steps);
                        // Calories are divided by 1000 and printed with no decimals and a trailing
                        // space. Locale.ENGLISH keeps the digits independent of the device locale.
                        sub_cals = String.format(Locale.ENGLISH, "%.0f ", MathUtil.roundTo(calories / 1000.0, 0));

                        Logger.i(TAG, "heartRateMin: " + value_min);
                        Logger.i(TAG, "heartRateMax: " + value_max);
                        String heart_rate_unit = getString(R.string.heart_rate_unit);
                        // Label 4 shows "min-max unit" when the two differ (e.g. "92-140 bpm"
                        // style), or a single value when they are equal or only a maximum exists.
                        if (value_min > 0) {
                            if (value_min != value_max) {
                                wdi.setLabel(4, String.valueOf(value_min) + "-"
                                        + String.valueOf(value_max) + " " + heart_rate_unit);
                            } else {
                                wdi.setLabel(4, String.valueOf(value_max) + " "
                                        + heart_rate_unit);
                            }
                        } else if (value_max > 0) {
                            wdi.setLabel(4, String.valueOf(value_max) + " "
                                    + heart_rate_unit);
                        }

                        Logger.i(TAG, "sport_duration:" + durations);
                        sub_heart_min = Integer.toString(durations);

                        // Only activity rows that passed the sleep checks update these bounds; a
                        // later sleep row uses them to trim its predecessor.
                        last_starttime = starttime;
                        last_endtime = endtime;
                    }

                    if (0 != resId_title) {
                        sub_title = getString(resId_title);
                    }

                    Logger.i(TAG, "otherinfo: " + xinfo3);

                    // wdi is null for skipped cases that did not continue, such as heart rows
                    // without a value or emotion rows without xinfo3.
                    if (null != wdi) {
                        wdi.setLabel(0, sub_title);
                        wdi.setLabel(1, sub_time);
                        wdi.setLabel(2, sub_cals);
                        wdi.setLabel(3, color.toString());
                        wdi.setLabel(6, sub_distance);
                        wdi.setLabel(7, sub_steps);
                        wdi.setLabel(8, sub_heart_min);
                        wdi.setLabel(9, xinfo3);

                        datas.add(wdi);
                    }
                } while (cursor.moveToNext());
            }
        } catch (SQLiteException e) {
            Logger.e(TAG, "queryTimelineTable " + e.toString(), e);
        } finally {
            if (null != cursor) {
                cursor.close();
            }
        }
        Collections.sort(datas);

        return datas;
    }

    /**
     * getActivity() returns null once the fragment is detached, so every query here requires an
     * attached fragment.
     */
    private ContentResolver getResolver() {
        return getActivity().getContentResolver();
    }

    /**
     * Debounces scrolling: each event cancels the pending timer and schedules a new task after 100
     * ms. updateScrollState therefore runs on a timer thread only once scrolling has paused that
     * long.
     */
    RecentScrollView.OnScrollChangedListener scrollListener = new RecentScrollView.OnScrollChangedListener() {
        public Timer timer;
        public TimerTask timerTask;

        @Override
        public void onScrolled(int l, int t, int oldl, int oldt) {
            Logger.d(TAG, "onScrollChanged " + t);
            if (null != timer) {
                timer.cancel();
                timer = null;
            }

            // The task cancels and clears its own timer before updating, so the next scroll event
            // starts from a null timer.
            timerTask = new TimerTask() {
                public void run() {
                    try {
                        timer.cancel();
                        timer.purge();
                        timer = null;

                        timerTask = null;
                        updateScrollState();
                    } catch (NullPointerException npe) {
                    }
                }
            };

            timer = new Timer(TAG + " timer");
            if (timer != null) {
                timer.schedule(timerTask, 100);
            }
        }
    };

    /**
     * Reset by every scroll update and set by fillViews(0) when the top is the newest data. The
     * day tag reads it afterwards.
     */
    private boolean showingToday = false;

    /**
     * Direction 0 renders entries newer than the top of the view, inserting them above.
     */
    private void loadPrevious() {
        synchronized (items) {
            fillViews(0);
        }
    }

    /**
     * Direction 1 renders older entries, appending them below.
     */
    private void loadNext() {
        synchronized (items) {
            fillViews(1);
        }
    }

    /**
     * in Timer Task
     */
    public void updateScrollState() {
        // At the top (scroll 0) newer entries are loaded; at the bottom older ones are. Example:
        // height 800 and content 3000 trigger the bottom load once the scroll offset reaches 2200.
        int up = scrollView.getScrollY();
        int h = scrollView.getHeight();

        int fullHeight = scrollView.getChildAt(0).getMeasuredHeight();
        showingToday = false;
        if (up <= 0) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadPrevious();
                }
            });
        } else if (up + h >= fullHeight) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    loadNext();
                }
            });
        }
        // Update day tag by scrolling
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (true == showingToday) {
                    dayTagTextView.setText(getResources().getString(R.string.today));
                    displayedTimestamp = System.currentTimeMillis();
                } else {
                    dayTagTextView.setText(formatDayLabel(scrollView.getCurrentTimestamp()));
                    displayedTimestamp = scrollView.getCurrentTimestamp();
                }
            }
        });

    }
    /**
     * Returns a single space for 0. Otherwise it compares ISO date strings so that any time today
     * or exactly 86,400,000 ms earlier in calendar terms is labelled today or yesterday; other
     * days get the formatted date.
     */
    private String formatDayLabel(long time) {
        if (time == 0) {
            return " ";
        }

        String dayLabelString = DateTimeUtil.formatDateOnly(getActivity().getApplicationContext(), time);

        String selected_iso_date = DateTimeUtil.formatIsoDate(time);
        String today_iso_date = DateTimeUtil.formatIsoDate(System.currentTimeMillis());
        String yesterday_iso_date = DateTimeUtil.formatIsoDate(System.currentTimeMillis() - 86400000L);

        if (selected_iso_date.equals(today_iso_date)) {
            dayLabelString = getString(R.string.today);
        } else if (selected_iso_date.equals(yesterday_iso_date)) {
            dayLabelString = getString(R.string.yesterday);
        }
        return dayLabelString;
    }

    /**
     * Returns the first index whose start time equals ts exactly, or -1; fillViews treats -1 as a
     * reason to stop.
     */
    private int findIndexByTimestamp(long ts) {
        int top = -1;
        int size = items.size();
        for (int i = 0; i < size; i++) {
            RecentItemLayout.DataItem item = items.get(i);
            if (item.startTime == ts) {
                top = i;
                Logger.i(TAG, "findByTimestamp:" + ts + "@" + i + "," + items.get(i).getLabel(0));
                break;
            }
        }
        return top;
    }

    /**
     * Scans from the end, so among equal start times the highest index wins. It returns -1 when no
     * item matches.
     */
    private int findLastIndexByTimestamp(long ts) {
        int top = -1;
        for (int i = items.size() - 1; i >= 0; i--) {
            RecentItemLayout.DataItem item = items.get(i);
            if (item.startTime == ts) {
                top = i;
                Logger.i(TAG, "findByTimestamp:" + ts + "@" + i + "," + items.get(i).getLabel(0));
                break;
            }
        }
        return top;
    }

    /**
     * Only a non-empty list with fewer than 1000 entries is extended. Direction 0 queries forward
     * from just after the newest item's end; direction 1 queries backward from just before the
     * oldest item's start. Each window holds up to 10 rows. The new items are merged and sorted
     * under the lock, and their count is returned, so 0 means the data has no more in that
     * direction.
     */
    private int loadMoreItems(int dir) {
        int count = 0;
        if (null != items && items.size() > 0 && items.size() < 1000) {
            Logger.d(TAG, "loadNewData dir = " + dir);
            long end;
            long start;
            if (dir == 0) {
                start = items.get(0).endTime + 1;
                // Cleared before the forward query so that queryBoundaryTimestamp can set it again
                // only if this window reaches the newest data.
                reachedLatest = false;
                end = queryBoundaryTimestamp(start, 10, dir);
            } else {
                end = items.get(items.size() - 1).startTime - 1;
                start = queryBoundaryTimestamp(end, 10, dir);
            }
            List<RecentItemLayout.DataItem> l = loadRecentData(start, end);
            synchronized (items) {
                items.addAll(l);
                Collections.sort(items);
            }
            count = l.size();
        }
        return count;
    }

    /**
     * Locates the view's rendered and visible edges in items by start time and renders up to ten
     * more entries past the edge for dir. It clears the scroll view instead when the visible area
     * is not near the rendered edge, or, going down, when 1000 items are loaded.
     */
    private void fillViews(int dir) {
        long T0 = System.currentTimeMillis();
        boolean last = false;
        int itemOffset;
        int itemVisibleTopOffset;
        int itemVisibleBottomOffset;
        int itemTopOffset;
        final int ITEM_SHOW = 10;

        itemVisibleTopOffset = findIndexByTimestamp(scrollView.getCurrentTimestamp());
        itemVisibleBottomOffset = findLastIndexByTimestamp(scrollView.getBottomTimestamp());

        int bottom_beyond_stime = findLastIndexByTimestamp(scrollView.getCurrentVisibleBottomTimestamp());
        itemTopOffset = findIndexByTimestamp(scrollView.getTopTimestamp());

        // If any edge timestamp has no matching item, the view and list are out of step and
        // nothing is rendered.
        if (itemVisibleTopOffset == -1 || itemVisibleBottomOffset == -1 || itemTopOffset == -1) {
            Logger.e(TAG, "scrollTo Offset INLAID");
            return;
        }

        if (dir == 1) {
            // Continues only if the visible bottom is within ten items of the rendered bottom.
            // Example: visible 25 and rendered 30 gives 35 > 30, so it continues.
            if (items.size() < 1000 && bottom_beyond_stime + ITEM_SHOW > itemVisibleBottomOffset) {

            } else {
                scrollView.clearItems();
                return;
            }
        } else if (itemVisibleTopOffset - ITEM_SHOW < itemTopOffset) {

        } else {
            scrollView.clearItems();
            return;
        }
        itemOffset = dir == 0 ? itemTopOffset : itemVisibleBottomOffset;
        // isTop means the rendered edge is already the list's edge, so more data must be queried
        // before anything new can be shown.
        boolean isTop = dir == 0 ? itemOffset <= 0 : itemOffset >= items.size() - 1;
        if (isTop) {
            if (0 == loadMoreItems(dir)) {
                isTop = true;
            } else {
                isTop = false;
            }
        }

        last = isTop;
        if (dir == 0) {
            // Reaching the top with nothing newer means the view shows the newest day.
            showingToday = last;
        }
        Logger.i(TAG, "jdoe add last = " + last + "itemOffset = " + itemOffset + "listSize = " + items.size());
        for (int i = 0; i < ITEM_SHOW; i++) {
            // The index moves before each use, so the edge item is not rendered twice. Example:
            // going up from index 3 renders 2, 1, 0 and stops at -1.
            itemOffset += dir == 0 ? -1 : 1;
            if (itemOffset >= 0 && itemOffset < items.size()) {
                boolean lastOne;
                // The final list entry is flagged when no more data arrived or the 1000-item cap
                // is reached; going up, index 0 is flagged once reachedLatest is set.
                if (itemOffset == items.size() - 1 && (1000 <= items.size() || true == last)) {// end of the calender
                    lastOne = true;
                    Logger.i(TAG, "jdoe add, set mLastone to true");
                } else if (itemOffset == 0 && dir == 0 && reachedLatest) {
                    lastOne = true;
                } else {
                    lastOne = false;
                }
                if (1 == dir) {
                    scrollView.appendItem(items.get(itemOffset), lastOne);
                } else if (dir == 0) {
                    scrollView.insertItem(items.get(itemOffset), lastOne);
                }
            } else {
                Logger.i(TAG, "add view break:" + itemOffset + ",i = " + i);
                break;
            }
        }
        // Updates the first rendered item after an insert above, or position 1 after an append,
        // with whether the data edge was reached.
        scrollView.updateItemAt(dir == 0 ? 0 : 1, isTop);

        Logger.d(TAG, new StringBuilder()
                .append("\nscroll end")
                .append(String.format(
                        "(%d) DIR:%d,\nlast:%d,\nitemOffset:%d,\nitemVisibleTopOffset:%d,\nitemVisibleBottomOffset:%d,\nloadCount:%d,\nitemTopOffset:%d,\nitemBottomOffset:%d\n",
                        System.currentTimeMillis(), dir, last ? 1 : 0, itemOffset, itemVisibleTopOffset, bottom_beyond_stime,
                        ITEM_SHOW, itemTopOffset, itemVisibleBottomOffset))
                .toString());
        Logger.d(TAG, "time:" + (System.currentTimeMillis() - T0));
    }

    /**
     * Opens the date picker at selectedCalendar's date and reloads the timeline around the chosen
     * day on a new thread, then posts message 3 to render it.
     */
    private void showDatePicker() {
        DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog dialog, final int year, final int month, final int day) {
                // Both dates go through nextDayMillis so they compare on the same basis; a future
                // pick resets selectedCalendar to today, where the picker reopens next time.
                int nowYear = todayCalendar.get(Calendar.YEAR);
                int nowMonth = todayCalendar.get(Calendar.MONTH);
                int nowDayOfMonth = todayCalendar.get(Calendar.DAY_OF_MONTH);
                long timestampNow = DateTimeUtil.nextDayMillis(nowYear, nowMonth, nowDayOfMonth);
                long timestampSelect = DateTimeUtil.nextDayMillis(year, month, day);
                if (timestampSelect > timestampNow) {
                    selectedCalendar.set(nowYear, nowMonth, nowDayOfMonth, 0, 0, 0);
                } else {
                    selectedCalendar.set(year, month, day, 0, 0, 0);
                }

                Logger.i(TAG, "year: " + year + " month: " + month + " dayofMonth: " + day);

                if (null == loadingDialog) {
                    loadingDialog = LoadingDialog.show(getActivity());
                }
                loadingDialog.show();
                // Runs independently of isLoading, so it can overlap a reload started by
                // exitEditMode; both replace items under the same lock.
                new Thread() {
                    @Override
                    public void run() {
                        // The window ends at nextDayMillis of the picked date, and
                        // displayedTimestamp is set 86,400,000 ms before it. The start is then the
                        // oldest of up to 20 earlier rows, limited to the 30-day floor.
                        long endTime = DateTimeUtil.nextDayMillis(year, month, day);
                        displayedTimestamp = endTime - 86400000L;
                        long startTime = queryBoundaryTimestamp(endTime, 20, 1);
                        synchronized (items) {
                            clearItems();
                            Logger.i(TAG, "startTime: " + startTime + " endTime: " + endTime);
                            items.addAll(loadRecentData(startTime, endTime));
                            Collections.sort(items);
                        }
                        messageHandler.sendEmptyMessage(3);
                    }
                }.start();

            }
        }, selectedCalendar.get(Calendar.YEAR), selectedCalendar.get(Calendar.MONTH), selectedCalendar.get(Calendar.DAY_OF_MONTH))
                .show(getFragmentManager(), "datePicker");
    }

    /**
     * Recycles and removes all loaded items.
     */
    private void clearItems() {
        // Calls recycle() on every item, matching the obtain() calls in loadRecentData, so no item
        // may be used after this.
        if (null != items) {
            for (RecentItemLayout.DataItem item : items) {
                item.recycle();
            }
            items.clear();
        }
    }

    /**
     * Runs on the main looper. Message 1 renders the newest items, 2 loads more or reloads, 3
     * renders a picked date, and 4 shows the loading dialog. Messages that arrive while the
     * fragment is not added are only logged.
     */
    class TimelineHandler extends Handler {
        TimelineHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            Logger.d(TAG, "handleMessage " + msg.what);
            if (isAdded()) {
                try {
                    switch (msg.what) {
                        // Rebuilds the view from the first 20 items at the top. The list counts as
                        // complete when it all fits: 35 items show 20 with the flag false, while
                        // 12 show all 12 with it true.
                        case 1:
                            RecentTimeLineLayout recentTimeLineLayout = (RecentTimeLineLayout) scrollView.getChildAt(0);
                            recentTimeLineLayout.removeAllViews();
                            if (null != items) {
                                int size = items.size();
                                int from = 0;
                                int to = size > 20 ? 20 : size;
                                Logger.i(TAG, "addView from " + from + "  to " + to + ", size=" + size);
                                synchronized (items) {
                                    recentTimeLineLayout.addItemsToTop(items.subList(from, to), true, to == size);
                                }
                                // The scroll listener is installed only after content exists, so
                                // scroll-triggered loads never run against an empty view.
                                scrollView.setOnListenScrollChanged(scrollListener);
                                dayTagTextView.setText(getString(R.string.today));
                                displayedTimestamp = System.currentTimeMillis();
                            }
                            hideLoadingDialog();
                            break;
                        case 2:
                            // An empty list starts a full reload; otherwise, when the view is
                            // scrolled to the top, newer entries are rendered.
                            if (null != scrollView) {
                                if (null != items && items.size() == 0) {
                                    exitEditMode();
                                } else if (scrollView.getScrollY() <= 0) {
                                    loadPrevious();
                                }
                            }
                            break;
                        // Renders the picked date's first 20 items from the top, scrolls to 0 and
                        // labels the tag with the first item's day.
                        case 3:
                            RecentTimeLineLayout timeLineLayout = (RecentTimeLineLayout) scrollView.getChildAt(0);
                            if (null != items) {
                                int size = items.size();
                                int from = 0;
                                int to = size > 20 ? 20 : size;
                                Logger.i(TAG, from + "," + to + "," + size);
                                timeLineLayout.removeAllViews();
                                if (items.size() > 0) {
                                    synchronized (items) {
                                        timeLineLayout.addItemsToBottom(items.subList(from, to), false, to == size);
                                    }
                                    scrollView.setOnListenScrollChanged(scrollListener);
                                    scrollView.scrollTo(0, 0);
                                    dayTagTextView.setText(formatDayLabel(items.get(0).startTime));
                                } else {
                                    // With no items the listener is removed, so scrolling cannot
                                    // trigger loads, and the tag shows the picked day instead.
                                    scrollView.setOnListenScrollChanged(null);
                                    scrollView.scrollTo(0, 0);
                                    dayTagTextView.setText(formatDayLabel(displayedTimestamp));
                                }
                                hideLoadingDialog();
                            }
                            break;
                        case 4:
                            showLoadingDialog();
                            break;
                        default:
                            break;
                    }
                    // Any exception from rendering is caught and logged, so one failed message
                    // does not stop the looper.
                    super.handleMessage(msg);
                } catch (Exception e) {
                    Logger.e(TAG, "" + e.toString(), e);
                }
                Logger.d(TAG, "handleMessage end " + msg.what);
            } else {
                Logger.e(TAG, "handleMessage " + msg.what + " not added ");
            }
        }
    }

    /**
     * Enables exitEditMode reloads and the loading dialog; it must be called before a reload can
     * start.
     */
    public void markShown() {
        this.shown = true;
    }

    /**
     * clear resource
     */
    @Override
    public void refreshData() {
        // Clearing the flag first makes exitEditMode refuse to reload until markShown is called
        // again. The views are removed before the items they show are recycled.
        this.shown = false;
        try {
            if (null != scrollView) {
                RecentTimeLineLayout timeLineLayout = (RecentTimeLineLayout) scrollView.getChildAt(0);
                timeLineLayout.removeAllViews();
            }
            clearItems();
        } catch (Exception e) {
            Logger.e(TAG, "" + e.toString(), e);
        }
    }
}
