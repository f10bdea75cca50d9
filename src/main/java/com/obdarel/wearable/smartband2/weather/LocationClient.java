/*
 * Looks up a location record from the weather service and reduces the reply to a LocationInfo. The
 * lookup can be by latitude and longitude, with or without a response language, or by location
 * key. Each of the three public lookups builds its URL, calls the inherited fetchUrl, returns null
 * when nothing comes back, and otherwise passes the body to parseLocation. The parser reads the
 * key, type, rank and both names, and the localized name falls back to the English name when the
 * reply gives none.
 */
package com.obdarel.wearable.smartband2.weather;

import android.location.Location;

import com.obdarel.wearable.smartband2.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class LocationClient extends WeatherFetcher {
    /**
     * Holds the fields read from one location object. rank stays 0 and the strings stay null when
     * the reply gives JSON null for them.
     */
    public class LocationInfo {
        public String key;
        public String type;
        public int rank;
        public String englishName;
        public String localizedName;
    }

    public LocationClient() {
        super();
    }

    /**
     * The coordinates are narrowed to float before being written into the query, so the request
     * carries only float precision. No language parameter is sent.
     */
    public LocationInfo getLocationByGeoposition(Location location) {
        LocationInfo locationInfo = null;
        float fLat = (float) location.getLatitude();
        float fLon = (float) location.getLongitude();

        Logger.info("weatherinfo", "fLat = " + fLat + " fLon = " + fLon);

        String urlString = "https://api.accuweather.com/locations/v1/cities/geoposition/search.json?q="
                + Double.toString(fLat) + "," + Double.toString(fLon) + "&apikey=YOUR_ACCUWEATHER_API_KEY";

        String response = fetchUrl(urlString);
        if (response == null) {
            return null;
        }
        locationInfo = parseLocation(response);
        return locationInfo;
    }

    /**
     * Sends the same request as getLocationByGeoposition, with a language parameter appended as
     * given.
     */
    public LocationInfo getLocationByGeopositionLanguage(Location location, String languageCode) {
        LocationInfo locationInfo = null;
        float fLat = (float) location.getLatitude();
        float fLon = (float) location.getLongitude();
        Logger.info("weatherinfo", "fLat = " + fLat + " fLon = " + fLon);
        Logger.info("weatherinfo", "languageCode = " + languageCode);

        String urlString = "https://api.accuweather.com/locations/v1/cities/geoposition/search.json?q="
                + Double.toString(fLat) + "," + Double.toString(fLon) + "&apikey=YOUR_ACCUWEATHER_API_KEY"
                + "&language=" + languageCode;

        String response = fetchUrl(urlString);
        if (response == null) {
            return null;
        }
        locationInfo = parseLocation(response);
        return locationInfo;

    }

    /**
     * Fetches a single location record by key. The key and the language code are both placed into
     * the URL as given.
     */
    public LocationInfo getLocationByKey(String locationKey, String languageCode) {
        LocationInfo locationInfo = null;
        Logger.info("weatherinfo", "locationKey = " + locationKey);
        Logger.info("weatherinfo", "languageCode = " + languageCode);

        String urlString = "https://api.accuweather.com/locations/v1/" + locationKey
                + ".json?apikey=YOUR_ACCUWEATHER_API_KEY" + "&language=" + languageCode;

        String response = fetchUrl(urlString);
        if (response == null) {
            return null;
        }
        locationInfo = parseLocation(response);
        return locationInfo;

    }

    /**
     * Expects a single JSON object. A reply with a Code member is treated as an error and gives
     * null. A reply that is not an object, or that lacks one of the five keys, throws; the
     * exception is logged and the partly filled LocationInfo is returned.
     */
    private LocationInfo parseLocation(String locationString) {

        Logger.info("weatherinfo", "parseJSON");
        LocationInfo locationInfo = new LocationInfo();
        Logger.info("weatherinfo", "jsonString length " + locationString.length());
        try {

            JSONObject json = new JSONObject(locationString);
            if (!json.has("Code")) {
                Logger.info("weatherinfo", "not include error Code value!");
                if (json.get("Key") != JSONObject.NULL) {
                    locationInfo.key = json.getString("Key");
                    Logger.info("weatherinfo", "mLocationInfo.Key = " + locationInfo.key);
                } else {
                    Logger.info("weatherinfo", "Key = null");
                }

                if (json.get("Type") != JSONObject.NULL) {
                    locationInfo.type = json.getString("Type");
                    Logger.verbose("weatherinfo", "mLocationInfo.Type = " + locationInfo.type);
                } else {
                    Logger.verbose("weatherinfo", "Type = null");
                }

                if (json.get("Rank") != JSONObject.NULL) {
                    locationInfo.rank = json.getInt("Rank");
                    Logger.verbose("weatherinfo", "mLocationInfo.Rank = " + locationInfo.rank);
                } else {
                    Logger.verbose("weatherinfo", "Rank = null");
                }

                // EnglishName is read before LocalizedName so that the fallback below already has
                // it.
                if (json.get("EnglishName") != JSONObject.NULL) {
                    locationInfo.englishName = json.getString("EnglishName");
                    Logger.info("weatherinfo", "mLocationInfo.EnglishName = " + locationInfo.englishName);
                } else {
                    Logger.info("weatherinfo", "EnglishName = null");
                }

                if (json.get("LocalizedName") != JSONObject.NULL) {
                    locationInfo.localizedName = json.getString("LocalizedName");
                    Logger.info("weatherinfo", "mLocationInfo.LocalizedName = " + locationInfo.localizedName);
                    // fall back to the English name when the localized one is empty
                    if (locationInfo.localizedName.equals("")) {
                        if (locationInfo.englishName != null) {
                            locationInfo.localizedName = locationInfo.englishName;
                        }
                        Logger.info("weatherinfo", "mLocationInfo.LocalizedName after = "
                                + locationInfo.localizedName);
                    }
                } else {
                    // A JSON null LocalizedName takes the same fallback, so localizedName stays
                    // null only when EnglishName is null too.
                    Logger.info("weatherinfo", "LocalizedName = null");
                    if (locationInfo.englishName != null) {
                        locationInfo.localizedName = locationInfo.englishName;
                    }
                    Logger.info("weatherinfo", "mLocationInfo.LocalizedName = " + locationInfo.localizedName);
                }
            } else {
                Logger.info("weatherinfo", "---Locations : AccuWeather Bad Request---");
                Logger.info("weatherinfo", "error code = " + json.getString("Code"));
                // Null marks an error reply, as distinct from the partly filled object returned
                // when parsing throws.
                locationInfo = null;
            }

        } catch (JSONException e) {
            Logger.error("weatherinfo", e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            Logger.error("weatherinfo", e.toString());
            e.printStackTrace();
        }
        return locationInfo;
    }
}
