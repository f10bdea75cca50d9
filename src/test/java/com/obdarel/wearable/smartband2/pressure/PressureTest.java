/*
 * Checks the successful pressure request: a band at a fixed place and time asks with 'W'09. The
 * answer must be the service's pressure times 100, sent as four little-endian bytes, and the
 * service must be queried with the phone's coordinates.
 */
package com.obdarel.wearable.smartband2.pressure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.obdarel.wearable.HttpClientTestRunner;
import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.weather.WeatherTest;
import com.obdarel.wearable.standin.StandInBand;
import com.obdarel.wearable.standin.StandInServers;
import com.obdarel.wearable.standin.WeatherServer;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The band asks for the sea-level pressure ('W'09); the app answers with the service's value x 100. */
@RunWith(HttpClientTestRunner.class)
public class PressureTest {

    @Test
    public void bandGetsPressureOfItsPlace() throws Exception {
        WeatherServer weather = StandInServers.shared().weather;
        // The service clock is fixed at NOW, so the expected pressure below can be worked out for
        // the same moment.
        weather.setNow(WeatherTest.NOW);
        Application app = WeatherTest.phoneAt(WeatherTest.LAT, WeatherTest.LON);
        StandInBand band = TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:01");

        band.send('W', 0x09, new byte[0]);
        assertTrue(WeatherTest.within(app, () -> !band.received('W', 0x09).isEmpty(), 30));

        // The expected value is worked out from the same server, with the same float coordinates
        // and time, so no fixed number is needed.
        int pascal = 100 * weather.pressure((float) WeatherTest.LAT, (float) WeatherTest.LON, WeatherTest.NOW);
        // Low byte first: for example, 101325 is 0x00018BCD and is expected as CD 8B 01 00.
        assertArrayEquals(new byte[] {(byte) pascal, (byte) (pascal >> 8), (byte) (pascal >> 16), (byte) (pascal >> 24)},
                band.received('W', 0x09).get(0));
        // The expected query holds the coordinates narrowed to float and then printed through
        // Double.toString, so any extra digits from widening back to double appear here as well.
        assertTrue(weather.requests().get(weather.requests().size() - 1)
                .startsWith("api.worldweatheronline.com GET /premium/v1/weather.ashx?q="
                        + Double.toString((float) WeatherTest.LAT) + "," + Double.toString((float) WeatherTest.LON)));
    }
}
