package com.obdarel.wearable.smartband2.wallpaper4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.GridView;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.TestViews;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.CloudLoginState;
import com.obdarel.wearable.smartband2.cloud.CloudUploadTest;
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

import java.io.File;
import java.io.FileOutputStream;

/** The avatar: profile, camera, crop, and the profile uploads the crop. */
@RunWith(RobolectricTestRunner.class)
public class PersonalAvatarTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A signed-in user with Wi-Fi up, as the login screen leaves it; returns the cloud's user id. */
    private int signedIn(CloudServer cloud, String email) throws Exception {
        TestBand.grantPermissions(app);
        return CloudUploadTest.loggedIn(app, cloud, email);
    }

    private Intent nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("a screen was started", intent);
        return intent;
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
        TestViews.clickText(cropper.getWindow().getDecorView(), cropper.getString(android.R.string.ok));
        assertTrue(PersonalAvatarChangeActivity.getAvatarFile().exists());

        Intent back = nextStarted();
        assertEquals("CropActivity", back.getStringExtra("parent_tag"));
        info.newIntent(back).pause().resume();
        assertTrue(TestBand.runUntil(app, () -> cloud.avatar(userId) != null, 30000));
        assertTrue(new File(app.getFilesDir(), CloudLoginState.getIconFileName()).exists());
        assertTrue("the crop is cleaned up", !PersonalAvatarChangeActivity.getAvatarFile().exists());
    }
}
