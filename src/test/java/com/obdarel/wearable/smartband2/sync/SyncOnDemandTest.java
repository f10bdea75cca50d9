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
import com.obdarel.wearable.smartband2.ui.activities.WelcomeActivity;
import com.obdarel.wearable.smartband2.util.BroadcastActions;
import com.obdarel.wearable.standin.StandInBand;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** A sync started on demand (a class of its own: the app's task singletons outlive a test). */
@RunWith(com.obdarel.wearable.HttpClientTestRunner.class)
public class SyncOnDemandTest {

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

    private int count(Uri uri, String selection) {
        try (Cursor cursor = app.getContentResolver().query(uri, null, selection, null, null)) {
            return cursor.getCount();
        }
    }

    /**
     * On the Go watch (SportDataSync): after the sync that follows the connect, a request within
     * three minutes (the app opened again) only reports the end; after that, screen-on starts the
     * sync again, and a second request while it runs starts no second one.
     */
    @Test
    public void syncOnDemandIsHeldOffAndNotStartedTwice() throws Exception {
        StandInBand band = TestBand.connect(app, "EXAMPLECO GO WATCH", "C0:FF:EE:00:00:22");
        assertTrue(TestBand.runUntil(app, () -> completed.size() == 1, 60000));
        assertEquals(1, band.received('M', 0x20).size());
        long now = System.currentTimeMillis() / HOUR * HOUR - HOUR;
        band.addRecords(1, BandSyncTest.sport(now, now + 30 * MINUTE, 2000, 80, 1500f, 1));

        Robolectric.buildActivity(WelcomeActivity.class).setup();
        assertTrue(TestBand.runUntil(app, () -> completed.size() == 2, 5000));
        assertEquals(0, completed.get(1).getLongExtra("end", -1));
        assertEquals(1, band.received('M', 0x20).size());

        TestBand.runUntil(app, () -> false, 180000);
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        app.sendBroadcast(new Intent(BroadcastActions.GET_DATA_AT_ONCE_ACTION));
        assertTrue(TestBand.runUntil(app, () -> count(CloudProviderContract.TimelineTable.CONTENT_URI,
                "state = 'WALK' and steps = 2000") == 1, 60000));
        assertEquals(2, band.received('M', 0x20).size());
        assertEquals(0, band.pendingRecords());
    }
}
