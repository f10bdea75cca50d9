/*
 * Fetches a multi-day forecast for a location key and turns the reply into a list of
 * DailyForecastInfo, one per entry of the reply's DailyForecasts array. getDailyForecasts picks
 * the span segment of the URL from forecastType, asks the inherited fetchUrl for the body and
 * hands it to parseDailyForecasts. The parser builds a new list in the dailyForecasts field on
 * each call and returns that field, which is null when the reply carries an error Code. Each entry
 * is filled member by member from the Date, Sun, Moon, Temperature, Day and Night parts of one
 * forecast object.
 */
package com.obdarel.wearable.smartband2.weather;

import com.obdarel.wearable.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DailyForecastsClient extends WeatherFetcher {
    /**
     * List produced by the latest parseDailyForecasts call. It is a new list each call, and null
     * after an error reply.
     */
    private List<DailyForecastInfo> dailyForecasts;

    /**
     * One day of forecast data. Sun and moon rise and set times are held both as the reply's text
     * and as epoch numbers, and temperatures are kept as strings. Fields whose JSON value is null
     * keep their Java defaults.
     */
    public class DailyForecastInfo {
        public String date;
        public long epochDate;
        public String sunRise;
        public long sunEpochRise;
        public String sunSet;
        public long sunEpochSet;
        public String moonRise;
        public long moonEpochRise;
        public String moonSet;
        public long moonEpochSet;
        public String temperatureMinimum;
        public String temperatureMaximum;
        public int dayIcon;
        public String dayIconPhrase;
        public int nightIcon;
        public String nightIconPhrase;
    }

    public DailyForecastsClient() {
        super();
    }

    /**
     * Returns null when fetchUrl gives no body. Otherwise it returns the parser's list, which is
     * null for an error reply and may be partial if parsing throws.
     */
    public List<DailyForecastInfo> getDailyForecasts(String locationKey, int forecastType) {
        List<DailyForecastInfo> dailyForecastList = null;
        // The initial value is also the fallback for any forecastType not listed in the switch.
        String url_forecast = "1day";
        Logger.info("weatherinfo", "locationKey = " + locationKey);

        // Mapping: 1 gives 1day, 2 gives 5day, 3 gives 10day, 4 gives 15day, and 5 or 6 give
        // 25day. For example, forecastType 3 with key K requests daily/10day/K.json.
        switch (forecastType) {
        case 1:
            url_forecast = "1day";
            break;
        case 2:
            url_forecast = "5day";
            break;
        case 3:
            url_forecast = "10day";
            break;
        case 4:
            url_forecast = "15day";
            break;
        case 5:
            url_forecast = "25day";
            break;
        case 6:
            url_forecast = "25day";
            break;
        default:
            break;
        }

        // The query adds the details and metric flags after the key. The key is placed into the
        // path as given.
        String urlString = "https://api.accuweather.com/forecasts/v1/daily/" + url_forecast + "/" + locationKey
                + ".json?apikey=YOUR_ACCUWEATHER_API_KEY&details=true&metric=true";

        String response = fetchUrl(urlString);
        if (response == null) {
            return null;
        }
        dailyForecastList = parseDailyForecasts(response);
        return dailyForecastList;
    }

    /**
     * Unlike the current-conditions reply, this reply is a single JSON object. An error carries a
     * Code member, and a normal reply holds the days in DailyForecasts.
     */
    public List<DailyForecastInfo> parseDailyForecasts(String strDailyForecasts) {
        JSONObject json;
        Logger.info("weatherinfo", "parseJSON");
        // A fresh list is made each call. Because days are added as they finish, a failure part
        // way returns the days completed so far.
        dailyForecasts = new ArrayList<DailyForecastInfo>();
        try {
            Logger.info("weatherinfo", "jsonString length " + strDailyForecasts.length());
            // A reply that is not a JSON object throws here, and the method returns the empty
            // list.
            json = new JSONObject(strDailyForecasts);
            if (!json.has("Code")) {
                Logger.info("weatherinfo", "not include error Code value!");
                // getJSONArray throws if DailyForecasts is absent or not an array, which also
                // leaves an empty list.
                JSONArray jsonDailyForecasts = json.getJSONArray("DailyForecasts");
                Logger.info("weatherinfo", "array length " + jsonDailyForecasts.length());
                for (int i = 0; i < jsonDailyForecasts.length(); i++) {
                    // Each day gets its own info object, so list entries never share fields.
                    DailyForecastInfo dailyForecastInfo = new DailyForecastInfo();
                    json = jsonDailyForecasts.getJSONObject(i);

                    Logger.verbose("weatherinfo", "count : " + (i + 1));
                    // get throws when a key is missing, which abandons this day and every later
                    // one. A JSON null only skips that field.
                    if (json.get("Date") != JSONObject.NULL) {
                        dailyForecastInfo.date = json.getString("Date");
                        Logger.verbose("weatherinfo", "mDailyForecastsInfo.Date = " + dailyForecastInfo.date);
                    } else {
                        Logger.verbose("weatherinfo", "Date = null");
                    }

                    if (json.get("EpochDate") != JSONObject.NULL) {
                        dailyForecastInfo.epochDate = json.getLong("EpochDate");
                        Logger.verbose("weatherinfo", "mDailyForecastsInfo.EpochDate = " + dailyForecastInfo.epochDate);
                    } else {
                        Logger.verbose("weatherinfo", "EpochDate = null");
                    }

                    // Sun and Moon are read the same way. A null block leaves all four of its
                    // fields at their defaults, while a null inner member leaves only that one
                    // field unset.
                    if (json.get("Sun") != JSONObject.NULL) {
                        Logger.verbose("weatherinfo", "get Sun success");
                        JSONObject jsonSun = json.getJSONObject("Sun");

                        if (jsonSun.get("Rise") != JSONObject.NULL) {
                            dailyForecastInfo.sunRise = jsonSun.getString("Rise");
                            Logger.info("weatherinfo", "mDailyForecastsInfo.SunRise = " + dailyForecastInfo.sunRise);
                        } else {
                            Logger.verbose("weatherinfo", "Sun Rise = null");
                        }

                        if (jsonSun.get("EpochRise") != JSONObject.NULL) {
                            dailyForecastInfo.sunEpochRise = jsonSun.getLong("EpochRise");
                            Logger.verbose("weatherinfo", "mDailyForecastsInfo.SunEpochRise = "
                                    + dailyForecastInfo.sunEpochRise);
                        } else {
                            Logger.verbose("weatherinfo", "Sun EpochRise = null");
                        }

                        if (jsonSun.get("Set") != JSONObject.NULL) {
                            dailyForecastInfo.sunSet = jsonSun.getString("Set");
                            Logger.info("weatherinfo", "mDailyForecastsInfo.SunSet = " + dailyForecastInfo.sunSet);
                        } else {
                            Logger.verbose("weatherinfo", "Sun Set = null");
                        }

                        if (jsonSun.get("EpochSet") != JSONObject.NULL) {
                            dailyForecastInfo.sunEpochSet = jsonSun.getLong("EpochSet");
                            Logger.verbose("weatherinfo", "mDailyForecastsInfo.SunEpochSet = "
                                    + dailyForecastInfo.sunEpochSet);
                        } else {
                            Logger.verbose("weatherinfo", "Sun EpochSet = null");
                        }

                    }

                    if (json.get("Moon") != JSONObject.NULL) {
                        Logger.verbose("weatherinfo", "get Moon success");
                        JSONObject jsonMoon = json.getJSONObject("Moon");

                        if (jsonMoon.get("Rise") != JSONObject.NULL) {
                            dailyForecastInfo.moonRise = jsonMoon.getString("Rise");
                            Logger.info("weatherinfo", "mDailyForecastsInfo.MoonRise = " + dailyForecastInfo.moonRise);
                        } else {
                            Logger.verbose("weatherinfo", "Moon Rise = null");
                        }

                        if (jsonMoon.get("EpochRise") != JSONObject.NULL) {
                            dailyForecastInfo.moonEpochRise = jsonMoon.getLong("EpochRise");
                            Logger.info("weatherinfo", "mDailyForecastsInfo.MoonEpochRise = "
                                    + dailyForecastInfo.moonEpochRise);
                        } else {
                            Logger.verbose("weatherinfo", "Moon EpochRise = null");
                        }

                        if (jsonMoon.get("Set") != JSONObject.NULL) {
                            dailyForecastInfo.moonSet = jsonMoon.getString("Set");
                            Logger.info("weatherinfo", "mDailyForecastsInfo.MoonSet = " + dailyForecastInfo.moonSet);
                        } else {
                            Logger.verbose("weatherinfo", "Moon Set = null");
                        }

                        if (jsonMoon.get("EpochSet") != JSONObject.NULL) {
                            dailyForecastInfo.moonEpochSet = jsonMoon.getLong("EpochSet");
                            Logger.verbose("weatherinfo", "mDailyForecastsInfo.MoonEpochSet = "
                                    + dailyForecastInfo.moonEpochSet);
                        } else {
                            Logger.verbose("weatherinfo", "Moon EpochSet = null");
                        }

                    }

                    // A null Minimum or Maximum block is skipped with no log line. A null Value
                    // inside one of them is logged and leaves only that temperature unset.
                    if (json.get("Temperature") != JSONObject.NULL) {

                        Logger.info("weatherinfo", "get Temperature success");
                        JSONObject jsonTemperature = json.getJSONObject("Temperature");

                        if (jsonTemperature.get("Minimum") != JSONObject.NULL) {
                            JSONObject jsonTemperatureMinimum = jsonTemperature.getJSONObject("Minimum");
                            if (jsonTemperatureMinimum.get("Value") != JSONObject.NULL) {

                                dailyForecastInfo.temperatureMinimum = jsonTemperatureMinimum.getString("Value");
                                Logger.info("weatherinfo", "mDailyForecastsInfo.TemperatureMinimum = "
                                        + dailyForecastInfo.temperatureMinimum);

                            } else {
                                Logger.info("weatherinfo", "Minimum Temperature = null");
                            }
                        }
                        if (jsonTemperature.get("Maximum") != JSONObject.NULL) {
                            JSONObject jsonTemperatureMaximum = jsonTemperature.getJSONObject("Maximum");
                            if (jsonTemperatureMaximum.get("Value") != JSONObject.NULL) {

                                dailyForecastInfo.temperatureMaximum = jsonTemperatureMaximum.getString("Value");
                                Logger.info("weatherinfo", "mDailyForecastsInfo.TemperatureMaximum = "
                                        + dailyForecastInfo.temperatureMaximum);

                            } else {
                                Logger.info("weatherinfo", "Maximum Temperature = null");
                            }
                        }

                    }

                    // Day and Night each supply an icon number and a phrase. Icon is read with
                    // getInt, so a value that is not numeric throws and ends the parse.
                    if (json.get("Day") != JSONObject.NULL) {
                        JSONObject jsonDay = json.getJSONObject("Day");

                        if (jsonDay.get("Icon") != JSONObject.NULL) {
                            dailyForecastInfo.dayIcon = jsonDay.getInt("Icon");
                            Logger.verbose("weatherinfo", "mDailyForecastsInfo.DayIcon = " + dailyForecastInfo.dayIcon);
                        } else {
                            Logger.verbose("weatherinfo", "Day Icon = null");
                        }

                        if (jsonDay.get("IconPhrase") != JSONObject.NULL) {
                            dailyForecastInfo.dayIconPhrase = jsonDay.getString("IconPhrase");
                            Logger.verbose("weatherinfo", "mDailyForecastsInfo.DayIconPhrase = "
                                    + dailyForecastInfo.dayIconPhrase);
                        } else {
                            Logger.verbose("weatherinfo", "Day IconPhrase = null");
                        }
                    }

                    if (json.get("Night") != JSONObject.NULL) {
                        JSONObject jsonNight = json.getJSONObject("Night");

                        if (jsonNight.get("Icon") != JSONObject.NULL) {
                            dailyForecastInfo.nightIcon = jsonNight.getInt("Icon");
                            Logger.verbose("weatherinfo", "mDailyForecastsInfo.NightIcon = " + dailyForecastInfo.nightIcon);
                        } else {
                            Logger.verbose("weatherinfo", "Night Icon = null");
                        }

                        if (jsonNight.get("IconPhrase") != JSONObject.NULL) {
                            dailyForecastInfo.nightIconPhrase = jsonNight.getString("IconPhrase");
                            Logger.verbose("weatherinfo", "mDailyForecastsInfo.NightIconPhrase = "
                                    + dailyForecastInfo.nightIconPhrase);
                        } else {
                            Logger.verbose("weatherinfo", "Night IconPhrase = null");
                        }
                    }

                    // A day is added only after every member has been read, so a day that throws
                    // part way never reaches the list.
                    dailyForecasts.add(dailyForecastInfo);
                }

            } else {
                // This logs the Code value; the list is then discarded and null is returned.
                Logger.info("weatherinfo", "---DailyForecasts : AccuWeather Bad Request---");
                Logger.info("weatherinfo", "error code = " + json.getString("Code"));
                dailyForecasts = null;
            }
        } catch (JSONException e) {
            Logger.error("weatherinfo", e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            Logger.error("weatherinfo", e.toString());
            e.printStackTrace();
        }
        return dailyForecasts;

    }
}
