/*
 * Stand-in for the two weather services the app asks, for runs and tests on loopback:
 *  - the forecast service at api.accuweather.com (https, port 443), read by weather/LocationClient,
 *    CurrentConditionsClient, HourlyForecastsClient and DailyForecastsClient through
 *    WeatherFetcher: /locations/v1/cities/geoposition/search.json?q=lat,lon&apikey[&language],
 *    /locations/v1/{key}.json?apikey&language, /currentconditions/v1/{key}.json?apikey,
 *    /forecasts/v1/hourly/{1,12,24,72,120,240}hour/{key}.json?apikey&metric,
 *    /forecasts/v1/daily/{1,5,10,15,25}day/{key}.json?apikey[&details]&metric;
 *  - the air-pressure service at api.worldweatheronline.com (http, port 80), read by
 *    pressure/PressureFetcher: /premium/v1/weather.ashx?q=lat,lon&format=xml&cc=yes&key...
 *
 * Nothing is read from files: every answer is worked out from the request and the clock. The
 * location key is the 0.1-degree grid cell of the coordinates (so a key names its place again),
 * names come from the coordinates unless a test placed a city there, temperatures follow
 * latitude, season and the local solar hour, sunrise and sunset are computed for the place and
 * day, and the sky and the pressure vary by place, day and hour from a fixed mix of those numbers.
 *
 * PressureFetcher takes the fixed IP address it holds instead of the host name whenever the name
 * resolves to 127.0.0.1, so api.worldweatheronline.com must be mapped to another loopback address
 * (HOST_ADDRESSES gives 127.0.0.2) and the front must listen there as well.
 *
 * Test API: placeCity, localize, requireKey, failNext, failAlways, clearFailures, setNow,
 * useRealClock, requests, locationKey, temperature, pressure (the last three give the numbers the
 * server answers with, so a test can work out the bytes the band must receive).
 */
package com.obdarel.wearable.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Answers the app's forecast and air-pressure requests on loopback with numbers worked out from
 * the request and the clock (setNow's fixed moment, or the real time), never with observed
 * weather. handle logs each request, answers it with the first queued failure whose path part
 * matches, and otherwise routes by path to servePressure or serveForecast. Both check the API key
 * against requiredKey, turn the coordinates or the location key into a place, and build JSON or
 * XML from celsius, sky, sun and pressure. The test methods share state with serving: the city and
 * failure lists are guarded by the server's lock, and the key and the clock are volatile fields.
 */
public class WeatherServer implements HttpHandler {

    /** The forecast service's host (https, 443). */
    public static final String FORECAST_HOST = "api.accuweather.com";
    /** The air-pressure service's host (http, 80); never map it to 127.0.0.1 (see the top). */
    public static final String PRESSURE_HOST = "api.worldweatheronline.com";

    /** The host names this server answers. */
    public static final List<String> HOSTS = Collections.unmodifiableList(
            Arrays.asList(FORECAST_HOST, PRESSURE_HOST));

    /** The loopback address each host name must resolve to (for the hosts file). */
    public static final Map<String, String> HOST_ADDRESSES;

    static {
        Map<String, String> addresses = new LinkedHashMap<String, String>();
        addresses.put(FORECAST_HOST, "127.0.0.1");
        addresses.put(PRESSURE_HOST, "127.0.0.2");
        HOST_ADDRESSES = Collections.unmodifiableMap(addresses);
    }

    private static final String JSON = "application/json; charset=utf-8";
    private static final String XML = "text/xml; charset=utf-8";
    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;
    /** A new moon: 2000-01-06 18:14 UTC. */
    private static final long NEW_MOON = 947182440000L;
    private static final double LUNAR_MONTH = 29.530588853;

    private static final Pattern GEO = Pattern.compile("/locations/v1/cities/geoposition/search\\.json");
    private static final Pattern LOCATION = Pattern.compile("/locations/v1/(\\d+)\\.json");
    private static final Pattern CURRENT = Pattern.compile("/currentconditions/v1/(\\d+)\\.json");
    private static final Pattern HOURLY = Pattern.compile("/forecasts/v1/hourly/(\\d+)hour/(\\d+)\\.json");
    private static final Pattern DAILY = Pattern.compile("/forecasts/v1/daily/(\\d+)day/(\\d+)\\.json");
    private static final Pattern PRESSURE = Pattern.compile("/premium/v1/weather\\.ashx");

    private static final class City {
        final double lat;
        final double lon;
        final String englishName;
        final Map<String, String> localized = new HashMap<String, String>();

        City(double lat, double lon, String englishName) {
            this.lat = lat;
            this.lon = lon;
            this.englishName = englishName;
        }
    }

    /** One kind of sky: the forecast service's icons and phrases by day and night, the pressure service's code. */
    private static final class Sky {
        final int dayIcon;
        final String dayPhrase;
        final int nightIcon;
        final String nightPhrase;
        final int code;
        final boolean precipitation;

        Sky(int dayIcon, String dayPhrase, int nightIcon, String nightPhrase, int code, boolean precipitation) {
            this.dayIcon = dayIcon;
            this.dayPhrase = dayPhrase;
            this.nightIcon = nightIcon;
            this.nightPhrase = nightPhrase;
            this.code = code;
            this.precipitation = precipitation;
        }
    }

    private static final Sky CLEAR = new Sky(1, "Sunny", 33, "Clear", 113, false);
    private static final Sky MOSTLY_CLEAR = new Sky(2, "Mostly sunny", 34, "Mostly clear", 116, false);
    private static final Sky PARTLY = new Sky(3, "Partly sunny", 35, "Partly cloudy", 116, false);
    private static final Sky MOSTLY_CLOUDY = new Sky(6, "Mostly cloudy", 38, "Mostly cloudy", 119, false);
    private static final Sky CLOUDY = new Sky(7, "Cloudy", 7, "Cloudy", 122, false);
    private static final Sky SHOWERS = new Sky(12, "Showers", 12, "Showers", 176, true);
    private static final Sky RAIN = new Sky(18, "Rain", 18, "Rain", 302, true);
    private static final Sky FLURRIES = new Sky(19, "Flurries", 19, "Flurries", 326, true);
    private static final Sky SNOW = new Sky(22, "Snow", 22, "Snow", 338, true);

    private final List<City> cities = new ArrayList<City>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private final List<Object[]> failures = new ArrayList<Object[]>();
    private volatile String requiredKey;
    private volatile Long now;

    // ---- test API ----

    /** Names the place at lat, lon (and the grid cells within half a degree of it). */
    public synchronized void placeCity(double lat, double lon, String englishName) {
        cities.add(0, new City(lat, lon, englishName));
    }

    /** The name of the placed city at lat, lon in one language code (e.g. "fr-fr"). */
    public synchronized void localize(double lat, double lon, String language, String localizedName) {
        City city = cityNear(lat, lon);
        if (city == null) {
            city = new City(lat, lon, generatedName(lat, lon));
            cities.add(0, city);
        }
        city.localized.put(language.toLowerCase(Locale.ROOT), localizedName);
    }

    /** Only this API key is accepted from now on (401 otherwise); null accepts any non-empty key. */
    public void requireKey(String key) {
        requiredKey = key;
    }

    /** The next request, whatever it asks, is answered with this HTTP status and an error body. */
    public void failNext(int code) {
        failNext(null, code);
    }

    /** The next request whose path contains pathPart is answered with this status and an error body. */
    public synchronized void failNext(String pathPart, int code) {
        failures.add(new Object[] {pathPart, code, Boolean.FALSE});
    }

    /** Every request whose path contains pathPart (null: every request) fails with this status. */
    public synchronized void failAlways(String pathPart, int code) {
        failures.add(new Object[] {pathPart, code, Boolean.TRUE});
    }

    public synchronized void clearFailures() {
        failures.clear();
    }

    /** Answers as if it were this moment (ms since 1970). */
    public void setNow(long epochMillis) {
        now = epochMillis;
    }

    public void useRealClock() {
        now = null;
    }

    /** "host GET /path?query" of every request so far, in order. */
    public List<String> requests() {
        synchronized (requests) {
            return new ArrayList<String>(requests);
        }
    }

    /** The location key the server gives for these coordinates. */
    public String locationKey(double lat, double lon) {
        City city = cityNear(lat, lon);
        if (city != null) {
            lat = city.lat;
            lon = city.lon;
        }
        // The key is the 0.1-degree cell index, the latitude cell times 10000 plus the longitude
        // cell, so place() can decode it back to coordinates. The real service's location keys are
        // ids that it assigns and that cannot be decoded this way. For example, 48.85, 2.35 gives
        // cells 1389 and 1824, and so the key "13891824".
        return String.valueOf(cellLat(lat) * 10000 + cellLon(lon));
    }

    /** The temperature (degrees C, one decimal) the server gives for this key at this moment. */
    public double temperature(String key, long epochMillis) {
        double[] place = place(key);
        return place == null ? Double.NaN : celsius(key, place[0], place[1], epochMillis);
    }

    /** The sea-level pressure (millibars) the server gives for these coordinates at this moment. */
    public int pressure(double lat, double lon, long epochMillis) {
        double hours = epochMillis / (double) HOUR;
        // Two sine waves around 1013 mb, with periods of 101 and 37 hours, shifted by latitude and
        // longitude. The value always stays within 999 to 1027, whereas the real service reports
        // measured pressure.
        double p = 1013 + 9 * Math.sin(2 * Math.PI * hours / 101 + lat / 7)
                + 5 * Math.sin(2 * Math.PI * hours / 37 + lon / 11);
        return (int) Math.round(p);
    }

    public long now() {
        Long fixed = now;
        return fixed != null ? fixed : System.currentTimeMillis();
    }

    // ---- serving ----

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String host = StandInHttp.host(exchange);
            String path = exchange.getRequestURI().getPath();
            requests.add(host + " " + StandInHttp.requestLine(exchange));
            boolean pressureHost = PRESSURE.matcher(path).matches();
            Integer failure = takeFailure(path);
            if (failure != null) {
                if (pressureHost) {
                    sendPressureError(exchange, failure, "The service is unavailable (" + failure + ")");
                } else {
                    sendError(exchange, failure, path);
                }
                return;
            }
            if (pressureHost) {
                servePressure(exchange);
            } else {
                serveForecast(exchange, path);
            }
        } catch (RuntimeException e) {
            StandInHttp.send(exchange, 500, JSON, Json.write(Json.obj("Code", "ServiceError",
                    "Message", String.valueOf(e), "Reference", exchange.getRequestURI().getPath())));
        }
    }

    private synchronized Integer takeFailure(String path) {
        for (int i = 0; i < failures.size(); i++) {
            Object[] failure = failures.get(i);
            String part = (String) failure[0];
            if (part == null || path.contains(part)) {
                if (!(Boolean) failure[2]) {
                    failures.remove(i);
                }
                return (Integer) failure[1];
            }
        }
        return null;
    }

    private void serveForecast(HttpExchange exchange, String path) throws IOException {
        Map<String, String> query = StandInHttp.query(exchange);
        String key = query.get("apikey");
        if (key == null || key.isEmpty() || (requiredKey != null && !requiredKey.equals(key))) {
            sendError(exchange, 401, path);
            return;
        }
        String language = query.get("language");
        boolean metric = "true".equalsIgnoreCase(query.get("metric"));
        long time = now();
        Matcher m;
        if (GEO.matcher(path).matches()) {
            double[] latLon = parseLatLon(query.get("q"));
            if (latLon == null) {
                sendError(exchange, 400, path);
                return;
            }
            sendJson(exchange, locationJson(locationKey(latLon[0], latLon[1]), language));
        } else if ((m = LOCATION.matcher(path)).matches()) {
            Map<String, Object> location = locationJson(m.group(1), language);
            if (location == null) {
                sendError(exchange, 400, path);
            } else {
                sendJson(exchange, location);
            }
        } else if ((m = CURRENT.matcher(path)).matches()) {
            Object current = currentJson(m.group(1), time);
            if (current == null) {
                sendError(exchange, 400, path);
            } else {
                sendJson(exchange, current);
            }
        } else if ((m = HOURLY.matcher(path)).matches()) {
            int hours = Integer.parseInt(m.group(1));
            Object hourly = Arrays.asList(1, 12, 24, 72, 120, 240).contains(hours)
                    ? hourlyJson(m.group(2), hours, metric, time) : null;
            if (hourly == null) {
                sendError(exchange, 400, path);
            } else {
                sendJson(exchange, hourly);
            }
        } else if ((m = DAILY.matcher(path)).matches()) {
            int days = Integer.parseInt(m.group(1));
            Object daily = Arrays.asList(1, 5, 10, 15, 25).contains(days)
                    ? dailyJson(m.group(2), days, metric, "true".equalsIgnoreCase(query.get("details")), time)
                    : null;
            if (daily == null) {
                sendError(exchange, 400, path);
            } else {
                sendJson(exchange, daily);
            }
        } else {
            sendError(exchange, 404, path);
        }
    }

    private static void sendJson(HttpExchange exchange, Object value) throws IOException {
        // Only good answers are compressed, as WeatherFetcher unpacks those alone.
        StandInHttp.send(exchange, 200, JSON, Json.write(value), true);
    }

    private static void sendError(HttpExchange exchange, int status, String path) throws IOException {
        String code;
        String message;
        switch (status) {
            case 400:
                code = "400";
                message = "Invalid location key or request.";
                break;
            case 401:
            case 403:
                code = "Unauthorized";
                message = "Api Authorization failed";
                break;
            case 404:
                code = "ResourceNotFound";
                message = "Resource not found.";
                break;
            case 503:
                code = "ServiceUnavailable";
                message = "The service is unavailable.";
                break;
            default:
                code = "ServiceError";
                message = "An error has occurred.";
                break;
        }
        StandInHttp.send(exchange, status, JSON, Json.write(Json.obj("Code", code, "Message", message,
                "Reference", path)));
    }

    // ---- places ----

    private static int cellLat(double lat) {
        return (int) Math.round((Math.max(-90, Math.min(90, lat)) + 90) * 10);
    }

    private static int cellLon(double lon) {
        double l = ((lon + 180) % 360 + 360) % 360;
        return (int) Math.round(l * 10) % 3600;
    }

    /** The middle of the key's grid cell as {lat, lon}, or null for a key that names no cell. */
    private static double[] place(String key) {
        long k;
        try {
            k = Long.parseLong(key);
        } catch (NumberFormatException e) {
            return null;
        }
        long latIndex = k / 10000;
        long lonIndex = k % 10000;
        if (k < 0 || latIndex > 1800 || lonIndex >= 3600) {
            return null;
        }
        return new double[] {latIndex / 10.0 - 90, lonIndex / 10.0 - 180};
    }

    private static double[] parseLatLon(String q) {
        if (q == null) {
            return null;
        }
        String[] parts = q.split(",");
        if (parts.length != 2) {
            return null;
        }
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lon = Double.parseDouble(parts[1].trim());
            if (Double.isNaN(lat) || Double.isNaN(lon) || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
                return null;
            }
            return new double[] {lat, lon};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private synchronized City cityNear(double lat, double lon) {
        for (City city : cities) {
            if (Math.abs(city.lat - lat) <= 0.5 && Math.abs(city.lon - lon) <= 0.5) {
                return city;
            }
        }
        return null;
    }

    private static String generatedName(double lat, double lon) {
        return String.format(Locale.ROOT, "%.1f%s %.1f%s", Math.abs(lat), lat < 0 ? "S" : "N",
                Math.abs(lon), lon < 0 ? "W" : "E");
    }

    /** Whole hours east of Greenwich, from the longitude. */
    private static int offsetHours(double lon) {
        return (int) Math.max(-12, Math.min(14, Math.round(lon / 15)));
    }

    private Map<String, Object> locationJson(String key, String language) {
        double[] place = place(key);
        if (place == null) {
            return null;
        }
        City city = cityNear(place[0], place[1]);
        String english = city != null ? city.englishName : generatedName(place[0], place[1]);
        String localized = english;
        if (city != null && language != null) {
            String name = city.localized.get(language.toLowerCase(Locale.ROOT));
            if (name == null && language.contains("-")) {
                name = city.localized.get(language.substring(0, language.indexOf('-')).toLowerCase(Locale.ROOT));
            }
            if (name != null) {
                localized = name;
            }
        }
        // The zone is whole hours from the longitude, clamped to -12..14, and is never on daylight
        // saving. The real service reports the place's actual time zone and its daylight-saving
        // state. For example, longitude 2.35 gives offset 0, code "UTC+0" and name "Etc/GMT+0".
        int offset = offsetHours(place[1]);
        return Json.obj("Version", 1L, "Key", key, "Type", "City", "Rank", city != null ? 35L : 85L,
                "LocalizedName", localized, "EnglishName", english, "PrimaryPostalCode", "",
                "TimeZone", Json.obj("Code", "UTC" + (offset >= 0 ? "+" : "") + offset,
                        "Name", "Etc/GMT" + (offset > 0 ? "-" : "+") + Math.abs(offset),
                        "GmtOffset", (double) offset, "IsDaylightSaving", Boolean.FALSE),
                "GeoPosition", Json.obj("Latitude", place[0], "Longitude", place[1]));
    }

    // ---- weather model ----

    private static long mix(long a, long b, long c) {
        long h = a * 0x9E3779B97F4A7C15L + b * 0xC2B2AE3D27D4EB4FL + c * 0x165667B19E3779F9L;
        h ^= h >>> 33;
        h *= 0xff51afd7ed558ccdL;
        h ^= h >>> 33;
        h *= 0xc4ceb9fe1a85ec53L;
        h ^= h >>> 33;
        return h;
    }

    private static long keyNumber(String key) {
        try {
            return Long.parseLong(key);
        } catch (NumberFormatException e) {
            return key.hashCode();
        }
    }

    private static int dayOfYear(long epochMillis) {
        return Instant.ofEpochMilli(epochMillis).atOffset(ZoneOffset.UTC).getDayOfYear();
    }

    /** Degrees C with one decimal: latitude, season, local solar hour and a day-to-day swing. */
    private static double celsius(String key, double lat, double lon, long epochMillis) {
        double mean = 27 - 0.4 * Math.abs(lat);
        double season = 0.25 * Math.abs(lat) * Math.cos(2 * Math.PI * (dayOfYear(epochMillis) - 200) / 365.0)
                * (lat < 0 ? -1 : 1);
        double solarHour = ((epochMillis % DAY) / (double) HOUR + lon / 15 + 48) % 24;
        double daily = 5 * Math.cos(2 * Math.PI * (solarHour - 15) / 24);
        long dayIndex = Math.floorDiv(epochMillis, DAY);
        // The day-to-day swing is -2.0 to +2.0 degrees, picked from a hash of the key and the UTC
        // day, so repeated requests on the same day give the same temperature.
        double swing = (Math.floorMod(mix(keyNumber(key), dayIndex, 1), 41) - 20) / 10.0;
        return Math.round((mean + season + daily + swing) * 10) / 10.0;
    }

    private static double fahrenheit(double celsius) {
        return Math.round(celsius * 9 / 5 + 32);
    }

    private static Sky sky(String key, long epochMillis, double celsius) {
        long dayIndex = Math.floorDiv(epochMillis, DAY);
        long bucket = Math.floorMod(epochMillis, DAY) / (3 * HOUR);
        // The sky is a hash of the key, the UTC day and the three-hour slot, not a forecast. The
        // same cell therefore gets the same sky for a whole slot, and each slot is independent of
        // the one before it.
        int w = (int) Math.floorMod(mix(keyNumber(key), dayIndex, bucket + 2), 100);
        if (w < 25) {
            return CLEAR;
        } else if (w < 45) {
            return MOSTLY_CLEAR;
        } else if (w < 60) {
            return PARTLY;
        } else if (w < 72) {
            return MOSTLY_CLOUDY;
        } else if (w < 82) {
            return CLOUDY;
        } else if (w < 92) {
            return celsius <= 0 ? FLURRIES : SHOWERS;
        }
        return celsius <= 0 ? SNOW : RAIN;
    }

    /**
     * Sunrise and sunset (ms since 1970) on the local date that starts at localMidnightUtc (the
     * UTC midnight of that calendar date), by the usual solar-position formulas. {rise, set};
     * Long.MIN_VALUE for both in polar night, Long.MAX_VALUE for both in polar day.
     */
    private static long[] sun(double lat, double lon, long dateMidnightUtc) {
        int doy = dayOfYear(dateMidnightUtc);
        double g = 2 * Math.PI / 365 * (doy - 1);
        double eqtime = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g)
                - 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
        double decl = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g)
                - 0.006758 * Math.cos(2 * g) + 0.000907 * Math.sin(2 * g)
                - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
        double phi = Math.toRadians(lat);
        double cosHa = Math.cos(Math.toRadians(90.833)) / (Math.cos(phi) * Math.cos(decl))
                - Math.tan(phi) * Math.tan(decl);
        if (cosHa > 1) {
            return new long[] {Long.MIN_VALUE, Long.MIN_VALUE};
        }
        if (cosHa < -1) {
            return new long[] {Long.MAX_VALUE, Long.MAX_VALUE};
        }
        double ha = Math.toDegrees(Math.acos(cosHa));
        double riseMinutes = 720 - 4 * (lon + ha) - eqtime;
        double setMinutes = 720 - 4 * (lon - ha) - eqtime;
        return new long[] {dateMidnightUtc + Math.round(riseMinutes * 60) * 1000,
                dateMidnightUtc + Math.round(setMinutes * 60) * 1000};
    }

    /** The UTC midnight of the calendar date that is local at this moment. */
    private static long localDateMidnight(long epochMillis, int offsetHours) {
        LocalDate date = Instant.ofEpochMilli(epochMillis).atOffset(ZoneOffset.ofHours(offsetHours)).toLocalDate();
        return date.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli();
    }

    private static boolean isDaylight(double lat, double lon, long epochMillis) {
        long[] sun = sun(lat, lon, localDateMidnight(epochMillis, offsetHours(lon)));
        if (sun[0] == Long.MAX_VALUE) {
            return true;
        }
        if (sun[0] == Long.MIN_VALUE) {
            return false;
        }
        return epochMillis >= sun[0] && epochMillis < sun[1];
    }

    private static String iso(long epochMillis, int offsetHours) {
        return OffsetDateTime.ofInstant(Instant.ofEpochMilli(epochMillis), ZoneOffset.ofHours(offsetHours))
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx", Locale.ROOT));
    }

    private static Map<String, Object> temperature(double value, boolean metric) {
        return Json.obj("Value", value, "Unit", metric ? "C" : "F", "UnitType", metric ? 17L : 18L);
    }

    private List<Object> currentJson(String key, long time) {
        double[] place = place(key);
        if (place == null) {
            return null;
        }
        int offset = offsetHours(place[1]);
        long observed = time - Math.floorMod(time, 60000L);
        double c = celsius(key, place[0], place[1], observed);
        boolean day = isDaylight(place[0], place[1], observed);
        Sky sky = sky(key, observed, c);
        List<Object> list = new ArrayList<Object>();
        list.add(Json.obj("LocalObservationDateTime", iso(observed, offset), "EpochTime", observed / 1000,
                "WeatherText", day ? sky.dayPhrase : sky.nightPhrase,
                "WeatherIcon", (long) (day ? sky.dayIcon : sky.nightIcon),
                "HasPrecipitation", sky.precipitation, "PrecipitationType", sky.precipitation
                        ? (sky == SNOW || sky == FLURRIES ? "Snow" : "Rain") : null,
                "IsDayTime", day,
                "Temperature", Json.obj("Metric", temperature(c, true), "Imperial", temperature(fahrenheit(c), false)),
                "MobileLink", "http://" + FORECAST_HOST + "/m/current/" + key,
                "Link", "http://" + FORECAST_HOST + "/current/" + key));
        return list;
    }

    private List<Object> hourlyJson(String key, int hours, boolean metric, long time) {
        double[] place = place(key);
        if (place == null) {
            return null;
        }
        int offset = offsetHours(place[1]);
        long first = time - Math.floorMod(time, HOUR) + HOUR;
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < hours; i++) {
            long t = first + i * HOUR;
            double c = celsius(key, place[0], place[1], t);
            boolean day = isDaylight(place[0], place[1], t);
            Sky sky = sky(key, t, c);
            list.add(Json.obj("DateTime", iso(t, offset), "EpochDateTime", t / 1000,
                    "WeatherIcon", (long) (day ? sky.dayIcon : sky.nightIcon),
                    "IconPhrase", day ? sky.dayPhrase : sky.nightPhrase,
                    "HasPrecipitation", sky.precipitation, "IsDaylight", day,
                    "Temperature", temperature(metric ? c : fahrenheit(c), metric),
                    "PrecipitationProbability", sky.precipitation ? 70L : 5L,
                    "MobileLink", "http://" + FORECAST_HOST + "/m/hourly/" + key,
                    "Link", "http://" + FORECAST_HOST + "/hourly/" + key));
        }
        return list;
    }

    private Map<String, Object> dailyJson(String key, int days, boolean metric, boolean details, long time) {
        double[] place = place(key);
        if (place == null) {
            return null;
        }
        double lat = place[0];
        double lon = place[1];
        int offset = offsetHours(lon);
        long today = localDateMidnight(time, offset);
        List<Object> list = new ArrayList<Object>();
        for (int d = 0; d < days; d++) {
            long midnight = today + d * DAY;
            // the local date's midnight as an instant
            long localMidnight = midnight - offset * HOUR;
            long date = localMidnight + 7 * HOUR;
            double min = Double.MAX_VALUE;
            double max = -Double.MAX_VALUE;
            for (int h = 0; h < 24; h++) {
                double c = celsius(key, lat, lon, localMidnight + h * HOUR);
                min = Math.min(min, c);
                max = Math.max(max, c);
            }
            long noon = localMidnight + 13 * HOUR;
            long night = localMidnight + 25 * HOUR;
            Sky daySky = sky(key, noon, celsius(key, lat, lon, noon));
            Sky nightSky = sky(key, night, celsius(key, lat, lon, night));
            long[] sun = sun(lat, lon, midnight);
            Map<String, Object> sunJson;
            double hoursOfSun;
            if (sun[0] == Long.MIN_VALUE || sun[0] == Long.MAX_VALUE) {
                sunJson = Json.obj("Rise", null, "EpochRise", null, "Set", null, "EpochSet", null);
                hoursOfSun = sun[0] == Long.MAX_VALUE ? 24 : 0;
            } else {
                sunJson = Json.obj("Rise", iso(sun[0], offset), "EpochRise", sun[0] / 1000,
                        "Set", iso(sun[1], offset), "EpochSet", sun[1] / 1000);
                hoursOfSun = Math.round((sun[1] - sun[0]) / (double) HOUR * 10) / 10.0;
            }
            double age = Math.floorMod(date - NEW_MOON, (long) (LUNAR_MONTH * DAY)) / (double) DAY;
            // Moonrise is set from the moon's age alone, starting six hours after local midnight,
            // and moonset is always 12 h 25 min later. The real service computes both for the
            // place.
            long moonRise = localMidnight + 6 * HOUR + Math.round(age / LUNAR_MONTH * DAY);
            long moonSet = moonRise + 12 * HOUR + 25 * 60000L;
            Map<String, Object> day = Json.obj("Date", iso(date, offset), "EpochDate", date / 1000,
                    "Sun", sunJson,
                    "Moon", Json.obj("Rise", iso(moonRise, offset), "EpochRise", moonRise / 1000,
                            "Set", iso(moonSet, offset), "EpochSet", moonSet / 1000,
                            "Phase", moonPhase(age), "Age", (long) Math.floor(age)),
                    "Temperature", Json.obj("Minimum", temperature(metric ? min : fahrenheit(min), metric),
                            "Maximum", temperature(metric ? max : fahrenheit(max), metric)),
                    "Day", Json.obj("Icon", (long) daySky.dayIcon, "IconPhrase", daySky.dayPhrase,
                            "HasPrecipitation", daySky.precipitation),
                    "Night", Json.obj("Icon", (long) nightSky.nightIcon, "IconPhrase", nightSky.nightPhrase,
                            "HasPrecipitation", nightSky.precipitation),
                    "Sources", Collections.singletonList("StandIn"),
                    "MobileLink", "http://" + FORECAST_HOST + "/m/daily/" + key + "?day=" + (d + 1),
                    "Link", "http://" + FORECAST_HOST + "/daily/" + key + "?day=" + (d + 1));
            if (details) {
                day.put("HoursOfSun", hoursOfSun);
            }
            list.add(day);
        }
        Map<String, Object> firstDay = list.isEmpty() ? null : (Map<String, Object>) list.get(0);
        // Severity is always 4 and Category always empty, and the text is just the first day's
        // phrase plus " today". The real headline reflects the forecast's notable weather.
        return Json.obj("Headline", Json.obj(
                "EffectiveDate", firstDay == null ? null : firstDay.get("Date"),
                "EffectiveEpochDate", firstDay == null ? null : firstDay.get("EpochDate"),
                "Severity", 4L,
                "Text", firstDay == null ? "" : ((Map<?, ?>) firstDay.get("Day")).get("IconPhrase") + " today",
                "Category", ""), "DailyForecasts", list);
    }

    private static String moonPhase(double age) {
        String[] phases = {"New", "WaxingCrescent", "First", "WaxingGibbous", "Full", "WaningGibbous",
                "Last", "WaningCrescent"};
        return phases[(int) Math.floor(age / LUNAR_MONTH * 8 + 0.5) % 8];
    }

    // ---- air pressure ----

    private void servePressure(HttpExchange exchange) throws IOException {
        Map<String, String> query = StandInHttp.query(exchange);
        String key = query.get("key");
        if (key == null || key.isEmpty() || (requiredKey != null && !requiredKey.equals(key))) {
            sendPressureError(exchange, 401, "There is no API key, or the key is not valid.");
            return;
        }
        double[] latLon = parseLatLon(query.get("q"));
        if (latLon == null) {
            sendPressureError(exchange, 400, "Unable to find any matching weather location to the query submitted!");
            return;
        }
        double lat = latLon[0];
        double lon = latLon[1];
        long time = now();
        long observed = time - Math.floorMod(time, 60000L);
        int offset = offsetHours(lon);
        String cellKey = locationKey(lat, lon);
        double c = celsius(cellKey, lat, lon, observed);
        Sky sky = sky(cellKey, observed, c);
        boolean day = isDaylight(lat, lon, observed);
        int pressure = pressure(lat, lon, observed);
        City city = cityNear(lat, lon);
        String area = city != null ? city.englishName : generatedName(lat, lon);
        // Wind speed, direction and humidity are hashes of the cell and the UTC hour, not
        // measurements. They stay fixed within an hour: speed 0 to 29, direction 0 to 359,
        // humidity 40 to 94.
        int wind = (int) Math.floorMod(mix(keyNumber(cellKey), observed / HOUR, 3), 30);
        int windDir = (int) Math.floorMod(mix(keyNumber(cellKey), observed / HOUR, 4), 360);
        int humidity = 40 + (int) Math.floorMod(mix(keyNumber(cellKey), observed / HOUR, 5), 55);
        boolean json = "json".equalsIgnoreCase(query.get("format"));
        boolean cc = !"no".equalsIgnoreCase(query.get("cc"));
        boolean withArea = "yes".equalsIgnoreCase(query.get("includelocation"));
        boolean withObsTime = query.get("extra") != null && query.get("extra").contains("localObsTime");
        String obsTime = OffsetDateTime.ofInstant(Instant.ofEpochMilli(observed), ZoneOffset.UTC)
                .format(DateTimeFormatter.ofPattern("hh:mm a", Locale.US));
        String localObs = OffsetDateTime.ofInstant(Instant.ofEpochMilli(observed), ZoneOffset.ofHours(offset))
                .format(DateTimeFormatter.ofPattern("yyyy-MM-dd hh:mm a", Locale.US));
        String desc = day ? sky.dayPhrase : sky.nightPhrase;
        String[] points = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE", "S", "SSW", "SW", "WSW", "W",
                "WNW", "NW", "NNW"};
        String point = points[(int) Math.round(windDir / 22.5) % 16];
        String query2 = String.format(Locale.ROOT, "Lat %.2f and Lon %.2f", lat, lon);
        if (json) {
            Map<String, Object> data = new LinkedHashMap<String, Object>();
            data.put("request", Collections.singletonList(Json.obj("type", "LatLon", "query", query2)));
            if (withArea) {
                data.put("nearest_area", Collections.singletonList(Json.obj(
                        "areaName", Collections.singletonList(Json.obj("value", area)),
                        "latitude", String.format(Locale.ROOT, "%.3f", lat),
                        "longitude", String.format(Locale.ROOT, "%.3f", lon))));
            }
            if (cc) {
                Map<String, Object> current = Json.obj("observation_time", obsTime);
                if (withObsTime) {
                    current.put("localObsDateTime", localObs);
                }
                current.put("temp_C", String.valueOf(Math.round(c)));
                current.put("temp_F", String.valueOf((long) fahrenheit(c)));
                current.put("weatherCode", String.valueOf(sky.code));
                current.put("weatherDesc", Collections.singletonList(Json.obj("value", desc)));
                current.put("windspeedKmph", String.valueOf(wind));
                current.put("winddirDegree", String.valueOf(windDir));
                current.put("winddir16Point", point);
                current.put("humidity", String.valueOf(humidity));
                current.put("pressure", String.valueOf(pressure));
                current.put("cloudcover", String.valueOf(cloudCover(sky)));
                data.put("current_condition", Collections.singletonList(current));
            }
            StandInHttp.send(exchange, 200, JSON, Json.write(Json.obj("data", data)));
            return;
        }
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data>\n");
        xml.append("<request><type>LatLon</type><query>").append(query2).append("</query></request>\n");
        if (withArea) {
            xml.append("<nearest_area><areaName><![CDATA[").append(area).append("]]></areaName>")
                    .append("<latitude>").append(String.format(Locale.ROOT, "%.3f", lat)).append("</latitude>")
                    .append("<longitude>").append(String.format(Locale.ROOT, "%.3f", lon)).append("</longitude>")
                    .append("</nearest_area>\n");
        }
        if (cc) {
            xml.append("<current_condition>\n<observation_time>").append(obsTime).append("</observation_time>\n");
            if (withObsTime) {
                xml.append("<localObsDateTime>").append(localObs).append("</localObsDateTime>\n");
            }
            xml.append("<temp_C>").append(Math.round(c)).append("</temp_C>\n")
                    .append("<temp_F>").append((long) fahrenheit(c)).append("</temp_F>\n")
                    .append("<weatherCode>").append(sky.code).append("</weatherCode>\n")
                    .append("<weatherDesc><![CDATA[").append(desc).append("]]></weatherDesc>\n")
                    .append("<windspeedKmph>").append(wind).append("</windspeedKmph>\n")
                    .append("<winddirDegree>").append(windDir).append("</winddirDegree>\n")
                    .append("<winddir16Point>").append(point).append("</winddir16Point>\n")
                    .append("<humidity>").append(humidity).append("</humidity>\n")
                    .append("<pressure>").append(pressure).append("</pressure>\n")
                    .append("<cloudcover>").append(cloudCover(sky)).append("</cloudcover>\n")
                    .append("</current_condition>\n");
        }
        xml.append("</data>\n");
        StandInHttp.send(exchange, 200, XML, xml.toString());
    }

    private static int cloudCover(Sky sky) {
        if (sky == CLEAR) {
            return 0;
        } else if (sky == MOSTLY_CLEAR) {
            return 20;
        } else if (sky == PARTLY) {
            return 45;
        } else if (sky == MOSTLY_CLOUDY) {
            return 75;
        }
        return 100;
    }

    private static void sendPressureError(HttpExchange exchange, int status, String message) throws IOException {
        StandInHttp.send(exchange, status, XML, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<data><error><msg>"
                + StandInHttp.xml(message) + "</msg></error></data>\n");
    }
}
