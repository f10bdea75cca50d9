package com.obdarel.wearable.smartband2.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.standin.StandInBand;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A Go watch gets the chosen apps' icons on connecting, one at a time, each after the watch
 * stored the one before ('Q'0x84, 0x85..., 0x86, answered 'Q'0x01); notifications posted while an
 * icon is on its way are kept and follow the types' order ('Q'0x87) once the icons are through.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationIconsTest {

    @Test
    public void iconsGoFirstAndHeldNotificationsFollow() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
        for (String name : new String[] {"com.whatsapp", "com.twitter.android"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
            shadowOf(app.getPackageManager()).setApplicationIcon(name, new ColorDrawable(Color.GREEN));
        }
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationListenerAccessGranted(new ComponentName(app, NotificationsListener.class), true);
        StandInBand band = TestBand.connect(app, "EXAMPLECO GO WATCH", "C0:FF:EE:00:00:17");

        // the first icon goes whole: start (type, 32 x 32, 2048 bytes), the pixels, end
        assertTrue(TestBand.runUntil(app, () -> band.received('Q', 0x86).size() == 1, 60000));
        assertEquals("[4, 32, 32, 0, 8]", Arrays.toString(band.received('Q', 0x84).get(0)));
        int pixels = 0;
        for (byte[] chunk : band.received('Q', 0x85)) {
            pixels += chunk.length;
        }
        assertEquals(2048, pixels);
        assertEquals("[4]", Arrays.toString(band.received('Q', 0x86).get(0)));

        // a message while the watch stores it is kept back
        NotificationsListener listener = Robolectric.buildService(NotificationsListener.class).create().get();
        listener.onNotificationPosted(NotificationsTest.posted(app, "com.whatsapp", "Bob", "Lunch?", 1700000000000L));
        TestBand.runUntil(app, () -> false, 1000);
        assertEquals(0, band.received('Q', 0x80).size());
        assertEquals(1, band.received('Q', 0x84).size());

        // stored: the next icon, then the order and the kept message
        band.send('Q', 0x01, new byte[0]);
        assertTrue(TestBand.runUntil(app, () -> band.received('Q', 0x86).size() == 2, 60000));
        assertEquals("[5]", Arrays.toString(band.received('Q', 0x86).get(1)));
        band.send('Q', 0x01, new byte[0]);
        assertTrue(TestBand.runUntil(app, () -> band.received('Q', 0x80).size() == 1, 30000));
        assertEquals("[2, 4, 5]", Arrays.toString(band.received('Q', 0x87).get(0)));
        assertEquals(5, band.received('Q', 0x80).get(0)[0]);
        assertEquals(new HashSet<String>(Arrays.asList("4", "5")), WearableSettings.getInstance(app).getNotiSendedSns());
    }
}
