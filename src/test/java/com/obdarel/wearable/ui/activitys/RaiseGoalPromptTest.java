package com.obdarel.wearable.ui.activitys;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.cloud.dashboard.CloudDashboardData;
import com.obdarel.wearable.smartband2.goal.IncreaseGoalActivity;
import com.obdarel.wearable.smartband2.preference.GoalPrefs;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.sync.SportSummary;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.standin.StandInBand;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * MoveActivity's raise-goal prompt: IncreaseGoalActivity opens when the last 7
 * days' averages beat all four goals, at most once a week.
 */
@RunWith(com.obdarel.wearable.HttpClientTestRunner.class)
public class RaiseGoalPromptTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
        SportSummary.clearAll();
    }

    /** One walk on each of the last 7 days (today's halfway through today so far). */
    private void sevenDays(int steps, int calories, int meters, int seconds) {
        for (int day = 0; day < 7; day++) {
            long start = day == 0 ? DateTimeUtil.currentDayStart() + (System.currentTimeMillis() - DateTimeUtil.currentDayStart()) / 2
                    : DateTimeUtil.millisDaysAgo(day) + 12 * 3600000L;
            CloudDashboardData row = CloudDashboardData.obtain();
            row.setUserId(CloudRequest.getUserId());
            row.setActionType("WALK");
            row.setStartTime(start / 1000);
            row.setEndTime(start / 1000 + seconds);
            row.setSteps(steps);
            row.setCalories(calories);
            row.setDistance(meters);
            row.setDurations(seconds);
            CloudDashboardData.insert(app.getContentResolver(), row);
        }
    }

    /** The screen in front as the phone reports it. */
    private void inFront(Class<?> screen) {
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, screen);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
    }

    /** Brings MoveActivity back to the front and tells whether it prompted within a few seconds. */
    private boolean prompts(ActivityController<MoveActivity> move) {
        move.pause().resume();
        return prompted();
    }

    private boolean prompted() {
        boolean[] shown = {false};
        StandInBand.runUntil(() -> {
            for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
                shown[0] |= i.getComponent() != null && IncreaseGoalActivity.class.getName().equals(i.getComponent().getClassName());
            }
            return shown[0];
        }, 5000);
        return shown[0];
    }

    @Test
    public void aWeekAboveAllFourGoalsPromptsToRaiseThemOnceAWeek() {
        // goals 6,000 steps, 250 kcal, 7 km, 90 minutes
        sevenDays(9000, 300000, 8000, 6000);
        inFront(MoveActivity.class);
        ActivityController<MoveActivity> move = Robolectric.buildActivity(MoveActivity.class).setup();
        assertTrue(prompted());

        assertFalse(prompts(move));
        WearableSettings settings = WearableSettings.getInstance(app);
        settings.setDailyGoalLastShowDialogTime(DateTimeUtil.millisDaysAgo(6));
        assertFalse(prompts(move));
        // shown late in the evening a week ago: due again from this day's start
        settings.setDailyGoalLastShowDialogTime(DateTimeUtil.millisDaysAgo(6) - 60000);
        assertTrue(prompts(move));
    }

    @Test
    public void noPromptBehindAnotherScreenBelowOneGoalOrAtTheTopStepGoal() {
        sevenDays(25000, 400000, 18000, 7200);
        GoalPrefs goals = GoalPrefs.getInstance(app);
        goals.setDailySteps(24000);
        inFront(MoveActivity.class);
        ActivityController<MoveActivity> move = Robolectric.buildActivity(MoveActivity.class).setup();
        assertFalse(prompted());

        goals.setDailySteps(22000);
        inFront(IncreaseGoalActivity.class);
        assertFalse(prompts(move));
        inFront(MoveActivity.class);
        goals.setDailyDistance(20000);
        assertFalse(prompts(move));
        goals.setDailyDistance(7000);
        assertTrue(prompts(move));
    }
}
