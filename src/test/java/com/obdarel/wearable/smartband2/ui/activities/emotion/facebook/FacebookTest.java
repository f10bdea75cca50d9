package com.obdarel.wearable.smartband2.ui.activities.emotion.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.gcm.PushTest;
import com.obdarel.wearable.smartband2.ui.activities.emotion.EmotionalPulseActivity;
import com.obdarel.wearable.standin.CloudServer;
import com.obdarel.wearable.standin.StandInBand;
import com.obdarel.wearable.standin.StandInServers;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Facebook sign-in from Emotional Pulse, and the watch's emotion shared as a photo. */
@RunWith(com.obdarel.wearable.HttpClientTestRunner.class)
public class FacebookTest {

    private Application app;
    private CloudServer cloud;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
        cloud = StandInServers.shared().cloud;
        // the phone's shared storage, where the app keeps its pictures
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
    }

    private static File[] photos(Application app) {
        File[] files = FacebookSdk.getSharedPhotoFolder(app).listFiles();
        return files != null ? files : new File[0];
    }

    /**
     * Without the Facebook app the screen says so; with it, the add icon signs in (publish
     * permission) and the screen shows the account; the watch's share to Facebook then posts the
     * emotion's picture.
     */
    @Test
    public void signInFromEmotionalPulseAndShareWatchEmotion() throws Exception {
        int me = PushTest.logIn(app, cloud, "fay@mail.test", "Fay");
        StandInBand band = TestBand.connect(app, PushTest.GO_WATCH, "C0:FF:EE:00:10:06");
        ActivityController<EmotionalPulseActivity> controller = Robolectric.buildActivity(EmotionalPulseActivity.class).setup();
        EmotionalPulseActivity pulse = controller.get();
        PushTest.waitFor(app, "screen", () -> pulse.findViewById(R.id.add_network_pic) != null);

        pulse.findViewById(R.id.add_network_pic).performClick();
        assertEquals(app.getString(R.string.facebook_not_installed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pulse).getNextStartedActivity());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(app.getPackageManager()).installPackage(facebook);
        pulse.findViewById(R.id.add_network_pic).performClick();
        FacebookActivity login = Robolectric.buildActivity(FacebookActivity.class,
                shadowOf(pulse).getNextStartedActivity()).setup().get();
        PushTest.waitFor(app, "sign-in", login::isFinishing);
        AccessToken token = AccessToken.getCurrentAccessToken();
        assertTrue(token.getPermissions().contains("publish_actions"));
        controller.pause().resume();
        assertEquals(View.VISIBLE, pulse.findViewById(R.id.after_add_facebook_account_area).getVisibility());
        assertEquals("User " + token.getUserId(),
                ((TextView) pulse.findViewById(R.id.facebook_account_name)).getText().toString());

        band.send('h', 0x10, new byte[] {1, 2, 3, 4, 5, 2});
        PushTest.waitFor(app, "photo posted", () -> photos(app).length == 1);
        assertTrue(photos(app)[0].getName().endsWith(".jpg"));
    }
}
