package com.obdarel.wearable.smartband2.achievement;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.provider.CloudProviderContract;
import com.obdarel.wearable.smartband2.preference.CloudLoginPrefs;
import com.obdarel.wearable.smartband2.util.BroadcastActions;
import com.obdarel.wearable.standin.StandInBand;
import com.obdarel.wearable.ui.activitys.MoveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Achievements: a daily goal unlocks a medal, shown, sent to the watch, listed. */
@RunWith(com.obdarel.wearable.HttpClientTestRunner.class)
public class AchievementTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** badge id -> {value, status} as stored in the provider. */
    private int[] badge(int badgeId) {
        try (Cursor c = app.getContentResolver().query(CloudProviderContract.AchievementTable.CONTENT_URI,
                new String[] {"value", "status"}, "badge_id=?", new String[] {String.valueOf(badgeId)}, null)) {
            return c.moveToFirst() ? new int[] {c.getInt(0), c.getInt(1)} : null;
        }
    }

    @Test
    public void dailyGoalUnlocksTheFirstMedal() throws Exception {
        TestBand.grantPermissions(app);
        StandInBand band = TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:44");
        ActivityController<MoveActivity> move = Robolectric.buildActivity(MoveActivity.class).setup();
        shadowOf(app).clearNextStartedActivities();

        // The goal is reached (the sport sync sends this when the steps pass the goal).
        app.sendBroadcast(new Intent(BroadcastActions.ACHIEVEMENT_DAILY_GOAL_ACTION));
        assertTrue(TestBand.runUntil(app, () -> badge(Achievements.Medal.DAY_1.getCode()) != null, 5000));
        assertArrayEquals(new int[] {1, 1}, badge(Achievements.Medal.DAY_1.getCode()));
        assertArrayEquals(new int[] {1, 0}, badge(Achievements.Medal.DAY_7.getCode()));
        Intent popup = shadowOf(app).getNextStartedActivity(); // the app is in front: a popup
        assertEquals(AchievementPopupActivity.class.getName(), popup.getComponent().getClassName());
        assertEquals(Achievements.Medal.DAY_1.ordinal(), popup.getIntExtra("badges_position", -1));
        ActivityController<AchievementPopupActivity> shownScreen = Robolectric.buildActivity(AchievementPopupActivity.class, popup).setup();
        Activity shown = shownScreen.get();
        assertEquals(shown.getString(Achievements.Medal.DAY_1.getNameRes()),
                ((TextView) shown.findViewById(R.id.medal_name)).getText().toString());
        assertTrue(TestBand.runUntil(app, () -> !band.received('g', 0x01).isEmpty(), 60000));
        assertArrayEquals(new byte[] {1, (byte) Achievements.Medal.DAY_1.getCode()}, band.received('g', 0x01).get(0));

        // Counted once a day: the same day's second goal changes nothing.
        app.sendBroadcast(new Intent(BroadcastActions.ACHIEVEMENT_DAILY_GOAL_ACTION));
        TestBand.runUntil(app, () -> false, 1000);
        assertArrayEquals(new int[] {1, 0}, badge(Achievements.Medal.DAY_7.getCode()));

        // The list: DAY_1 earned, DAY_7 at 1 of 7 days; an earned medal pops, an open one informs.
        ActivityController<AchievementActivity> listScreen = Robolectric.buildActivity(AchievementActivity.class).setup();
        Activity list = listScreen.get();
        GridView grid = list.findViewById(R.id.medal_grid_view);
        ProgressBar day7 = grid.getAdapter().getView(1, null, grid).findViewById(R.id.medal_progressbar);
        assertEquals(100 / 7, day7.getProgress());
        shadowOf(app).clearNextStartedActivities();
        grid.performItemClick(null, 0, 0);
        assertEquals(AchievementPopupActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        grid.performItemClick(null, 1, 1);
        Intent info = shadowOf(app).getNextStartedActivity();
        assertEquals(AchievementInfoActivity.class.getName(), info.getComponent().getClassName());
        ActivityController<AchievementInfoActivity> infoScreen = Robolectric.buildActivity(AchievementInfoActivity.class, info).setup();
        assertEquals(100 / 7, ((ProgressBar) infoScreen.get().findViewById(R.id.medal_progressbar)).getProgress());

        // In the background a medal comes as a notification instead.
        for (ActivityController<?> screen : new ActivityController<?>[] {infoScreen, listScreen, shownScreen, move}) {
            screen.pause().stop();
        }
        Intent workout = new Intent(BroadcastActions.ACHIEVEMENT_WORKOUT_ACTION).putExtra("workout_duration", "700");
        app.sendBroadcast(workout);
        assertTrue(TestBand.runUntil(app, () -> badge(Achievements.Medal.WORKOUT_10MIN.getCode()) != null, 5000));
        assertNull(shadowOf(app).getNextStartedActivity());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(nm).size());

        // Six days on, the next day's goal is the seventh: the week medal unlocks.
        int user = CloudLoginPrefs.getInstance(app).getUserId();
        ContentValues sixDays = new ContentValues();
        sixDays.put("value", 6);
        AchievementUtil.updateByBadge(app.getContentResolver(), Achievements.Medal.DAY_7, user, sixDays);
        AchievementTimeStore.getInstance(app).saveBadgeTime(user, System.currentTimeMillis() - 24 * 3600 * 1000L);
        app.sendBroadcast(new Intent(BroadcastActions.ACHIEVEMENT_DAILY_GOAL_ACTION));
        assertTrue(TestBand.runUntil(app, () -> badge(Achievements.Medal.DAY_7.getCode())[1] == 1, 5000));
        assertEquals(7, badge(Achievements.Medal.DAY_7.getCode())[0]);
        assertTrue(TestBand.runUntil(app, () -> band.received('g', 0x01).size() >= 3, 60000));
        assertArrayEquals(new byte[] {1, (byte) Achievements.Medal.DAY_7.getCode()},
                band.received('g', 0x01).get(band.received('g', 0x01).size() - 1));
    }
}
