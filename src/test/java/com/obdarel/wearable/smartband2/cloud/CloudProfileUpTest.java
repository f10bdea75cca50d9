package com.obdarel.wearable.smartband2.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.Switch;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.ui.activities.CloudSyncDataSettingActivity;
import com.obdarel.wearable.smartband2.ui.activities.PersonalInfoActivity;
import com.obdarel.wearable.smartband2.ui.activities.ProfileNameActivity;
import com.obdarel.wearable.smartband2.wallpaper4.PersonalAvatarChangeActivity;
import com.obdarel.wearable.standin.CloudServer;
import com.obdarel.wearable.standin.StandInBand;
import com.obdarel.wearable.standin.StandInServers;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The cloud data sync: the profile screen's new avatar and name and the sync settings
 * screen's switch go up to the stand-in cloud.
 */
@RunWith(com.obdarel.wearable.HttpClientTestRunner.class)
public class CloudProfileUpTest {

    private static void waitFor(String what, java.util.function.BooleanSupplier condition) {
        assertTrue("timed out waiting for " + what, StandInBand.runUntil(condition, 30000));
    }

    @Test
    public void avatarNameAndSettingsGoUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CloudServer cloud = StandInServers.shared().cloud;
        int userId = CloudUploadTest.loggedIn(app, cloud, "profile@example.com");
        ProfilePrefs.getInstance(app).setProfileSet(true);

        // the crop step leaves the picture and brings the profile screen back, which uploads it
        File crop = PersonalAvatarChangeActivity.getTempFile("crop_temp.png");
        crop.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(crop)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent back = new Intent(app, PersonalInfoActivity.class).putExtra("parent_tag", "CropActivity");
        PersonalInfoActivity profile = Robolectric.buildActivity(PersonalInfoActivity.class, back).setup().get();
        waitFor("avatar upload", () -> cloud.avatar(userId) != null);
        assertEquals('P', cloud.avatar(userId)[1]);

        assertTrue(profile.findViewById(R.id.setting_username_layout).performClick());
        Intent nameIntent = shadowOf(app).getNextStartedActivity();
        ProfileNameActivity name = Robolectric.buildActivity(ProfileNameActivity.class, nameIntent).setup().get();
        ((EditText) name.findViewById(R.id.edit_profile_name)).setText("  Sam  ");
        assertTrue(name.findViewById(R.id.set_save).performClick());
        waitFor("profile upload", () -> "Sam".equals(cloud.profile(userId).get("nick_name")));

        CloudSyncDataSettingActivity settings = Robolectric.buildActivity(CloudSyncDataSettingActivity.class).setup().get();
        Switch master = settings.findViewById(R.id.master_control_switch);
        Switch wifiOnly = settings.findViewById(R.id.sync_data_wifi_only_switch);
        // the switches show the stored choices (both on until changed)
        assertTrue(master.isChecked());
        assertTrue(wifiOnly.isChecked());
        master.performClick();
        waitFor("settings upload", () -> "0".equals(String.valueOf(cloud.personalConfig(userId).get("syncData"))));
        master.performClick();
        assertTrue("turning sync back on brings Wi-Fi-only back", wifiOnly.isChecked());
    }
}
