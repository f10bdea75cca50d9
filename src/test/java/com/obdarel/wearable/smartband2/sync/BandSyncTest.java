package com.obdarel.wearable.smartband2.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.cloud.provider.CloudProviderContract;
import com.obdarel.wearable.smartband2.util.BroadcastActions;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.standin.StandInBand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/** The band's records come into the app's provider when the band connects. */
@RunWith(RobolectricTestRunner.class)
public class BandSyncTest {

    private static final long HOUR = 3600 * 1000L;
    private static final long MINUTE = 60 * 1000L;

    private Application app;
    private final List<Intent> completed = new ArrayList<Intent>();

    @Before
    public void listen() {
        app = RuntimeEnvironment.getApplication();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                completed.add(intent);
            }
        }, new IntentFilter(BroadcastActions.SYNC_DATA_COMPLETE_ACTION));
    }

    /** Seconds since the band's epoch, little-endian. */
    private static void putTime(ByteBuffer buffer, long millis) {
        buffer.putInt((int) ((millis - DateTimeUtil.baseEpochMillis()) / 1000));
    }

    /** One sleep record as the band stores it: start, end, stage byte, three spare bytes. */
    static byte[] sleep(long start, long end, int stage) {
        ByteBuffer buffer = ByteBuffer.allocate(12).order(ByteOrder.LITTLE_ENDIAN);
        putTime(buffer, start);
        putTime(buffer, end);
        buffer.put((byte) stage);
        return buffer.array();
    }

    /** One sport record: start, end, steps, calories, distance (float), type at 23, workout flag at 24. */
    static byte[] sport(long start, long end, int steps, int calories, float distance, int type) {
        ByteBuffer buffer = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
        putTime(buffer, start);
        putTime(buffer, end);
        buffer.putInt(steps).putInt(calories).putFloat(distance);
        buffer.put(23, (byte) type);
        return buffer.array();
    }

    static byte[] join(byte[]... records) {
        ByteBuffer buffer = ByteBuffer.allocate(records.length * records[0].length);
        for (byte[] record : records) {
            buffer.put(record);
        }
        return buffer.array();
    }

    private int count(Uri uri, String selection, String... args) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, selection, args, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Two days of sleep and sport go from the band into the provider: the details, the 15-minute
     * dashboard rows, the timeline, each day's steps in SportSummary, and the end of the sync is
     * broadcast with the span of the records.
     */
    @Test
    public void recordsOfTwoDaysAreMergedAfterConnect() throws Exception {
        StandInBand band = TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:21");
        long today = System.currentTimeMillis() / HOUR * HOUR - 3 * HOUR;
        long yesterday = today - 24 * HOUR;
        for (long day : new long[] {yesterday, today}) {
            // A night: start mark, an hour light, half an hour deep, end mark.
            band.addRecords(0, join(sleep(day - 2 * HOUR, day - 2 * HOUR, 4), sleep(day - 2 * HOUR, day - HOUR, 2),
                    sleep(day - HOUR, day - 30 * MINUTE, 1), sleep(day - 30 * MINUTE, day - 30 * MINUTE, 5)));
            band.addRecords(1, join(sport(day, day + 30 * MINUTE, 1200, 50, 900f, 1),
                    sport(day + 30 * MINUTE, day + HOUR, 3000, 180, 2500f, 2)));
        }
        assertTrue(TestBand.runUntil(app, () -> !completed.isEmpty(), 120000));

        assertEquals(0, band.pendingRecords());
        assertEquals(4, band.received('M', 0x21).size());
        Intent end = completed.get(0);
        assertEquals(yesterday - 2 * HOUR, end.getLongExtra("start", 0));
        assertEquals(today + HOUR, end.getLongExtra("end", 0));

        assertEquals(8, count(CloudProviderContract.SleepDetailTable.CONTENT_URI, null));
        assertEquals(4, count(CloudProviderContract.SportDetailTable.CONTENT_URI, null));
        // Each half hour of sport or sleep fills two 15-minute dashboard rows.
        Uri dashboard = CloudProviderContract.DashboardTable.CONTENT_URI;
        assertEquals(8, count(dashboard, "action_type in ('WALK', 'RUN')"));
        assertEquals(12, count(dashboard, "action_type in ('LIGHT', 'DEEP')"));
        Uri timeline = CloudProviderContract.TimelineTable.CONTENT_URI;
        assertEquals(2, count(timeline, "state = 'WALK' and steps = 1200 and durations = 1800"));
        assertEquals(2, count(timeline, "state = 'RUN' and steps = 3000"));
        assertEquals(2, count(timeline, "state = 'sleep' and sleep_light = 3600 and sleep_deep = 1800"));

        SportSummary summary = SportSummary.getInstance(app);
        for (long day : new long[] {yesterday, today}) {
            long start = DateTimeUtil.startOfDay(day);
            assertEquals(4200, summary.getStepsSum(start, start + 24 * HOUR), 0.5);
        }
    }
}
