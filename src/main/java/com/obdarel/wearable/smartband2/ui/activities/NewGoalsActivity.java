/*
 * Shows the daily goal screen for one summary type: a header with that type's goal, tiles with the
 * other goals, a weekly average and a chart of today's activity segments. onCreate reads the type
 * from the launching intent, and tile clicks change it. Each change posts MSG_REFRESH_UI to
 * updateHandler, whose scheduleUpdate refreshes the text views on the main thread and then runs a
 * Runnable on a shared executor that loads segments into the DashboardSummeryView. The SummaryType
 * enum supplies each type's goal from GoalPrefs with its colour, icon, unit and display id, and
 * the static formatValue turns numbers into display strings. Background runs are serialised on
 * lock, and updateTask marks which run is current.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.obdarel.wearable.common.ThreadPools;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.preference.GoalPrefs;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.profile.UnitSystem;
import com.obdarel.wearable.smartband2.settingssync.SettingsSyncManager;
import com.obdarel.wearable.smartband2.sync.ActivityType;
import com.obdarel.wearable.smartband2.sync.SportSummary;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.LanguageUtil;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.MathUtil;
import com.obdarel.wearable.ui.views.DashboardSummeryView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Views are bound once in bindViews, and refreshViews and the background task use the view fields
 * without null checks, so onCreate must have run before any refresh.
 */
public class NewGoalsActivity extends Activity {

    private static Context appContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("GoalsDebug","----onCreate----");
        super.onCreate(savedInstanceState);
        
        // Static and reassigned on every onCreate, so it refers to the application context.
        // The enum and the data loads read goals and summaries through it.
        appContext = getApplicationContext();

        // The extra must be the exact name of a SummaryType constant; Enum.valueOf throws for any
        // other string, including a missing extra.
        summaryType = SummaryType.valueOf(getIntent().getStringExtra(
                "summary_type_tag"));

        setContentView(R.layout.activity_new_goals);

        
        // When the activity is recreated from saved state, a type chosen earlier by tile clicks is
        // not restored; the screen goes back to STEPS even if the intent named another type.
        if (savedInstanceState != null) {
            summaryType = SummaryType.STEPS;
        }

        // getTargetValue, getWeeklyAverage and loadShapeDraws all dereference sportSummary, so it
        // is loaded here, before onResume posts the first refresh.
        loadSportSummary();
        bindViews();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    private void bindViews() {
        backButton = (ImageView)findViewById(R.id.new_goals_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NewGoalsActivity.this.finish();
            }
        });
        targetValueText = (TextView)findViewById(R.id.target_value_text_view);
        targetUnitText = (TextView)findViewById(R.id.target_unit_text_view);
        
        stepsValueText = (TextView)findViewById(R.id.steps_value);
        stepsUnitText = (TextView)findViewById(R.id.steps_unit);

        caloriesValueText = (TextView)findViewById(R.id.calories_value);
        caloriesUnitText = (TextView)findViewById(R.id.calories_unit);
        
        distanceValueText = (TextView)findViewById(R.id.distance_value);
        distanceUnitText = (TextView)findViewById(R.id.distance_unit);
        durationValueText = (TextView)findViewById(R.id.duration_value);
        durationUnitText = (TextView)findViewById(R.id.duration_unit);

        summaryView = (DashboardSummeryView) findViewById(R.id.dashboard_summery_view);
        
        // One listener serves all four tiles and tells them apart by view id.
        LayoutClickListener ltListener = new LayoutClickListener();
        stepsLayout = (RelativeLayout)findViewById(R.id.steps_value_layout);
        caloriesLayout = (RelativeLayout)findViewById(R.id.calories_value_layout);
        distanceLayout = (RelativeLayout)findViewById(R.id.distance_value_layout);
        durationLayout = (RelativeLayout)findViewById(R.id.duration_value_layout);
        stepsLayout.setOnClickListener(ltListener);
        caloriesLayout.setOnClickListener(ltListener);
        distanceLayout.setOnClickListener(ltListener);
        durationLayout.setOnClickListener(ltListener);

        targetImage = (ImageView)findViewById(R.id.dashboard_target_title_image_view);
        dashboardUnitText = (TextView)findViewById(R.id.dashboard_target_unit_text_view);

        averageValueText = (TextView)findViewById(R.id.average_value);
        averageUnitText = (TextView)findViewById(R.id.average_value_nuit);
        
        reminderSwitch = (Switch)findViewById(R.id.daily_goal_reminder_switch);
        reminderSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                // onResume raises this flag while it pushes the stored value into the switch, so
                // restoring the state does not write it back or start a sync.
                if (suppressListener) {
                    return;
                }
                boolean state = reminderSwitch.isChecked();

                WearableSettings.getInstance(NewGoalsActivity.this)
                        .setDailyGoalReminder(state);
                SettingsSyncManager.getInstance().syncDailyGoalReminder();

            }
        });
        
    }

    @Override
    protected void onResume() {
        Log.i("GoalsDebug","----onResume()----");
        super.onResume();
        // The stored reminder state is reloaded on every resume. The refresh is posted rather than
        // run directly, so it runs after onResume returns.
        suppressListener = true;

        boolean isEnabled = WearableSettings.getInstance(this)
                .isDailyGoalReminder();
        reminderSwitch.setChecked(isEnabled);
        suppressListener = false;
        updateHandler.sendEmptyMessage(MSG_REFRESH_UI);
    }
   
    @Override
    protected void onDestroy() {
        // Dropping queued messages, including pending 500 ms retries, stops new tasks after
        // destroy. Clearing updateTask makes a task still waiting on lock return at its null
        // check, and a task in its sleep return at the identity check.
        updateHandler.removeCallbacksAndMessages(null);
        updateTask = null;
        super.onDestroy();
    }

    private class LayoutClickListener implements View.OnClickListener{

        @Override
        public void onClick(View view) {
            // Each case only changes the selected type and posts a refresh. refreshViews then
            // hides the tapped tile and shows its goal in the header.
            switch (view.getId()) {
            case R.id.steps_value_layout:
                summaryType = SummaryType.STEPS;
                updateHandler.sendEmptyMessage(MSG_REFRESH_UI);
                break;
            case R.id.calories_value_layout:
                summaryType = SummaryType.CALORIES;
                updateHandler.sendEmptyMessage(MSG_REFRESH_UI);
                break;
            case R.id.distance_value_layout:
                summaryType = SummaryType.DISTANCE;
                updateHandler.sendEmptyMessage(MSG_REFRESH_UI);
                break;
            case R.id.duration_value_layout:
                summaryType = SummaryType.DURATION;
                updateHandler.sendEmptyMessage(MSG_REFRESH_UI);
                break;
            default:
                break;
            }
        }
        
    }
   

    /**
     * Ids 2 and 6 split the whole part of value into value / 60 and a two-digit value % 60, so 125
     * gives "2:05". Ids 1, 3 and 4 use the given fraction digits, and a positive value too small
     * to show rounds up to the smallest step: 0.04 with one decimal gives "0.1", 0.004 with two
     * gives "0.01", 0.4 with none gives "1". Other ids show any positive value below 1 as "1".
     * Zero and negatives are formatted as they are.
     */
    public static String formatValue(double value, int decimals, int displayId) {
        String formatSteps = null;
        // Outside Arabic the default-locale formatter is used with a fixed number of fraction
        // digits, so 2.5 with two decimals reads "2.50" with that locale's separators.
        if (!LanguageUtil.isArabic()) {
            try {
                DecimalFormat decimalformat = (DecimalFormat) DecimalFormat
                        .getInstance();
                decimalformat.setGroupingSize(3);
                decimalformat.setMaximumFractionDigits(decimals);
                decimalformat.setMinimumFractionDigits(decimals);

                // sleep and durations over an hour are shown as "x:yy"
                if (displayId == 2
                        || displayId == 6)
                {
                    // The int cast binds before the division, so the fraction is dropped first:
                    // 90.7 becomes 90, then 1 and 30, giving "1:30".
                    int minute = (int) value / 60;
                    int second = (int) value % 60;
                    formatSteps = String.format("%d:%02d", minute, second);
                } else if (displayId == 1
                        || displayId == 3
                        || displayId == 4) {
                    if (decimals == 1) {
                        if (value < 1f / 10f && value > 0) {
                            formatSteps = "0.1";

                        } else {
                            formatSteps = "" + decimalformat.format(value);
                        }

                    } else if (decimals == 2) {
                        if (value < 1f / 100f && value > 0) {
                            formatSteps = "0.01";
                        } else {
                            formatSteps = "" + decimalformat.format(value);
                        }
                    } else {
                        if (value < 1 && value > 0) {
                            formatSteps = "1";
                        } else {
                            formatSteps = "" + decimalformat.format(value);
                        }
                    }

                } else// for other type
                {
                    if (value < 1 && value > 0)
                    {
                        formatSteps = "1";
                    } else {
                        formatSteps = "" + decimalformat.format(value);
                    }
                }
            } catch (NullPointerException e) {
                Logger.warn(
                        "GoalsDebug",
                        "",
                        e);
                // The fallback drops the fraction, so 12.8 shows as "12".
                formatSteps = String.valueOf((int) value);
            }
        } else {
            // These formatters are built once per process, on the first Arabic-locale call.
            // groupingFormat takes the fraction digits passed on each call. They use en-US, so
            // digits print in Western form.
            if (groupingFormat == null || minuteFormat == null) {
                groupingFormat = (DecimalFormat) DecimalFormat
                        .getNumberInstance(new Locale("en", "US"));
                groupingFormat.setGroupingSize(3);
                groupingFormat.setMaximumFractionDigits(decimals);
                groupingFormat.setMinimumFractionDigits(decimals);
                minuteFormat = (DecimalFormat) DecimalFormat
                        .getNumberInstance(new Locale("en", "US"));
                minuteFormat.applyPattern("00");
                oneDecimalFormat = (DecimalFormat) DecimalFormat
                        .getNumberInstance(new Locale("en", "US"));
                oneDecimalFormat.applyPattern("#.#");
                twoDecimalFormat = (DecimalFormat) DecimalFormat
                        .getNumberInstance(new Locale("en", "US"));
                twoDecimalFormat.applyPattern("#.##");
                secondFormat = (DecimalFormat) DecimalFormat
                        .getNumberInstance(new Locale("en", "US"));
                secondFormat.applyPattern("00");
            }
            // The digits are set again on every call because the shared instance keeps whatever
            // the previous call set.
            groupingFormat.setMaximumFractionDigits(decimals);
            groupingFormat.setMinimumFractionDigits(decimals);
            try {
                // sleep and durations over an hour are shown as "x:yy"
                if (displayId == 2
                        || displayId == 6)
                {
                    int minute = (int) value / 60;
                    int second = (int) value % 60;
                    // The left part goes through groupingFormat with this call's fraction digits,
                    // and minuteFormat pads the right part to two digits, so 65 with 0 decimals
                    // gives "1:05".
                    formatSteps = groupingFormat.format(minute) + ":"
                            + minuteFormat.format(second);
                }
                else if (displayId == 1
                        || displayId == 3
                        || displayId == 4) {
                    if (decimals == 1) {
                        if (value < 1f / 10f && value > 0) {
                            formatSteps = "0.1";

                        } else {
                            // Unlike the non-Arabic branch, the "#.#" and "#.##" patterns drop
                            // trailing zeros and grouping, so 2.50 with two decimals gives "2.5"
                            // and 1234.5 gives "1234.5".
                            formatSteps = "" + oneDecimalFormat.format(value);
                        }

                    } else if (decimals == 2) {
                        if (value < 1f / 100f && value > 0) {
                            formatSteps = "0.01";
                        } else {
                            formatSteps = "" + twoDecimalFormat.format(value);
                        }
                    } else {
                        if (value < 1 && value > 0) {
                            formatSteps = "1";
                        } else {
                            formatSteps = "" + groupingFormat.format(value);
                        }
                    }

                } else// for other type
                {
                    if (value < 1 && value > 0)
                    {
                        formatSteps = "1";
                    } else {
                        formatSteps = "" + groupingFormat.format(value);
                    }
                }
            } catch (NullPointerException e) {
                Logger.warn(
                        "GoalsDebug",
                        "",
                        e);
                // This is the same fallback as the other branch, but through groupingFormat, so
                // the whole part keeps en-US grouping and this call's fraction digits.
                formatSteps = groupingFormat.format((int) value);
            }
        }

        return formatSteps;
    }
    
    /**
     * refreshViews reads this on the main thread, and each background task copies it when the task
     * is built.
     */
    protected SummaryType summaryType = SummaryType.STEPS;
    private SportSummary sportSummary = null;

    /**
     * scheduleUpdate replaces this from ProfilePrefs before each refreshViews call, so metric
     * applies only until the first refresh.
     */
    private UnitSystem unitSystem = UnitSystem.metric;

    /**
     * Each background task holds this for its whole load, including the minimum-duration sleep, so
     * two loads never overlap.
     */
    private Object lock = new Object();
    /**
     * The background task sets these to the start of today and the moment of the load; they bound
     * the segments it reads.
     */
    private long startTime = 0;
    private long endTime = 0;
    private boolean suppressListener = false;

    private void loadSportSummary() {
        sportSummary = SportSummary.getInstance(appContext,0);
        Logger.verbose("GoalsDebug", "getSportSum=" + sportSummary);
    }

    /**
     * Runs on the main thread through updateHandler. It first drops other queued refreshes, so a
     * burst collapses into one. If animation is false and the chart is animating, it reposts
     * itself after RETRY_REFRESH_UI_DELAY and returns. Otherwise it updates the text views at once
     * and starts a task that replaces updateTask, so any older task still waiting on lock finds it
     * is no longer current and returns.
     */
    private synchronized void
            scheduleUpdate(final boolean animation) {

        updateHandler.removeMessages(MSG_REFRESH_UI);

        boolean mAnimationRunning = summaryView.isAnimating();

        if (!animation && mAnimationRunning) { // if animation, do not
                                               // block
            updateHandler.sendEmptyMessageDelayed(MSG_REFRESH_UI,
                    RETRY_REFRESH_UI_DELAY);
            Logger.debug("GoalsDebug", "mUpdateThread :mAnimationRunning:"
                    + mAnimationRunning + " animation:" + animation);
            return;
        }

        this.unitSystem = ProfilePrefs.getInstance(appContext).getUnit();

        refreshViews();
        try {

            updateTask = new Runnable() {
                // The flag and the type are copied when the task is built, so a tile click during
                // the load does not change what this task draws.
                boolean animate = animation;
                SummaryType type = summaryType;
                public boolean running = false;

                @Override
                public void run() {
                    long start = System.currentTimeMillis();

                    try {
                        synchronized (lock) {
                            // onDestroy sets this to null, so a task that starts after destroy
                            // does nothing.
                            if (NewGoalsActivity.this.updateTask == null) {
                                return;
                            }
                            this.running = true;
                            // The chart value comes from GoalPrefs through the enum: the daily
                            // goal, not a total from sportSummary.
                            long shapeValue = type.getValue(appContext);

                            if (animate) {
                                clearShapes(type);
                            }

                            try {
                                long elapsed = System.currentTimeMillis() - start;
                                // Pads the task to at least MIN_ANIMATION_DURATION from its start:
                                // if reading the goal took 30 ms, it sleeps 70 ms. During that
                                // window a newer refresh can replace updateTask before this task
                                // draws.
                                if (elapsed < MIN_ANIMATION_DURATION) {
                                    Thread.sleep(MIN_ANIMATION_DURATION - elapsed);
                                }
                            } catch (InterruptedException e) {
                                Logger.debug("GoalsDebug",
                                        "mUpdateThread[] ==>InterruptedException");
                                return;
                            }

                            // A newer scheduleUpdate replaced updateTask during the wait, so only
                            // the latest task reaches setData.
                            if (NewGoalsActivity.this.updateTask != this) {
                                Logger.debug(
                                        "GoalsDebug",
                                        "mUpdateTask["
                                                + String.valueOf(NewGoalsActivity.this.updateTask)
                                                + "] != this [" + this
                                                + "] return");
                                return;
                            }

                            // This value is used only in the log line below; the STEPS divisor is
                            // 1, so it is the steps figure cut to an int.
                            int targetValue = (int) getTargetValue(SummaryType.STEPS)
                                    / SummaryType.STEPS.divisor;

                            boolean isShowView = true;
                            // The chart is hidden only for DURATION, and only when the duration
                            // target is 0. Every other type always gets its segments.
                            if (type == SummaryType.DURATION) {
                                // DURATION goals are milliseconds, as getFormattedValue divides
                                // them by MINUTE_IN_MILLIS, so a 30-minute goal of 1,800,000
                                // becomes 1,800 here.
                                shapeValue = shapeValue / 1000;
                                if (getTargetValue(SummaryType.DURATION) == 0) {
                                    isShowView = false;

                                }
                            }

                            if (type == SummaryType.CALORIES) {
                                // CALORIES goals are scaled by the divisor of 1000 before drawing,
                                // so a goal of 500 becomes 500,000.
                                shapeValue = shapeValue * type.divisor;
                            }

                            startTime = DateTimeUtil.todayStartMillis();
                            endTime = System.currentTimeMillis();
                            if (isShowView) {
                                // Both calls run on the executor thread. loadShapeDraws may return
                                // null, and that null is passed on to the view.
                                mShapeDraws = loadShapeDraws(type, startTime,
                                        endTime);
                                summaryView.setData(mShapeDraws,
                                        shapeValue, animate,
                                        updateHandler);
                            } else {
                                Logger.info("GoalsDebug", "not show data " + isShowView + " ," + targetValue + " " + type.name());
                                mShapeDraws = null;
                                // Clears the chart: no segments, a zero value and no animation.
                                summaryView.setData(null,
                                        0, false, updateHandler);
                            }

                        }

                        Logger.debug("GoalsDebug", "mShapeDraw size:"
                                + ((mShapeDraws != null) ? mShapeDraws.size()
                                        : 0));
                    } catch (Exception e) {
                        Logger.error("GoalsDebug", "mUpdateTask doInBackground", e);
                    }
                    this.running = false;
                }
            };
            // Only refreshViews runs on the main thread; the goal read, the sleep and the segment
            // load happen on the pool.
            ThreadPools.getExecutor().execute(updateTask);
        } catch (Exception e) {
            Logger.error( "GoalsDebug", "", e);
        }
    }
    /**
     * The handler is created during construction on the main thread, so its messages and
     * scheduleUpdate run there. It is also handed to the chart view in each setData call.
     */
    Handler updateHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            switch (msg.what) {
            case MSG_REFRESH_UI:
                // Every refresh passes false, so a running chart animation always defers it.
                scheduleUpdate(false);
                break;
            default:
                break;
            }
        }
    };

    private static final int MSG_REFRESH_UI = 1;
    /**
     * The retry delay and the minimum task time are in milliseconds.
     */
    private static final int RETRY_REFRESH_UI_DELAY = 500;
    private static final int MIN_ANIMATION_DURATION = 100;

    /*
     * update data by summary type
     */
    public void refreshViews() {

        // Fills the header with the selected type's goal, colour, icon and unit, and fills all
        // four tiles with their own goals. It then hides the selected type's tile so that type
        // appears only in the header. SLEEP has no tile, so with SLEEP all four stay visible.
        int decimals = summaryType.decimals;

        targetValueText.setTextColor(summaryType.getColor());
        targetValueText.setText(summaryType.getFormattedValue(appContext, unitSystem));
        targetImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), summaryType.getIconRes()));
        dashboardUnitText.setText(getString(summaryType.getUnitRes(appContext, unitSystem)));
        
        stepsLayout.setVisibility(View.VISIBLE);
        caloriesLayout.setVisibility(View.VISIBLE);
        distanceLayout.setVisibility(View.VISIBLE);
        durationLayout.setVisibility(View.VISIBLE);
        stepsValueText.setTextColor(SummaryType.STEPS.getColor());
        stepsValueText.setText(SummaryType.STEPS.getFormattedValue(appContext, unitSystem));
        stepsUnitText.setText(getString(SummaryType.STEPS.getUnitRes(appContext, unitSystem)));
        caloriesValueText.setTextColor(SummaryType.CALORIES.getColor());
        caloriesValueText.setText(SummaryType.CALORIES.getFormattedValue(appContext, unitSystem));
        caloriesUnitText.setText(getString(SummaryType.CALORIES.getUnitRes(appContext, unitSystem)));
        durationValueText.setTextColor(SummaryType.DURATION.getColor());
        durationValueText.setText(SummaryType.DURATION.getFormattedValue(appContext, unitSystem));
        durationUnitText.setText(getString(SummaryType.DURATION.getUnitRes(appContext, unitSystem)));
        distanceValueText.setTextColor(SummaryType.DISTANCE.getColor());
        distanceValueText.setText(SummaryType.DISTANCE.getFormattedValue(appContext, unitSystem));
        distanceUnitText.setText(getString(SummaryType.DISTANCE.getUnitRes(appContext, unitSystem)));

        // The average is the selected type's total over the previous seven days divided by 7. For
        // DURATION the display id is 6 when the goal exceeds an hour, which switches formatValue
        // to "x:yy".
        averageValueText.setText(formatValue(getWeeklyAverage(summaryType),
                decimals, summaryType.getDisplayId(appContext)));
        averageUnitText
                .setText(getString(summaryType.getUnitRes(appContext,
                        unitSystem)));

        switch (summaryType) {

        case STEPS:
            stepsLayout.setVisibility(View.GONE);
            break;
        case DISTANCE:
            distanceLayout.setVisibility(View.GONE);
            break;
        case CALORIES:
            caloriesLayout.setVisibility(View.GONE);
            break;
        case DURATION:
            durationLayout.setVisibility(View.GONE);
            break;
        default:
            break;
        }
    }

    /**
     * Empties the chart before an animated redraw, using the same empty setData call as the hidden
     * case.
     */
    private void clearShapes(SummaryType type) {
        mShapeDraws = null;
        summaryView
                .setData(mShapeDraws, 0, false, updateHandler);
    }

    /**
     * The background task writes this and reads it only for logging. It is null when the chart is
     * hidden, a load failed, or the type is SLEEP.
     */
    private List<DashboardSummeryView.ArcSegment> mShapeDraws;

    private DashboardSummeryView summaryView;

    private Runnable updateTask;

    private ImageView backButton;

    private TextView targetValueText;

    private TextView targetUnitText;

    private TextView stepsValueText;

    private TextView stepsUnitText;

    private TextView caloriesValueText;

    private TextView caloriesUnitText;

    private TextView distanceValueText;

    private TextView distanceUnitText;

    private TextView durationValueText;

    private TextView durationUnitText;

    private TextView averageValueText;

    private TextView averageUnitText;

    private Switch reminderSwitch;

    private ImageView targetImage;

    private TextView dashboardUnitText;

    private RelativeLayout stepsLayout;

    private RelativeLayout caloriesLayout;

    private RelativeLayout distanceLayout;

    private RelativeLayout durationLayout;

    static DecimalFormat groupingFormat;
    static DecimalFormat minuteFormat;
    static DecimalFormat oneDecimalFormat;
    static DecimalFormat twoDecimalFormat;
    static DecimalFormat secondFormat;

    

    /**
     * Each constant carries a display id, a divisor and a default count of fraction digits. The
     * display id picks the formatValue case and, through ActivityType.getUnitNameResId, the unit
     * label. scheduleUpdate uses the divisor for CALORIES and STEPS, and getWeeklyAverage uses it
     * for SLEEP.
     */
    public enum SummaryType {
        STEPS(5, 1, 0), CALORIES(
                4, 1000
                , 0), DISTANCE(3,
                1000
                , 2), DURATION(
                1,
                60
                , 0), SLEEP(2,
                60 * 1000
                , 0);

        private final int summaryId;

        public final int divisor;

        public final int decimals;

        private SummaryType(int summaryId, int divisor
                , int decimals) {
            this.summaryId = summaryId;
            this.divisor = divisor;
            this.decimals = decimals;
        }

        /**
         * A DURATION goal must be strictly above 3,600,000 ms to get id 6, so a goal of exactly
         * one hour keeps id 1 and shows as minutes. Each call reads GoalPrefs again.
         */
        public int getDisplayId(Context context) {
            // durations over an hour use the "hours:minutes" display
            if (this.equals(DURATION)
                    && getValue(context) > DateUtils.HOUR_IN_MILLIS) {
                return 6;
            }
            return summaryId;
        }

        /**
         * Formats the goal from getValue with thousands grouped in the default locale. Each case
         * reads GoalPrefs through getValue, and DURATION reads it again through getDisplayId.
         */
        public String getFormattedValue(Context context, UnitSystem unitSystem) {

            String mValue = null;
            DecimalFormat decimalformat = (DecimalFormat) DecimalFormat
                    .getInstance();
            decimalformat.setGroupingSize(3);
            switch (this) {
            case STEPS:
                mValue = decimalformat.format(
                        getValue(context));
                break;
            case DISTANCE:
                if (unitSystem == UnitSystem.british) {
                    // Treats the stored goal as metres: 5,000 becomes 5 km, then about 3.107
                    // miles. That result goes through MathUtil.roundTo with 0 and is cut to an
                    // int, so a whole number of miles is shown.
                    final double miles = getValue(context) * 1.0f / 1000.0f
                            * 0.6213712096214294;
                    mValue = decimalformat.format((int) MathUtil.roundTo(miles,
                            0));
                } else {
                    // Long division drops the fraction before formatting, so 5,500 shows as "5".
                    mValue = decimalformat.format(
                            getValue(context)
                                    / 1000);
                }
                break;
            case CALORIES:
                mValue = decimalformat.format(
                        getValue(context));
                break;
            case SLEEP:
                // The goal is cast to int before the division by HOUR_IN_MILLIS, so 28,800,000 ms
                // gives "8" and any part-hour is dropped.
                mValue = String.format("%d", (int) (getValue(context))
                        / DateUtils.HOUR_IN_MILLIS);
                break;
            case DURATION:
                // Goals above an hour go to formatValue as whole minutes: 5,400,000 ms is 90
                // minutes and shows as "1:30". Shorter goals show the minute count, such as "30"
                // for 1,800,000 ms.
                if (getDisplayId(context) == 6) {
                    mValue = formatValue(
                            getValue(context)
                                    / (DateUtils.MINUTE_IN_MILLIS), 0,
                            6);
                } else {
                    mValue = decimalformat.format(
                            getValue(context)
                                    / (DateUtils.MINUTE_IN_MILLIS));
                }

                break;

            }
            return mValue;
        }

        /**
         * A ClassCastException from the preference read is logged, and the method returns 0.
         */
        public long getValue(Context context) {
            long value = 0;

            GoalPrefs goalPrefs = GoalPrefs.getInstance(context);
            try {
                switch (this) {
                case STEPS:
                    value = goalPrefs.getDailySteps();
                    break;
                case DISTANCE:
                    value = goalPrefs.getDailyDistance();
                    break;
                case CALORIES:
                    value = goalPrefs.getDailyCalories();
                    break;
                case SLEEP:
                    value = goalPrefs.getDailySleep();
                    break;
                case DURATION:
                    value = goalPrefs.getDailyDuration();
                    break;
                }
            } catch (ClassCastException e) {
                Logger.warn("GoalsDebug", "",
                        e);
            }
            return value;
        }

        /**
         * Fully opaque colours, used for the header value text and for each tile's value text.
         */
        public int getColor() {
            int color = Color.BLACK;
            switch (this) {
            case STEPS:
                 color=Color.argb(255, 35, 187, 232);
                 break;
            case DISTANCE:
                color=Color.argb(255, 70, 189, 101);
                 break;
            case CALORIES:
                color=Color.argb(255, 238, 104, 108);
                 break;
            case SLEEP:
                color=Color.argb(255, 203, 112, 241);
                 break;
            case DURATION:
                color=Color.argb(255, 248, 151, 26);
                 break;
            }
            return color;
        }

        /**
         * Returns a drawable id; refreshViews decodes it into a bitmap on every refresh.
         */
        public int getIconRes(){
            int img = 0;
            switch (this){
                case STEPS:
                    img = R.drawable.steps_large;
                    break;
                case DISTANCE:
                    img = R.drawable.distance_large;
                    break;
                case CALORIES:
                    img = R.drawable.clories_large;
                    break;
                case SLEEP:
                    img = R.drawable.sleep_large;
                    break;
                case DURATION:
                    img = R.drawable.duration_large;
                    break;
            }
            return img;
        }

        public int
                getUnitRes(Context context, UnitSystem unitSystem) {
            // The unit follows the display id, so a DURATION goal over an hour can get a different
            // label from a shorter one.
            return ActivityType.getUnitNameResId(
                    getDisplayId(context), unitSystem);
        }
    }

    /**
     * Reads the type's figure from sportSummary. Errors are logged rather than thrown, so a failed
     * read leaves 0.0. scheduleUpdate uses the DURATION result to decide whether to draw the
     * chart.
     */
    private double getTargetValue(SummaryType summaryType) {

        Double targetValue = 0.0;
        try {
            if (summaryType == SummaryType.STEPS) {
                targetValue = Double.valueOf(sportSummary.getMaxSteps());
            } else if (summaryType == SummaryType.CALORIES) {
                targetValue = Double.valueOf(sportSummary.getMaxCalories());
            } else if (summaryType == SummaryType.DURATION) {
                targetValue = Double.valueOf(sportSummary.getMaxDuration());
            } else if (summaryType == SummaryType.DISTANCE) {
                targetValue = Double.valueOf(sportSummary.getMaxDistance());
            } else if (summaryType == SummaryType.SLEEP) {
                targetValue = Double.valueOf(sportSummary.getTodaySleepSum());
            }
            Logger.debug("GoalsDebug", summaryType.name() + " targetValue:"
                    + targetValue);
        } catch (Exception e) {
           Logger.warn("GoalsDebug", e.toString(), e);
        }

        return targetValue;
    }

    /**
     * Totals the type from millisDaysAgo(7) to one millisecond before the start of today, so today
     * is left out. It always divides by 7, whatever the number of days with data: 49,000 steps
     * gives 7,000. A failed read is logged and gives 0.
     */
    private double getWeeklyAverage(SummaryType summaryType) {

        Double sum = 0.0;
        try {
            if (summaryType == SummaryType.STEPS) {
                sum = Double.valueOf(sportSummary.getStepsSum(
                        DateTimeUtil.millisDaysAgo(7),
                        DateTimeUtil.todayStartMillis() - 1));
            } else if (summaryType == SummaryType.CALORIES) {
                sum = Double.valueOf(sportSummary.getCaloriesSum(
                        DateTimeUtil.millisDaysAgo(7),
                        DateTimeUtil.todayStartMillis() - 1));
            } else if (summaryType == SummaryType.DURATION) {
                sum = Double.valueOf(sportSummary.getDurationSum(
                        DateTimeUtil.millisDaysAgo(7),
                        DateTimeUtil.todayStartMillis() - 1));
            } else if (summaryType == SummaryType.DISTANCE) {
                sum = Double.valueOf(sportSummary.getDistanceSum(
                        DateTimeUtil.millisDaysAgo(7),
                        DateTimeUtil.todayStartMillis() - 1));
            } else if (summaryType == SummaryType.SLEEP) {
                // milliseconds to the minutes formatValue shows as "hours:minutes"
                sum = Double.valueOf(sportSummary.getSleepSum(
                        DateTimeUtil.millisDaysAgo(7),
                        DateTimeUtil.todayStartMillis() - 1) / SummaryType.SLEEP.divisor);
            }
            Logger.debug("GoalsDebug", summaryType.name() + " targetValue:"
                    + sum);

        } catch (Exception e) {
            Logger.warn("GoalsDebug", e.toString(), e);
        }

        return sum / 7;
    }

    /**
     * Builds one chart segment per sport item between the two times, with value and colour from
     * the given type, and sorts them in ArcSegment's natural order. The read and the loop hold
     * sportSummary's lock. It returns null when the read throws SportSummaryException, or for
     * SLEEP once any item exists; with no items, SLEEP gets an empty list.
     */
    private List<DashboardSummeryView.ArcSegment> loadShapeDraws(
            SummaryType summaryType, long startTime, long endTime) {
        List<DashboardSummeryView.ArcSegment> segments = new ArrayList<>();

        synchronized (sportSummary.getLock()) {
            List<SportSummary.SportItem> items = null;
            try {
                items = sportSummary.getSportDetails(appContext,startTime,endTime);
            } catch (SportSummary.SportSummaryException e) {
                Logger.error("GoalsDebug", "",e);
                return null;
            }

            for (SportSummary.SportItem item : items) {
                // colour follows the summary type being loaded
                int color = item.actionType.getColor(summaryType.getDisplayId(appContext));
                int id = item.actionType.getCode();
                String name = item.actionType.name();
                double value = 0;
                // The value follows the summaryType parameter, as does the colour above.
                switch (summaryType) {
                case STEPS:
                    value = item.steps;
                    break;
                case DISTANCE:
                    value = item.distance;
                    break;
                case CALORIES:
                    value = item.calories;
                    break;
                case SLEEP:
                    return null;
                case DURATION:
                    value = item.duration;
                    break;
                default:

                    break;
                }

                Logger.debug("GoalsDebug", "new DashboardSummeryView.ShapeDraw:" + name);
                segments.add(DashboardSummeryView.ArcSegment.obtain()
                        .init(name, id, value, color));
            }
        }

        Collections.sort(segments);
        return segments;
    }

    /**
     * Opens the goal-setting screen for the selected type, passing its name under the same extra
     * key onCreate reads. The start goes through the application context rather than an activity,
     * which is why FLAG_ACTIVITY_NEW_TASK is added. Before the first onCreate, appContext is null
     * and nothing happens.
     */
    public void onClick(View view) {
        Log.i("goalsdebug","onClick");
        if(appContext != null){
            Intent i = new Intent(appContext, NewGoalsSetActivity.class)
                    .putExtra("summary_type_tag", summaryType.name());
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            appContext.startActivity(i);
        }
    }
}
