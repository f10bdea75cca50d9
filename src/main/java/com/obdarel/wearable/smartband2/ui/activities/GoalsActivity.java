/*
 * Shows today's activity totals against daily goals for steps, calories, sleep, active duration
 * and distance, each as a count, a goal and a progress bar. On every resume, loadSportSummary
 * reads the totals from SportSummary and converts them into display values and into progress
 * values capped at the goal. The activity then posts messages to its own Handler so the five
 * update methods set each bar's scale and text before animateProgress fills the bars frame by
 * frame. Bar maximums are multiplied by totalDrawTimes so the animation can add one progress value
 * per frame. Tapping a row opens GoalsSetActivity with a type code for that goal.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.profile.UnitSystem;
import com.obdarel.wearable.smartband2.preference.GoalPrefs;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.sync.SportSummary;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.MathUtil;

import java.text.DecimalFormat;

public class GoalsActivity extends Activity {

    private TextView stepsCountText, caloriesCountText, sleepCountText, durationCountText,
            distanceCountText;
    private TextView stepsGoalText, caloriesGoalText, sleepGoalText, durationGoalText,
            distanceGoalText;
    private TextView distanceUnitText;
    private ProgressBar stepsProgressBar, caloriesProgressBar, sleepProgressBar,
            durationProgressBar, distanceProgressBar;
    private ImageView backButton;

    /**
     * Frame counter for animateProgress. It is static, so every instance of the activity shares
     * it, and it goes back to 0 only when an animation reaches its last frame.
     */
    private static int drawTimes = 0;

    /**
     * Display totals set by loadSportSummary: steps, calories and distance in the units shown on
     * screen, and duration and sleep in minutes. refreshProgressValues also compares against them
     * and overwrites them.
     */
    private double finishedSteps = 0;
    private double finishedCalories = 0;
    private double finishedSleep = 0;
    private double finishedDuration = 0;
    private double finishedDistance = 0;

    /**
     * Amount added to each bar per animation frame. Each update method sets it to the matching
     * capped progress value.
     */
    private int stepsProgressTarget = 0;
    private int caloriesProgressTarget = 0;
    private int sleepProgressTarget = 0;
    private int durationProgressTarget = 0;
    private int distanceProgressTarget = 0;

    /**
     * Progress values capped at their goal, in each bar's base unit: steps, the displayed calorie
     * figure times 1000, metres, and minutes for duration and sleep.
     */
    private int finishedStepsInt = 0;
    private int finishedCaloriesInt = 0;
    private int finishedDistanceInt = 0;
    private int finishedDurationMinutes = 0;
    private int finishedSleepMinutes = 0;

    /**
     * Number of animation frames, and the factor every bar maximum and final frame is multiplied
     * by. It is set in onCreate, so it is in place before any update or animation message runs.
     */
    private int totalDrawTimes;

    private int stepsGoal;
    private int caloriesGoal;
    private int distanceGoal;
    private int durationGoalMinutes;
    /**
     * Kept in milliseconds, as GoalPrefs returns it, because formatDuration takes milliseconds;
     * the bar uses it converted to minutes.
     */
    private int sleepGoalMillis;

    private GoalPrefs goalPreferences;

    /**
     * Context for ProfilePrefs and GoalsSetActivity.onUnitChanged. It is static: set in onCreate,
     * and cleared in onDestroy only if it still points at the instance being destroyed, so a newer
     * instance's value survives.
     */
    private static Context appContext = null;
    /**
     * Shared formatter that starts as "#.#". updateDistanceGoal switches it to "#.##", and that
     * pattern stays in effect for later calorie formatting too.
     */
    private DecimalFormat decimalFormat;

    /**
     * Created with no Looper argument, so it dispatches on the thread that constructs the
     * activity. Message codes are 1 for the refresh loop, 2 steps, 3 calories, 4 distance, 5
     * duration, 6 sleep and 7 for one animation frame; these differ from the goals_type codes used
     * in bindViews.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    // refresh the finished values
                    refreshProgressValues();
                    // Reposting itself makes the refresh repeat every 5 seconds once a message 1
                    // has arrived.
                    messageHandler.sendEmptyMessageDelayed(1, 5 * 1000);
                    break;
                case 2:
                    updateStepsGoal();
                    break;
                case 3:
                    updateCaloriesGoal();
                    break;
                case 4:
                    updateDistanceGoal();
                    break;
                case 5:
                    updateDurationGoal();
                    break;
                case 6:
                    updateSleepGoal();
                    break;
                case 7:
                    animateProgress();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        Log.i("GoalsDebug", "----onCreate----");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_goals);

        goalPreferences = GoalPrefs.getInstance(this);

        totalDrawTimes = 20;
        Log.i("charlie", "mTotalDrawTimes = " + totalDrawTimes);

        decimalFormat = new DecimalFormat("#.#");
        appContext = this;
        bindViews();
    }

    /**
     * Refreshes the finished values and updates the goals whose value changed.
     */
    private void refreshProgressValues() {
        // Each total is replaced by the fixed value its get method returns, and only totals that
        // change post their update message. The update methods read the capped progress ints,
        // which this method leaves as they were.
        if (finishedSteps != getStepsTarget()) {
            finishedSteps = getStepsTarget();
            messageHandler.sendEmptyMessage(2);
        }
        if (finishedCalories != getCaloriesTarget()) {
            finishedCalories = getCaloriesTarget();
            messageHandler.sendEmptyMessage(3);
        }
        if (finishedDistance != getDistanceTarget()) {
            finishedDistance = getDistanceTarget();
            messageHandler.sendEmptyMessage(4);
        }
        if (finishedDuration != getDurationTarget()) {
            finishedDuration = getDurationTarget();
            messageHandler.sendEmptyMessage(5);
        }
        if (finishedSleep != getSleepTarget()) {
            finishedSleep = getSleepTarget();
            messageHandler.sendEmptyMessage(6);
        }
    }

    /**
     * Must run after setContentView, since it looks up views in that layout. Each row opens
     * GoalsSetActivity with a goals_type extra: 1 steps, 2 calories, 3 sleep, 4 duration, 5
     * distance. The back arrow finishes the activity.
     */
    private void bindViews() {

        stepsCountText = (TextView) findViewById(R.id.steps_count_text);
        stepsGoalText = (TextView) findViewById(R.id.steps_goal_text);
        stepsProgressBar = (ProgressBar) findViewById(R.id.steps_progressbar);
        ((RelativeLayout) findViewById(R.id.steps_goals_layout)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GoalsActivity.this, GoalsSetActivity.class);
                intent.putExtra("goals_type", 1);
                startActivity(intent);
            }
        });

        caloriesCountText = (TextView) findViewById(R.id.calories_count_text);
        caloriesGoalText = (TextView) findViewById(R.id.calories_goal_text);
        caloriesProgressBar = (ProgressBar) findViewById(R.id.calories_progressbar);
        ((RelativeLayout) findViewById(R.id.calories_goals_layout)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GoalsActivity.this, GoalsSetActivity.class);
                intent.putExtra("goals_type", 2);
                startActivity(intent);
            }
        });

        sleepCountText = (TextView) findViewById(R.id.sleep_count_text);
        sleepGoalText = (TextView) findViewById(R.id.sleep_goal_text);
        sleepProgressBar = (ProgressBar) findViewById(R.id.sleep_progressbar);
        ((RelativeLayout) findViewById(R.id.sleep_goals_layout)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GoalsActivity.this, GoalsSetActivity.class);
                intent.putExtra("goals_type", 3);
                startActivity(intent);
            }
        });

        durationCountText = (TextView) findViewById(R.id.duration_count_text);
        durationGoalText = (TextView) findViewById(R.id.duration_goal_text);
        durationProgressBar = (ProgressBar) findViewById(R.id.duration_progressbar);
        ((RelativeLayout) findViewById(R.id.duration_goals_layout)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GoalsActivity.this, GoalsSetActivity.class);
                intent.putExtra("goals_type", 4);
                startActivity(intent);
            }
        });

        distanceCountText = (TextView) findViewById(R.id.distance_count_text);
        distanceGoalText = (TextView) findViewById(R.id.distance_goal_text);
        distanceProgressBar = (ProgressBar) findViewById(R.id.distance_progressbar);
        ((RelativeLayout) findViewById(R.id.distance_goals_layout)).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(GoalsActivity.this, GoalsSetActivity.class);
                intent.putExtra("goals_type", 5);
                startActivity(intent);
            }
        });

        distanceUnitText = (TextView) findViewById(R.id.distance_goal_unit);

        backButton = (ImageView) findViewById(R.id.goals_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                GoalsActivity.this.finish();
            }
        });

    }

    /**
     * Runs on every return to the screen. Totals are reloaded first, then the five update messages
     * queue ahead of the delayed message 7. That order makes sure each bar's maximum and per-frame
     * step are set, and its progress reset to 0, before the animation starts.
     */
    @Override
    protected void onResume() {

        Log.i("GoalsDebug", "----onResume()----");

        super.onResume();

        loadSportSummary();
        GoalsSetActivity.onUnitChanged(appContext);
        // reset progress Bar status
        messageHandler.sendEmptyMessage(2);
        messageHandler.sendEmptyMessage(3);
        messageHandler.sendEmptyMessage(4);
        messageHandler.sendEmptyMessage(5);
        messageHandler.sendEmptyMessage(6);
        messageHandler.sendEmptyMessageDelayed(7, 500);

    }

    @Override
    protected void onDestroy() {
        if (appContext == this) {
            appContext = null;
        }
        super.onDestroy();
    }

    /**
     * Frames 0 to 18 each add the per-frame step and repost after 40 ms; the twentieth call sets
     * the exact final value and resets the counter. Example: a steps goal of 10000 with 4000 steps
     * gives a max of 200000; 19 frames bring progress to 76000, then the last call sets 80000,
     * which is 40% full.
     */
    private void animateProgress() {
        Log.i("charlie", "mDrawTimes = " + drawTimes);
        if (drawTimes < totalDrawTimes - 1) {
            stepsProgressBar.setProgress(stepsProgressTarget + stepsProgressBar.getProgress());
            caloriesProgressBar.setProgress(caloriesProgressTarget + caloriesProgressBar.getProgress());
            distanceProgressBar.setProgress(distanceProgressTarget + distanceProgressBar.getProgress());
            durationProgressBar.setProgress(durationProgressTarget + durationProgressBar.getProgress());
            sleepProgressBar.setProgress(sleepProgressTarget + sleepProgressBar.getProgress());

            drawTimes++;
            messageHandler.sendEmptyMessageDelayed(7, 40);

        } else {
            // Setting value times totalDrawTimes matches the scaled maximum, so the bar lands on
            // the exact ratio. removeMessages drops any frame still queued.
            stepsProgressBar.setProgress(finishedStepsInt * totalDrawTimes);
            caloriesProgressBar.setProgress(finishedCaloriesInt * totalDrawTimes);
            distanceProgressBar.setProgress(finishedDistanceInt * totalDrawTimes);
            durationProgressBar.setProgress(finishedDurationMinutes * totalDrawTimes);
            sleepProgressBar.setProgress(finishedSleepMinutes * totalDrawTimes);
            drawTimes = 0;
            messageHandler.removeMessages(7);
        }

    }

    /**
     * The count text shows the uncapped total, so it can exceed the goal while the bar stops full.
     */
    private void updateStepsGoal() {
        this.stepsGoal = goalPreferences.getDailySteps();
        int progressMax = stepsGoal;
        stepsProgressTarget = finishedStepsInt;
        stepsProgressBar.setMax(progressMax * totalDrawTimes);

        stepsGoalText.setText(String.valueOf(stepsGoal));
        stepsProgressBar.setProgress(0);
        stepsCountText.setText(String.valueOf((int)finishedSteps));

    }

    private void updateCaloriesGoal() {
        this.caloriesGoal = goalPreferences.getDailyCalories();

        Log.i("charlie", "mCaloriesGoal = " + caloriesGoal);
        Log.i("charlie", "mProgressCalories = " + finishedCaloriesInt);

        int progressMax = caloriesGoal;
        caloriesProgressTarget = finishedCaloriesInt;
        // The extra factor of 1000 matches finishedCaloriesInt, which is the displayed figure
        // times 1000. Example: a goal of 300 gives a max of 6,000,000, and 150 calories give a
        // final progress of 3,000,000, which is half full.
        caloriesProgressBar.setMax(progressMax * totalDrawTimes * 1000);

        caloriesCountText.setText(decimalFormat.format(MathUtil.roundTo(finishedCalories, 0)));
        caloriesGoalText.setText(String.valueOf(caloriesGoal));
        caloriesProgressBar.setProgress(0);

    }

    private void updateDistanceGoal() {
        // Only metric and british are handled; for any other unit the distance row is left as it
        // was. Both branches scale the bar by the goal in metres and differ only in the unit label
        // and the goal text.
        if (ProfilePrefs.getInstance(appContext).getUnit() == UnitSystem.metric) {
            Log.i("goalsdebug", "unit = metric");
            distanceUnitText.setText(getString(R.string.string_goals_unit_distance_km_new));
            this.distanceGoal = goalPreferences.getDailyDistance();

            Log.i("goalsdebug", " mDistanceGoal =" + distanceGoal);

            int progressMax = distanceGoal;
            distanceProgressTarget = finishedDistanceInt;
            distanceProgressBar.setMax(progressMax * totalDrawTimes);

            decimalFormat.applyPattern("#.##");
            distanceCountText.setText(decimalFormat.format(MathUtil.roundTo(finishedDistance, 2)));
            // Goal text in whole kilometres: a goal of 5000 gives 5.0, shown as 5.
            float distance = distanceGoal * 1.0f / 1000.0f;
            distanceGoalText.setText(String.valueOf((int) MathUtil.roundTo(distance, 0)));

            distanceProgressBar.setProgress(0);

        } else if (ProfilePrefs.getInstance(appContext).getUnit() == UnitSystem.british) {
            Log.i("goalsdebug", "unit = british");
            distanceUnitText.setText(getString(R.string.string_goals_unit_distance_miles_new));

            this.distanceGoal = goalPreferences.getDailyDistance();
            Log.i("goalsdebug", " mDistanceGoal =" + distanceGoal);
            int progressMax = distanceGoal;
            distanceProgressTarget = finishedDistanceInt;
            distanceProgressBar.setMax(progressMax * totalDrawTimes);

            decimalFormat.applyPattern("#.##");
            distanceCountText.setText(decimalFormat.format(MathUtil.roundTo(finishedDistance, 2)));
            // Goal text in whole miles, using the kilometre-to-mile factor: a goal of 5000 gives
            // about 3.107, shown as 3.
            double distance = distanceGoal * 1.0f / 1000.0f * 0.6213712096214294;
            distanceGoalText.setText(String.valueOf((int) MathUtil.roundTo(distance, 0)));

            distanceProgressBar.setProgress(0);
        }

    }

    private void updateDurationGoal() {

        // The duration goal comes in milliseconds and is turned into minutes for the bar and the
        // text; for example, 1,800,000 becomes 30.
        this.durationGoalMinutes = (int) (goalPreferences.getDailyDuration() / DateUtils.MINUTE_IN_MILLIS);

        int progressMax = durationGoalMinutes;
        durationProgressTarget = finishedDurationMinutes;
        durationProgressBar.setMax(progressMax * totalDrawTimes);

        durationCountText.setText(String.valueOf((int)MathUtil.roundTo(finishedDuration, 0)));
        durationGoalText.setText(String.valueOf(durationGoalMinutes));
        durationProgressBar.setProgress(0);
    }

    private void updateSleepGoal() {

        this.sleepGoalMillis = goalPreferences.getDailySleep();

        // The bar works in minutes, like finishedSleepMinutes, while both texts go through
        // formatDuration in milliseconds.
        int sleepGoalMinutes = (int) (sleepGoalMillis / DateUtils.MINUTE_IN_MILLIS);
        int progressMax = sleepGoalMinutes;
        sleepProgressTarget = finishedSleepMinutes;
        sleepProgressBar.setMax(progressMax * totalDrawTimes);

        // Rounds the sleep total to whole minutes and turns it back into milliseconds: 95 minutes
        // gives 5,700,000, shown as 01:35.
        sleepCountText.setText(formatDuration((int) ((int) MathUtil.roundTo(finishedSleep, 0)
                * DateUtils.MINUTE_IN_MILLIS)));
        sleepGoalText.setText(formatDuration(sleepGoalMillis));
        sleepProgressBar.setProgress(0);

    }

    /**
     * Fixed values read only by refreshProgressValues, which copies them into the totals. Duration
     * and sleep are given in milliseconds (1,800,000 and 5,400,000).
     */
    private int getStepsTarget() {
        return 1000;
    }

    private int getCaloriesTarget() {
        return 1500;
    }

    private int getDistanceTarget() {
        return 1500;
    }

    private int getDurationTarget() {
        return 30 * 60 * 1000;
    }

    private int getSleepTarget() {
        return 90 * 60 * 1000;
    }

    /**
     * Turns milliseconds into zero-padded HH:MM and drops seconds; both branches produce the same
     * minute remainder. Example: 5,400,000 gives hr 1 and min 30, so 01:30, and 1,500,000 gives
     * 00:25. Hours are not capped, so 25 hours shows as 25:00.
     */
    private String formatDuration(int duration) {
        int hr = 0;
        int min = 0;

        if ((duration / 3600000) > 0) {
            hr = (duration / 3600000);
            min = ((duration - hr * 3600000) / 60000);
        } else {
            hr = 0;
            min = (duration / 60000);
        }

        return String.format("%02d", hr) + ":" + String.format("%02d", min);
    }

    /**
     * Each capped value is clamped to its GoalPrefs goal so the final animation frame never passes
     * the bar maximum. If SportSummary throws, the error is logged, and fields not yet reached
     * keep their earlier values.
     */
    private void loadSportSummary() {

        Log.i("charlie", "getSportDetailSummary");

        final SportSummary sportSummary = SportSummary.getInstance(this);
        try {
            // 步数
            finishedSteps = sportSummary.getMaxSteps();
            // Example: with a goal of 10000, 12345.6 steps round to 12346 and are capped to 10000.
            finishedStepsInt = (int) MathUtil.roundTo(finishedSteps, 0);
            if (finishedStepsInt >= goalPreferences.getDailySteps()) {
                finishedStepsInt = goalPreferences.getDailySteps();

            }

            // 卡路里
            finishedCalories = MathUtil.roundTo(sportSummary.getMaxCalories() / 1000.0d, 0);
            // A positive calorie figure below 0.1 is raised to 0.1 so a nonzero reading never
            // shows as 0. The progress value multiplies it back by 1000 before capping at the goal
            // times 1000.
            if (finishedCalories > 0 && finishedCalories < 0.1f) {
                finishedCalories = 0.1f;
            }
            finishedCaloriesInt = (int) MathUtil.roundTo(finishedCalories * 1000, 0);
            Log.i("charlie", "mProgressCalories = " + finishedCaloriesInt);

            if (finishedCaloriesInt >= goalPreferences.getDailyCalories() * 1000) {
                finishedCaloriesInt = goalPreferences.getDailyCalories() * 1000;

            }

            // 路程
            if (ProfilePrefs.getInstance(appContext).getUnit() == UnitSystem.british) {
                // Miles are shown to two places, then converted back to metres for the progress
                // value so it can be compared with the metre goal: 1609 m gives 1.00 mile and then
                // 1609 again.
                finishedDistance = MathUtil
                        .roundTo(sportSummary.getMaxDistance() / 1000.0d * 0.6213712096214294, 2);
                if (finishedDistance > 0 && finishedDistance < 0.01f) {
                    finishedDistance = 0.01f;
                }
                finishedDistanceInt = (int) MathUtil.roundTo((finishedDistance / 0.6213712096214294 * 1000), 0);
            } else {
                // Kilometres are kept to two places and converted back to metres: 2340 m gives
                // 2.34 and then 2340. In both branches, a positive distance below 0.01 is raised
                // to 0.01.
                finishedDistance = MathUtil.roundTo(sportSummary.getMaxDistance() / 1000.0d, 2);
                if (finishedDistance > 0 && finishedDistance < 0.01f) {
                    finishedDistance = 0.01f;
                }
                finishedDistanceInt = (int) MathUtil.roundTo((finishedDistance * 1000), 0);
            }
            if (finishedDistanceInt >= goalPreferences.getDailyDistance()) {
                finishedDistanceInt = goalPreferences.getDailyDistance();
            }

            // 活动时间
            finishedDuration = MathUtil.roundTo(sportSummary.getMaxDuration() / 60.0d, 0);
            // The summary duration divided by 60 gives minutes. Any positive amount under one
            // minute counts as 1, and the minutes are capped at the goal converted from
            // milliseconds.
            if (finishedDuration > 0 && finishedDuration < 1) {
                finishedDuration = 1;
            }
            finishedDurationMinutes = (int) MathUtil.roundTo(finishedDuration, 0);
            if (finishedDurationMinutes >= goalPreferences.getDailyDuration() / (DateUtils.MINUTE_IN_MILLIS)) {
                finishedDurationMinutes = (int) (goalPreferences.getDailyDuration() / (DateUtils.MINUTE_IN_MILLIS));
            }

            // 睡眠时间
            finishedSleep = MathUtil.roundTo(sportSummary.getTodaySleepSum() / 60000.0d, 0);
            // Dividing by 60000, the same as MINUTE_IN_MILLIS, turns the sleep sum into minutes. A
            // positive part of a minute counts as 1 before capping at the sleep goal in minutes.
            if (finishedSleep > 0 && finishedSleep < 1) {
                finishedSleep = 1;
            }

            finishedSleepMinutes = (int) MathUtil.roundTo(finishedSleep, 0);
            if (finishedSleepMinutes >= goalPreferences.getDailySleep() / DateUtils.MINUTE_IN_MILLIS) {
                finishedSleepMinutes = (int) (goalPreferences.getDailySleep() / DateUtils.MINUTE_IN_MILLIS);
            }

            Logger.log("GoalsDebug", "mFinishedSteps" + finishedSteps);
            Logger.log("GoalsDebug", "mFinishedCalories" + finishedCalories);
            Logger.log("GoalsDebug", "mFinishedDistance" + finishedDistance);
            Logger.log("GoalsDebug", "mFinishedDuration" + finishedDuration);
            Logger.log("GoalsDebug", "mFinishedSleep" + finishedSleep);

        } catch (SportSummary.SportSummaryException e) {
            Logger.logError("GoalsDebug", "", e);
        }
    }
}
