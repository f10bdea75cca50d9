/*
 * Shows a dialog that proposes the next daily step goal, together with calories, distance and
 * duration goals that GoalsCalculator derives from it, and a chart of the past week's activity by
 * activity type. Tapping one of the four small value layouts selects that goal type. The click
 * posts message 0x100, and refreshSummary then posts 0x101 so refreshDisplay shows that type
 * large. It also starts a pool task that builds daily-average arc segments and hands them to the
 * summary view. The set button writes all four goals to GoalPrefs, syncs them and broadcasts a
 * notice, while the later button only closes the dialog.
 */
package com.obdarel.wearable.smartband2.goal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdarel.wearable.common.ThreadPools;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.preference.GoalPrefs;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.profile.UnitSystem;
import com.obdarel.wearable.smartband2.settingssync.SettingsSyncManager;
import com.obdarel.wearable.smartband2.sync.ActivityType;
import com.obdarel.wearable.smartband2.sync.SportSummary;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.GoalsCalculator;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.MathUtil;
import com.obdarel.wearable.ui.views.DashboardSummeryView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class IncreaseGoalActivity extends Activity {

    private static final String TAG = "IncreaseGoalActivtyLog";


    private Context context;

    private TextView targetValueText;

    private TextView targetUnitText;

    private DashboardSummeryView summaryView;

    private RelativeLayout stepsValueLayout;

    private RelativeLayout caloriesValueLayout;

    private RelativeLayout distanceValueLayout;

    private RelativeLayout durationValueLayout;

    private TextView stepsValueText;

    private TextView stepsUnitText;

    private TextView caloriesValueText;

    private TextView caloriesUnitText;

    private TextView distanceValueText;

    private TextView distanceUnitText;

    private TextView durationValueText;

    private TextView durationUnitText;

    private Button setButton;

    /**
     * Goal type shown large and charted. The click listener changes it, and each refresh task
     * copies it when it is created, so a later tap does not change what a queued task draws.
     */
    protected GoalType selectedType = GoalType.STEPS;

    private SettingsSyncManager dataManager;

    /**
     * Loaded in onCreate and read on pool threads by getTargetValue and buildShapeDraws.
     */
    private SportSummary sportSummary = null;

    /**
     * Re-read from ProfilePrefs on each refreshSummary. It decides the distance text and the unit
     * labels in refreshDisplay.
     */
    private UnitSystem unitSystem = UnitSystem.metric;

    /**
     * Each refresh task holds this lock for its whole run, including its pause, so tasks on the
     * pool draw one at a time.
     */
    private Object updateLock = new Object();

    /**
     * Set by each refresh task to the start of today, with the end field set to the task's current
     * time.
     */
    private long rangeStartMillis = 0;

    private long rangeEndMillis = 0;

    private ImageView dashboardTargetTitleImage;

    private TextView dashboardTargetUnitText;

    /**
     * The most recently created refresh task. It is volatile so pool threads see each new
     * assignment, and a task that finds it has been replaced returns before drawing.
     */
    private volatile Runnable updateTask;




    /**
     * Last segments passed to the summary view, or null when the chart is cleared or not shown.
     */
    private List<DashboardSummeryView.ArcSegment> shapeDraws;



	private Button laterButton;

    // 0x100 reloads the summary chart, 0x101 refreshes the value texts
    Handler uiHandler = new Handler()
    {
        // The handler takes no Looper argument, so it runs on the looper of the thread that
        // constructed the activity. Both refresh entry points therefore run there, and unknown
        // codes are only logged.
        public void handleMessage(Message message)
        {
            super.handleMessage(message);

            switch (message.what)
            {
            case 0x100:
                refreshSummary(false);
                break;

            case 0x101:
                refreshDisplay();
                break;

            default :
            	Logger.info(TAG, "return;");
            }
        }

    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Logger.verbose(TAG, "onCreate");
        super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.increase_goal_dialog);
        // context must be assigned before loadSportSummary, which passes this field on. initViews
        // comes last because it posts the first refresh.
        context = this;
        loadSportSummary();
        dataManager = SettingsSyncManager.getInstance(context);
        initViews();

    }

    /**
     * Looks up every view and wires the four value layouts to one shared GoalClickListener. It
     * then posts 0x100 so the first texts and chart appear for the default STEPS type.
     */
    private void initViews()
    {
    	Logger.verbose(TAG, "onCreate");
        targetValueText = (TextView) findViewById(R.id.target_value_text_view);
        targetUnitText = (TextView) findViewById(R.id.target_unit_text_view);
        stepsValueText =  (TextView) findViewById(R.id.steps_value);
        stepsUnitText =  (TextView) findViewById(R.id.steps_unit);
        caloriesValueText = (TextView) findViewById(R.id.calories_value);
        caloriesUnitText = (TextView) findViewById(R.id.calories_unit);
        distanceValueText = (TextView) findViewById(R.id.distance_value);
        distanceUnitText= (TextView) findViewById(R.id.distance_unit);
        durationValueText =(TextView) findViewById(R.id.duration_value);
        durationUnitText =(TextView) findViewById(R.id.duration_unit);
        summaryView = (DashboardSummeryView) findViewById(R.id.dashboard_summery_view);

        GoalClickListener clickListener = new IncreaseGoalActivity.GoalClickListener();
        stepsValueLayout = (RelativeLayout) findViewById(R.id.steps_value_layout);
        caloriesValueLayout = (RelativeLayout) findViewById(R.id.calories_value_layout);
        distanceValueLayout = (RelativeLayout) findViewById(R.id.distance_value_layout);
        durationValueLayout = (RelativeLayout) findViewById(R.id.duration_value_layout);
        stepsValueLayout.setOnClickListener(clickListener);
        caloriesValueLayout.setOnClickListener(clickListener);
        distanceValueLayout.setOnClickListener(clickListener);
        durationValueLayout.setOnClickListener(clickListener);

        dashboardTargetTitleImage = (ImageView) findViewById(R.id.dashboard_target_title_image_view);
        dashboardTargetUnitText = (TextView)findViewById(R.id.dashboard_target_unit_text_view);
        setButton = (Button) findViewById(R.id.set_button);
        setButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // With a null context nothing is saved or broadcast, but the dialog still closes.
                if(context != null){
                    final GoalPrefs goalPrefs = GoalPrefs.getInstance(context);
                    // The steps goal advances one step from the stored value. The other three
                    // goals are the values shown, taken through getValue in stored units (kcal,
                    // metres, minutes turned into ms) before the step goal advances; after it,
                    // getValue would derive them from the advanced step goal, one step further.
                    goalPrefs.setDailyCalories((int) GoalType.CALORIES.getValue(context));
                    goalPrefs.setDailyDistance((int) GoalType.DISTANCE.getValue(context));
                    // For example, 45 minutes is stored as 45 * 60 * 1000 = 2,700,000. The cast to
                    // int applies to getValue before the multiplications, which are done in int
                    // arithmetic.
                    goalPrefs.setDailyDuration((int) GoalType.DURATION.getValue(context) * 60 * 1000);
                    goalPrefs.setDailySteps((int)goalPrefs.nextStepGoal(goalPrefs.getDailySteps()));
                    // Pushes the saved goals through SettingsSyncManager, then announces the
                    // change with a broadcast whose action string any receiver must match.
                    dataManager.syncTargetValue();

                    Intent intent = new Intent("action.dialog.set.target.receiver");
                    context.sendBroadcast(intent);
                }
                IncreaseGoalActivity.this.finish();
            }
        });

        laterButton = (Button) findViewById(R.id.later_button);
        laterButton.setOnClickListener(new View.OnClickListener()
	    {

            @Override
            public void onClick(View v) {
               // Closes without writing any goal.
               IncreaseGoalActivity.this.finish();
            }
        });

        uiHandler.sendEmptyMessage(0x100);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
    	Logger.verbose(TAG, "onDestroy");
        super.onDestroy();
    }


    /**
     * Formats a number with exactly decimalPlaces fraction digits and English grouping, so 12345.6
     * with one place becomes "12,345.6". formatMode chooses which of the rules below applies.
     */
    public static String formatValue(double value, int decimalPlaces, int formatMode)
    {
        {
            String result;
            int minutes = 0;
            int seconds = 0;
            try{
                DecimalFormat dcm = (DecimalFormat)DecimalFormat.getInstance(Locale.ENGLISH);
                dcm.setGroupingSize(3);
                dcm.setMaximumFractionDigits(decimalPlaces);
                dcm.setMinimumFractionDigits(decimalPlaces);
                
                // modes 2 and 6 are shown as "minutes:seconds"
                if ((formatMode == 2) || (formatMode == 6))
                {
                    // The int cast applies to value before the division, so fractions are dropped:
                    // 3725.9 gives 62 and 5, shown as "62:05".
                    minutes = (int) value / 60;
                    seconds = (int) value % 60;
                    result = String.format(Locale.ENGLISH,"%d:%02d", minutes, seconds);
                }
                else if ((formatMode == 1)
                        || (formatMode == 3)
                        || (formatMode == 4))
                {
                    // For modes 1, 3 and 4, a positive value too small to show with the given
                    // places is raised to the smallest visible step rather than printed as zero.
                    // For example, 0.004 with two places gives "0.01".
                    if (decimalPlaces == 1) {
                        result = ((value < 0.1f) && (value > 0)) ? "0.1" : ""+dcm.format(value);
                    } else if (decimalPlaces == 2) {
                        result = ((value < 0.01f) && (value > 0)) ? "0.01" : ""+dcm.format(value);
                    } else {
                        result = ((value < 1) && (value > 0)) ? "1" : ""+dcm.format(value);
                    }
                }
                else if((value<1)
                        && (value > 0))
                {
                    result = "1"; 
                }
                else
                {
                    result = ""+dcm.format(value);
                }
            }catch(NullPointerException ex){
                Logger.warn(TAG, "", ex); 
                // Falls back to the whole-number part, so 7.8 gives "7".
                result = String.valueOf((int)value);
            }
            return result;
            
        }
    }





    /**
     * Fetches the shared SportSummary for this activity's context with argument 0. context must
     * already be set when this runs.
     */
    private void loadSportSummary() {
        sportSummary = SportSummary.getInstance(context, 0);
        Logger.verbose(TAG, "getSportSum="+sportSummary);
    }

    private synchronized void refreshSummary(boolean animation)
    {
        // Dropping pending 0x100 messages first collapses several quick taps into one refresh.
        uiHandler.removeMessages(0x100);
        boolean mAnimationRunning = summaryView.isAnimating();
        // While the summary view is animating and this call does not animate, the refresh is
        // retried in 500 ms instead of disturbing the animation. The handler passes false, so a
        // running animation always defers it.
        if ( (!animation) && (mAnimationRunning) ) 
        {

            Logger.debug(TAG,  "mUpdateThread :mAnimationRunning:"+ mAnimationRunning
                    +" animation:"+ animation); 
            uiHandler.sendEmptyMessageDelayed(0x100, 500);
            return;
        } else {
			// The 0x101 message is handled after this method returns, on the same handler thread,
			// so refreshDisplay sees the unit system read just below.
			uiHandler.sendEmptyMessage(0x101);
        }
        
        unitSystem = ProfilePrefs.getInstance(context).getUnit(); 
        try {
            // Each call creates a new task and stores it in updateTask, replacing any earlier one.
            // The task copies animation and selectedType so that later taps do not alter what it
            // draws.
            updateTask = new Runnable() {
                boolean animate = animation;
                boolean running = false;
                GoalType goalType = selectedType; 


                @Override
                public void run() {
                    long start = System.currentTimeMillis();
                    try {
                        synchronized (updateLock) {
                            // A task that finds updateTask null returns at once, without drawing.
                            if (updateTask == null)
                                return;
                            running = true;
                            long summaryValue = 0;
                            summaryValue = goalType.getValue(context);
                            if (animate)
                                clearShapes(goalType);
                            
                            try
                            {
                                long now = System.currentTimeMillis();
                                long mark = now - start;
                                // Pads the run to at least 100 ms from the task's start. If
                                // reading the value took 30 ms, it sleeps for 70 ms.
                                if (mark < 100)
                                {
                                    Thread.sleep(100 - mark);
                                }
                            } catch(InterruptedException ex) {
                                Logger.debug(TAG, "mUpdateThread[] ==>InterruptedException"); 
                                return;
                            }
                            
                            // A newer task created during the pause makes this check fail, so only
                            // the newest task draws.
                            if (updateTask != this) {
                                Logger.debug(TAG,  "mUpdateTask["
                                        +String.valueOf(updateTask)+"] != this ["+this+"] return");
                                return;
                            }
                            boolean successt = true;
                            
                            // Truncated to int from the summary's maximum step count. STEPS.scale
                            // is 1, so the division leaves it unchanged, and the value only
                            // decides whether a DURATION chart is shown.
                            int targetValue =  (int)getTargetValue(GoalType.STEPS) / GoalType.STEPS.scale;
                            if(goalType ==GoalType.DURATION)
                            {
                                // DURATION summary values are in minutes, so this gives
                                // seconds, e.g. 45 becomes 2700.
                                summaryValue *= goalType.scale;
                                // successt turns false only here, so only a DURATION selection
                                // with zero maximum steps blanks the chart.
                                if(targetValue == 0) 
                                {
                                    successt = false; 
                                }
                            }
                            
                            long todayStart = DateTimeUtil.todayStartMillis();
                            if (goalType == GoalType.CALORIES)
                            {
                                // CALORIES summary values are multiplied by 1000, so 350 becomes
                                // 350000 before reaching the summary view.
                                summaryValue *= goalType.scale;
                            }
                            rangeStartMillis = todayStart;
                            rangeEndMillis = System.currentTimeMillis();
                            if (successt)
                            {
                                // The arcs span from seven days ago to now, while the range fields
                                // hold today's start. buildShapeDraws divides each item by 7,
                                // giving a daily average.
                                shapeDraws = buildShapeDraws(goalType, DateTimeUtil.millisDaysAgo(7), rangeEndMillis);
                                summaryView.setData(shapeDraws, summaryValue, animate, uiHandler);
                                Logger.debug(TAG, "target "+summaryValue);
                            }
                            else
                            {
                                Logger.info(TAG, "not show data "+successt+" ,"+targetValue+" "+goalType.name());
                                shapeDraws = null;
                                // Passing null and 0 without animation empties the chart.
                                summaryView.setData(null, 0, false, uiHandler);
                            }
                       }
                        Logger.debug(TAG,
                        "mShapeDraw size:"+(shapeDraws!=null ?shapeDraws.size():0));
                    } catch (Exception ex) {
                        // Any exception in the task is logged and swallowed here instead of ending
                        // the pool thread's run with it.
                        Logger.error(TAG, "mUpdateTask doInBackground", ex);
                    }
                    this.running = false;
                }
            };
            // Runs on the shared executor from ThreadPools, off the handler thread.
            ThreadPools.getExecutor().execute(updateTask);
        } catch (Exception e) {
            Logger.error(TAG, "", e); 
        }
    }




    /**
     * Puts the selected type's value, colour, icon and unit in the large area and fills all four
     * small layouts. It then hides the selected one, so with DISTANCE selected only the steps,
     * calories and duration layouts remain.
     */
    public void refreshDisplay()
    {
        int pointPositions = selectedType.decimalPlaces;
        targetValueText.setTextColor(selectedType.getColor());
        targetValueText.setText(selectedType.getDisplayText(context, unitSystem));
        dashboardTargetTitleImage.setImageBitmap(BitmapFactory.decodeResource(getResources(), selectedType.getIconResId()));
        // The unit resource follows the format mode, so a DURATION goal above 60 minutes takes
        // mode 6's unit name.
        dashboardTargetUnitText.setText(getString(selectedType.getUnitResId(context,unitSystem)));
        stepsValueLayout.setVisibility(View.VISIBLE);
        caloriesValueLayout.setVisibility(View.VISIBLE);
        distanceValueLayout.setVisibility(View.VISIBLE);
        durationValueLayout.setVisibility(View.VISIBLE);
        stepsValueText.setTextColor(GoalType.STEPS.getColor());
        stepsValueText.setText(GoalType.STEPS.getDisplayText(context, unitSystem));
        stepsUnitText.setText(getString(GoalType.STEPS.getUnitResId(context,unitSystem)));
        caloriesValueText.setTextColor(GoalType.CALORIES.getColor());
        caloriesValueText.setText(GoalType.CALORIES.getDisplayText(context, unitSystem));
        caloriesUnitText.setText(getString(GoalType.CALORIES.getUnitResId(context, unitSystem)));
        durationValueText.setTextColor(GoalType.DURATION.getColor());
        durationValueText.setText(GoalType.DURATION.getDisplayText(context, unitSystem));
        durationUnitText.setText(getString(GoalType.DURATION.getUnitResId(context,unitSystem)));
        distanceValueText.setTextColor(GoalType.DISTANCE.getColor());
        distanceValueText.setText(GoalType.DISTANCE.getDisplayText(context, unitSystem));
        distanceUnitText.setText(getString(GoalType.DISTANCE.getUnitResId(context,unitSystem)));
       
        
        switch(selectedType)
        {
        case STEPS:
            stepsValueLayout.setVisibility(View.GONE);
            break;
            
        case DISTANCE:
            distanceValueLayout.setVisibility(View.GONE);
            break;
            
        case CALORIES:
            caloriesValueLayout.setVisibility(View.GONE);
            break;

        case DURATION:
            durationValueLayout.setVisibility(View.GONE);
            break;
            
            default:
                break;
        }

    }


    /**
     * Empties the stored segments and the summary view with no animation, ahead of an animated
     * redraw.
     */
    private void clearShapes(GoalType goalType)
    {
    	 shapeDraws = null;
         summaryView.setData(shapeDraws, 0, false, uiHandler);

    }

    /**
     * Maps a goal type to the summary's maximum for it, or to today's sleep sum for SLEEP. Any
     * exception, including one from a null sportSummary, is logged and gives 0.
     */
    private double getTargetValue(GoalType goalType) {
        double targetValue = 0.0f; 
        try {
            {
                if (goalType == GoalType.STEPS)
                {
                    targetValue = sportSummary.getMaxSteps();
                }
                else if (goalType == GoalType.CALORIES)
                {
                    targetValue = sportSummary.getMaxCalories();
                }
                else if (goalType == GoalType.DURATION)
                {
                    targetValue = sportSummary.getMaxDuration(); 
                }
                else if (goalType == GoalType.DISTANCE)
                {
                    targetValue = sportSummary.getMaxDistance(); 
                }
                else if(goalType == GoalType.SLEEP)
                {
                    targetValue = sportSummary.getTodaySleepSum();
                }
            }
            Logger.debug(TAG, goalType.name()+" targetValue:"+targetValue);
        } catch (Exception e) {
            Logger.warn(TAG, e.toString(), e); 
        }
        return targetValue;
    }

    /**
     * Builds one arc per activity item the summary reports between the two times, then sorts them
     * by ArcSegment's own ordering. It returns null for SLEEP or when the summary throws
     * SportSummaryException. The local list and parameters shadow the fields of the same names, so
     * the caller stores the result in the field itself.
     */
    private List<DashboardSummeryView.ArcSegment> buildShapeDraws(GoalType goalType, long rangeStartMillis, long rangeEndMillis)
    {
        List<DashboardSummeryView.ArcSegment> shapeDraws = new ArrayList<DashboardSummeryView.ArcSegment>();
        SportSummary.SportItem item;
        synchronized (sportSummary.getLock()) {
            try {
                List<SportSummary.SportItem> lstSportItem = sportSummary.getSportDetails(context, rangeStartMillis, rangeEndMillis);
                for (SportSummary.SportItem oneItem : lstSportItem) {
                    item = oneItem;
                    double actionValue = 0.0; 
                    // The colour reads the live selectedType's format mode, while the value below
                    // reads the goalType argument, which the refresh task sets from its own copy.
                    int color = item.actionType.getColor(selectedType.getFormatMode(context));
                    int interval = item.actionType.getCode();
                    String label = item.actionType.name(); 
                    switch (goalType)
                    {
                    case STEPS:
                        actionValue = item.steps;
                        break;

                    case DISTANCE:
                        actionValue = item.distance;
                        break;

                    case CALORIES:
                        actionValue = item.calories;
                        break;

                    case DURATION:
                        actionValue = item.duration;
                        break;
                    case SLEEP:
                        return null;
                    }
                    // Turns the week's total into a daily average, so 70,000 walking steps become
                    // an arc of 10,000.
                    actionValue /= 7;
                    Logger.debug(TAG, "new DashboardSummeryView.ShapeDraw:"+label);
                    shapeDraws.add(DashboardSummeryView.ArcSegment.obtain().init(label, interval, actionValue, color));
                }
            } catch (SportSummary.SportSummaryException e) {
               Logger.error(TAG, "", e);
               return null;
            }
        }

        Collections.sort(shapeDraws);
        return shapeDraws;
    }

    /**
     * Maps each of the four value layouts to its goal type and posts 0x100. Clicks from any other
     * view are ignored.
     */
    private class GoalClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
            case R.id.steps_value_layout:
                selectedType = GoalType.STEPS;
                uiHandler.sendEmptyMessage(0x100);
                break;

            case R.id.calories_value_layout:
                selectedType = GoalType.CALORIES;
                uiHandler.sendEmptyMessage(0x100);
                break;

            case R.id.distance_value_layout:
                selectedType = GoalType.DISTANCE;
            	uiHandler.sendEmptyMessage(0x100);
                break;

            case R.id.duration_value_layout:
                selectedType = GoalType.DURATION;
            	uiHandler.sendEmptyMessage(0x100);
                break;

            default:
                break;
            }
        }
    }

    /**
     * Each constant carries a format mode, a scale and a number of decimal places. Its goal value
     * comes from GoalPrefs and GoalsCalculator and is based on the next step goal rather than the
     * stored one.
     */
    public enum GoalType
    {
        STEPS(5, 1, 0),
        CALORIES(4, 1000, 0),
        DISTANCE(3, 1000, 2),  

        DURATION(1, 60, 0),
        SLEEP(2, 60000, 0);

        /**
         * Multiplier the refresh task applies to CALORIES (1000) and DURATION (60) summary values,
         * and the divisor for the STEPS target (1).
         */
        public final int scale;

        /**
         * Format mode returned by getFormatMode, which also selects unit names and arc colours.
         */
        private final int baseValue;

        public final int decimalPlaces;

        GoalType(int baseValue, int scale, int decimalPlaces){
            this.baseValue = baseValue;
            this.scale = scale;
            this.decimalPlaces = decimalPlaces;
        }

        // durations above one hour (getValue gives minutes here) switch to format mode 6
        public int getFormatMode(Context context){
            if(this.equals(DURATION))
            {
                // For example, 75 minutes gives mode 6, while exactly 60 keeps DURATION's base
                // mode 1.
                if(getValue(context)>60){
                    return 6;
                }
            }

            return this.baseValue;
        }

        public String getDisplayText(Context context, UnitSystem unitSystem){
            // Uses English grouping, so a steps goal of 12000 shows as "12,000".
            DecimalFormat dcm= (DecimalFormat)DecimalFormat.getInstance(Locale.ENGLISH);
            dcm.setGroupingSize(3);
            String result = null;

            switch (this)
            {
            case CALORIES:
            result = dcm.format(getValue(context));
            break;

            case DISTANCE:
            if (unitSystem == UnitSystem.british) {
            // kilometres to miles
            result = dcm.format((int)MathUtil.roundTo(((float)getValue(context)/1000.0f) * 0.6213712096214294, 0));
            } else {
            // Metric shows whole kilometres, because getValue is a long: 7500 metres divided by
            // 1000 gives 7.
            result = dcm.format(getValue(context)/1000);
            }
            break;

            case DURATION:
            if (this.getFormatMode(context) == 6)
            {
            // Above an hour, the minutes go through formatValue mode 6, so 90 minutes shows as
            // "1:30".
            result = IncreaseGoalActivity.formatValue(getValue(context), 0, 6);
            }
            else
            {
            result = dcm.format(getValue(context));
            }
            break;

            case SLEEP:
            // Integer division by 3,600,000 drops partial hours, so 27,000,000 gives "7".
            result = String.format(Locale.ENGLISH,"%d", (int)getValue(context) / (60 * 60* 1000));
            break;

            case STEPS:
            result = dcm.format(getValue(context));
            break;

            default: // Do nothing
            break;

            }
            return result;
        }

        /**
         * Each call reads GoalPrefs afresh, and STEPS is the next step goal after the stored one.
         * CALORIES, DISTANCE and DURATION convert that next goal through GoalsCalculator, round it
         * to a whole number and pass it to the matching round-goal method. SLEEP returns the
         * stored sleep goal, and a ClassCastException is logged and gives 0.
         */
        public long getValue(Context context){
            GoalsCalculator goalsCalculator = GoalsCalculator.getInstance(context);
            GoalPrefs goalPrefs = GoalPrefs.getInstance(context);
            long result = 0;
            try
            {
                switch (this)
                {
                case CALORIES:
                    result = goalsCalculator
                            .getRoundCaloriesGoal((int)MathUtil.roundTo( goalsCalculator
                                    .getCaloriesFromSteps(goalPrefs.nextStepGoal(goalPrefs
                                            .getDailySteps())) * 1.0, 0));
                    break;

                case DISTANCE:
                    result = goalsCalculator.getRoundDistanceGoal((int)MathUtil
                            .roundTo((long) goalsCalculator.getDistanceFromSteps(goalPrefs
                                    .nextStepGoal(goalPrefs.getDailySteps())) * 1.0, 0));
                    break;

                case DURATION:
                    result = goalsCalculator.getRoundDurationGoal((int)MathUtil.roundTo((long) goalsCalculator
                            .getDurationFromSteps(goalPrefs.nextStepGoal(goalPrefs.getDailySteps())) * 1.0, 0));
                    break;

                case SLEEP:
                    result = goalPrefs.getDailySleep();
                    break;

                case STEPS:
                    result = goalPrefs.nextStepGoal(goalPrefs.getDailySteps());
                    break;

                default:
                      break;
                }
            } catch (ClassCastException ex) {
                Logger.warn(TAG, "", ex); 
            }

            return result;
        }


        public int getColor()
        {
            // A fixed opaque colour for each type, used for the value texts.
            int color;
            switch (this) {
            case CALORIES:
                color = Color.argb(255, 238, 104, 108);
                break;

            case DISTANCE:
                color = Color.argb(255, 70, 189, 101);
                break;

            case DURATION:
                color = Color.argb(255, 248, 151, 26);
                break;

            case SLEEP:
                color = Color.argb(255, 203, 112, 241);
                break;
                
            case STEPS:
                color = Color.argb(255, 35, 187, 232);
                break;

            default:
                color = Color.BLACK;
                break;
            }

            return color;
        }

        public int getIconResId()
        {
            int result;
            switch (this)
            {
            case CALORIES:
                result = R.drawable.clories_large;
                break;

            case DISTANCE:
                result = R.drawable.distance_large;
                break;

            case DURATION:
                result = R.drawable.duration_large;
                break;

            case STEPS:
                result = R.drawable.steps_large;
                break;
                
            case SLEEP:
                result = R.drawable.sleep_large;
                break;

            default:
                result = 0;
                break;
            }
            return result;
        }

        /**
         * The unit name depends on both the format mode and the unit system, so for DURATION it
         * can change with the length of the goal.
         */
        public int getUnitResId(Context context, UnitSystem unitSystem)
        {
            return ActivityType.getUnitNameResId(getFormatMode(context), unitSystem);
        }
    }
}
