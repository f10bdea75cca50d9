package com.obdarel.wearable.smartband2.ui.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.preference.CloudLoginPrefs;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.ui.view.NumberPicker;
import com.obdarel.wearable.standin.StandInBand;
import com.obdarel.wearable.ui.activitys.MoveActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;
import java.util.List;

/** The profile: each field on its own screen, saved and sent to the band. */
@RunWith(com.obdarel.wearable.HttpClientTestRunner.class)
public class ProfileTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private void grantPermissions() throws Exception {
        TestBand.grantPermissions(app);
    }

    private Intent nextStarted() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("a screen was started", intent);
        return intent;
    }

    /** Opens the field's screen from the profile, lets fill run on it, taps save, back to the profile. */
    private void edit(ActivityController<PersonalInfoActivity> info, int row, Class<? extends Activity> cls,
                      java.util.function.Consumer<Activity> fill) {
        info.get().findViewById(row).performClick();
        Intent intent = nextStarted();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        info.pause();
        Activity screen = Robolectric.buildActivity(cls, intent).setup().get();
        fill.accept(screen);
        screen.findViewById(R.id.set_save).performClick();
        assertTrue(screen.isFinishing());
        info.resume();
    }

    /** The birthday picker under the "year" label; the order follows the system's date format. */
    private static int yearPicker(Activity screen) {
        String year = screen.getString(R.string.str_profile_year);
        return year.equals(((TextView) screen.findViewById(R.id.first_text)).getText().toString()) ? R.id.first
                : year.equals(((TextView) screen.findViewById(R.id.second_text)).getText().toString()) ? R.id.second
                : R.id.third;
    }

    /** Types into a picker's field, as the save buttons read it. */
    private static void type(Activity screen, int picker, String text) {
        EditText input = ((NumberPicker) screen.findViewById(picker)).findViewById(R.id.np__numberpicker_input);
        input.requestFocus();
        input.setText(text);
    }

    /** First start: intro, login skipped, the five fields, then the band paired gets them; a later edit too. */
    @Test
    public void firstProfileIsSavedAndSentToTheBand() throws Exception {
        grantPermissions();
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        TestBand.runUntil(app, () -> false, 2000);
        Robolectric.buildActivity(WelcomeSmartbandActivity.class, nextStarted()).setup().get()
                .findViewById(R.id.start_pair).performClick();
        Activity login = Robolectric.buildActivity(CloudLoginActivity.class, nextStarted()).setup().get();
        TestBand.runUntil(app, () -> login.findViewById(R.id.login_skip) != null, 1000);
        login.findViewById(R.id.login_skip).performClick();
        Intent first = nextStarted();
        assertEquals("CloudLoginActivityTag", first.getStringExtra("parent_tag"));
        ActivityController<PersonalInfoActivity> info = Robolectric.buildActivity(PersonalInfoActivity.class, first).setup();
        // Saving an incomplete profile is refused.
        info.get().findViewById(R.id.save_area).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());

        edit(info, R.id.setting_username_layout, ProfileNameActivity.class,
                s -> ((EditText) s.findViewById(R.id.edit_profile_name)).setText("  Ada  "));
        edit(info, R.id.setting_gender_layout, ProfileGenderActivity.class,
                s -> s.findViewById(R.id.gender_female).performClick());
        int year = Calendar.getInstance().get(Calendar.YEAR) - 30;
        edit(info, R.id.setting_birth_layout, ProfileBirthdayActivity.class,
                s -> type(s, yearPicker(s), String.valueOf(year)));
        edit(info, R.id.setting_height_layout, ProfileHeightActivity.class,
                s -> type(s, R.id.numberPicker_cm, "182"));
        edit(info, R.id.setting_weight_layout, ProfileWeightActivity.class,
                s -> type(s, R.id.numberPicker_integer, "77"));

        assertEquals("Ada", ((TextView) info.get().findViewById(R.id.profile_username)).getText().toString());
        assertTrue(((TextView) info.get().findViewById(R.id.setting_height_value)).getText().toString().startsWith("182"));
        info.get().findViewById(R.id.save_area).performClick();
        assertEquals(WatchActivity.class.getName(), nextStarted().getComponent().getClassName()); // to pair
        assertTrue(ProfilePrefs.getInstance(app).isProfileSet());
        assertEquals(year, ProfilePrefs.getInstance(app).getBirthYear());

        // Paired: SET_PROFILE carries user id, height, weight, gender (0 female), age, 0, metric.
        StandInBand band = TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:14");
        assertTrue(TestBand.runUntil(app, () -> lastProfile(band) != null, 60000));
        ByteBuffer sent = ByteBuffer.wrap(lastProfile(band)).order(ByteOrder.LITTLE_ENDIAN);
        sent.getInt(); // the user id
        assertArrayEquals(new int[] {182, 77}, new int[] {sent.getInt(), sent.getInt()});
        assertArrayEquals(new byte[] {0, 30, 0, 0}, new byte[] {sent.get(), sent.get(), sent.get(), sent.get()});

        // A later change from the profile screen goes to the band at once.
        ActivityController<PersonalInfoActivity> me = Robolectric.buildActivity(PersonalInfoActivity.class).setup();
        edit(me, R.id.setting_weight_layout, ProfileWeightActivity.class,
                s -> type(s, R.id.numberPicker_integer, "80"));
        assertTrue(TestBand.runUntil(app, () -> lastProfile(band)[8] == 80, 60000));
    }

    private static byte[] lastProfile(StandInBand band) {
        List<byte[]> profiles = band.received('W', 0x05);
        return profiles.isEmpty() ? null : profiles.get(profiles.size() - 1);
    }

    /** A profile left unfinished is asked for again at the next start, and finishing it opens the dashboard. */
    @Test
    public void unfinishedProfileIsAskedForAgainThenOpensTheDashboard() throws Exception {
        grantPermissions();
        WearableSettings.getInstance(app).setGif(false); // the dashboard was reached before
        CloudLoginPrefs.getInstance(app).setProfileWeightFlag(false);
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        TestBand.runUntil(app, () -> false, 2000);
        Intent first = nextStarted();
        assertEquals("WelcomeActivityTag", first.getStringExtra("parent_tag"));
        ActivityController<PersonalInfoActivity> info = Robolectric.buildActivity(PersonalInfoActivity.class, first).setup();
        info.get().onBackPressed(); // asks to complete the profile and stays
        assertFalse(info.get().isFinishing());
        edit(info, R.id.setting_weight_layout, ProfileWeightActivity.class,
                s -> type(s, R.id.numberPicker_integer, "64"));
        info.get().findViewById(R.id.save_area).performClick();
        assertEquals(MoveActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(info.get().isFinishing());
        assertEquals(64, ProfilePrefs.getInstance(app).getWeightKgRounded());
    }
}
