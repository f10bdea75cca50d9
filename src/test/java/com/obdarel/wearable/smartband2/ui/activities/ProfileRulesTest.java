package com.obdarel.wearable.smartband2.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.widget.EditText;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.preference.CloudLoginPrefs;
import com.obdarel.wearable.smartband2.preference.GoalPrefs;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.profile.UnitSystem;
import com.obdarel.wearable.smartband2.ui.view.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The profile screens' rules: units convert without drift and move the distance goal; names are kept short. */
@RunWith(RobolectricTestRunner.class)
public class ProfileRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static NumberPicker picker(Activity screen, int id) {
        return screen.findViewById(id);
    }

    private static void type(Activity screen, int id, String text) {
        EditText input = picker(screen, id).findViewById(R.id.np__numberpicker_input);
        input.requestFocus();
        input.setText(text);
    }

    @Test
    public void unitSwitchesConvertWithoutDriftAndMoveTheDistanceGoal() {
        ProfilePrefs profile = ProfilePrefs.getInstance(app);
        GoalPrefs goals = GoalPrefs.getInstance(app);
        assertEquals(7000, goals.getDailyDistance());

        Activity weight = Robolectric.buildActivity(ProfileWeightActivity.class).setup().get();
        int kg = picker(weight, R.id.numberPicker_integer).getValue();
        weight.findViewById(R.id.british_unit).performClick();
        assertEquals(Math.round(kg * 2.20462), picker(weight, R.id.numberPicker_integer_british).getValue());
        weight.findViewById(R.id.metric_unit).performClick();
        assertEquals(kg, picker(weight, R.id.numberPicker_integer).getValue()); // back without drift
        weight.findViewById(R.id.british_unit).performClick();
        type(weight, R.id.numberPicker_integer_british, "154");
        weight.findViewById(R.id.set_save).performClick();
        assertEquals(UnitSystem.british, profile.getUnit());
        assertEquals(154 / 2.20462, profile.getWeightKg(), 0.01);
        assertEquals(6437, goals.getDailyDistance()); // 7 km is 4 miles, the nearest mile goal

        Activity height = Robolectric.buildActivity(ProfileHeightActivity.class).setup().get();
        type(height, R.id.numberPicker_foot, "5");
        type(height, R.id.numberPicker_inch, "7");
        height.findViewById(R.id.set_save).performClick();
        assertEquals(170, profile.getHeightCm()); // 67 in

        Activity back = Robolectric.buildActivity(ProfileHeightActivity.class).setup().get();
        back.findViewById(R.id.metric_unit).performClick();
        assertEquals(170, picker(back, R.id.numberPicker_cm).getValue());
        back.findViewById(R.id.set_save).performClick();
        assertEquals(UnitSystem.metric, profile.getUnit());
        assertEquals(6000, goals.getDailyDistance()); // 4 miles is 6.4 km, the nearest km goal

        Activity round = Robolectric.buildActivity(ProfileHeightActivity.class).setup().get();
        picker(round, R.id.numberPicker_cm).setValue(182);           // 71.65 in shows as 6 ft 0 in
        round.findViewById(R.id.british_unit).performClick();
        round.findViewById(R.id.metric_unit).performClick();
        assertEquals(182, picker(round, R.id.numberPicker_cm).getValue());
    }

    @Test
    public void namesAreTrimmedCutAndNeverBlank() {
        CloudLoginPrefs.getInstance(app).setProfileNameFlag(false);
        Activity name = Robolectric.buildActivity(ProfileNameActivity.class).setup().get();
        EditText field = name.findViewById(R.id.edit_profile_name);
        field.setText("   ");
        name.findViewById(R.id.set_save).performClick();
        assertFalse(name.isFinishing());
        assertEquals(name.getString(R.string.Usernameisnull), ShadowToast.getTextOfLatestToast());
        assertFalse(CloudLoginPrefs.getInstance(app).isProfileNameFlag());

        field.setText("\u5f20\u4e09\u674e\u56db\u738b\u4e94\u8d75\u516d\u94b1"); // nine wide characters count 18
        assertEquals("\u5f20\u4e09\u674e\u56db\u738b\u4e94\u8d75\u516d", field.getText().toString());
        field.setText("  Ada Lovelace  ");
        name.findViewById(R.id.set_save).performClick();
        assertTrue(name.isFinishing());
        assertEquals("Ada Lovelace", ProfilePrefs.getInstance(app).getName(""));
        assertTrue(CloudLoginPrefs.getInstance(app).isProfileNameFlag());
    }
}
