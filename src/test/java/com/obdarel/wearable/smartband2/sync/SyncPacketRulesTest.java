/*
 * Queues six packets on a band, five with something to skip, and checks that every packet is
 * acknowledged while only valid records are stored. Among the sport packets, a short copy, a
 * record from over two years back and a repeat still leave one stored row. The sleep packet keeps
 * only its stage-1 record. The heart-rate packet stores both readings, and its 130 brings the
 * achievement broadcast. The 'M'21 list on the band holds one acknowledgement per packet.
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

/** What the band's packets may hold, and what of it is stored (a class of its own: one band per JVM). */
@RunWith(RobolectricTestRunner.class)
public class SyncPacketRulesTest {

    private static final long HOUR = 3600 * 1000L;

    private int count(Application app, Uri uri, String selection) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, selection, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * Every packet is acknowledged, so the band goes on: a sport packet of a wrong length stores
     * nothing, an unknown type is passed over, an unknown sleep stage and a record from before last
     * year are left out, a record sent again is stored once, and heart rates over 100 count for the
     * achievement.
     */
    @Test
    public void badPacketsAreAcknowledgedAndSkipped() {
        Application app = RuntimeEnvironment.getApplication();
        final List<String> actions = new ArrayList<String>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        };
        app.registerReceiver(receiver, new IntentFilter(BroadcastActions.SYNC_DATA_COMPLETE_ACTION));
        app.registerReceiver(receiver, new IntentFilter(BroadcastActions.ACHIEVEMENT_FALL_IN_LOVE_ACTION));
        StandInBand band = TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:23");

        // Four whole hours before the current hour; the sleep records reach two hours further
        // back.
        long t = System.currentTimeMillis() / HOUR * HOUR - 4 * HOUR;
        byte[] walk = BandSyncTest.sport(t, t + HOUR / 2, 1500, 60, 1000f, 1);
        // 27 bytes, one short of a sport record's 28, so the length is wrong and nothing in this
        // packet is stored.
        band.addRecords(1, java.util.Arrays.copyOf(walk, 27));
        // Type 3 with twelve zero bytes, a type this band's sync is expected to pass over.
        band.addRecords(3, new byte[12]);
        // Stage 9 is not among the stages used elsewhere (1, 2, 4, 5), so only the stage-1 record
        // of this pair is expected to remain.
        band.addRecords(0, BandSyncTest.join(BandSyncTest.sleep(t - 2 * HOUR, t - HOUR, 9),
                BandSyncTest.sleep(t - 2 * HOUR, t - HOUR, 1)));
        // 800 days back is before last year, so only walk is kept from this pair.
        band.addRecords(1, BandSyncTest.join(walk, BandSyncTest.sport(t - 800L * 24 * HOUR, t - 800L * 24 * HOUR + HOUR, 900, 30, 500f, 2)));
        // The same walk a second time; the single steps = 1500 row below shows it is stored once.
        band.addRecords(1, walk);
        ByteBuffer heart = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN);
        // Heart readings sit eight bytes apart: time and rate 72 at 0, then the position moves to
        // 8 so the second time and rate 130 start there.
        heart.putInt((int) ((t - DateTimeUtil.baseEpochMillis()) / 1000)).put((byte) 72).position(8);
        heart.putInt((int) ((t + 60000 - DateTimeUtil.baseEpochMillis()) / 1000)).put((byte) 130);
        // 130 is over 100, which the fall-in-love achievement broadcast checked below depends on.
        band.addRecords(2, heart.array());

        assertTrue(TestBand.runUntil(app, () -> actions.contains(BroadcastActions.SYNC_DATA_COMPLETE_ACTION), 120000));
        assertEquals(0, band.pendingRecords());
        // Six acknowledgements, one per packet, the rejected packets included; without them the
        // band would stop sending.
        assertEquals(6, band.received('M', 0x21).size());
        // One sport row in all: the walk, stored once.
        assertEquals(1, count(app, CloudProviderContract.SportDetailTable.CONTENT_URI, null));
        assertEquals(1, count(app, CloudProviderContract.SportDetailTable.CONTENT_URI, "steps = 1500"));
        assertEquals(1, count(app, CloudProviderContract.SleepDetailTable.CONTENT_URI, "state = 1"));
        assertEquals(1, count(app, CloudProviderContract.SleepDetailTable.CONTENT_URI, null));
        assertEquals(2, count(app, CloudProviderContract.HeartRateTable.CONTENT_URI, null));
        assertTrue(actions.contains(BroadcastActions.ACHIEVEMENT_FALL_IN_LOVE_ACTION));
    }
}
