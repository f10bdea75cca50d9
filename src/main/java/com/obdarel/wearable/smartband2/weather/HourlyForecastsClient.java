/*
 * Fetches an hourly forecast for a location key and turns the reply, a JSON array of hour entries,
 * into a list of HourlyForecastInfo. getHourlyForecasts maps forecastType to the span part of the
 * URL, gets the body from the inherited fetchUrl and passes it to parseHourlyForecasts. The parser
 * rebuilds the hourlyForecasts field and returns it. Unlike the other parsers, it has no Code
 * check, so an error reply yields an empty list rather than null, and every log line, failures
 * included, is written at verbose level.
 */
package com.obdarel.wearable.smartband2.weather;

import com.obdarel.wearable.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HourlyForecastsClient extends WeatherFetcher {
    /**
     * List from the latest parse. It is new on every call and is never set to null by this class.
     */
    private List<HourlyForecastInfo> hourlyForecasts;

    /**
     * One forecast hour. temperature is a single string, because the hourly reply has one Value
     * under Temperature rather than Metric and Imperial parts.
     */
    public class HourlyForecastInfo {
        public String dateTime;
        public long epochDateTime;
        public int weatherIcon;
        public String iconPhrase;
        public boolean isDaylight;
        public String temperature;
    }

    public HourlyForecastsClient() {
        super();
    }

    /**
     * Returns null only when fetchUrl gives no body; otherwise it returns the parser's list.
     */
    public List<HourlyForecastInfo> getHourlyForecasts(String locationKey, int forecastType) {
        List<HourlyForecastInfo> hourlyForecastList = null;
        String url_forecast = "1hour";
        Logger.verbose("weatherinfo", "locationKey = " + locationKey);

        // Types 1 to 6 map to 1hour, 12hour, 24hour, 72hour, 120hour and 240hour, and any other
        // value keeps 1hour. For example, forecastType 4 with key K requests hourly/72hour/K.json
        // with the metric flag set.
        switch (forecastType) {
        case 1:
            url_forecast = "1hour";
            break;
        case 2:
            url_forecast = "12hour";
            break;
        case 3:
            url_forecast = "24hour";
            break;
        case 4:
            url_forecast = "72hour";
            break;
        case 5:
            url_forecast = "120hour";
            break;
        case 6:
            url_forecast = "240hour";
            break;
        default:
            break;
        }

        String urlString = "https://api.accuweather.com/forecasts/v1/hourly/" + url_forecast + "/" + locationKey
                + ".json?apikey=YOUR_ACCUWEATHER_API_KEY&metric=true";
        String response = fetchUrl(urlString);
        if (response == null) {
            return null;
        }
        hourlyForecastList = parseHourlyForecasts(response);
        return hourlyForecastList;
    }

    public List<HourlyForecastInfo> parseHourlyForecasts(String strHourlyForecasts) {
        JSONObject json;
        Logger.verbose("weatherinfo", "parseJSON");
        hourlyForecasts = new ArrayList<HourlyForecastInfo>();
        try {
            Logger.verbose("weatherinfo", "jsonString length " + strHourlyForecasts.length());
            // An error reply is a JSON object, so this constructor throws; the catch logs it and
            // the empty list is returned.
            JSONArray jsonArray = new JSONArray(strHourlyForecasts);
            Logger.verbose("weatherinfo", "array length " + jsonArray.length());
            for (int i = 0; i < jsonArray.length(); i++) {
                // Each hour gets a fresh object, which is added at the end of the loop body only
                // after all its fields are read.
                HourlyForecastInfo hourlyForecastInfo = new HourlyForecastInfo();
                json = jsonArray.getJSONObject(i);

                Logger.verbose("weatherinfo", "count : " + (i + 1));
                // A missing key makes get throw and stops the loop. The hours already added are
                // still returned.
                if (json.get("DateTime") != JSONObject.NULL) {
                    hourlyForecastInfo.dateTime = json.getString("DateTime");
                    Logger.verbose("weatherinfo", "mHourlyForecastsInfo.DateTime = " + hourlyForecastInfo.dateTime);
                } else {
                    Logger.verbose("weatherinfo", "DateTime = null");
                }

                if (json.get("EpochDateTime") != JSONObject.NULL) {
                    hourlyForecastInfo.epochDateTime = json.getLong("EpochDateTime");
                    Logger.verbose("weatherinfo", "mHourlyForecastsInfo.EpochDateTime = "
                            + hourlyForecastInfo.epochDateTime);
                } else {
                    Logger.verbose("weatherinfo", "EpochDateTime = null");
                }

                if (json.get("WeatherIcon") != JSONObject.NULL) {
                    hourlyForecastInfo.weatherIcon = json.getInt("WeatherIcon");
                    Logger.verbose("weatherinfo", "mHourlyForecastsInfo.WeatherIcon = " + hourlyForecastInfo.weatherIcon);
                } else {
                    Logger.verbose("weatherinfo", "WeatherIcon = null");
                }

                if (json.get("IconPhrase") != JSONObject.NULL) {
                    hourlyForecastInfo.iconPhrase = json.getString("IconPhrase");
                    Logger.verbose("weatherinfo", "mHourlyForecastsInfo.WeatherText = " + hourlyForecastInfo.iconPhrase);
                } else {
                    Logger.verbose("weatherinfo", "IconPhrase = null");
                }

                if (json.get("IsDaylight") != JSONObject.NULL) {
                    hourlyForecastInfo.isDaylight = json.getBoolean("IsDaylight");
                    Logger.verbose("weatherinfo", "mHourlyForecastsInfo.IsDayTime = " + hourlyForecastInfo.isDaylight);
                } else {
                    Logger.verbose("weatherinfo", "IsDaylight = null");
                }

                // A null Temperature leaves temperature unset with no log line.
                if (json.get("Temperature") != JSONObject.NULL) {
                    JSONObject jsonTemperature = json.getJSONObject("Temperature");

                    if (jsonTemperature.get("Value") != JSONObject.NULL) {
                        hourlyForecastInfo.temperature = jsonTemperature.getString("Value");
                        Logger.verbose("weatherinfo", "mHourlyForecastsInfo.Temperature = "
                                + hourlyForecastInfo.temperature);
                    } else {
                        Logger.verbose("weatherinfo", "Temperature = null");
                    }
                }
                hourlyForecasts.add(hourlyForecastInfo);
            }

        } catch (JSONException e) {
            Logger.verbose("weatherinfo", e.toString());
            e.printStackTrace();
        } catch (Exception e) {
            Logger.verbose("weatherinfo", e.toString());
            e.printStackTrace();
        }
        return hourlyForecasts;
    }
}
