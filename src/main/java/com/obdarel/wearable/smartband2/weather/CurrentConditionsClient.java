/*
 * Fetches the current weather for a location key and turns the JSON reply into a
 * CurrentConditionsInfo. getCurrentConditions builds the request URL, passes it to the inherited
 * fetchUrl and hands any non-null body to parseCurrentConditions, which can also be called on its
 * own with a stored reply. The parser writes into the currentConditions field, so the object it
 * returns is the one that field holds until the next parse replaces it.
 */
package com.obdarel.wearable.smartband2.weather;

import com.obdarel.wearable.smartband2.util.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CurrentConditionsClient extends WeatherFetcher {
    /**
     * Result of the latest parse: replaced with a fresh object at the start of every
     * parseCurrentConditions call, and set to null when the reply is an error object.
     */
    private CurrentConditionsInfo currentConditions;

    /**
     * Holds the fields read from one observation. Any field whose JSON value is null, or that is
     * never reached, keeps its Java default of null, 0 or false. Both temperatures are kept as
     * strings.
     */
    public class CurrentConditionsInfo {
        public String localObservationDateTime;
        public long epochTime;
        public String weatherText;
        public int weatherIcon;
        public boolean isDayTime;
        public String temperatureMetric;
        public String temperatureImperial;
    }

    public CurrentConditionsClient() {
        super();
    }

    /**
     * Returns null when fetchUrl gives no body. Otherwise it returns what the parser returns: null
     * for an error reply, or an object that may be only partly filled if parsing stops early. The
     * key is placed into the path as given.
     */
    public CurrentConditionsInfo getCurrentConditions(String locationKey) {
        CurrentConditionsInfo currentConditionsInfo = null;

        Logger.info("weatherinfo", "locationKey = " + locationKey);

        String urlString = "https://api.accuweather.com/currentconditions/v1/" + locationKey
                + ".json?apikey=YOUR_ACCUWEATHER_API_KEY";

        String response = fetchUrl(urlString);
        if (response == null) {
            return null;
        }
        currentConditionsInfo = parseCurrentConditions(response);
        return currentConditionsInfo;
    }

    /**
     * A normal reply is a JSON array, while an error reply is a JSON object with a Code member.
     * The method tells them apart by trying the object parse first.
     */
    public CurrentConditionsInfo parseCurrentConditions(String strCurrentConditions) {
        JSONObject json;

        Logger.info("weatherinfo", "parseJSON");
        // The object is created before parsing, so a reply that fails part way still returns the
        // fields read so far rather than null.
        currentConditions = new CurrentConditionsInfo();
        try {
            Logger.info("weatherinfo", "jsonString length " + strCurrentConditions.length());

            boolean error = false;
            // For an array reply the JSONObject constructor throws, the exception is logged and
            // error stays false. Only an object that has Code sets error to true.
            try {
                json = new JSONObject(strCurrentConditions);
                if (json.has("Code")) {
                    error = true;
                }

            } catch (JSONException e) {
                Logger.error("weatherinfo", e.toString());
                e.printStackTrace();
            } catch (Exception e) {
                Logger.error("weatherinfo", e.toString());
                e.printStackTrace();
            }

            // An object reply without Code also reaches this branch. The JSONArray constructor
            // then throws, the outer catch logs it, and the method returns the still-empty object.
            if (!error) {
                Logger.info("weatherinfo", "not include error Code value!");
                JSONArray jsonArray = new JSONArray(strCurrentConditions);
                Logger.info("weatherinfo", "array length " + jsonArray.length());
                // Every element writes into the same object. With more than one element, the last
                // one's values win for each field it sets.
                for (int i = 0; i < jsonArray.length(); i++) {
                    json = jsonArray.getJSONObject(i);

                    // get throws JSONException when the key is absent, which ends the whole loop
                    // through the outer catch. A JSON null only skips this one field.
                    if (json.get("LocalObservationDateTime") != JSONObject.NULL) {
                        currentConditions.localObservationDateTime = json.getString("LocalObservationDateTime");
                        Logger.verbose("weatherinfo", "mCurrentConditionsInfo.LocalObservationDateTime = "
                                + currentConditions.localObservationDateTime);
                    } else {
                        Logger.verbose("weatherinfo", "LocalObservationDateTime = null");
                    }

                    if (json.get("EpochTime") != JSONObject.NULL) {
                        currentConditions.epochTime = json.getLong("EpochTime");
                        Logger.verbose("weatherinfo", "mCurrentConditionsInfo.EpochTime = " + currentConditions.epochTime);
                    } else {
                        Logger.verbose("weatherinfo", "EpochTime = null");
                    }

                    if (json.get("WeatherText") != JSONObject.NULL) {
                        currentConditions.weatherText = json.getString("WeatherText");
                        Logger.info("weatherinfo", "mCurrentConditionsInfo.WeatherText = " + currentConditions.weatherText);
                    } else {
                        Logger.info("weatherinfo", "WeatherText = null");
                    }

                    if (json.get("WeatherIcon") != JSONObject.NULL) {
                        currentConditions.weatherIcon = json.getInt("WeatherIcon");
                        Logger.info("weatherinfo", "mCurrentConditionsInfo.WeatherIcon = " + currentConditions.weatherIcon);
                    } else {
                        Logger.info("weatherinfo", "WeatherIcon = null");
                    }

                    if (json.get("IsDayTime") != JSONObject.NULL) {
                        currentConditions.isDayTime = json.getBoolean("IsDayTime");
                        Logger.info("weatherinfo", "mCurrentConditionsInfo.IsDayTime = " + currentConditions.isDayTime);
                    } else {
                        Logger.info("weatherinfo", "IsDayTime = null");
                    }

                    // There is no else branch here, so a null Temperature leaves both temperature
                    // strings unset without logging anything.
                    if (json.get("Temperature") != JSONObject.NULL) {
                        JSONObject jsonTemperature = json.getJSONObject("Temperature");

                        if (jsonTemperature.get("Metric") != JSONObject.NULL) {
                            JSONObject jsonTemperatureMetric = jsonTemperature.getJSONObject("Metric");

                            if (jsonTemperatureMetric.get("Value") != JSONObject.NULL) {
                                currentConditions.temperatureMetric = jsonTemperatureMetric.getString("Value");
                                Logger.info("weatherinfo", "mCurrentConditionsInfo.temperatureMetric = "
                                        + currentConditions.temperatureMetric);
                            } else {
                                Logger.info("weatherinfo", "Metric Temperature = null");
                            }

                        } else {
                            Logger.info("weatherinfo", "Metric = null");
                        }

                        if (jsonTemperature.get("Imperial") != JSONObject.NULL) {
                            JSONObject jsonTemperatureImperial = jsonTemperature.getJSONObject("Imperial");

                            if (jsonTemperatureImperial.get("Value") != JSONObject.NULL) {
                                currentConditions.temperatureImperial = jsonTemperatureImperial.getString("Value");
                                Logger.info("weatherinfo", "mCurrentConditionsInfo.temperatureImperial = "
                                        + currentConditions.temperatureImperial);
                            } else {
                                Logger.info("weatherinfo", "Imperial Temperature = null");
                            }

                        } else {
                            Logger.info("weatherinfo", "Imperial = null");
                        }
                    }
                }

            } else {
                Logger.info("weatherinfo", "---CurrentConditions : AccuWeather Bad Request---");
                // Null tells callers that the service answered with an error object rather than
                // with conditions.
                currentConditions = null;
            }
        } catch (JSONException e) {
            Logger.error("weatherinfo", e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            Logger.error("weatherinfo", e.toString());
            e.printStackTrace();
        }
        return currentConditions;

    }
}
