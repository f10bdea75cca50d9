package com.obdarel.wearable.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.CloudUploadTest;
import com.obdarel.wearable.smartband2.cloud.health.CloudUserHealthInfo;
import com.obdarel.wearable.smartband2.cloud.health.CloudUserHealthSummaryInfo;
import com.obdarel.wearable.smartband2.cloud.health.HealthDataOperations;
import com.obdarel.wearable.smartband2.sync.SportSummary;
import com.obdarel.wearable.smartband2.ui.view.HeartRateHistoryChart;
import com.obdarel.wearable.smartband2.ui.view.RecentItemLayout;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.standin.CloudServer;
import com.obdarel.wearable.standin.StandInBand;
import com.obdarel.wearable.standin.StandInServers;
import com.obdarel.wearable.ui.activitys.MoveActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Heart-rate deletes on MoveActivity's heart-rate tab reach the cloud: a single
 * reading by its time, a summary with the continuous readings of its span.
 */
@RunWith(com.obdarel.wearable.HttpClientTestRunner.class)
public class HeartRateCloudDeleteTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private CloudServer cloud;
    private int userId;

    /** A reading as a download leaves it: in the provider and on the cloud. */
    private void reading(long time, String type, int value) {
        CloudUserHealthInfo beat = new CloudUserHealthInfo();
        beat.setUserId(userId);
        beat.setCheckTime(time);
        beat.setType(type);
        beat.setValue(value);
        HealthDataOperations.insertHeartRate(app.getContentResolver(), beat, false);
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("check_time", time / 1000);
        row.put("type", type);
        row.put("value", value);
        cloud.addRecord(userId, CloudServer.HEALTH, row);
    }

    private void summary(long start, long end, int max, int min, int average) {
        CloudUserHealthSummaryInfo info = new CloudUserHealthSummaryInfo();
        info.setUserId(userId);
        info.setCheckTime(start);
        info.setEndTime(end);
        info.setType("heart_continuity");
        info.setMaxValue(max);
        info.setMinValue(min);
        info.setAverage(average);
        HealthDataOperations.insertHealthSummaryInfo(app.getContentResolver(), info);
        Map<String, Object> row = new LinkedHashMap<String, Object>();
        row.put("checkTime", start / 1000);
        row.put("endTime", end / 1000);
        row.put("type", "heart_continuity");
        row.put("maxValue", max);
        row.put("minValue", min);
        row.put("average", average);
        cloud.addRecord(userId, CloudServer.HEART_SUMMARY, row);
    }

    private List<Object> cloudValues() {
        List<Object> values = new ArrayList<Object>();
        for (Map<String, Object> row : cloud.records(userId, CloudServer.HEALTH)) {
            values.add(row.get("value"));
        }
        return values;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static float field(Object chart, String name) throws Exception {
        Field f = HeartRateHistoryChart.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getFloat(chart);
    }

    @Test
    public void deletedReadingsAndSummaryLeaveTheCloudButNotWhenItRefuses() throws Exception {
        cloud = StandInServers.shared().cloud;
        TestBand.grantPermissions(app);
        SportSummary.clearAll();
        Field pool = RecentItemLayout.class.getDeclaredField("recyclePool");
        pool.setAccessible(true);
        pool.set(null, null);
        // logged in as the login screen saves it, on Wi-Fi
        String email = "heart@example.com";
        userId = CloudUploadTest.loggedIn(app, cloud, email);

        // within one hour of today: a workout's summary over two continuous readings and a spot
        // reading taken during it, then a later spot reading
        long dayStart = DateTimeUtil.currentDayStart();
        long hour = dayStart + (System.currentTimeMillis() - dayStart) / 2 / 3600000L * 3600000L;
        summary(hour + 30000, hour + 300000, 85, 72, 78);
        reading(hour + 90000, "heart_continuity", 72);
        reading(hour + 150000, "heart_continuity", 85);
        reading(hour + 60000, "heartbeat", 70);
        reading(hour + 400000, "heartbeat", 88);

        MoveActivity activity = Robolectric.buildActivity(MoveActivity.class).setup().get();
        View root = activity.getWindow().getDecorView();
        StandInBand.runUntil(() -> root.findViewById(R.id.dashboard_scroll_view) != null, 5000);
        StandInBand.runUntil(() -> false, 500);
        ((ViewGroup) root.findViewById(R.id.summery_layout)).getChildAt(2).performClick();
        assertTrue(StandInBand.runUntil(() -> root.findViewById(R.id.min_bpm_value) != null
                && "70 88".equals(text(root, R.id.min_bpm_value) + " " + text(root, R.id.max_bpm_value)), 20000));

        // the hour's bar opens the day's records: the hour, 88, 70, the summary
        View chart = ((ViewGroup) root.findViewById(R.id.heart_rate_history_scroll_layout)).getChildAt(0);
        chart.draw(new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888)));
        float x = HeartRateHistoryChart.leftPadding + ((hour - dayStart) / 3600000L + 1) * field(chart, "intervalHorizontal");
        float y = field(chart, "chartBottom") - 79 * field(chart, "scaleY");
        long t = SystemClock.uptimeMillis();
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        chart.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        ListView list = root.findViewById(R.id.heart_rate_history_list);
        assertTrue(StandInBand.runUntil(() -> list.isShown() && list.getChildCount() == 4, 5000));

        // long-press 88, tick the summary, trash
        list.getChildAt(1).performLongClick();
        assertTrue(StandInBand.runUntil(() -> list.getChildAt(3).findViewById(R.id.heart_rate_history_check).isShown(), 2000));
        list.getChildAt(3).findViewById(R.id.heart_rate_history_check).performClick();
        StandInBand.runUntil(() -> false, 200);
        root.findViewById(R.id.heart_rate_history_delete).performClick();
        assertTrue(StandInBand.runUntil(() -> cloud.records(userId, CloudServer.HEART_SUMMARY).isEmpty()
                && cloudValues().size() == 1, 60000));
        assertEquals(70, cloudValues().get(0));
        assertEquals(2, list.getChildCount());
        // the provider's change reloads the list, which resets any selection: let it land first
        StandInBand.runUntil(() -> false, 3000);

        // with the session ended the cloud refuses: the reading leaves the phone but stays there
        cloud.expireSessions(email);
        cloud.clearRequestLog();
        list.getChildAt(1).performLongClick();
        assertTrue(StandInBand.runUntil(() -> list.getChildAt(1).findViewById(R.id.heart_rate_history_check).isShown(), 2000));
        StandInBand.runUntil(() -> false, 200);
        root.findViewById(R.id.heart_rate_history_delete).performClick();
        assertTrue(StandInBand.runUntil(() -> cloud.requestLog().toString()
                .contains("DELETE cloud.example/api/v1/heartRate/deleteSingleHeartbeat"), 60000));
        StandInBand.runUntil(() -> false, 2000);
        assertEquals(70, cloudValues().get(0));
        assertTrue(HealthDataOperations.selectHealthInfo(app.getContentResolver(), dayStart, System.currentTimeMillis()).isEmpty());
        assertTrue(activity.findViewById(R.id.heart_rate_history_view).isShown());
    }
}
