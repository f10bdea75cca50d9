/*
 * Checks that tapping the location refresh icon on the watch settings screen both shows and saves
 * the city the weather service names for the phone's position. The server learns the city for LAT,
 * LON before the phone gets its fix there. Services are then started, the screen is built and its
 * city text is polled.
 */
package com.obdarel.wearable.smartband2.weather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import com.obdarel.wearable.HttpClientTestRunner;
import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.ui.activities.WatchSettingsActivity;
import com.obdarel.wearable.standin.StandInServers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The watch settings' city refresh: the app locates the phone and shows the weather service's city. */
@RunWith(HttpClientTestRunner.class)
public class WeatherCityTest {

    @Test
    public void refreshShowsTheCityOfThePhone() throws Exception {
        StandInServers.shared().weather.placeCity(WeatherTest.LAT, WeatherTest.LON, "Paris");
        Application app = WeatherTest.phoneAt(WeatherTest.LAT, WeatherTest.LON);
        TestBand.runServices(app);
        WatchSettingsActivity settings = Robolectric.buildActivity(WatchSettingsActivity.class).setup().get();
        TextView city = settings.findViewById(R.id.location_city_text);

        settings.findViewById(R.id.locatin_refresh_icon).performClick();
        // within runs the looper in 100 ms steps until the text reads Paris, for at most 20
        // seconds of real time.
        assertTrue(WeatherTest.within(app, () -> "Paris".contentEquals(city.getText()), 20));
        // The city must also be stored in the settings, not only shown on screen.
        assertEquals("Paris", WearableSettings.getInstance(app).getLocationCity());
    }
}
