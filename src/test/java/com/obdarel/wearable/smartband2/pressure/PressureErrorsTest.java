/*
 * Drives one connected band's 'W'09 pressure request through two failures in turn and checks the
 * one-byte code sent back for each. The first request runs with location off and expects 2. The
 * second runs with a location provider back on but the weather service answering 503, and expects
 * 4. Both cases share one band and one received list, so the second wait counts up to two answers
 * and reads the answer at index 1.
 */
package com.obdarel.wearable.smartband2.pressure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;

import com.obdarel.wearable.HttpClientTestRunner;
import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.weather.WeatherTest;
import com.obdarel.wearable.standin.StandInBand;
import com.obdarel.wearable.standin.StandInServers;
import com.obdarel.wearable.standin.WeatherServer;

import org.junit.Test;
import org.junit.runner.RunWith;

/** What the band gets when the pressure can't be had: location off (2), the service failing (4). */
@RunWith(HttpClientTestRunner.class)
public class PressureErrorsTest {

    @Test
    public void locationOffThenServiceErrorGoOutAsOneByte() throws Exception {
        WeatherServer weather = StandInServers.shared().weather;
        Application app = WeatherTest.phoneAt(WeatherTest.LAT, WeatherTest.LON);
        StandInBand band = TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:01");
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        // location switched off: code 2, and the app's daily dialog must not stop it
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Both the network and GPS providers are turned off, so neither one can give this request
        // a place.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        // The request is an empty payload; the answer comes back on the same command.
        band.send('W', 0x09, new byte[0]);
        assertTrue(WeatherTest.within(app, () -> band.received('W', 0x09).size() == 1, 20));
        assertArrayEquals(new byte[] {2}, band.received('W', 0x09).get(0));

        // location back, the service answers 503: code 4
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Only GPS stays off now, so a place can be found, and the 503 is set up for the
        // weather.ashx call this second request makes.
        weather.failNext("weather.ashx", 503);
        band.send('W', 0x09, new byte[0]);
        assertTrue(WeatherTest.within(app, () -> band.received('W', 0x09).size() == 2, 30));
        // Index 1, because the earlier code-2 answer is still at index 0 of the received list.
        assertArrayEquals(new byte[] {4}, band.received('W', 0x09).get(1));
    }
}
