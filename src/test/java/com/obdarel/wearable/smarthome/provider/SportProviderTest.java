/*
 * Stores two half-hour sport records, merges them, sets a daily step goal, and then reads three
 * URIs of the provider: the history sum per type, the newest record, and the goals. The steps must
 * run in this order, because history is read from the merged data and the merge only covers
 * records that are already stored.
 */
package com.obdarel.wearable.smarthome.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;

import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.cloud.sport.CloudSportDetail;
import com.obdarel.wearable.smartband2.cloud.sport.SportDataOperations;
import com.obdarel.wearable.smartband2.preference.GoalPrefs;
import com.obdarel.wearable.smartband2.sync.DataMerger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Other apps read the stored sport data and the goals through com.obdarel.wearable.watch. */
@RunWith(RobolectricTestRunner.class)
public class SportProviderTest {

    /**
     * One hour in milliseconds: 3,600,000.
     */
    private static final long HOUR = 3600 * 1000L;

    /**
     * Each record lasts 30 minutes (durations 1800 s) and belongs to the current user. Calories
     * use integer division, so 1200 steps gives 60 and 3000 steps gives 150.
     */
    private static void store(ContentResolver resolver, String type, long start, int steps, float distance) {
        CloudSportDetail detail = CloudSportDetail.obtain();
        detail.setUsrId(CloudRequest.getUserId());
        detail.setSportType(type);
        detail.setTimestamp(start);
        detail.setTimeEnd(start + HOUR / 2);
        detail.setSteps(steps);
        detail.setCalories(steps / 20);
        detail.setDistance(distance);
        detail.setDurations(1800);
        detail.setDataType(1);
        SportDataOperations.insertDetail(resolver, detail, true);
    }

    /**
     * History sums the merged sport per exercise type over the asked span, current gives the
     * newest records, goal gives the user's goals.
     */
    @Test
    public void historyCurrentAndGoalComeFromStoredData() {
        Application app = RuntimeEnvironment.getApplication();
        ContentResolver resolver = app.getContentResolver();
        // The current time is floored to the full hour and two hours are taken off, so 10:20
        // becomes 08:00.
        long start = System.currentTimeMillis() / HOUR * HOUR - 2 * HOUR;
        store(resolver, "WALK", start, 1200, 900f);
        // The RUN record starts half an hour after the WALK record, so both fall inside the merged
        // hour [start, start + HOUR).
        store(resolver, "RUN", start + HOUR / 2, 3000, 2700f);
        // as the sync does after storing the records
        new DataMerger(app).mergeSportRange(start, start + HOUR);
        GoalPrefs.getInstance(app).setDailySteps(8000);

        // The provider takes the span from the selection arguments, in seconds, covering start to
        // start + 2 h.
        String[] span = {String.valueOf(start / 1000), String.valueOf((start + 2 * HOUR) / 1000)};
        try (Cursor history = resolver.query(Uri.parse("content://com.obdarel.wearable.watch/sporthistory"), null, null, span, null)) {
            // Only types 1 and 2 are counted. Rows of any other type may appear, but they must
            // hold zero steps.
            int found = 0;
            // Read as a caller in another process gets it, from before the first row.
            for (history.moveToPosition(-1); history.moveToNext(); ) {
                int type = history.getInt(history.getColumnIndex("activitytype"));
                int steps = history.getInt(history.getColumnIndex("steps"));
                if (type == 1) {
                    assertEquals(1200, steps);
                    found++;
                } else if (type == 2) {
                    assertEquals(3000, steps);
                    // 2700 m over 1800 s gives 1.5 m/s.
                    assertEquals(1.5f, history.getFloat(history.getColumnIndex("speed")), 0.01f);
                    found++;
                } else {
                    assertEquals(0, steps);
                }
            }
            assertEquals(2, found);
        }
        // The argument "1" asks for the newest record only, which is RUN because it starts later.
        try (Cursor current = resolver.query(Uri.parse("content://com.obdarel.wearable.watch/sportcurrent"), null, null, new String[] {"1"}, null)) {
            assertEquals(1, current.getCount());
            assertTrue(current.moveToFirst());
            assertEquals(2, current.getInt(current.getColumnIndex("activitytype")));
            // The start time is returned in seconds, so the expected value is (start + 1,800,000
            // ms) / 1000.
            assertEquals((start + HOUR / 2) / 1000, current.getLong(current.getColumnIndex("starttime")));
        }
        try (Cursor goal = resolver.query(Uri.parse("content://com.obdarel.wearable.watch/sportgoal"), null, null, null, null)) {
            assertTrue(goal.moveToFirst());
            assertEquals(8000, goal.getInt(goal.getColumnIndex("steps")));
            // Duration and sleep are not set by this test. The expected values are 5400 s (90
            // minutes) and 28800 s (8 hours).
            assertEquals(5400, goal.getInt(goal.getColumnIndex("duration")));
            assertEquals(28800, goal.getInt(goal.getColumnIndex("sleep_duration")));
        }
    }
}
