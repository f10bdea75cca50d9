package com.obdarel.wearable.smartband2.weather;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.obdarel.wearable.HttpClientTestRunner;
import com.obdarel.wearable.TestBand;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.standin.StandInBand;
import com.obdarel.wearable.standin.StandInServers;
import com.obdarel.wearable.standin.WeatherServer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The band asks for the weather ('`'05); the app locates the phone and answers from the weather service. */
@RunWith(HttpClientTestRunner.class)
public class WeatherTest {

    public static final double LAT = 48.85;
    public static final double LON = 2.35;
    /** 2026-06-21 10:20:00 UTC. */
    public static final long NOW = 1782037200000L;

    /** Grants the manifest's permissions and gives the phone a network fix at LAT, LON. */
    public static Application phoneAt(double lat, double lon) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestBand.grantPermissions(app);
        LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        fix.setAccuracy(30);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(locationManager).simulateLocation(fix);
        return app;
    }

    /**
     * TestBand.runUntil bounded by real time: the app's locating threads sleep and the servers
     * answer in real time, which Robolectric's clock does not measure.
     */
    public static boolean within(Application app, BooleanSupplier condition, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            if (TestBand.runUntil(app, condition, 100)) {
                return true;
            }
        }
        return condition.getAsBoolean();
    }

    @Test
    public void bandGetsWeatherOfItsPlace() throws Exception {
        WeatherServer weather = StandInServers.shared().weather;
        weather.setNow(NOW);
        weather.placeCity(LAT, LON, "Paris");
        Application app = phoneAt(LAT, LON);
        StandInBand band = TestBand.connect(app, "SMARTBAND2", "C0:FF:EE:00:00:01");

        band.send('`', 0x05, new byte[0]);
        assertTrue(within(app, () -> !band.received('`', 0x05).isEmpty(), 30));

        byte[] info = band.received('`', 0x05).get(0);
        // 16 bytes of current conditions, the day count, 19 bytes per day
        assertEquals(16 + 1 + 5 * 19, info.length);
        // observed 2026-06-21
        assertArrayEquals(new byte[] {26, 6, 21}, Arrays.copyOf(info, 3));
        String key = weather.locationKey((float) LAT, (float) LON);
        float celsius = (float) weather.temperature(key, NOW);
        assertEquals(celsius, ByteBuffer.wrap(info, 8, 4).order(ByteOrder.LITTLE_ENDIAN).getFloat(), 0f);
        assertEquals(5, info[16]);
        assertEquals("Paris", WearableSettings.getInstance(app).getLocationCity());
        assertTrue(band.received('`', 0x06).isEmpty());

        // the city's name ('`'01) comes at once from the saved key; the located same city is not sent again
        int asked = weather.requests().size();
        band.send('`', 0x01, new byte[0]);
        assertTrue(within(app, () -> weather.requests().subList(asked, weather.requests().size()).stream()
                .anyMatch(request -> request.contains("geoposition")) && !band.received('`', 0x01).isEmpty(), 30));
        assertFalse(within(app, () -> band.received('`', 0x01).size() > 1, 2));
        assertArrayEquals(new byte[] {5, 'P', 'a', 'r', 'i', 's'}, band.received('`', 0x01).get(0));

        // the hourly forecast ('`'03) of the same located city is answered, and so is the next request
        band.send('`', 0x03, new byte[0]);
        assertTrue(within(app, () -> band.received('`', 0x03).size() == 1, 30));
        band.send('`', 0x03, new byte[0]);
        assertTrue(within(app, () -> band.received('`', 0x03).size() == 2, 30));
    }
}
