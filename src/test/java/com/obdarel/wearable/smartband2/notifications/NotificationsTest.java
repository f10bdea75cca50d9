/*
 * Runs the app's notification path under Robolectric with three installed apps, a call log served
 * from the static PhoneCallLog.missed list, listener access granted and a connected band. The app
 * field is set at the start of the test, and install needs it. The chooser click must come first,
 * since it decides which apps the listener forwards. Band packets are checked against the bytes
 * packet() builds, and removed() separates single removals from the connect's empty one.
 */
package com.obdarel.wearable.smartband2.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Process;
import android.provider.CallLog;
import android.service.notification.StatusBarNotification;
import android.widget.ListView;

import com.obdarel.wearable.PhoneProvider;
import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.ui.activities.WatchActivity;
import com.obdarel.wearable.standin.StandInBand;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * App notifications: the user opens the app list from the watch screen and leaves one app out; the
 * notification listener service forwards a chosen app's posted and removed notifications to the
 * band ('Q'0x80 / 'Q'0x81) and drops the left-out app's; a missed call in the call log goes as the
 * dialer's notification with the caller's name.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /** The phone's call log: number, name, date of each missed call not yet seen. */
    public static class PhoneCallLog extends PhoneProvider {
        /**
         * Static so the provider instance Robolectric creates and the test share one list; each
         * entry is number, cached name, date, in that order.
         */
        static final List<Object[]> missed = new ArrayList<Object[]>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The cursor has exactly the requested columns; selection and args are ignored, so
            // every entry in missed is returned whatever filter the app passes.
            MatrixCursor c = new MatrixCursor(projection);
            for (Object[] call : missed) {
                Object[] row = new Object[projection.length];
                for (int i = 0; i < row.length; i++) {
                    // Columns are matched by name: NUMBER takes call[0], CACHED_NAME takes
                    // call[1], any other column takes call[2]; with {NUMBER, CACHED_NAME, DATE}
                    // and {"555-0101", "Ann Lee", t} the row is {"555-0101", "Ann Lee", t}.
                    row[i] = projection[i].equals(CallLog.Calls.NUMBER) ? call[0]
                            : projection[i].equals(CallLog.Calls.CACHED_NAME) ? call[1] : call[2];
                }
                c.addRow(row);
            }
            return c;
        }
    }

    private Application app;

    private void install(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // nonLocalizedLabel gives the app a display label without a resource.
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /**
     * Builds the notification on channel "chat" with id 1, no tag, uid 10001 and postTime time;
     * the test passes the same object to posted and removed so both carry one key.
     */
    static StatusBarNotification posted(Context context, String packageName, String title, String text, long time) {
        Notification n = new Notification.Builder(context, "chat").setContentTitle(title).setContentText(text)
                .setSmallIcon(R.drawable.placeholder_image).build();
        n.flags |= Notification.FLAG_AUTO_CANCEL;
        return new StatusBarNotification(packageName, packageName, 1, null, 10001, 0, n, Process.myUserHandle(), null, time);
    }

    private static byte[] packet(int type, long millis, String title, String text) {
        byte[] t = title.getBytes(StandardCharsets.UTF_8);
        byte[] x = text.getBytes(StandardCharsets.UTF_8);
        // Layout: type, four bytes of seconds, title length, title, text length, text; "Bob" and
        // "Lunch?" give 7 + 3 + 6 = 16 bytes.
        byte[] data = new byte[7 + t.length + x.length];
        data[0] = (byte) type;
        for (int i = 0; i < 4; i++) {
            // Seconds go low byte first: 1700000000000 ms is 1700000000 s, 0x6553F100, stored as
            // 0x00, 0xF1, 0x53, 0x65.
            data[1 + i] = (byte) ((millis / 1000) >> (8 * i));
        }
        // Each length is one byte, so only lengths up to 255 survive the cast.
        data[5] = (byte) t.length;
        System.arraycopy(t, 0, data, 6, t.length);
        data[6 + t.length] = (byte) x.length;
        System.arraycopy(x, 0, data, 7 + t.length, x.length);
        return data;
    }

    /** The removals of single notifications the band got (the connect's "remove all" has no data). */
    private static List<byte[]> removed(StandInBand band) {
        List<byte[]> items = new ArrayList<byte[]>();
        for (byte[] item : band.received('Q', 0x81)) {
            // Items with no payload are skipped, leaving only removals of one notification.
            if (item.length > 0) {
                items.add(item);
            }
        }
        return items;
    }

    @Test
    public void chosenAppsNotificationsAndMissedCallsReachTheBand() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
        install("com.android.dialer", "Phone");
        install("com.whatsapp", "WhatsApp");
        install("com.twitter.android", "Twitter");
        Robolectric.setupContentProvider(PhoneCallLog.class, CallLog.AUTHORITY);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationListenerAccessGranted(new ComponentName(app, NotificationsListener.class), true);
        StandInBand band = TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:14");
        TestBand.runUntil(app, () -> false, 2000);   // the connect's "remove all" and resend of kept ones

        // from the watch screen the user opens the app list and leaves Twitter out
        Robolectric.buildActivity(WatchActivity.class).setup().get().findViewById(R.id.watch_notifications_layout).performClick();
        // The click may start other activities before the chooser, so started intents are read
        // until the chooser's turns up.
        Intent open;
        do {
            open = shadowOf(app).getNextStartedActivity();
        } while (!open.getComponent().getClassName().equals(chooseApplicationActivity.class.getName()));
        chooseApplicationActivity chooser = Robolectric.buildActivity(chooseApplicationActivity.class, open).setup().get();
        ListView list = chooser.findViewById(R.id.lv0);
        // The list's adapter is set later than setup, so the test waits up to 5000 ms for it.
        assertTrue(TestBand.runUntil(app, () -> list.getAdapter() != null, 5000));
        // Makes the ListView create its child views, so getChildAt(row) returns the row that is
        // clicked.
        shadowOf(list).populateItems();
        int row = shadowOf(list).findIndexOfItemContainingText("com.twitter.android");
        list.performItemClick(list.getChildAt(row), row, row);
        assertTrue(TestBand.runUntil(app, () -> band.received('Q', 0x83).size() == 1, 5000));
        assertEquals("[2, 1, 5]", Arrays.toString(band.received('Q', 0x83).get(0)));
        // The saved string keeps type 4 at 0 while types 1 and 5 stay at 1.
        assertEquals("1:1;4:0;5:1;", WearableSettings.getInstance(app).getNotificationAppInfo());

        // the listener forwards WhatsApp's message, then its removal; Twitter's stays on the phone
        NotificationsListener listener = Robolectric.buildService(NotificationsListener.class).create().get();
        long time = 1700000000000L;
        StatusBarNotification message = posted(app, "com.whatsapp", "Bob", "Lunch?", time);
        // Both apps post at the same time, so only the choice can account for one 0x80 packet.
        listener.onNotificationPosted(message);
        listener.onNotificationPosted(posted(app, "com.twitter.android", "News", "Hi", time));
        assertTrue(TestBand.runUntil(app, () -> band.received('Q', 0x80).size() == 1, 5000));
        assertEquals(Arrays.toString(packet(5, time, "Bob", "Lunch?")), Arrays.toString(band.received('Q', 0x80).get(0)));
        // Lets more than 800 ms pass after the post, so the removal that follows is not dropped as
        // an early one.
        TestBand.runUntil(app, () -> false, 1000);
        listener.onNotificationRemoved(message);
        assertTrue(TestBand.runUntil(app, () -> removed(band).size() == 1, 5000));
        // A removal carries only the first five bytes of a packet: the type and the post's
        // seconds.
        assertEquals(Arrays.toString(Arrays.copyOf(packet(5, time, "", ""), 5)), Arrays.toString(removed(band).get(0)));

        // a missed call: the dialer's notification goes once the call log counts it
        listener.onNotificationPosted(posted(app, "com.android.dialer", "Missed call", "", time + 5000));
        // Added after the dialer posts: the packet carries the log's date (time + 4000) and name,
        // not the notification's time + 5000 or title.
        PhoneCallLog.missed.add(new Object[] {"555-0101", "Ann Lee", time + 4000});
        // Tells the app's observers the call log changed, so it reads the log again.
        app.getContentResolver().notifyChange(CallLog.Calls.CONTENT_URI, null);
        assertTrue(TestBand.runUntil(app, () -> band.received('Q', 0x80).size() == 2, 5000));
        assertEquals(Arrays.toString(packet(1, time + 4000, "Ann Lee", "555-0101 (1)")),
                Arrays.toString(band.received('Q', 0x80).get(1)));
    }
}
