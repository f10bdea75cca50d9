package com.obdarel.wearable.smartband2.cloud;

import static com.obdarel.wearable.standin.Json.obj;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.widget.EditText;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.achievement.AchievementUtil;
import com.obdarel.wearable.smartband2.clock.provider.Alarm;
import com.obdarel.wearable.smartband2.cloud.dashboard.DashboardDataDao;
import com.obdarel.wearable.smartband2.cloud.health.HealthDataOperations;
import com.obdarel.wearable.smartband2.cloud.timeline.TimelineDataOperations;
import com.obdarel.wearable.smartband2.cloud.workout.WorkoutDataOperation;
import com.obdarel.wearable.smartband2.preference.GoalPrefs;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.ui.activities.CloudLoginActivity;
import com.obdarel.wearable.standin.CloudServer;
import com.obdarel.wearable.standin.StandInBand;
import com.obdarel.wearable.standin.StandInServers;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The cloud data sync: a password login on the login screen pulls the user's cloud data
 * (profile, avatar, settings, goals, alarms, badges, dashboard, timeline, heart rates, workouts and
 * heart summaries) into the phone's provider and preference stores.
 */
@RunWith(com.obdarel.wearable.HttpClientTestRunner.class)
public class CloudDownloadTest {

    @Test
    public void loginPullsTheUsersCloudData() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
        CloudUploadTest.wifi(app);
        CloudServer cloud = StandInServers.shared().cloud;
        int userId = cloud.createAccount("pull@example.com", "secret123");
        long t = System.currentTimeMillis() / 1000 - 2 * 86400;
        cloud.setProfile(userId, obj("nick_name", "Puller", "height", 181, "weight", 77.5, "dob", "1990-5-7"));
        cloud.setAvatar(userId, java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8DwHwAFBQIAX8jx0gAAAABJRU5ErkJggg=="));
        cloud.setTarget(userId, obj("steps", 12000, "calories", 400, "distance", 8000,
                "active_duration", 3600, "sleep_time_length", 28800));
        cloud.setPersonalConfig(userId, obj("temperatureUnit", 1));
        cloud.addAlarm(userId, 6, 30, 31, true, false, "Wake", false);
        cloud.addRecord(userId, CloudServer.BADGE, obj("badgeId", 3, "createdTimestamp", t,
                "updatedTimestamp", t, "badgeStatus", 1, "trackerValue", 10000));
        cloud.addRecord(userId, CloudServer.DASHBOARD, obj("start_time", t, "end_time", t + 600, "timezone", 0,
                "daylight_saving_time", false, "total_calories", 30, "total_distance", 700, "total_duration", 600,
                "total_steps", 1000, "action_type", "walking", "xinfo_1", 0, "xinfo_2", 0, "xinfo_3", "", "xinfo_4", ""));
        cloud.addRecord(userId, CloudServer.TIMELINE, obj("start_time", t, "end_time", t + 600, "timezone", 0,
                "daylight_saving_time", false, "total_calories", 30, "total_distance", 700, "total_duration", 600,
                "total_steps", 1000, "action_type", "walking", "value_min", 0, "value_max", 0, "awake", 0,
                "fall_asleep", 0, "restless", 0, "xinfo_1", 0, "xinfo_2", 0, "xinfo_3", "", "xinfo_4", ""));
        // a record that lacks its counts is skipped alone: the rest of its page is stored
        cloud.addRecord(userId, CloudServer.DASHBOARD, obj("start_time", t + 900, "end_time", t + 1500, "timezone", 0,
                "action_type", "walking"));
        cloud.addRecord(userId, CloudServer.TIMELINE, obj("start_time", t + 900, "end_time", t + 1500, "timezone", 0,
                "action_type", "walking"));
        cloud.addRecord(userId, CloudServer.HEALTH, obj("check_time", t, "type", "heartbeat", "value", 66,
                "timezone", 0, "info_1", 0, "info_2", 0));
        cloud.addRecord(userId, CloudServer.HEALTH, obj("check_time", t + 900, "type", "heartbeat"));
        cloud.addRecord(userId, CloudServer.WORKOUT, obj("saveTime", t * 1000, "heartRate", 130, "lapNum", 1,
                "statusEnum", 0, "timezone", 0, "daylightSavingTime", 0, "dataType", 1, "watchType", 1,
                "xinfo1", 0, "xinfo2", 0, "xinfo3", 0, "xinfo4", "", "xinfo5", ""));
        cloud.addRecord(userId, CloudServer.WORKOUT, obj("saveTime", t * 1000 + 60000, "lapNum", 1, "statusEnum", 0,
                "timezone", 0, "daylightSavingTime", 0, "dataType", 1, "watchType", 1));
        cloud.addRecord(userId, CloudServer.HEART_SUMMARY, obj("checkTime", t, "endTime", t + 3600, "type",
                "heart_continuity", "credentialId", userId, "maxValue", 80, "minValue", 55, "average", 62,
                "timezone", 0, "daylightSavingTime", 0, "xinfo1", 0, "xinfo2", 0));
        cloud.addRecord(userId, CloudServer.HEART_SUMMARY, obj("checkTime", t + 3600, "endTime", t + 7200, "type",
                "heart_continuity"));

        CloudLoginActivity login = Robolectric.buildActivity(CloudLoginActivity.class).setup().get();
        assertTrue(login.findViewById(R.id.login_login).performClick());
        ((EditText) login.findViewById(R.id.email_ed)).setText("pull@example.com");
        ((EditText) login.findViewById(R.id.password_ed)).setText("secret123");
        assertTrue(login.findViewById(R.id.login_log_in).performClick());
        ContentResolver cr = app.getContentResolver();
        assertTrue("login and pulls", StandInBand.runUntil(() -> login.isFinishing()
                && HealthDataOperations.selectHealthSummaryInfo(cr, 0, Long.MAX_VALUE).size() == 1
                && CloudLoginState.getIconFile(app).exists(), 90000));
        assertEquals(userId, CloudRequest.getUserId());

        assertEquals("Puller", ProfilePrefs.getInstance(app).getName(""));
        assertEquals(181, ProfilePrefs.getInstance(app).getHeightCm());
        assertEquals(12000, GoalPrefs.getInstance(app).getDailySteps());
        assertEquals(1, WearableSettings.getInstance(app).getTemperature());
        List<Alarm> alarms = Alarm.getAlarms(cr, null);
        assertEquals(1, alarms.size());
        assertEquals("Wake", alarms.get(0).label);
        assertEquals(1, AchievementUtil.queryByUserId(cr, userId).getCount());
        assertEquals(1, DashboardDataDao.queryByTimeRange(cr, 0, Long.MAX_VALUE).size());
        assertEquals(1000, DashboardDataDao.queryByTimeRange(cr, 0, Long.MAX_VALUE).get(0).getSteps());
        assertEquals(1, TimelineDataOperations.queryUndirtyTimelineData(cr, 0, Long.MAX_VALUE).size());
        assertEquals(1, HealthDataOperations.selectUndirtyHealthInfos(cr, 0, Long.MAX_VALUE).size());
        assertEquals(66, HealthDataOperations.selectUndirtyHealthInfos(cr, 0, Long.MAX_VALUE).get(0).getValue());
        assertEquals(1, WorkoutDataOperation.selectUndirtyWorkoutDatas(cr, 0, Long.MAX_VALUE).size());
        assertEquals(130, WorkoutDataOperation.selectUndirtyWorkoutDatas(cr, 0, Long.MAX_VALUE).get(0).getHeartRate());
        assertFalse(cloud.devices(userId).isEmpty());
    }
}
