/*
 * Feeds the Go watch four record types and checks what each leaves in the provider. Workout marks
 * (type 5) and a flagged sport record (type 1) over the same half hour must give two workout rows,
 * one WORKOUT timeline row and the workout achievement broadcast. A climbing record (type 6) and a
 * heart-rate summary (type 7) are stored as their own rows. Every time is written as little-endian
 * seconds since the band's epoch, and the tables are read only after the sync-complete broadcast
 * arrives.
 */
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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/** The Go watch's own packet types (a class of its own: one watch per JVM). */
@RunWith(RobolectricTestRunner.class)
public class GoWatchPacketsTest {

    private static final long HOUR = 3600 * 1000L;
    private static final long MINUTE = 60 * 1000L;

    /**
     * Milliseconds become whole seconds after DateTimeUtil.baseEpochMillis, cut to int as the
     * packets hold them; for example, one hour after the base gives 3600.
     */
    private static int seconds(long millis) {
        return (int) ((millis - DateTimeUtil.baseEpochMillis()) / 1000);
    }

    /**
     * Row count for an inline selection with no arguments; try-with-resources closes the cursor
     * even if getCount throws.
     */
    private int count(Application app, Uri uri, String selection) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, selection, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * A workout (begin, finish) with its flagged sport becomes a WORKOUT timeline row with the
     * workout's steps; a climbing record is stored as CLIMBING; a heart-rate summary is stored.
     */
    @Test
    public void workoutClimbAndHeartSummaryAreStored() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> actions = new ArrayList<String>();
        // One receiver is registered for both actions, so the list keeps both kinds in the order
        // they arrived.
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        };
        app.registerReceiver(receiver, new IntentFilter(BroadcastActions.SYNC_DATA_COMPLETE_ACTION));
        app.registerReceiver(receiver, new IntentFilter(BroadcastActions.ACHIEVEMENT_WORKOUT_ACTION));
        StandInBand band = TestBand.connect(app, "EXAMPLECO GO WATCH", "C0:FF:EE:00:00:24");

        // Three whole hours before the current hour, so every record, the latest starting two
        // hours later, still lies in the past.
        long t = System.currentTimeMillis() / HOUR * HOUR - 3 * HOUR;
        // workout records (version 0): begin time, heart rate, lap, state, version
        ByteBuffer workout = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // Each mark is eight bytes: time, heart rate, lap, state and version. This begin mark at t
        // has state 1, and the one half an hour later has state 6.
        workout.putInt(seconds(t)).put((byte) 90).put((byte) 0).put((byte) 1).put((byte) 0);
        workout.putInt(seconds(t + 30 * MINUTE)).put((byte) 120).put((byte) 0).put((byte) 6).put((byte) 0);
        band.addRecords(5, workout.array());
        byte[] run = BandSyncTest.sport(t, t + 30 * MINUTE, 4000, 250, 5000f, 2);
        // Byte 24 is the workout flag, which sport() leaves at zero. With it set, the WORKOUT
        // timeline row below is expected to take this run's 4000 steps.
        run[24] = 1;
        band.addRecords(1, run);
        // climbing: start, end, steps, calories (float), distance (float) at 20, type at 24
        ByteBuffer climb = ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN);
        // Climbing is laid out unlike sport: calories are a float at 12, distance a float written
        // at absolute index 20, and the type at 24 instead of 23, with bytes 16 to 19 left zero.
        climb.putInt(seconds(t + HOUR)).putInt(seconds(t + HOUR + 20 * MINUTE)).putInt(800).putFloat(90f);
        climb.putFloat(20, 600f).put(24, (byte) 13);
        band.addRecords(6, climb.array());
        ByteBuffer summary = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN);
        // A time followed by three heart-rate bytes. 141 is above 127, so the cast stores it as a
        // negative byte.
        summary.putInt(seconds(t + 2 * HOUR)).put((byte) 58).put((byte) 141).put((byte) 97);
        band.addRecords(7, summary.array());

        // The long limit covers the whole sync of four packets.
        assertTrue(TestBand.runUntil(app, () -> actions.contains(BroadcastActions.SYNC_DATA_COMPLETE_ACTION), 120000));
        assertEquals(0, band.pendingRecords());
        assertEquals(2, count(app, CloudProviderContract.WorkOutTable.CONTENT_URI, null));
        // 1800 seconds is the half hour between the two workout marks.
        assertEquals(1, count(app, CloudProviderContract.TimelineTable.CONTENT_URI,
                "state = 'WORKOUT' and durations = 1800 and steps = 4000"));
        assertTrue(actions.contains(BroadcastActions.ACHIEVEMENT_WORKOUT_ACTION));
        assertEquals(1, count(app, CloudProviderContract.SportDetailTable.CONTENT_URI, "sport_type = 'CLIMBING' and steps = 800"));
        assertEquals(1, count(app, CloudProviderContract.HeartRateSummaryTable.CONTENT_URI, null));
    }
}
