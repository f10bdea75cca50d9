/*
 * Sends the band's '`'05 weather request three times, breaking one thing before each try, and
 * checks that every try gets a single-byte '`'06 code instead of weather data. All three steps
 * share the application, the band and the shared weather server, so their order matters. Each step
 * undoes the fault from the step before it. Because received returns every answer so far, the
 * expected count grows to 1, 2, 3, and the new code sits at index 0, 1, 2.
 */
package com.obdarel.wearable.smartband2.weather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.obdarel.wearable.HttpClientTestRunner;
import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.standin.StandInBand;
import com.obdarel.wearable.standin.StandInServers;
import com.obdarel.wearable.standin.WeatherServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The band's weather request without a network ('`'06 code 1), with location off (code 2) and when
 * the service fails (code 4); the app's daily dialogs must not stop the answers.
 */
@RunWith(HttpClientTestRunner.class)
public class WeatherErrorsTest {

    @Test
    public void noNetworkLocationOffAndServiceErrorGoOutAsErrorCodes() throws Exception {
        WeatherServer weather = StandInServers.shared().weather;
        Application app = WeatherTest.phoneAt(WeatherTest.LAT, WeatherTest.LON);
        StandInBand band = TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:01");
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);

        // no mobile data and no Wi-Fi: code 1
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The original mobile NetworkInfo is kept so the next step can restore it.
        NetworkInfo mobile = connectivity.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
        band.send('`', 0x05, new byte[0]);
        assertTrue(WeatherTest.within(app, () -> band.received('`', 0x06).size() == 1, 20));
        assertArrayEquals(new byte[] {1}, band.received('`', 0x06).get(0));

        // network back, location switched off: code 2
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        // Both providers are switched off, although phoneAt enabled only the network provider.
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        band.send('`', 0x05, new byte[0]);
        assertTrue(WeatherTest.within(app, () -> band.received('`', 0x06).size() == 2, 20));
        assertArrayEquals(new byte[] {2}, band.received('`', 0x06).get(1));

        // location back, the location look-up answered 503: code 4
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // Only the next matching request fails with 503, so later look-ups are unaffected.
        weather.failNext("geoposition", 503);
        band.send('`', 0x05, new byte[0]);
        assertTrue(WeatherTest.within(app, () -> band.received('`', 0x06).size() == 3, 30));
        assertArrayEquals(new byte[] {4}, band.received('`', 0x06).get(2));
        // No weather data went to the band in any of the three cases.
        assertTrue(band.received('`', 0x05).isEmpty());
    }
}
