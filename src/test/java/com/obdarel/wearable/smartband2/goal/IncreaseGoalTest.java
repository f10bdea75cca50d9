package com.obdarel.wearable.smartband2.goal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.preference.GoalPrefs;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.profile.UnitSystem;
import com.obdarel.wearable.standin.StandInBand;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

/** Raising the goal: the prompt's Set stores the goals it shows and sends them. */
@RunWith(RobolectricTestRunner.class)
public class IncreaseGoalTest {

    private final Application app = RuntimeEnvironment.getApplication();

    private static int lastTarget(StandInBand band, int index) {
        List<byte[]> frames = band.received('W', 0x0a);
        return frames.isEmpty() ? -1
                : ByteBuffer.wrap(frames.get(frames.size() - 1)).order(ByteOrder.LITTLE_ENDIAN).getInt(4 * index);
    }

    /** Set stores the goals the screen shows ("12,000" steps, miles, "1:45") in stored units. */
    @Test
    public void raiseTheGoalStoresWhatIsShown() throws Exception {
        TestBand.grantPermissions(app);
        StandInBand band = TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:34");
        ProfilePrefs.getInstance(app).setUnit(UnitSystem.british);
        GoalPrefs prefs = GoalPrefs.getInstance(app);
        prefs.setDailySteps(10000);
        IncreaseGoalActivity raise = Robolectric.buildActivity(IncreaseGoalActivity.class).setup().get();
        TestBand.runUntil(app, () -> false, 1000);
        String steps = ((TextView) raise.findViewById(R.id.steps_value)).getText().toString();
        String calories = ((TextView) raise.findViewById(R.id.calories_value)).getText().toString();
        String miles = ((TextView) raise.findViewById(R.id.distance_value)).getText().toString();
        String minutes = ((TextView) raise.findViewById(R.id.duration_value)).getText().toString();
        assertEquals("12,000", steps);
        assertEquals("1:45", minutes); // 12,000 steps take 100 minutes, the next goal up is 105
        raise.findViewById(R.id.set_button).performClick();

        assertTrue(raise.isFinishing());
        assertEquals(12000, prefs.getDailySteps());
        assertEquals(Integer.parseInt(calories.replace(",", "")), prefs.getDailyCalories());
        assertEquals(Integer.parseInt(miles), Math.round(prefs.getDailyDistance() / 1609.344));
        String[] hoursAndMinutes = minutes.split(":");
        assertEquals((Integer.parseInt(hoursAndMinutes[0]) * 60 + Integer.parseInt(hoursAndMinutes[1])) * 60000,
                prefs.getDailyDuration());
        assertTrue(TestBand.runUntil(app, () -> lastTarget(band, 0) == 12000, 60000));
        assertEquals(prefs.getDailyDistance(), lastTarget(band, 2));
        assertEquals(prefs.getDailyDuration() / 1000, lastTarget(band, 3));
    }
}
