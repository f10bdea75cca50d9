package com.obdarel.wearable.smartband2.wallpaper4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.CloudLoginState;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.preference.CloudLoginPrefs;
import com.obdarel.wearable.smartband2.ui.activities.PersonalInfoActivity;
import com.obdarel.wearable.smartband2.wallpaper.crop.CropActivity4;
import com.obdarel.wearable.standin.CloudServer;
import com.obdarel.wearable.standin.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;

/** The avatar (issue 7, job 3): profile, camera, crop, and the profile uploads the crop. */
@RunWith(RobolectricTestRunner.class)
public class PersonalAvatarTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A signed-in user with Wi-Fi up, as the login screen leaves it; returns the cloud's user id. */
    private int signedIn(CloudServer cloud, String email) throws Exception {
        shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions);
        int userId = cloud.createAccount(email, "secret123");
        String[] tokens = cloud.login(email);
        CloudLoginPrefs prefs = CloudLoginPrefs.getInstance(app);
        prefs.setLoggedIn(true);
        prefs.setAccessToken(tokens[0]);
        prefs.setRefreshToken(tokens[1]);
        prefs.setUserId(userId);
        prefs.setUserName(email);
        CloudRequest.loadLoginState(app);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        return userId;
    }

    private Intent nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("a screen was started", intent);
        return intent;
    }

    private static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The avatar: camera, crop, and the profile uploads the crop. */
    @Test
    public void newAvatarFromTheCameraIsCroppedAndUploaded() throws Exception {
        CloudServer cloud = StandInServers.shared().cloud;
        int userId = signedIn(cloud, "avatar@example.com");
        ActivityController<PersonalInfoActivity> info = Robolectric.buildActivity(PersonalInfoActivity.class).setup();
        info.get().findViewById(R.id.profile_userphoto).performClick();
        Intent change = nextStarted();
        assertEquals(PersonalAvatarChangeActivity.class.getName(), change.getComponent().getClassName());
        PersonalAvatarChangeActivity picker = Robolectric.buildActivity(PersonalAvatarChangeActivity.class, change).setup().get();
        GridView grid = picker.findViewById(R.id.more_wallpaper_layout);
        assertTrue(TestBand.runUntil(app, () -> grid.getAdapter() != null, 5000));
        grid.performItemClick(null, 0, 0);

        // The camera writes its photo where it was asked to.
        Intent camera = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        File photo = new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        photo.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        shadowOf(picker).receiveResult(camera, Activity.RESULT_OK, null);
        Intent crop = shadowOf(picker).getNextStartedActivityForResult().intent;
        assertEquals(CropActivity4.class.getName(), crop.getComponent().getClassName());
        Activity cropper = Robolectric.buildActivity(CropActivity4.class, crop).setup().get();
        clickText(cropper.getWindow().getDecorView(), cropper.getString(android.R.string.ok));
        assertTrue(PersonalAvatarChangeActivity.getAvatarFile().exists());

        Intent back = nextStarted();
        assertEquals("CropActivity", back.getStringExtra("parent_tag"));
        info.newIntent(back).pause().resume();
        assertTrue(TestBand.runUntil(app, () -> cloud.avatar(userId) != null, 30000));
        assertTrue(new File(app.getFilesDir(), CloudLoginState.getIconFileName()).exists());
        assertTrue("the crop is cleaned up", !PersonalAvatarChangeActivity.getAvatarFile().exists());
    }
}
