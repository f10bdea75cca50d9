package com.obdarel.wearable.standin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

/**
 * Self-check of the stand-in weather server on a plain HttpServer on a free loopback port (no
 * app code, no Robolectric): its answers are worked out from the request and the clock.
 */
public class WeatherServerTest {

    /** 2026-06-21 10:20:30 UTC. */
    private static final long NOW = 1782037230000L;
    private static final double LAT = 48.85;
    private static final double LON = 2.35;

    private HttpServer http;
    private WeatherServer server;
    private String base;

    @Before
    public void setUp() throws IOException {
        server = new WeatherServer();
        server.setNow(NOW);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", server);
        http.start();
        base = "http://127.0.0.1:" + http.getAddress().getPort();
    }

    @After
    public void tearDown() {
        http.stop(0);
    }

    private static final class Reply {
        int code;
        String body;
        String encoding;
    }

    private Reply get(String path, boolean gzip) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        if (gzip) {
            connection.setRequestProperty("Accept-Encoding", "gzip");
        }
        Reply reply = new Reply();
        reply.code = connection.getResponseCode();
        reply.encoding = connection.getContentEncoding();
        InputStream in = reply.code < 400 ? connection.getInputStream() : connection.getErrorStream();
        if ("gzip".equals(reply.encoding)) {
            in = new GZIPInputStream(in);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        reply.body = new String(out.toByteArray(), StandardCharsets.UTF_8);
        return reply;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> map(Object value) {
        return (Map<String, Object>) value;
    }

    @SuppressWarnings("unchecked")
    private static List<Object> list(Object value) {
        return (List<Object>) value;
    }

    @Test
    public void geopositionGivesTheCellKeyAndThePlacedName() throws IOException {
        server.placeCity(LAT, LON, "Paris");
        server.localize(LAT, LON, "fr-fr", "Paris (FR)");
        // The app sends float coordinates printed as doubles.
        String q = Double.toString((float) LAT) + "," + Double.toString((float) LON);
        Reply reply = get("/locations/v1/cities/geoposition/search.json?q=" + q
                + "&apikey=KEY&language=fr-fr", true);
        assertEquals(200, reply.code);
        assertEquals("gzip", reply.encoding);
        Map<String, Object> location = map(Json.parse(reply.body));
        String key = (String) location.get("Key");
        assertEquals(server.locationKey(LAT, LON), key);
        assertEquals("Paris (FR)", location.get("LocalizedName"));
        assertEquals("Paris", location.get("EnglishName"));
        assertNotNull(location.get("Type"));
        assertNotNull(location.get("Rank"));

        // The key names its place again.
        Map<String, Object> byKey = map(Json.parse(get("/locations/v1/" + key + ".json?apikey=KEY&language=en-us",
                false).body));
        assertEquals(key, byKey.get("Key"));
        assertEquals("Paris", byKey.get("LocalizedName"));

        // Elsewhere the name comes from the coordinates.
        Map<String, Object> other = map(Json.parse(get(
                "/locations/v1/cities/geoposition/search.json?q=-33.9,151.2&apikey=KEY", false).body));
        assertEquals("33.9S 151.2E", other.get("EnglishName"));
    }

    @Test
    public void currentConditionsFollowTheClock() throws IOException {
        String key = server.locationKey(LAT, LON);
        Reply reply = get("/currentconditions/v1/" + key + ".json?apikey=KEY", false);
        assertEquals(200, reply.code);
        List<Object> array = list(Json.parse(reply.body));
        assertEquals(1, array.size());
        Map<String, Object> current = map(array.get(0));
        long observed = NOW - NOW % 60000;
        assertEquals(observed / 1000, ((Number) current.get("EpochTime")).longValue());
        double celsius = server.temperature(key, observed);
        Map<String, Object> temperature = map(current.get("Temperature"));
        assertEquals(celsius, ((Number) map(temperature.get("Metric")).get("Value")).doubleValue(), 1e-9);
        assertEquals(Math.round(celsius * 9 / 5 + 32),
                ((Number) map(temperature.get("Imperial")).get("Value")).doubleValue(), 1e-9);
        // 10:20 UTC at 2.35 E in June is day time; the local time carries the +00:00 offset.
        assertEquals(Boolean.TRUE, current.get("IsDayTime"));
        assertEquals("2026-06-21T10:20:00+00:00", current.get("LocalObservationDateTime"));
        assertTrue(((Number) current.get("WeatherIcon")).intValue() < 33);

        // An hour later the answer is another one, worked out again.
        server.setNow(NOW + 5 * 3600000L);
        Map<String, Object> later = map(list(Json.parse(get("/currentconditions/v1/" + key + ".json?apikey=KEY",
                false).body)).get(0));
        assertEquals((observed + 5 * 3600000L) / 1000, ((Number) later.get("EpochTime")).longValue());
    }

    @Test
    public void forecastsHaveTheAskedLength() throws IOException {
        String key = server.locationKey(LAT, LON);
        List<Object> hours = list(Json.parse(get("/forecasts/v1/hourly/12hour/" + key
                + ".json?apikey=KEY&metric=true", false).body));
        assertEquals(12, hours.size());
        long nextHour = (NOW - NOW % 3600000L + 3600000L) / 1000;
        for (int i = 0; i < 12; i++) {
            Map<String, Object> hour = map(hours.get(i));
            assertEquals(nextHour + i * 3600L, ((Number) hour.get("EpochDateTime")).longValue());
            assertEquals("C", map(hour.get("Temperature")).get("Unit"));
            assertEquals(server.temperature(key, (nextHour + i * 3600L) * 1000),
                    ((Number) map(hour.get("Temperature")).get("Value")).doubleValue(), 1e-9);
        }

        Map<String, Object> daily = map(Json.parse(get("/forecasts/v1/daily/5day/" + key
                + ".json?apikey=KEY&details=true&metric=true", false).body));
        List<Object> days = list(daily.get("DailyForecasts"));
        assertEquals(5, days.size());
        for (Object d : days) {
            Map<String, Object> day = map(d);
            Map<String, Object> sun = map(day.get("Sun"));
            long rise = ((Number) sun.get("EpochRise")).longValue();
            long set = ((Number) sun.get("EpochSet")).longValue();
            // Around the June solstice Paris has about 16 hours of sun, rising before 4:30 UTC.
            assertTrue(set - rise > 15 * 3600 && set - rise < 17 * 3600);
            assertTrue(rise % 86400 < 4 * 3600 + 1800);
            Map<String, Object> temperature = map(day.get("Temperature"));
            assertTrue(((Number) map(temperature.get("Minimum")).get("Value")).doubleValue()
                    <= ((Number) map(temperature.get("Maximum")).get("Value")).doubleValue());
            assertNotNull(map(day.get("Day")).get("Icon"));
            assertNotNull(map(day.get("Night")).get("Icon"));
        }
    }

    @Test
    public void errorsComeAsErrorObjects() throws IOException {
        String key = server.locationKey(LAT, LON);
        server.failNext("/currentconditions/", 503);
        Reply failed = get("/currentconditions/v1/" + key + ".json?apikey=KEY", true);
        assertEquals(503, failed.code);
        // Error bodies are never compressed: WeatherFetcher reads them as plain text.
        assertEquals(null, failed.encoding);
        assertEquals("ServiceUnavailable", map(Json.parse(failed.body)).get("Code"));
        // Only the next one failed.
        assertEquals(200, get("/currentconditions/v1/" + key + ".json?apikey=KEY", false).code);

        assertEquals(401, get("/currentconditions/v1/" + key + ".json", false).code);
        server.requireKey("GOOD");
        assertEquals(401, get("/currentconditions/v1/" + key + ".json?apikey=BAD", false).code);
        assertEquals(200, get("/currentconditions/v1/" + key + ".json?apikey=GOOD", false).code);
        assertEquals(400, get("/currentconditions/v1/99999999.json?apikey=GOOD", false).code);
        assertFalse(server.requests().isEmpty());
    }

    @Test
    public void pressureComesAsTheFirstPressureElement() throws IOException {
        float lat = (float) LAT;
        float lon = (float) LON;
        Reply reply = get("/premium/v1/weather.ashx?q=" + Double.toString(lat) + "," + Double.toString(lon)
                + "&format=xml&extra=localObsTime&num_of_days=5&date=today&fx=no&cc=yes&includelocation=yes"
                + "&key=KEY", false);
        assertEquals(200, reply.code);
        // Read as PressureFetcher.parsePressure reads it.
        String body = reply.body.replace("\n", "");
        int start = body.indexOf("<pressure>") + "<pressure>".length();
        int stop = body.indexOf("</pressure>");
        int pressure = Integer.parseInt(body.substring(start, stop));
        assertEquals(server.pressure(lat, lon, NOW - NOW % 60000), pressure);
        assertTrue(pressure > 990 && pressure < 1035);
        assertTrue(body.contains("<localObsDateTime>"));

        server.failNext(500);
        Reply failed = get("/premium/v1/weather.ashx?q=1,2&format=xml&key=KEY", false);
        assertEquals(500, failed.code);
        assertFalse(failed.body.contains("<pressure>"));
        assertFalse(get("/premium/v1/weather.ashx?q=1,2&format=xml", false).body.contains("<pressure>"));
        assertFalse(get("/premium/v1/weather.ashx?q=nowhere&format=xml&key=KEY", false).body.contains("<pressure>"));
        assertEquals("127.0.0.2", WeatherServer.HOST_ADDRESSES.get(WeatherServer.PRESSURE_HOST));
    }
}
