package com.obdarel.wearable.smartband2.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.Switch;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.preference.GoalPrefs;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.wheel.widget.WheelView;
import com.obdarel.wearable.standin.StandInBand;
import com.obdarel.wearable.ui.activitys.MoveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/** Goals: set them on the wheel from Me, and the band gets them. */
@RunWith(com.obdarel.wearable.HttpClientTestRunner.class)
public class GoalsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private StandInBand connect() throws Exception {
        TestBand.grantPermissions(app);
        return TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:04");
    }

    /** Brings up the activity the last screen started, which must be cls. */
    private <T extends Activity> T next(Class<T> cls) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The last SET_TARGET the band got, as its five little-endian ints. */
    private static int[] lastTarget(StandInBand band) {
        List<byte[]> frames = band.received('W', 0x0a);
        ByteBuffer bb = ByteBuffer.wrap(frames.get(frames.size() - 1)).order(ByteOrder.LITTLE_ENDIAN);
        return new int[] {bb.getInt(), bb.getInt(), bb.getInt(), bb.getInt(), bb.getInt()};
    }

    @Test
    public void setGoalsOnTheWheelFromMe() throws Exception {
        StandInBand band = connect();
        Activity me = Robolectric.buildActivity(MeActivity.class).setup().get();
        me.findViewById(R.id.my_goals_layout).performClick();
        NewGoalsActivity goals = next(NewGoalsActivity.class);
        goals.findViewById(R.id.target_value_text_view).performClick();
        NewGoalsSetActivity set = next(NewGoalsSetActivity.class);
        ((WheelView) set.findViewById(R.id.goals_set_wheel_view)).setCurrentItem(3); // 10,000 steps
        set.findViewById(R.id.set_goal_save).performClick();
        assertTrue(set.isFinishing());

        GoalPrefs prefs = GoalPrefs.getInstance(app);
        assertEquals(10000, prefs.getDailySteps());
        assertTrue(TestBand.runUntil(app, () -> !band.received('W', 0x0a).isEmpty()
                && lastTarget(band)[0] == 10000, 30000));
        int[] target = lastTarget(band);
        assertArrayEquals(new int[] {10000, prefs.getDailyCalories(), prefs.getDailyDistance(),
                prefs.getDailyDuration() / 1000, prefs.getDailySleep() / 1000}, target);
        assertEquals(7000, prefs.getDailyDistance()); // 10,000 steps of a 170 cm stride, snapped

        // The daily-goal reminder switch goes to the band as SYNC_SETTINGS_DAILY_GOAL_REMINDER.
        Switch reminder = goals.findViewById(R.id.daily_goal_reminder_switch);
        boolean was = reminder.isChecked();
        reminder.performClick();
        assertEquals(!was, WearableSettings.getInstance(app).isDailyGoalReminder());
        List<byte[]> reminders = band.received('W', 0x8C);
        assertTrue(TestBand.runUntil(app, () -> band.received('W', 0x8C).size() > reminders.size(), 30000));
        assertArrayEquals(new byte[] {(byte) (was ? 0 : 1)}, band.received('W', 0x8C).get(reminders.size()));

        // The sleep goal, from the dashboard's sleep tab: hours on the wheel.
        Activity move = Robolectric.buildActivity(MoveActivity.class).setup().get();
        TestBand.runUntil(app, () -> false, 4000);
        ViewGroup tabs = move.findViewById(R.id.summery_layout);
        tabs.getChildAt(3).performClick();
        TestBand.runUntil(app, () -> false, 1000);
        shadowOf(app).clearNextStartedActivities();
        move.findViewById(R.id.sleep_goal_icon).performClick();
        Intent sleep = shadowOf(app).getNextStartedActivity();
        assertEquals(3, sleep.getIntExtra("goals_type", 0));
        GoalsSetActivity sleepSet = Robolectric.buildActivity(GoalsSetActivity.class, sleep).setup().get();
        ((WheelView) sleepSet.findViewById(R.id.goals_set_wheel_view)).setCurrentItem(2); // 7 h
        sleepSet.findViewById(R.id.set_goal_save).performClick();
        assertEquals(7 * 3600 * 1000, prefs.getDailySleep());
        assertTrue(TestBand.runUntil(app, () -> lastTarget(band)[4] == 7 * 3600, 30000));

        // The sleep goal on the goals screen's wheel: sleep is stored, the sport goals stay.
        NewGoalsSetActivity sleepGoal = Robolectric.buildActivity(NewGoalsSetActivity.class,
                new Intent(app, NewGoalsSetActivity.class).putExtra("summary_type_tag", "SLEEP")).setup().get();
        ((WheelView) sleepGoal.findViewById(R.id.goals_set_wheel_view)).setCurrentItem(3); // 8 h
        sleepGoal.findViewById(R.id.set_goal_save).performClick();
        assertEquals(8 * 3600 * 1000, prefs.getDailySleep());
        assertEquals(10000, prefs.getDailySteps());
        assertTrue(TestBand.runUntil(app, () -> lastTarget(band)[4] == 8 * 3600, 30000));
    }
}
