package com.obdarel.wearable.smartband2.notifications;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.Telephony;
import android.service.notification.StatusBarNotification;

import com.obdarel.wearable.PhoneProvider;
import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.tracker.Tracker;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The listener's rules for what it broadcasts to NotificationsTask: a repeat of a recent message
 * is dropped until the message is removed; a removal within 800 ms of a post of its type is
 * dropped, a later one goes out 800 ms after; a message app's notification is held until the SMS
 * store counts a new unread message.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest {

    /** The phone's SMS store: the count of unread messages in the inbox. */
    public static class PhoneSms extends PhoneProvider {
        static int unread;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            MatrixCursor c = new MatrixCursor(projection);
            for (int i = 0; i < unread; i++) {
                c.addRow(new Object[] {i});
            }
            return c;
        }
    }

    private Application app;

    /** "+type" or "-type" for each broadcast of the listener so far. */
    private List<String> sent() {
        List<String> sent = new ArrayList<String>();
        for (Intent intent : TestBand.sentBroadcasts(app)) {
            if (intent.getAction().startsWith("obdarel.smartband2.ACTION_NOTIFICATIONS_")) {
                sent.add((intent.getAction().endsWith("POSTED") ? "+" : "-") + intent.getIntExtra("type", 0));
            }
        }
        return sent;
    }

    private static void pass(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void repeatsEarlyRemovalsAndUncountedMessagesStayOnThePhone() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
        Robolectric.setupContentProvider(PhoneSms.class, Telephony.Sms.CONTENT_URI.getAuthority());
        Tracker.saveTracker(app, "SMARTBAND2", "C0:FF:EE:00:00:16", 1);
        NotificationsListener listener = Robolectric.buildService(NotificationsListener.class).create().get();
        long time = 1700000000000L;
        StatusBarNotification lunch = NotificationsTest.posted(app, "com.whatsapp", "Bob", "Lunch?", time);

        listener.onNotificationPosted(lunch);
        pass(100);
        listener.onNotificationPosted(NotificationsTest.posted(app, "com.whatsapp", "Bob", "Lunch?", time + 1000));
        listener.onNotificationRemoved(lunch);
        pass(1000);
        assertEquals("[+5]", sent().toString());

        listener.onNotificationRemoved(lunch);
        pass(700);
        assertEquals("[+5]", sent().toString());
        pass(200);
        listener.onNotificationPosted(lunch);
        pass(100);
        assertEquals("[+5, -5, +5]", sent().toString());

        // an SMS app's notification waits for the SMS store to count it
        listener.onNotificationPosted(NotificationsTest.posted(app, "com.android.mms", "Ann", "Hi", time));
        pass(2000);
        assertEquals(3, sent().size());
        PhoneSms.unread = 1;
        app.getContentResolver().notifyChange(Telephony.Sms.CONTENT_URI, null);
        pass(1400);
        assertEquals(3, sent().size());
        pass(200);
        assertEquals("[+5, -5, +5, +7]", sent().toString());
    }
}
