/*
 * Shows heart-rate history for one time window: a horizontally scrolling chart of per-slot highest
 * and lowest readings, min and max labels, and a list of single readings and summary records
 * grouped under hour titles, with multi-select deletion. exitEditMode starts a background thread
 * that, holding lock, calls loadHeartRateSeries to read health rows through the SportSummary
 * instance and bucket them into slots, then updateHistoryValue to turn the sorted items into list
 * rows, and finally posts view choice, chart drawing, scrolling and label updates to the main
 * handler. A content observer on the heart-rate table and setTimeTag both start that reload, but
 * only while showing is set by onShow. MainHandler handles the codes for entering multi-select,
 * redrawing the action bar and jumping the list to a touched chart slot, and list updates wait in
 * pendingApply until the fragment is resumed and visible.
 */
package com.obdarel.wearable.ui.dashboard;

import android.app.Fragment;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.format.Time;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.common.ThreadPools;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.CloudUserHealthRequest;
import com.obdarel.wearable.smartband2.cloud.health.CloudUserHealthInfo;
import com.obdarel.wearable.smartband2.cloud.health.CloudUserHealthSummaryInfo;
import com.obdarel.wearable.smartband2.cloud.provider.CloudProviderContract;
import com.obdarel.wearable.smartband2.sync.SportSummary;
import com.obdarel.wearable.smartband2.sync.SyncKeys;
import com.obdarel.wearable.smartband2.ui.view.HeartRateHistoryChart;
import com.obdarel.wearable.smartband2.ui.view.HeartRateHorizontalScrollView;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.ui.activitys.MoveActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class HeartRateHistoryFragment extends Fragment implements HistoryCallback {

    private static final String TAG = "HRFragment";

    /**
     * Message codes handled by MainHandler; the handler that receives them is passed to the chart
     * view and to every list adapter built here.
     */
    private static final int SHOW_ACTION_BAR = 1088;

    private static final int DELETE_ACTION_BAR = 1089;

    private static final int ADD_HISTORY_RECORD = 1090;

    private View mainView;

    private LinearLayout noRecordView;

    private ImageView noDataImage;

    /**
     * Width in pixels of the default display, the basis of the chart column width: one eighth of
     * it after removing the left padding on both sides.
     */
    private int screenWidth; // screen width

    private HeartRateHorizontalScrollView scrollView;

    private LinearLayout chartContainer;

    private HeartRateHistoryChart chartView;

    private TextView minBpmView;

    private TextView maxBpmView;

    private LinearLayout historyView;

    /**
     * 0 means the no-data view is shown, 1 the chart dashboard and 2 the history list; set by
     * setHistoryVisible and showNoRecordView and read through getViewState.
     */
    private int viewState;

    private RelativeLayout actionBar;

    private ImageButton backButton;

    private TextView titleView;

    private ImageButton deleteButton;

    private ListView listView;

    private HeartRateHistoryAdapter adapter;

    private TextView emptyView;

    /**
     * Rows behind the list adapter, newest first: title rows carry the hour start in
     * KEY_DATE_TITLE and empty strings in the text keys, record rows carry 0 there plus their
     * times, values as strings, row id and KEY_IS_SINGLE as "true" or "false".
     */
    private ArrayList<HashMap<String, Object>> heartRateList;

    /**
     * Rows ticked for deletion; static like multiChoice, so one set is shared by every instance of
     * this fragment and is reachable from the package.
     */
    protected static ArrayList<HashMap<String, Object>> selectedItems;

    /**
     * True while the list is in multi-select mode; each adapter receives it when built, so
     * changing it means building a new adapter.
     */
    protected static boolean multiChoice = false;

    /**
     * First visible list position, recorded when scrolling stops or a title is jumped to, and
     * restored after the adapter is replaced.
     */
    private int listPosition;

    /**
     * Index of the time window within the current scale, passed to timeScale to get the window
     * bounds, slot count and slot length.
     */
    private int currentItem;

    private DashboardFragment.TimeType timeScale = DashboardFragment.TimeType.DAY;

    /**
     * Set by onShow and cleared by refreshData; exitEditMode does nothing while it is false.
     */
    private boolean showing;

    /**
     * Whether the history list is currently shown in place of the dashboard.
     */
    private boolean displayed;

    private Handler handler;

    /**
     * The latest reload thread; an older thread that finds it replaced returns without loading.
     */
    private Thread updateThread;

    /**
     * Held by each reload thread for its whole load, so two loads never run at once.
     */
    private Object lock = new Object();

    private SportSummary dataManager;

    /**
     * Chart records for the current window, one per slot, written by the reload thread and read on
     * the main thread by drawChart, moveToOriginPosition and updateBpmLabels.
     */
    private List<SportSummary.SportRecord> seriesList;

    /**
     * Rows built by the last updateHistoryValue call, kept until they can be applied to the list.
     */
    private ArrayList<HashMap<String, Object>> historyValueList;

    /**
     * Single readings and summary records of the current window, sorted newest first.
     */
    private List<HistoryItem> historyItems;

    /**
     * True between onResume and onPause; list updates are deferred while it is false.
     */
    private boolean resumed = false;

    /**
     * Posted on the main handler each time setHistoryVisible switches views.
     */
    private Runnable pendingRunnable;

    /**
     * The list-update runnable that last found the fragment hidden or paused; posted again from
     * onResume and onHiddenChanged, and cleared once it applies.
     */
    private Runnable pendingApply;

    @Override
    public void onResume() {
        super.onResume();
        // Marks the fragment resumed and replays a deferred list update, which checks visibility
        // again and may defer itself once more.
        resumed = true;
        if (pendingApply != null && handler != null) {
            handler.post(pendingApply);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // Replays a deferred list update as soon as the fragment becomes visible again.
        if (!hidden && pendingApply != null && handler != null) {
            handler.post(pendingApply);
        }
    }

    @Override
    public void onPause() {
        // From here list updates wait in pendingApply until the next onResume.
        resumed = false;
        super.onPause();
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Observing starts only once the view exists, because a table change starts a reload that
        // touches the views.
        registerObserver();
    }

    @Override
    public void onDestroyView() {
        // Stops observing before the views are released.
        unregisterObserver();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        unregisterObserver();
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView:   " + savedInstanceState);
        // Inflates the layout, finds the views, creates the handler and the chart view, wires the
        // back and delete buttons, sets up the list and starts a first reload.
        View view = inflater.inflate(R.layout.activity_heart_history2, null);

        // init params
        DisplayMetrics dm = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Only the width is kept; it sets the chart column width used for sizing and for scroll
        // snapping.
        screenWidth = dm.widthPixels;

        // Created here on the main thread, so its messages and posted runnables run on the UI
        // thread.
        handler = new MainHandler();
        // get the data manager
        dataManager = SportSummary.getInstance(getActivity().getApplicationContext());

        minBpmView = (TextView) view.findViewById(R.id.min_bpm_value);
        maxBpmView = (TextView) view.findViewById(R.id.max_bpm_value);

        chartContainer = (LinearLayout) view.findViewById(R.id.heart_rate_history_scroll_layout);

        // The chart is built in code and is only put into chartContainer by drawChart.
        chartView = new HeartRateHistoryChart(getActivity(), handler);

        scrollView = (HeartRateHorizontalScrollView) view.findViewById(R.id.heart_rate_history_scroll_view);

        // Runnable handed to the scroll view under setScrollEnd; it calls justifyScroll so the
        // scroll lands on a column.
        scrollView.setScrollEnd(new Runnable() {
            @Override
            public void run() {
                justifyScroll();
            }
        });

        historyView = (LinearLayout) view.findViewById(R.id.heart_rate_history_view);

        actionBar = (RelativeLayout) view.findViewById(R.id.heart_rate_history_action_bar);
        backButton = (ImageButton) view.findViewById(R.id.heart_rate_history_back_button);
        titleView = (TextView) view.findViewById(R.id.heart_rate_history);
        deleteButton = (ImageButton) view.findViewById(R.id.heart_rate_history_delete);
        listView = (ListView) view.findViewById(R.id.heart_rate_history_list);
        emptyView = (TextView) view.findViewById(R.id.heart_rate_history_list_empty);
        mainView = view.findViewById(R.id.main_view);
        noRecordView = (LinearLayout) view.findViewById(R.id.no_record_view);
        noDataImage = (ImageView)view.findViewById(R.id.heart_rate_no_data_today);

        // Back handling is left to the hosting activity, which must be a MoveActivity or the cast
        // throws.
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "BACK:isMulChoice:" + multiChoice);
                ((MoveActivity)getActivity()).handleBackPress();
            }
        });

        // Leaves multi-select, removes the ticked rows, drops title rows left with nothing under
        // them, rebuilds the adapter, and then deletes each ticked record both through a cloud
        // request and from the local tables.
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.d(TAG, "delete:" + selectedItems.size());
                Log.d(TAG, "mHeartRateList;" + heartRateList.size());
                multiChoice = false;
                updateActionBar(false);

                heartRateList.removeAll(selectedItems);

                // delete date title
                ArrayList<HashMap<String, Object>> tempList = new ArrayList<HashMap<String, Object>>();
                int size = heartRateList.size();
                // A title is dropped when the next row is also a title or when it is the last row.
                // Example: after removal [T10, T9, r, T8] loses T10 and T8 and keeps T9 with its
                // record r.
                for (int i = 0; i < size; i++) {
                    if ((Long) heartRateList.get(i).get("KEY_DATE_TITLE") != 0) {
                        if (i + 1 < size
                                && (Long) heartRateList.get(i + 1).get("KEY_DATE_TITLE") != 0
                            || i + 1 == size) {
                            tempList.add(heartRateList.get(i));
                            continue;
                        }
                    }
                }
                Log.d(TAG, "tempList:" + tempList.size());
                heartRateList.removeAll(tempList);
                Log.d(TAG, "mHeartRateList:" + heartRateList.size());

                // Shows the empty text instead of the list when no rows are left.
                if (heartRateList != null && heartRateList.size() > 0) {
                    listView.setVisibility(View.VISIBLE);
                    emptyView.setVisibility(View.INVISIBLE);
                } else {
                    listView.setVisibility(View.INVISIBLE);
                    emptyView.setVisibility(View.VISIBLE);
                }
                // A new adapter is needed because multiChoice was just turned off and the adapter
                // takes it when built.
                adapter = new HeartRateHistoryAdapter(handler, getActivity(), heartRateList, multiChoice);
                listView.setAdapter(adapter);

                try {
                    for (int i = 0; i < selectedItems.size(); i++) {
                        try {
                        // A row whose KEY_ID is not a number, such as a title row with an empty
                        // id, throws here and lands in the catch below.
                        long id = Long.parseLong((String) selectedItems.get(i).get("KEY_ID"));
                        // KEY_IS_SINGLE holds the string form of the item's isSingle flag, set in
                        // updateHistoryValue.
                        boolean isFromSingle = selectedItems.get(i).get("KEY_IS_SINGLE").equals("true");
                        long startTime = (Long) selectedItems.get(i).get("KEY_DATE");
                        long endTime = (Long) selectedItems.get(i).get("KEY_DATE_END");

                        // A single reading is removed in the cloud by its start time and locally
                        // by its row id.
                        if (isFromSingle) {
                            CloudUserHealthRequest.deleteSingleHeartBeatInfo(handler, getActivity(),
                                    startTime);
                            boolean ret = CloudUserHealthInfo.deleteById(getActivity()
                                    .getContentResolver(), id);

                            Log.d(TAG, "del:id:" + id);
                            Log.d(TAG, "del:isFromSingle:" + isFromSingle);
                            Log.d(TAG, "del:" + ret);
                        } else {
                            // A summary is removed from the cloud and from the local summary
                            // table, then the continuous readings inside its start-to-end span are
                            // removed from the cloud and from the local health table too.
                            CloudUserHealthRequest.deleteHeartSummaryInfo(handler, getActivity(),
                                    startTime);
                            boolean ret = CloudUserHealthSummaryInfo.deleteById(getActivity()
                                            .getContentResolver(), id);

                            Log.d(TAG, "del:id:" + id);
                            Log.d(TAG, "del:isFromSingle:" + isFromSingle);
                            Log.d(TAG, "del:" + ret);

                            CloudUserHealthRequest.deleteSectionHeartBeatInfo(handler,
                                    getActivity(),
                                    startTime, endTime);
                            deleteContinuousRecords(startTime, endTime);
                        }
                        } catch (Exception e) {
                            Log.d(TAG, "del Exception:" + e);
                            exitEditMode();
                        }
                    }
                    // Reached after every selected item was tried; an item whose deletion threw is
                    // logged and the list is loaded again.
                    selectedItems.clear();
                } catch (Exception e) {
                    Log.d(TAG, "del Exception:" + e);
                }
            }
        });

        // Sets up empty lists and the adapter before the first reload fills them.
        initAdapter();

        // Starts the first reload; it only runs if onShow was called before the view was created.
        exitEditMode();

        return view;
    }

    private void updateHistoryValue(boolean toFire) {
        // Turns historyItems, newest first, into list rows with a title row before each new hour,
        // then hands them to the UI thread. Example: items at 10:45, 10:05 and 9:30 give title
        // 10:00, 10:45, 10:05, title 9:00, 9:30. The toFire flag is only logged.
        Log.d(TAG, "updateHistoryValue:   " + toFire);
        ArrayList<HashMap<String, Object>> rows = new ArrayList<HashMap<String, Object>>();

        if (historyItems != null && historyItems.size() > 0) {

            // Starting from 0 gives the first item a title unless it falls in the same local hour
            // as timestamp 0.
            long lastTimestamp = 0;
            for (HistoryItem item : historyItems) {

                Time historyTime = new Time();
                Time lastTime = new Time();
                historyTime.set(item.timestamp);
                lastTime.set(lastTimestamp);

                // A new title is needed whenever year, month, day or hour differs from the
                // previous item.
                if (lastTime.year != historyTime.year
                    || lastTime.month != historyTime.month
                    || lastTime.monthDay != historyTime.monthDay
                    || lastTime.hour != historyTime.hour) {

                    // The title time is the start of the item's hour in local time.
                    historyTime.second = 0;
                    historyTime.minute = 0;

                    HashMap<String, Object> map1 = new HashMap<String, Object>();
                    map1.put("KEY_DATE_TITLE", historyTime.toMillis(true));
                    map1.put("KEY_DATE", (long) 0);
                    map1.put("KEY_DATE_END", (long) 0);
                    map1.put("KEY_VALUE", "");
                    map1.put("KEY_VALUE_MAX", "");
                    map1.put("KEY_VALUE_MIN", "");
                    map1.put("KEY_VALUE_AVG", "");
                    map1.put("KEY_ID", "");
                    map1.put("KEY_IS_SINGLE", "");

                    Log.d(TAG, "updateHistoryValue:  title " + DateTimeUtil.formatDateWithTime(getActivity(), historyTime.toMillis(true)));

                    rows.add(map1);

                }

                HashMap<String, Object> map1 = new HashMap<String, Object>();
                map1.put("KEY_DATE_TITLE", (long) 0);
                map1.put("KEY_DATE", item.timestamp);
                map1.put("KEY_DATE_END", item.endTime);
                map1.put("KEY_VALUE", Integer.toString(item.value));
                map1.put("KEY_VALUE_MAX", Integer.toString(item.maxValue));
                map1.put("KEY_VALUE_MIN", Integer.toString(item.minValue));
                map1.put("KEY_VALUE_AVG", Integer.toString(item.avgValue));
                map1.put("KEY_ID", String.valueOf(item.recordId));
                map1.put("KEY_IS_SINGLE", String.valueOf(item.isSingle));

                rows.add(map1);

                lastTimestamp = item.timestamp;
                Log.d(TAG, "updateHistoryValue:  KEY_VALUE " + item.value);
                Log.d(TAG, "updateHistoryValue:  KEY_VALUE_MAX " + item.maxValue);

                // Stops at 1000 rows, title rows included; since items run newest first, the
                // oldest items of a busy window are left out.
                if (rows.size() >= 1000) {
                    break;
                }
            }
        }
        historyValueList = rows;

        // List views may only be touched on the UI thread, and this method runs on the reload
        // thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // While the fragment is hidden or paused the rows stay in historyValueList and the
                // list keeps its old content until it is resumed or shown again.
                if (listView != null && isVisible() && resumed
                        && historyValueList != null) {
                    if (heartRateList == null) {
                        heartRateList = new ArrayList<HashMap<String, Object>>();
                    }
                    // Old ticks refer to rows being replaced, so they are cleared together with
                    // the list.
                    selectedItems.clear();
                    heartRateList.clear();
                    if (historyValueList.size() > 0) {
                        listView.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.INVISIBLE);
                    } else {
                        listView.setVisibility(View.INVISIBLE);
                        emptyView.setVisibility(View.VISIBLE);
                    }
                    heartRateList.addAll(historyValueList);
                    HeartRateHistoryAdapter.clearSelection();
                    updateActionBar(multiChoice);
                    ((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
                    pendingApply = null;
                } else {
                    // Keeps this runnable so onResume or onHiddenChanged can run it again; it then
                    // reads the newest historyValueList.
                    pendingApply = this;
                }
            }
        });
    }

    public void setHistoryVisible(boolean visible) {
        // Switches between the history list and the dashboard, which is the chart view when there
        // are history items and the no-data view otherwise; nothing happens when visible already
        // matches displayed, and each real switch posts pendingRunnable.
        if (visible != displayed) {
            if (visible) {
                viewState = 2; // 2:show Dashboard History
                historyView.setVisibility(View.VISIBLE);
                mainView.setVisibility(View.INVISIBLE);
                noRecordView.setVisibility(View.INVISIBLE);
            } else {
                if(null != historyItems && historyItems.size() > 0) {
                    viewState = 1; // 1:show Dashboard With Data
                    historyView.setVisibility(View.INVISIBLE);
                    mainView.setVisibility(View.VISIBLE);
                    noRecordView.setVisibility(View.INVISIBLE);
                }else {
                    viewState = 0; // 0:show Dashboard No Data
                    historyView.setVisibility(View.INVISIBLE);
                    mainView.setVisibility(View.INVISIBLE);
                    noRecordView.setVisibility(View.VISIBLE);
                    updateNoDataImage();
                }
            }
            if (pendingRunnable != null && handler != null) {
                handler.post(pendingRunnable);
            }
            displayed = visible;
        }
    }

    private void showNoRecordView(){
        // After a reload, picks the chart view or the no-data view from whether any history items
        // were found, but leaves the screen alone while the history list is shown.
        Log.d(TAG, "showNoRecordView");
        if(!isHistoryVisible()){
            if(null != historyItems && historyItems.size() > 0){
                Log.d(TAG, "showNoRecordView,DATA");
                viewState = 1; // 1:show Dashboard With Data
                historyView.setVisibility(View.INVISIBLE);
                mainView.setVisibility(View.VISIBLE);
                noRecordView.setVisibility(View.INVISIBLE);
            }else{
                Log.d(TAG, "showNoRecordView,NO DATA");
                viewState = 0; // 0:show Dashboard No Data
                historyView.setVisibility(View.INVISIBLE);
                mainView.setVisibility(View.INVISIBLE);
                noRecordView.setVisibility(View.VISIBLE);
                updateNoDataImage();
            }
        }
    }

    public void updateNoDataImage(){
        // Chooses the no-data picture by the watch type from BleStateManager; types other than 1
        // and 2 keep the current picture.
        if(2 == BleStateManager.getInstance().getCurrentWatchType()){
            noDataImage.setImageResource(R.drawable.heart_rate_no_data_today);
        }else if(1 == BleStateManager.getInstance().getCurrentWatchType()){
            noDataImage.setImageResource(R.drawable.heart_rate_no_data_today_smartband2);
        }
    }

    public int getViewState(){
        return viewState;
    }

    private void initAdapter() {
        // Resets multi-select with new empty row and selection lists and an adapter over them, and
        // records the first visible row each time scrolling stops.
        multiChoice = false;
        heartRateList = new ArrayList<HashMap<String, Object>>();
        selectedItems = new ArrayList<HashMap<String, Object>>();
        adapter = new HeartRateHistoryAdapter(handler, getActivity(), heartRateList, multiChoice);
        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    listPosition = listView.getFirstVisiblePosition();
                    Log.d(TAG, "mListViewPos:" + listPosition);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {
            }
        });
    }

    private void updateActionBar(boolean show) {
        // In multi-select the bar takes the choose colour, shows the number of ticked rows as its
        // title and a delete button that is greyed and disabled at zero; otherwise it takes the
        // plain colour and heart-rate title and hides delete.
        if (true == show) {
            actionBar.setBackgroundColor(getResources().getColor(
                    R.color.heart_rate_action_bar_choose_bg));
            titleView.setText(String.valueOf(selectedItems.size()));
            deleteButton.setVisibility(View.VISIBLE);
            if (selectedItems.size() == 0) {
                deleteButton.setImageResource(R.drawable.trash2);
                deleteButton.setEnabled(false);
            } else {
                deleteButton.setImageResource(R.drawable.trash4);
                deleteButton.setEnabled(true);
            }
        } else {
            actionBar.setBackgroundColor(getResources().getColor(R.color.heart_rate_action_bar_bg));
            titleView.setText(R.string.heart_rate_name);
            deleteButton.setVisibility(View.INVISIBLE);
        }
    }

    public void exitMultiChoice() {
        // Clears ticks and rebuilds the adapter in single mode, then returns to the saved position
        // if it still lies inside the list.
        multiChoice = false;
        selectedItems.clear();
        updateActionBar(false);
        adapter = new HeartRateHistoryAdapter(handler, getActivity(), heartRateList, multiChoice);
        listView.setAdapter(adapter);
        if (listPosition >= 0 && listPosition < heartRateList.size()) {
            listView.setSelection(listPosition);
        }
    }

    public boolean handleBackPressed() {
        // Returns true only when the history list was shown and has been switched back to the
        // dashboard; otherwise the caller handles back itself.
        boolean handled = false;
        if (isHistoryVisible()) {
            setHistoryVisible(false);
            handled = true;
        }

        return handled;
    }

    public boolean isMultiChoice() {
        return multiChoice;
    }

    public int getHighlightColor() {
        return Color.argb(255, 255, 44, 109);
    }

    public void justifyScroll() {
        // After 10 ms, snaps the chart scroll to the nearest column and tells the chart the
        // selected position. If the column width were 120, a scroll of 170 gives mod 1 with
        // distances 50 and 70 and snaps to 120, while 190 gives distances 70 and 50 and snaps to
        // 240.
        Logger.debug("morgan", "onJustify");
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                float average = (screenWidth - HeartRateHistoryChart.leftPadding * 2) / 8f;
                int scrollX = scrollView.getScrollX();
                int mod = (int) (scrollX / average);

                // snap to the nearer of the two neighbouring columns
                if (Math.abs((int) (mod * average) - scrollX) >= Math
                        .abs((int) ((mod + 1) * average) - scrollX)) {
                    // On a tie the later column wins, because the test uses >=.
                    mod++;
                }
                Logger.debug(TAG, "currentItem = " + mod);
                scrollView.scrollTo((int) (mod * average), 0);

                chartView.setSelectedPosition(scrollView.getScrollX());

            }
        }, 10);

    }

    public boolean isHistoryVisible() {
        return displayed;
    }

    public void setPendingRunnable(Runnable r) {
        // The runnable is posted by setHistoryVisible on every switch; passing null stops that.
        pendingRunnable = r;
    }

    /**
     * Handles, on the main thread, the codes sent through the handler that the chart view and the
     * list adapters are given.
     */
    class MainHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case SHOW_ACTION_BAR:
                    // Enters multi-select: the adapter is rebuilt with multiChoice on and the list
                    // kept at its saved position.
                    multiChoice = true;
                    updateActionBar(true);
                    adapter = new HeartRateHistoryAdapter(handler, getActivity(), heartRateList, multiChoice);
                    listView.setAdapter(adapter);
                    if (listPosition >= 0 && listPosition < heartRateList.size()) {
                        listView.setSelection(listPosition);
                    }
                    break;
                case DELETE_ACTION_BAR:
                    // Only redraws the action bar, so its count and delete button follow
                    // selectedItems.
                    updateActionBar(true);
                    break;

                case ADD_HISTORY_RECORD:
                    // Shows the history list and scrolls it to the hour title that covers the
                    // touched chart slot.
                    setHistoryVisible(true); // show the history
                    Logger.debug(TAG, "---mHeartRateList :---" + heartRateList.size());

                    if (msg.getData() != null) {
                        int touchPosition = msg.getData().getInt("KEY_TOUCH_POSITION");

                        Logger.debug(TAG, "---mTimeTag :---" + timeScale.toString());
                        // The touched slot position from the message becomes that slot's start
                        // time under the current scale and window.
                        long touchTimestamp = timeScale.startOfSlot(currentItem, touchPosition);
                        if (heartRateList != null && heartRateList.size() > 0) {
                            Long title = (long) 0;
                            // Walks from the end, where the oldest hours are, with title holding
                            // the previous, older title; a title row is chosen when the touch time
                            // is after that older title and at or before its own. Example: titles
                            // 9:00 then 10:00 from the end and a touch at 9:30: 9:00 fails and
                            // becomes title, 10:00 matches, so the 10:00 title row is selected.
                            // With no match the list stays where it is.
                            for (int i = heartRateList.size() - 1; i >= 0; i--) {

                                if ((Long) heartRateList.get(i).get("KEY_DATE_TITLE") != 0) {

                                    if (touchTimestamp > title
                                            && touchTimestamp <= (Long) heartRateList.get(i)
                                                    .get("KEY_DATE_TITLE")) {

                                        Log.d(TAG, "touchTime:" + touchTimestamp);
                                        Log.d(TAG, "touchTime:"
                                                + DateTimeUtil.formatFileStamp(touchTimestamp));
                                        Log.d(TAG, "title:"
                                                + (Long) heartRateList.get(i)
                                                        .get("KEY_DATE_TITLE"));
                                        Log.d(TAG, "title:"
                                                + DateTimeUtil.formatFileStamp((Long) heartRateList
                                                        .get(i).get("KEY_DATE_TITLE")));

                                        Logger.debug(TAG, "---title position :---" + i);
                                        listView.setSelection(i);
                                        listPosition = i;
                                        break;
                                    } else {
                                        title = (Long) heartRateList.get(i).get("KEY_DATE_TITLE");
                                    }

                                }
                            }
                        }
                    }
                    break;
                default:
                    // Unknown codes are only logged.
                    Log.w(TAG, "unknown MainHandler msg " + msg.what);
                    break;
            }
        }

    }

    public void onShow() {
        // Allows reloads; it must come before exitEditMode or setTimeTag for those to take effect.
        showing = true;
    }

    @Override
    public void refreshData() {
        // Only clears showing, so later exitEditMode calls do nothing until onShow is called
        // again.
        showing = false;
    }

    /**
     * Reloads the chart and history list on a background thread while the fragment is shown.
     */
    @Override
    public synchronized void exitEditMode() {
        // The method is synchronized on the fragment, so calls from the main thread and from the
        // observer's scheduler thread start threads one at a time.
        Logger.debug(TAG, "---updateView--- mShow = " + showing);
        if (showing) {
            // isAdded guards getActivity, which returns null when the fragment is detached.
            if (isAdded()) {
                getActivity().sendBroadcast(new Intent(SyncKeys.SPORT_DATA_KEY));
            }
            // A thread still running is interrupted and forgotten; even one waiting for lock later
            // sees it has been replaced and returns.
            if (updateThread != null && updateThread.getState() != Thread.State.TERMINATED) {
                Log.v(TAG, "mUpdateThread[" + updateThread.getId() + "]  getState:" + updateThread.getState());
                updateThread.interrupt();
                updateThread = null;
            }

            Log.v(TAG, "updateView " + currentItem);
            try {
                updateThread = new Thread() {

                    @Override
                    public void run() {
                        final String threadName = "mUpdateThread[" + this.getId() + "] ==>run";
                        Log.v(TAG, threadName);
                        long td = System.currentTimeMillis();
                        try {
                            synchronized (lock) {
                                try {
                                    // An interrupt during either pause ends the thread before it
                                    // loads or posts anything further.
                                    Thread.sleep(10);
                                } catch (InterruptedException e) {
                                    return;
                                }
                                // A newer exitEditMode call has replaced this thread, so its work
                                // would be stale.
                                if ((updateThread == null) || (updateThread.getId() != this.getId()))
                                    return;
                                Logger.debug(TAG, "---get Chart---");

                                Logger.debug(TAG, "---mCurrentItem---" + currentItem);
                                // timeScale gives the start and end of window currentItem.
                                seriesList = loadHeartRateSeries(
                                        timeScale.startOf(currentItem),
                                        timeScale.endOf(currentItem));
                                // Must follow loadHeartRateSeries, which sets the historyItems
                                // that the rows are built from.
                                updateHistoryValue(true);
                                try {
                                    Thread.sleep(100);
                                } catch (InterruptedException e) {
                                    return;
                                }
                                // Posted because these touch views; showNoRecordView uses the
                                // fresh historyItems before the chart is drawn and scrolled, and
                                // the handler runs this post before the label update below.
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            showNoRecordView();
                                            drawChart();
                                            moveToOriginPosition();
                                        } catch (Exception e) {
                                            Logger.error(TAG, "mUpdateTask onPostExecute", e);
                                        }
                                    }

                                });
                                // need to calculate the label of avg and max
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        try {
                                            Logger.debug(TAG, "---hide ProgressBar---");
                                            updateBpmLabels();
                                        } catch (Exception e) {
                                            Logger.error(TAG, "mUpdateTask onPostExecute", e);
                                        }
                                    }

                                });
                            }
                        } catch (Exception ex) {
                            Logger.error(TAG, "mUpdateTask doInBackground", ex);
                        }
                    }
                };
                updateThread.start();
            } catch (Exception ex) {
                Logger.debug(TAG, "" + ex.toString());
                Logger.error(TAG, "", ex);
            }
        }
    }

    private void drawChart() {
        // Puts the chart view back into the container as its only child and sizes it to one column
        // per record plus one, with padding on both sides. If the column were 120 and the padding
        // 60, 24 records give 120 × 25 + 120 = 3120 pixels.
        Logger.debug(TAG, "---drawHearRateHistoryChart---");
        Logger.debug(TAG, "---mSeries.size()---" + seriesList.size());
        // Removing first keeps the chart from being added while it already has a parent, which
        // would throw.
        chartContainer.removeAllViews();
        chartContainer.addView(chartView, 0);

        ViewGroup.LayoutParams params = chartView.getLayoutParams();
        params.width = (int) ((screenWidth - 2 * HeartRateHistoryChart.leftPadding) / 8f
                * (seriesList.size() + 1) + 2 * HeartRateHistoryChart.leftPadding);
        Logger.debug(TAG, "mW = " + screenWidth);
        Logger.debug(TAG, "params.width = " + params.width);
        chartView.setLayoutParams(params);
        if (seriesList != null) {
            chartView.setData(seriesList);
        }
    }

    private void moveToOriginPosition() {
        // Scrolls so the first record with a positive stepCount or calorieCount sits three columns
        // in from the left, then updates the chart's selection; with no such record the index
        // stays 0.
        Logger.debug(TAG, "---moveToOriginPosition---");
        float average = (screenWidth - 2 * HeartRateHistoryChart.leftPadding) / 8f;
        int index = 0;

        for (int i = 0; i < seriesList.size(); i++) {
            if (seriesList.get(i).stepCount > 0 || seriesList.get(i).calorieCount > 0) {
                index = i;
                break;
            }
        }
        Logger.debug(TAG, "---index = ---" + index);

        // The index is clamped: above size − 4 it becomes size − 4, below 3 it becomes 0. With 24
        // records and a column of 120, index 10 scrolls to 7 × 120 = 840, and index 22 becomes 20
        // and scrolls to 2040.
        if (index > seriesList.size() - 4) {
            index = seriesList.size() - 4;
        } else if (index < 3)
            index = 0;

        Logger.debug(TAG, "---reset index = ---" + index);
        scrollView.scrollTo((int) ((index - 3) * average), 0);
        chartView.setSelectedPosition(scrollView.getScrollX());
    }

    private void deleteContinuousRecords(long startTime, long endTime) throws SportSummary.SportSummaryException {

        // Deletes locally every health row of type heart_continuity that the data manager returns
        // for the span, holding the same data manager lock that loadHeartRateSeries takes.
        // Exceptions reach the catch in the delete button's loop.
        Logger.debug(TAG, "---getContinuousRateFromSingleRateTable---");
        Logger.debug(TAG, "---startTime :---" + DateTimeUtil.formatFileStamp(startTime));
        Logger.debug(TAG, "---endTime :---" + DateTimeUtil.formatFileStamp(endTime));

        synchronized (dataManager.getLock()) {

            List<CloudUserHealthInfo> list = dataManager.getHealthInfo(getActivity()
                    .getApplicationContext(), startTime, endTime);

            if (list != null && list.size() > 0) {
                Logger.debug(TAG, "getHearRateSummary :" + list.size());

                for (CloudUserHealthInfo entry : list) {
                    if (entry.getType().equalsIgnoreCase("heart_continuity")) {
                        boolean ret = CloudUserHealthInfo.deleteById(getActivity()
                                .getContentResolver(), entry.getRowId());
                        Log.d(TAG, "del:id:" + entry.getRowId());
                        Log.d(TAG, "del:" + ret);
                    }
                }
            }
        }
    }

    /**
     * Builds the chart series for the given time range and refreshes the history items.
     *
     * @throws SportSummary.SportSummaryException
     */
    List<SportSummary.SportRecord> loadHeartRateSeries(long startTime, long endTime) throws SportSummary.SportSummaryException {

        // Reads single readings and summaries for the range under the data manager's lock, stores
        // them in historyItems newest first, and builds one record per slot of the current scale
        // with the highest and lowest positive reading in that slot, their times, a label and an
        // end flag. It runs on the reload thread.
        Logger.debug(TAG, "---getHeartRateSeries---");
        Logger.debug(TAG, "---startTime :---" + DateTimeUtil.formatFileStamp(startTime));
        Logger.debug(TAG, "---endTime :---" + DateTimeUtil.formatFileStamp(endTime));
        Logger.debug(TAG, "---mTimeTag :---" + timeScale.toString());

        // Read once, so every slot uses the same scale even if setTimeTag changes timeScale
        // meanwhile.
        DashboardFragment.TimeType timeTag = this.timeScale;

        List<SportSummary.SportRecord> series = new ArrayList<SportSummary.SportRecord>();
        List<CloudUserHealthInfo> cloudHealthInfoList = new ArrayList<CloudUserHealthInfo>();
        // Month label resources for the year scale; slot i uses entry i, so a year window can have
        // at most twelve slots.
        final int monthString[] = {R.string.string_predigestion_month1,
                R.string.string_predigestion_month2,
                R.string.string_predigestion_month3,
                R.string.string_predigestion_month4,
                R.string.string_predigestion_month5,
                R.string.string_predigestion_month6,
                R.string.string_predigestion_month7,
                R.string.string_predigestion_month8,
                R.string.string_predigestion_month9,
                R.string.string_predigestion_month10,
                R.string.string_predigestion_month11,
                R.string.string_predigestion_month12
        };

        // Slot count and length come from the scale and the window index; the count fixes how many
        // records are returned.
        int count = timeTag.slotCount(currentItem);
        int countTemp = count;
        Logger.debug(TAG, "---count---" + countTemp);
        long span = timeTag.slotLength(currentItem);
        synchronized (dataManager.getLock()) {
            List<CloudUserHealthInfo> list = dataManager.getHealthInfo(getActivity()
                    .getApplicationContext(),
                    startTime, endTime);

            List<CloudUserHealthSummaryInfo> resultsList = dataManager.getHealthSummary(
                    getActivity().getApplicationContext(), startTime, endTime);

            List<HistoryItem> items = new ArrayList<HistoryItem>();

            if (list != null && list.size() > 0) {
                Logger.debug(TAG, "getHearRateSummary :" + list.size());

                // Only rows typed heartbeat become single items, though every row in list feeds
                // the chart slots below.
                for (CloudUserHealthInfo info : list) {
                    if (info.getType().equalsIgnoreCase("heartbeat")) {
                        HistoryItem item = new HistoryItem(info.getCheckTime(), 0, info.getValue(), 0, 0, 0,
                                info.getRowId(), true);
                        items.add(item);
                    }
                }

                // compareTo puts later timestamps first; sorting again after the summaries are
                // added gives one newest-first list.
                Collections.sort(items);
            }

            if (resultsList != null && resultsList.size() > 0) {
                Logger.debug(TAG, "getHearRateSummaryInfo :" + resultsList.size());

                for (CloudUserHealthSummaryInfo info : resultsList) {
                    HistoryItem item = new HistoryItem(info.getCheckTime(), info.getEndTime(), 0,
                            info.getMaxValue(), info.getMinValue(), info.getAverage(),
                            info.getRowId(), false);
                    items.add(item);
                }

                Collections.sort(items);

            }
            historyItems = items;
            Logger.debug(TAG, "mHistoryItemList :" + historyItems.size());

            // isScanedToDay flips once, at the first slot whose end passes endTime, and that slot
            // alone gets isEndOfCursor true.
            boolean isScanedToDay = false;
            long countTimeStamp = startTime;
            long countTimeStampTemp = startTime;
            int max, min;
            long maxReadTime, minReadTime = 0;
            for (int i = 0; i < countTemp; i++) {
                boolean isEndOfCursor = false;
                if (timeTag.equals(DashboardFragment.TimeType.YEAR)) {
                    // For the year scale a slot is one month: the end moves forward by that
                    // month's days in milliseconds and the start is the end minus the same amount.
                    // If daysInMonth returned 31, the slot would span 31 × 86,400,000 =
                    // 2,678,400,000 ms.
                    countTimeStampTemp = countTimeStampTemp
                            + DateTimeUtil.daysInMonth(6 - currentItem, i) * 24
                            * 60 * 60 * 1000L;

                    countTimeStamp = countTimeStampTemp
                            - DateTimeUtil.daysInMonth(6 - currentItem, i) * 24
                            * 60 * 60 * 1000L;
                }
                if (timeTag.equals(DashboardFragment.TimeType.YEAR)) {
                    if (!isScanedToDay && countTimeStampTemp > endTime) {
                        isScanedToDay = true;
                        isEndOfCursor = true;
                    }
                } else {
                    // Other scales use fixed slots, slot i covering start + i × span up to start +
                    // (i + 1) × span.
                    if (!isScanedToDay && (i + 1) * span + startTime > endTime) {
                        isScanedToDay = true;
                        isEndOfCursor = true;
                    }
                }
                String timeTagString = null;
                if (timeTag.equals(DashboardFragment.TimeType.YEAR)) {
                    timeTagString = getResources().getString(monthString[i]);
                } else if (timeTag.equals(DashboardFragment.TimeType.MONTH)) {
                    long time = i * span + startTime;
                    Date minT = new Date(time);
                    timeTagString = new SimpleDateFormat("d").format(minT);
                } else if (timeTag.equals(DashboardFragment.TimeType.WEEK)) {
                    long time = i * span + startTime;
                    Date minT = new Date(time);
                    timeTagString = new SimpleDateFormat("E").format(minT);
                } else {
                    // Remaining scales are labelled by zero-padded hour: slot 7 gives 07:00 and
                    // slot 14 gives 14:00.
                    if (i < 10) {
                        timeTagString = "0" + String.valueOf(i) + ":00";
                    } else {
                        timeTagString = String.valueOf(i) + ":00";
                    }
                }
                // A reading joins the slot when its time is at or after the slot start and before
                // its end; the scan stops at the first reading after endTime or the slot end, so
                // readings later in list are not checked for this slot.
                if (list != null && list.size() > 0) {
                    if (timeTag.equals(DashboardFragment.TimeType.YEAR)) {
                        for (CloudUserHealthInfo stepCount : list) {
                            if (stepCount.getCheckTime() <= endTime
                                    && stepCount.getCheckTime() <= countTimeStampTemp) {
                                if (i == 0) {
                                    if (stepCount.getCheckTime() >= countTimeStamp
                                            && stepCount.getCheckTime() < countTimeStampTemp) {
                                        cloudHealthInfoList.add(stepCount);
                                    }
                                } else {
                                    if (stepCount.getCheckTime() >= countTimeStamp
                                            && stepCount.getCheckTime() < countTimeStampTemp) {
                                        cloudHealthInfoList.add(stepCount);
                                    }
                                }
                            } else {
                                break;
                            }
                        }
                    } else {
                        for (CloudUserHealthInfo stepCount : list) {
                            if (stepCount.getCheckTime() <= endTime
                                    && stepCount.getCheckTime() <= (i + 1) * span + startTime) {
                                if (stepCount.getCheckTime() >= i * span + startTime
                                        && stepCount.getCheckTime() < (i + 1) * span + startTime) {
                                    cloudHealthInfoList.add(stepCount);
                                }
                            } else {
                                break;
                            }
                        }
                    }
                }

                // Max starts at 0 and min at 999, and only positive values count. Readings 0, 72,
                // 95 and 64 give max 95 and min 64 with their check times; if none is positive min
                // falls back to 0.
                if (cloudHealthInfoList != null && cloudHealthInfoList.size() > 0) {
                    max = 0;
                    min = 999;
                    maxReadTime = 0;
                    minReadTime = 0;
                    for (CloudUserHealthInfo info : cloudHealthInfoList) {
                        int val = info.getValue();
                        if (val > 0) {
                            if (max < val) {
                                max = val;
                                maxReadTime = info.getCheckTime();
                            }
                            if (min > val) {
                                min = val;
                                minReadTime = info.getCheckTime();
                            }
                        }
                    }
                    if (min == 999) {
                        min = 0;
                    }
                    if (timeTag.equals(DashboardFragment.TimeType.WEEK)) {
                        series.add(new SportSummary.SportRecord(max, min, maxReadTime, minReadTime, timeTagString, isEndOfCursor));
                    } else if (timeTag.equals(DashboardFragment.TimeType.YEAR)) {
                        series.add(new SportSummary.SportRecord(max, min, maxReadTime, minReadTime, timeTagString, isEndOfCursor));
                    } else if (timeTag.equals(DashboardFragment.TimeType.DAY)) {
                        series.add(new SportSummary.SportRecord(max, min, maxReadTime, minReadTime, timeTagString, isEndOfCursor));
                    } else {
                        series.add(new SportSummary.SportRecord(max, min, maxReadTime, minReadTime, timeTagString, isEndOfCursor));
                    }
                    Logger.debug(TAG, "max = " + max);
                    Logger.debug(TAG, "min = " + min);
                    Logger.debug(TAG, "maxTime = " + DateTimeUtil.formatFileStamp(maxReadTime));
                    Logger.debug(TAG, "minTime = " + DateTimeUtil.formatFileStamp(minReadTime));
                    Logger.debug(TAG, "timeTag = " + timeTagString);
                } else {
                    // Slots without readings still get a zero record, so the series always has
                    // count entries.
                    if (timeTag.equals(DashboardFragment.TimeType.WEEK)) {
                        series.add(new SportSummary.SportRecord(0, 0, 0, 0, timeTagString, isEndOfCursor));
                    } else if (timeTag.equals(DashboardFragment.TimeType.YEAR)) {
                        series.add(new SportSummary.SportRecord(
                                0, 0, 0, 0, timeTagString, isEndOfCursor));
                    } else if (timeTag.equals(DashboardFragment.TimeType.DAY)) {
                        series.add(new SportSummary.SportRecord(0, 0, 0, 0, timeTagString, isEndOfCursor));
                    } else {
                        series.add(new SportSummary.SportRecord(0, 0, 0, 0, timeTagString, isEndOfCursor));
                    }
                    Logger.debug(TAG, "0,0,0,0,timeTag = " + timeTagString);
                }
                // Emptied for the next slot; for the year scale the next slot starts at this one's
                // end.
                cloudHealthInfoList.clear();
                countTimeStamp = countTimeStampTemp;
            }
        }
        return series;

    }

    /**
     * One list entry: a single reading with isSingle true and only value set, or a summary with
     * isSingle false, an end time and max, min and average; both carry their table row id.
     */
    private class HistoryItem implements Comparable {

        long timestamp;

        long endTime;

        int value;

        int maxValue;

        int minValue;

        int avgValue;

        long recordId;

        boolean isSingle;

        @Override
        public int compareTo(Object another) {
            // With the reversed comparison an item at 2000 sorts before one at 1000, so sorting
            // gives newest first.
            return compareByTime((HistoryItem) another);
        }

        HistoryItem(long timestamp, long endTime, int value, int maxValue, int minValue, int avgValue, long recordId,
                boolean isSingle) {
            this.timestamp = timestamp;
            this.endTime = endTime;
            this.value = value;
            this.maxValue = maxValue;
            this.minValue = minValue;
            this.avgValue = avgValue;
            this.recordId = recordId;
            this.isSingle = isSingle;
        }

        /**
         * compare by current hour item time late is small
         */
        public int compareByTime(HistoryItem another) {
            return Long.compare(another.timestamp, this.timestamp);
        }

    }

    public void updateBpmLabels() {
        // Sets the labels to the highest and lowest rate of the window, taken from chart records
        // whose stepCount and calorieCount are both positive and from summary items, whose value
        // is 0 with positive max and min; single readings have max and min 0 and never count here.
        int maxTemp = 0;
        int minTemp = 999;

        if (null != seriesList && seriesList.size() > 0) {
            for (SportSummary.SportRecord seriesItem : seriesList) {
                // stepCount feeds the maximum and calorieCount the minimum.
                if (seriesItem.stepCount > 0 && seriesItem.calorieCount > 0) {
                    maxTemp = seriesItem.stepCount > maxTemp ? seriesItem.stepCount : maxTemp;
                    minTemp = seriesItem.calorieCount < minTemp ? seriesItem.calorieCount : minTemp;
                }
            }
        }

        if (null != historyItems && historyItems.size() > 0) {
            for (HistoryItem seriesElem : historyItems) {
                Logger.debug(TAG, "hearRateDataItem.value :" + seriesElem.value);
                Logger.debug(TAG, "hearRateDataItem.maxValue :" + seriesElem.maxValue);
                Logger.debug(TAG, "hearRateDataItem.minValue :" + seriesElem.minValue);

                if (seriesElem.value >= 0 && seriesElem.maxValue >= 0 && seriesElem.minValue >= 0
                        && seriesElem.value == 0 && seriesElem.maxValue > 0 && seriesElem.minValue > 0) {
                    maxTemp = seriesElem.maxValue > maxTemp ? seriesElem.maxValue : maxTemp;
                    minTemp = seriesElem.minValue < minTemp ? seriesElem.minValue : minTemp;
                }
            }
        }

        // With no match the minimum stays at its 999 start, so 0 is shown instead; the maximum
        // then shows its start value 0.
        if (minTemp != 999) {
            minBpmView.setText(String.valueOf(minTemp));
        } else {
            minBpmView.setText(String.valueOf(0));
        }
        maxBpmView.setText(String.valueOf(maxTemp));
    }

    private void onTimeTagTypeClick(DashboardFragment.TimeType timeTag) {
        Logger.debug(TAG, "onTimeTagTypeClick ");
        // Changing the scale keeps the currentItem that setTimeTag stored just before.
        if (this.timeScale != timeTag) {
            this.timeScale = timeTag;
        }
        // Reloads even when the scale is unchanged, since setTimeTag also calls here after a
        // window change.
        exitEditMode();
    }

    public void setTimeTag(String timeTagName, int currentItem) {
        // Reloads only when the scale name or the window index differs from the current ones.
        boolean needUpdate = true;
        DashboardFragment.TimeType type;
        if (timeScale.name().equals(timeTagName) && this.currentItem == currentItem) {
            needUpdate = false;
        }
        // valueOf throws IllegalArgumentException for a name that is not a TimeType constant,
        // before currentItem or the scale change.
        type = DashboardFragment.TimeType.valueOf(timeTagName);
        if (needUpdate && type != null) {
            this.currentItem = currentItem;
            onTimeTagTypeClick(type);
        }
    }

    private void registerObserver() {
        // notifyForDescendants is true, so changes to any URI under the heart-rate table reach the
        // observer.
        getActivity().getContentResolver().registerContentObserver(
                CloudProviderContract.HeartRateTable.CONTENT_URI, true, observer);
    }

    private void unregisterObserver() {
        getActivity().getContentResolver().unregisterContentObserver(observer);
    }

    /**
     * One observer object per fragment, so register and unregister pass the same instance.
     */
    private final ContentObserver observer = new HistoryObserver();

    /**
     * Keeps reloads after table changes to at most one per second: onChange schedules refreshTask
     * with a delay, and refreshTask checks the gap again before reloading.
     */
    private class HistoryObserver extends ContentObserver {

        public HistoryObserver() {
            // onChange is delivered through a Handler made on the thread that constructs the
            // fragment, which must have a Looper.
            super(new Handler());

        }

        /**
         * Taken from ThreadPools on the first change and kept for later ones.
         */
        private ScheduledExecutorService scheduler;

        /**
         * elapsedRealtime of the last reload; 0 until the first one.
         */
        long lastChangeTime = 0;

        private Object observerLock = new Object();

        private Runnable refreshTask = new Runnable() {

            @Override
            public void run() {
                synchronized (observerLock) {

                    // Several tasks may be queued for about the same moment; the first to run
                    // reloads and stamps the time, and the rest find less than a second has passed
                    // and do nothing.
                    if (Math.abs(SystemClock.elapsedRealtime() - lastChangeTime) >= 1000) {
                        if (dataManager != null) {
                            dataManager.clearValues();
                        }
                        exitEditMode();
                        lastChangeTime = SystemClock.elapsedRealtime();
                    }
                }
            };

        };

        @Override
        public void onChange(boolean selfChange) {
            synchronized (observerLock) {

                // delay the refresh so that changes arrive at most once per second
                long ms = Math.abs(SystemClock.elapsedRealtime() - lastChangeTime);

                // Example: a last reload 300 ms ago gives a delay of 700 ms, while one more than
                // 1000 ms ago runs at once.
                if (ms > 1000) {
                    ms = 0;
                } else {
                    ms = 1000 - ms;
                }

                if (scheduler == null) {
                    scheduler = ThreadPools.getScheduledExecutor();
                }

                scheduler.schedule(refreshTask, ms, TimeUnit.MILLISECONDS);
            }
        }
    }
}
