package com.obdarel.wearable.test;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.gcm.PushTest;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The test screen's Facebook share (through the stand-in Facebook SDK). */
@RunWith(RobolectricTestRunner.class)
public class TestScreenShareTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
        // the phone's shared storage, where the app keeps its pictures
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Environment.getExternalStorageDirectory().mkdirs();
    }

    private int photos() {
        String[] names = FacebookSdk.getSharedPhotoFolder(app).list();
        return names == null ? 0 : names.length;
    }

    /**
     * The test screen's dialog share draws an emotion and shares it through the share dialog as
     * the signed-in user; signed out, the share fails and posts nothing.
     */
    @Test
    public void dialogShareDrawsAndPostsAnEmotion() throws Exception {
        TestActivity screen = Robolectric.buildActivity(TestActivity.class).setup().get();
        PreferenceFragment fragment = (PreferenceFragment) screen.getFragmentManager()
                .findFragmentById(R.id.fragment_container);
        Preference share = fragment.findPreference("test_dialog_facebook");
        share.getOnPreferenceClickListener().onPreferenceClick(share);
        TestBand.runUntil(app, () -> false, 5000);
        assertEquals(0, photos());

        LoginManager.getInstance().logInWithPublishPermissions(screen, Arrays.asList("publish_actions"));
        PushTest.waitFor(app, "signed in", () -> AccessToken.getCurrentAccessToken() != null);
        share.getOnPreferenceClickListener().onPreferenceClick(share);
        PushTest.waitFor(app, "photo posted", () -> photos() == 1);
    }
}
