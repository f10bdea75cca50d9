package com.obdarel.wearable.smartband2.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.cloud.dashboard.CloudDashboardData;
import com.obdarel.wearable.smartband2.cloud.dashboard.DashboardDataDao;
import com.obdarel.wearable.smartband2.cloud.health.CloudUserHealthInfo;
import com.obdarel.wearable.smartband2.cloud.health.CloudUserHealthSummaryInfo;
import com.obdarel.wearable.smartband2.cloud.health.HealthDataOperations;
import com.obdarel.wearable.smartband2.cloud.timeline.CloudTimelineData;
import com.obdarel.wearable.smartband2.cloud.timeline.TimelineDataOperations;
import com.obdarel.wearable.smartband2.cloud.workout.CloudWorkoutData;
import com.obdarel.wearable.smartband2.cloud.workout.WorkoutDataOperation;
import com.obdarel.wearable.smartband2.preference.CloudLoginPrefs;
import com.obdarel.wearable.standin.CloudServer;
import com.obdarel.wearable.standin.StandInServers;

import java.util.ArrayList;
import java.util.List;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.view.View;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.ui.activities.CloudSyncDataSettingActivity;
import com.obdarel.wearable.standin.StandInBand;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The cloud data sync: CloudService, started with the app, uploads the dirty rows every
 * 15 minutes in batches of 50 against the stand-in cloud and marks them uploaded.
 */
@RunWith(com.obdarel.wearable.HttpClientTestRunner.class)
public class CloudUploadTest {

    /** Logs in on the stand-in as the login screen saves it, with Wi-Fi up; returns the user id. */
    public static int loggedIn(Application app, CloudServer cloud, String email) {
        int userId = cloud.createAccount(email, "secret123");
        String[] tokens = cloud.login(email);
        CloudLoginPrefs prefs = CloudLoginPrefs.getInstance(app);
        prefs.setLoggedIn(true);
        prefs.setAccessToken(tokens[0]);
        prefs.setRefreshToken(tokens[1]);
        prefs.setUserId(userId);
        prefs.setUserName(email);
        CloudRequest.loadLoginState(app);
        wifi(app);
        return userId;
    }

    static void wifi(Application app) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @Test
    public void serviceUploadsDirtyRowsInBatches() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudServer cloud = StandInServers.shared().cloud;
        int userId = loggedIn(app, cloud, "upload@example.com");
        ContentResolver cr = app.getContentResolver();
        long day = System.currentTimeMillis() / 1000 - 86400;
        List<CloudDashboardData> dashboards = new ArrayList<CloudDashboardData>();
        for (int i = 0; i < 61; i++) {
            CloudDashboardData d = CloudDashboardData.obtain();
            d.setUserId(userId);
            d.setActionType("WALK");
            d.setStartTime(day + i * 60);
            d.setEndTime(day + i * 60 + 59);
            d.setSteps(100 + i);
            dashboards.add(d);
        }
        DashboardDataDao.insertWithDirtyFlag(cr, dashboards, true);
        CloudTimelineData t = new CloudTimelineData();
        t.setUserId(userId);
        t.setState("WALK");
        t.setStartTime(day);
        t.setEndTime(day + 600);
        t.setSteps(900);
        TimelineDataOperations.saveTimelineData(cr, t, true);
        CloudUserHealthInfo h = new CloudUserHealthInfo();
        h.setUserId(userId);
        h.setCheckTime(day * 1000);
        h.setType("heartbeat");
        h.setValue(72);
        h.setDataType(1);
        HealthDataOperations.insertHeartRate(cr, h, true);
        CloudWorkoutData w = new CloudWorkoutData();
        w.setUserId(userId);
        w.setSaveTime(day * 1000);
        w.setHeartRate(120);
        w.setLapNum(1);
        w.setDataType(1);
        WorkoutDataOperation.insertWorkout(cr, w, true);
        CloudUserHealthSummaryInfo s = new CloudUserHealthSummaryInfo();
        s.setUserId(userId);
        s.setDirty(true);
        s.setCheckTime(day);
        s.setEndTime(day + 3600);
        s.setType("restingHeartRate");
        s.setMaxValue(80);
        s.setMinValue(60);
        s.setAverage(70);
        HealthDataOperations.insertHealthSummaryInfo(cr, s);

        // the service is started with the app; its first run comes 15 minutes later
        assertTrue(TestBand.runUntil(app, () -> cloud.records(userId, CloudServer.HEART_SUMMARY).size() == 1
                && HealthDataOperations.selectDirtyHealthSummaryInfo(cr).isEmpty(), 20 * 60 * 1000));
        // the newest dashboard row is the running session and waits for the next run
        assertEquals(60, cloud.records(userId, CloudServer.DASHBOARD).size());
        assertEquals(1, cloud.records(userId, CloudServer.TIMELINE).size());
        assertEquals(1, cloud.records(userId, CloudServer.HEALTH).size());
        assertEquals(1, cloud.records(userId, CloudServer.WORKOUT).size());
        assertEquals(1, DashboardDataDao.queryDirty(cr).size());
        assertTrue(TimelineDataOperations.queryDirtyTimelineData(cr).isEmpty());
        assertTrue(HealthDataOperations.selectDirtyHealthInfo(cr).isEmpty());
        assertTrue(WorkoutDataOperation.selectDirtyWorkoutData(cr, true).isEmpty());
        int requestIds = 0;
        for (String line : cloud.requestLog()) {
            requestIds += line.contains("/api/request_id") ? 1 : 0;
        }
        assertTrue("dashboard 50 + 10, timeline, health each ask an id: " + requestIds, requestIds >= 4);
    }

    /**
     * The manual sync on the sync screen: a batch bound to a request id the cloud never gave is
     * refused ("fail") and goes back to plain dirty rows, which the next sync sends under a new id;
     * a batch sent again under its used id ("invalid_request", the reply was lost) counts as done.
     */
    @Test
    public void manualSyncRetriesAFailedBatchAndAcceptsARepeatedOne() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudServer cloud = StandInServers.shared().cloud;
        int userId = loggedIn(app, cloud, "manual@example.com");
        ContentResolver cr = app.getContentResolver();
        long day = System.currentTimeMillis() / 1000 - 86400;
        List<CloudDashboardData> rows = new ArrayList<CloudDashboardData>();
        for (int i = 0; i < 3; i++) {
            CloudDashboardData d = CloudDashboardData.obtain();
            d.setUserId(userId);
            d.setActionType("RUN");
            d.setStartTime(day + i * 60);
            d.setEndTime(day + i * 60 + 59);
            d.setSteps(150);
            rows.add(d);
        }
        DashboardDataDao.insertWithDirtyFlag(cr, rows, true);
        // an earlier run bound them to an id from before the cloud was reset
        CloudRequest.setRequestId("stale-request-id");
        DashboardDataDao.bindRequestId(cr, DashboardDataDao.queryDirty(cr));

        CloudSyncDataSettingActivity screen = Robolectric.buildActivity(CloudSyncDataSettingActivity.class).setup().get();
        ActivityManager.RunningTaskInfo top = new ActivityManager.RunningTaskInfo();
        top.topActivity = new ComponentName(app, CloudSyncDataSettingActivity.class);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(top));
        View syncTime = screen.findViewById(R.id.sync_time_label);
        assertEquals(View.INVISIBLE, syncTime.getVisibility());

        View manual = screen.findViewById(R.id.sync_data_manual_layout);
        screen.findViewById(R.id.sync_now).performClick();
        assertTrue(StandInBand.runUntil(() -> manual.getVisibility() == View.VISIBLE, 30000));
        assertEquals(View.VISIBLE, syncTime.getVisibility());
        assertEquals(3, DashboardDataDao.queryDirty(cr).size());
        assertTrue(cloud.records(userId, CloudServer.DASHBOARD).isEmpty());

        screen.findViewById(R.id.sync_now).performClick();
        assertTrue(StandInBand.runUntil(() -> manual.getVisibility() == View.VISIBLE, 30000));
        assertEquals(3, cloud.records(userId, CloudServer.DASHBOARD).size());
        assertTrue(StandInBand.runUntil(() -> DashboardDataDao.queryDirty(cr).isEmpty()
                && DashboardDataDao.queryDirtyWithRequestId(cr, 50).isEmpty(), 5000));

        // the reply to that batch is lost: its rows are still dirty and bound to the used id
        ContentValues dirty = new ContentValues();
        dirty.put("dirty", true);
        CloudDashboardData.updateWhere(cr, dirty, "dirty=?", new String[] {"0"});
        cloud.clearRequestLog();
        screen.findViewById(R.id.sync_now).performClick();
        assertTrue(StandInBand.runUntil(() -> manual.getVisibility() == View.VISIBLE, 30000));
        assertTrue(StandInBand.runUntil(() -> DashboardDataDao.queryDirtyWithRequestId(cr, 50).isEmpty(), 5000));
        assertTrue(cloud.requestLog().contains("POST cloud.example/api/dashboard_data"));
        assertFalse("sent again under its own id", cloud.requestLog().stream().anyMatch(l -> l.contains("/api/request_id")));
        assertEquals(3, cloud.records(userId, CloudServer.DASHBOARD).size());
    }

    /** An uploaded batch of two start times is marked done for this user's rows alone. */
    @Test
    public void uploadedBatchIsMarkedDoneForItsOwnUserOnly() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        int userId = loggedIn(app, StandInServers.shared().cloud, "batch@example.com");
        ContentResolver cr = app.getContentResolver();
        long day = System.currentTimeMillis() / 1000 - 86400;
        List<CloudTimelineData> batch = new ArrayList<CloudTimelineData>();
        for (long start : new long[] {day, day + 3600}) {
            batch.add(timeline(userId, start));
        }
        TimelineDataOperations.saveTimelineDatas(cr, batch, true);
        TimelineDataOperations.saveTimelineData(cr, timeline(userId + 1, day), true);   // another user's, same start
        assertEquals(2, TimelineDataOperations.markTimelineDataNotDirty(cr, batch));
        Cursor other = cr.query(CloudTimelineData.CONTENT_URI, null, "usr_id=? AND dirty=1",
                new String[] {String.valueOf(userId + 1)}, null);
        assertEquals(1, other.getCount());
        other.close();
    }

    private static CloudTimelineData timeline(int userId, long start) {
        CloudTimelineData t = new CloudTimelineData();
        t.setUserId(userId);
        t.setState("WALK");
        t.setStartTime(start);
        t.setEndTime(start + 600);
        return t;
    }
}
