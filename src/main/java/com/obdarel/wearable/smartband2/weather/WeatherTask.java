/*
 * Answers weather requests from the band: each of five band commands leads to a location fix, a
 * lookup against the weather clients, and a binary reply sent back through CommandManager. A
 * command listener posts V_REQUEST_LOCATION_UPDATES and a GET_* message to WeatherHandler, which
 * runs on a private HandlerThread. startWeatherUpdate then starts a worker thread that waits up to
 * about 30 seconds for a fix and hands it to a WeatherFetchTask, which resolves a location key and
 * fills the shared m*Info fields. The task's result type comes back as a SEND_* message, whose
 * handler packs those fields into bytes for the band, or a one-byte error code goes out instead.
 * Location listeners are reference-counted, so each request message must be matched by one remove
 * message. A saved location key lets LocationKeyFetchTask fetch data for the last city alongside
 * the new fix, and a broadcast action runs a city-only lookup that is broadcast instead of sent to
 * the band.
 */
package com.obdarel.wearable.smartband2.weather;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.TrafficStats;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.view.WindowManager;

import com.obdarel.wearable.common.CommandManager;
import com.obdarel.wearable.common.CommandProtocol.Command;
import com.obdarel.wearable.common.CommandProtocol.DataListener;
import com.obdarel.wearable.common.Task;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.ble.BleCmdManager;
import com.obdarel.wearable.smartband2.permission.PermissionUtils;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.ui.activities.WelcomeActivity;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.weather.CurrentConditionsClient.CurrentConditionsInfo;
import com.obdarel.wearable.smartband2.weather.DailyForecastsClient.DailyForecastInfo;
import com.obdarel.wearable.smartband2.weather.HourlyForecastsClient.HourlyForecastInfo;
import com.obdarel.wearable.smartband2.weather.LocationClient.LocationInfo;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WeatherTask extends Task {

    /**
     * Broadcast action received by ConnectivityReceiver; it posts START_LOCATIONS_UPDATE, which
     * runs a city-only lookup through LocationsThread and a TASK_TYPE_GET_CITY fetch.
     */
    private static final String ACTION_START_LOCATION_UPDATE = "com.obdarel.gowatch.ACTION_START_LOCATION_UPDATE";
    /**
     * Broadcast sent by the TASK_TYPE_GET_CITY fetch, carrying the localized city name under
     * KEY_LOCATION_CITY, or an empty name when no fix was found.
     */
    private static final String ACTION_LOCATION_UPDATE = "com.obdarel.gowatch.ACTION_LOCATION_UPDATE";
    
    // error codes sent to the band
    private static final int ERROR_NETWORK_NOT_AVAILABLE = 1;
    /**
     * Sent when fine location permission is missing, or when neither GPS nor network location is
     * switched on.
     */
    private static final int ERROR_LOCATION_NOT_AVAILABLE = 2;
    /**
     * Sent by WeatherFetchTask when the worker thread ended without any fix, so no location key
     * could be resolved.
     */
    private static final int ERROR_FAILED = 3;
    /**
     * Sent when a send method finds the data it needs null, or when a GET_WEATHER fetch throws.
     */
    private static final int ERROR_NO_DATA = 4;

    // handler messages
    private static final int GET_WEATHER_LOCATIONS = 0;
    /**
     * Messages 0 to 3 and 8 start a fetch through startWeatherUpdate; messages 4 to 7 and 9 pack
     * the fetched data and send it to the band. All of them run on handlerThread.
     */
    private static final int GET_WEATHER_CURRENT_CONDITIONS = 1;
    private static final int GET_WEATHER_HOUR_FORECASTS = 2;
    private static final int GET_WEATHER_DAY_FORECASTS = 3;
    /**
     * SEND_* messages are posted by onFetched in either AsyncTask, once the background fetch has
     * returned the matching task type.
     */
    private static final int SEND_WEATHER_LOCATIONS = 4;
    private static final int SEND_WEATHER_CURRENT_CONDITIONS = 5;
    private static final int SEND_WEATHER_HOUR_FORECASTS = 6;
    private static final int SEND_WEATHER_DAY_FORECASTS = 7;
    private static final int GET_WEATHER_INFO = 8;
    private static final int SEND_WEATHER_INFO = 9;
    /**
     * Carries the band error code in its data Bundle under the key error_code; sendError builds it
     * and handleMessage passes the code to sendWeatherError.
     */
    private static final int SEND_ERROR = 10;
    /**
     * Request and remove messages change locationRequestCount only on the handler thread, so the
     * count and listener registration are never touched by two threads at once.
     */
    private static final int V_REQUEST_LOCATION_UPDATES = 11;
    private static final int V_REMOVE_LOCATION_UPDATES = 12;
    /**
     * Its case removes one outstanding location request, sends ERROR_NETWORK_NOT_AVAILABLE to the
     * band and may show the network settings dialog.
     */
    private static final int MSG_NETWORK_NOT_AVAILABLE = 13;
    /**
     * A handler message despite its prefix; its case removes one outstanding location request,
     * reports ERROR_LOCATION_NOT_AVAILABLE to the band and may show the location settings dialog.
     */
    private static final int ERROR_GPS_NOT_ENABLED = 14;
    /**
     * Posted by ConnectivityReceiver for ACTION_START_LOCATION_UPDATE; its case runs
     * startLocationsUpdate.
     */
    private static final int START_LOCATIONS_UPDATE = 15;

    // task types and task results
    private static final int TASK_TYPE_GET_LOCATIONS = 1;
    /**
     * Types 1 to 5 choose both the fetch done in the AsyncTasks and, when a task returns them, the
     * SEND_* message that onFetched posts.
     */
    private static final int TASK_TYPE_GET_CURRENTCONDITIONS = 2;
    private static final int TASK_TYPE_GET_HOURFORECASTS = 3;
    private static final int TASK_TYPE_GET_DAYFORECASTS = 4;
    private static final int TASK_TYPE_GET_WEATHER = 5;
    /**
     * Returned by WeatherFetchTask in place of a type after a missing fix; onFetched has no case
     * for it, so that task posts nothing further.
     */
    private static final int TASK_RESULT_NONE = 6;
    /**
     * Returned when the geoposition resolves to the saved location key; the data for that city is
     * then sent only through the LocationKeyFetchTask started for the saved key.
     */
    private static final int TASK_RESULT_SAME_CITY = 7;
    /**
     * City-only lookup for the broadcast path. It is returned unchanged on success and onFetched
     * has no case for it, so nothing goes to the band.
     */
    private static final int TASK_TYPE_GET_CITY = 8;
    
    /**
     * Name of the SharedPreferences file that holds the saved location key and the last time each
     * settings dialog was shown.
     */
    private static final String PREFERENCE_KEY = "Weather"; 
    /**
     * Location key of the last resolved city; getLastLocationKey returns an empty string when none
     * has been saved, and callers test for that.
     */
    private static final String KEY_LOCATION_KEY = "location_key";
    /**
     * Extra name for the city in the ACTION_LOCATION_UPDATE broadcast, and also the key passed to
     * setLocationCity's broadcast readers.
     */
    private static final String KEY_LOCATION_CITY = "location_city";
    
    private static final String TAG = "weatherdebug";
       
    private BleCmdManager bleManager;
    /**
     * Fix handed to WeatherFetchTask. Every worker thread shares it and none clears it before
     * running, so a fix left by an earlier run makes a later thread skip the wait.
     */
    private Location currentLocation;
    /**
     * Last known fixes per provider, read in onCreate and by each worker thread before and after
     * its wait.
     */
    private Location networkLocation;
    private Location gpsLocation;
    private Location lastLocation;
    /**
     * Handler on handlerThread's looper; every GET_*, SEND_*, error and location request message
     * runs on it one at a time.
     */
    private WeatherHandler handler;
    private HandlerThread handlerThread;
    
    /**
     * Read by startWeatherUpdate, which starts nothing and returns false while it is true;
     * onCreate sets it to false.
     */
    private boolean running = false;

    /**
     * Registered in onCreate for three actions and unregistered in onDestroy.
     */
    private BroadcastReceiver m_ConnectivityReceiver = new ConnectivityReceiver();
    /**
     * Each *Updating flag is set by its command listener before data is requested and cleared when
     * the reply or an error is sent; a command arriving while its flag is set is only logged.
     */
    private boolean weatherInfoUpdating = false;
    private boolean locationsUpdating = false;
    private boolean currentConditionsUpdating = false;
    private boolean hourForecastsUpdating = false;
    private boolean dayForecastsUpdating = false;
   
    /**
     * Each *Running flag is set while its worker thread runs, from the start of the wait until its
     * WeatherFetchTask has been started.
     */
    private boolean locationsThreadRunning = false;
    private boolean currentConditionsRunning = false;
    private boolean hourForecastsRunning = false;
    private boolean dayForecastsRunning = false;
    private boolean weatherInfoRunning = false;
    
    private LocationManager locationManager;
    private String bestProvider;
    private AlertDialog networkDialog;
    private AlertDialog gpsDialog;
    /**
     * Number of outstanding location requests; the listeners are registered when it leaves 0 and
     * removed when it returns to 0.
     */
    private int locationRequestCount = 0;
    /**
     * Time of the last completed fetch, stamped by onFetched in both AsyncTasks before the SEND_*
     * message is posted.
     */
    private long lastUpdateTime;
    /**
     * Set to true by gpsListener or networkListener on any fix, and reset to false by each worker
     * thread before it waits.
     */
    private boolean locationReceived;
    /**
     * TrafficStats byte counts for the app uid: requestLocationUpdate stores a baseline and
     * networkListener logs the difference.
     */
    private long rxBytes = 0;
    private long txBytes = 0;
    
    // display name of the app language -> language code for the weather service
    private Map<String, String> languageMap = new HashMap<String, String>() {
        {
            // Keys must equal the value returned by WearableSettings.getLanguage exactly. A name
            // not in the map falls back to en-us in the fetch code, and several names also map to
            // en-us explicitly.
            put("Shqip", "en-us");
            put("\u0627\u0644\u0639\u0631\u0628\u064a\u0629", "ar");
            put("\u0411\u044a\u043b\u0433\u0430\u0440\u0441\u043a\u0438", "bg");
            put("\u4e2d\u6587\u7b80\u4f53", "zh");
            put("\u4e2d\u6587\u7e41\u4f53(\u9999\u6e2f)", "zh-hk");
            put("\u4e2d\u6587\u7e41\u4f53(\u53f0\u6e7e)", "zh-tw");
            put("Hrvatski", "hr");
            put("\u010de\u0161tina", "cs");
            put("dansk", "da");
            put("Nederlands", "nl");
            put("English", "en");
            put("English (United States)", "en-us");
            put("suomi", "fi");
            put("Fran\u00e7ais", "fr");
            put("Fran\u00e7ais (Canada)", "fr-ca");
            put("Deutsch", "de");
            put("\u0395\u03bb\u03bb\u03b7\u03bd\u03b9\u03ba\u03ac", "el");
            put("magyar", "hu");
            put("Bahasa Indonesia", "id");
            put("Italiano", "it");
            put("\u65e5\u672c\u8a9e", "ja");
            put("\u1781\u17d2\u1798\u17c2\u179a (\u1780\u1798\u17d2\u1796\u17bb\u1787\u17b6)", "en-us");
            put("\u0ea5\u0eb2\u0ea7", "en-us");
            put("M\u0430\u043a\u0435\u0434\u043e\u043d\u0441\u043a\u0438", "mk");
            put("Bahasa Melayu", "ms");
            put("\u103b\u1019\u1014\u1039\u1019\u102c", "en-us");
            put("Norsk (bokm\u00e5l)", "no");
            put("polski", "pl");
            put("Portugu\u00eas", "pt");
            put("Portugu\u00eas (Brasil)", "pt-br");
            put("rom\u00e2n\u0103", "ro");
            put("P\u0443\u0441\u0441\u043a\u0438\u0439", "ru");
            put("srpski (latinica)", "sr");
            put("sloven\u010dina", "sk");
            put("slovenski", "sl");
            put("Espa\u00f1ol", "es");
            put("Espa\u00f1ol (Latam.)", "es-mx");
            put("svenska", "sv");
            put("\u0ba4\u0bae\u0bbf\u0bb4\u0bcd", "en-us");
            put("\u0e44\u0e17\u0e22", "th");
            put("T\u00fcrk\u00e7e", "tr");
            put("\u0443\u043a\u0440\u0430\u0457\u043d\u0441\u044c\u043a\u0430", "uk");
            put("Ti\u00ea\u0301ng Vi\u1ec7t", "vi");
            put("\u05e2\u05d1\u05e8\u05d9\u05ea", "he");
        }
    };

    /**
     * Fetches data directly with the saved location key, skipping the geoposition lookup.
     * startWeatherUpdate starts it for GET_LOCATIONS and GET_WEATHER only when a key is saved, and
     * before the worker thread, so the last city's data can reach the band before a new fix is
     * resolved. It returns the type it was given in every case, so onFetched posts the SEND_*
     * message even when the fetch threw.
     */
    class LocationKeyFetchTask extends AsyncTask {
        long startTime = 0;
        @Override
        protected Object doInBackground(Object[] params) {
            // AsyncTask calls this on a background thread; it writes the shared m*Info fields that
            // the SEND_* handlers read later on the handler thread.
            return fetchInBackground(params);
        }
    
        @Override
        public void onPostExecute(Object result) {
            // onPostExecute runs on the main thread; the boxed Integer returned by
            // fetchInBackground is unboxed here and handed to onFetched.
            int type = (Integer) result;
            onFetched(type);
        }
    
        protected Integer fetchInBackground(Object... urls) {
            startTime = System.currentTimeMillis();
            // Parameters are positional: element 0 is the saved location key and element 1 the
            // task type as an Integer; a different order throws ClassCastException.
            String locationKey = (String) urls[0];
            int type = (Integer) urls[1];
            Logger.debug(TAG, "locationKey = " + locationKey + "type = " + type);
            // A fresh set of clients for each run; only the one or two the type needs are called.
            LocationClient locationClient = new LocationClient();
            HourlyForecastsClient hourForecastClient = new HourlyForecastsClient();
            CurrentConditionsClient currentConditionsClient = new CurrentConditionsClient();
            DailyForecastsClient dayForecastClient = new DailyForecastsClient();
            switch (type) {
                case TASK_TYPE_GET_LOCATIONS:
                    try {
                        // Maps the app language display name to the service language code.
                        // Example: English gives en; a name missing from languageMap gives a null
                        // code and so en-us.
                        String currentLanguage = WearableSettings.getInstance(context).getLanguage();
                        Logger.debug("TAG", "currentLanguage = " + currentLanguage);
                        String code = languageMap.get(currentLanguage);
                        String language = "";
                        if(code == null) {
                            language = "en-us"; 
                        }
                        else {
                            language = code;
                        }
                        // Only the location lookup takes a language, so localizedName arrives in
                        // the app language; the weather calls below take only the key.
                        mLocationInfo = locationClient.getLocationByKey(locationKey,language);
                    } catch (Exception e) {
                        // On failure mLocationInfo keeps its earlier value and the type is still
                        // returned, so sendWeatherLocations sends whatever name the field holds,
                        // or ERROR_NO_DATA if it is null.
                        Logger.info(TAG, "getLocationsFromServer", e);
                        Logger.debug(TAG, e.toString());
                        e.printStackTrace();
                    }
                    break;
                case TASK_TYPE_GET_CURRENTCONDITIONS:
                    try {
                        // Overwrites the shared field read by both sendCurrentConditions and
                        // sendWeatherInfo.
                        mCurrentConditionsInfo = currentConditionsClient
                                .getCurrentConditions(locationKey);
                    } catch (Exception e) {
                        Logger.info(TAG, "getCurrentConditionsFromServer", e);
                        Logger.debug(TAG, e.toString());
                        e.printStackTrace();
                    }
                    break;
                case TASK_TYPE_GET_HOURFORECASTS:
                    try {
                        // The value 2 is passed to every hourly and daily forecast call in this
                        // class, in both AsyncTasks.
                        int detailsOrMetric = 2;
                        mHourlyForecastInfos = hourForecastClient.getHourlyForecasts(
                                locationKey, detailsOrMetric);
                    } catch (Exception e) {
                        Logger.info(TAG, "getHourForecastsFromServer", e);
                        Logger.debug(TAG, e.toString());
                        e.printStackTrace();
                    }
                    break;
                case TASK_TYPE_GET_DAYFORECASTS:
                    try {
                        int detailsOrMetric = 2;
                        mDailyForecastInfos = dayForecastClient.getDailyForecasts(locationKey,
                                detailsOrMetric);
                    } catch (Exception e) {
                        Logger.info(TAG, "getDayForecastsFromServer", e);
                        Logger.debug(TAG, e.toString());
                        e.printStackTrace();
                    }
                    break;
                case TASK_TYPE_GET_WEATHER:
                    try {
                        // Both parts are fetched because sendWeatherInfo sends ERROR_NO_DATA
                        // unless current conditions and daily forecasts are both non-null.
                        mCurrentConditionsInfo = currentConditionsClient
                                .getCurrentConditions(locationKey);
                        int detailsOrMetric = 2;
                        mDailyForecastInfos = dayForecastClient.getDailyForecasts(locationKey, detailsOrMetric);
                    } catch (Exception e) {
                        Logger.info(TAG, "getWeatherFromServer", e);
                        Logger.debug(TAG, e.toString());
                        // Reports ERROR_NO_DATA at once; the type is still returned, so
                        // SEND_WEATHER_INFO runs too and sends a second error if either field is
                        // null.
                        sendError(ERROR_NO_DATA);
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
            Logger.debug(TAG, "type = " + type);
            // The type comes back unchanged, so onFetched maps it straight to its SEND_* message.
            return Integer.valueOf(type);
        }
    
        public void onFetched(Integer type) {
            // Stamps the fetch time on the main thread before posting; the reply itself is built
            // later on the handler thread.
            lastUpdateTime = System.currentTimeMillis();
    
            // Any type other than 1 to 5 posts nothing.
            switch (type) {
                case TASK_TYPE_GET_LOCATIONS:
                    handler.sendEmptyMessage(SEND_WEATHER_LOCATIONS);
                    break;
                case TASK_TYPE_GET_CURRENTCONDITIONS:
                    handler.sendEmptyMessage(SEND_WEATHER_CURRENT_CONDITIONS);
                    break;
                case TASK_TYPE_GET_HOURFORECASTS:
                    handler.sendEmptyMessage(SEND_WEATHER_HOUR_FORECASTS);
                    break;
                case TASK_TYPE_GET_DAYFORECASTS:
                    handler.sendEmptyMessage(SEND_WEATHER_DAY_FORECASTS);
                    break;
                case TASK_TYPE_GET_WEATHER:
                    handler.sendEmptyMessage(SEND_WEATHER_INFO);
                    break;
                default:
                    break;
            }
        }
        
    }
    
    /**
     * Worker for GET_WEATHER_LOCATIONS, started by startWeatherUpdate. It waits one second, takes
     * the last known GPS fix or else the network fix, and if there is still none polls
     * locationReceived once a second for up to 29 seconds. It then posts V_REMOVE_LOCATION_UPDATES
     * to undo the request made by the command listener, and hands the chosen fix, possibly null,
     * to a WeatherFetchTask.
     */
    private class WeatherLocationsThread extends Thread {

        public void run() {
            Logger.debug(TAG, "---WeatherLocationsUpdateThread---");
            // Makes locationsCallback ignore a repeated command while this thread is waiting for a
            // fix.
            locationsThreadRunning = true;
            // Cleared before waiting so that a fix reported during an earlier run cannot end this
            // wait early.
            locationReceived = false;
            try {
                // Gives the listeners registered through V_REQUEST_LOCATION_UPDATES a moment to
                // deliver before the last known locations are read.
                Thread.sleep(1000);
            }catch(Exception e ) {
                Logger.warn(TAG, e.toString());
                e.printStackTrace();
            }
            networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // A last known GPS fix wins outright here; isBetterLocation is consulted only on the
            // path that had to wait.
            if (gpsLocation != null) {
                currentLocation = gpsLocation;
            } else if (networkLocation != null) {
                currentLocation = networkLocation;
            }
            // currentLocation is not reset first, so this branch runs only when neither provider
            // had a last known fix and no earlier run left one in the field.
            if (currentLocation == null) {
                boolean updateSuccess = false;
                int count = 0;
                // wait up to 29 seconds for one of the location listeners to report a fix
                while (count < 29) {
                    // Set by a listener on the handler thread while this thread sleeps; the loop
                    // ends on the first check after it turns true.
                    if (locationReceived) {
                        updateSuccess = true;
                        break;
                    } else {
                        try {
                            Logger.debug(TAG, "Locating...");
                            Thread.sleep(1000);
                        }catch(Exception e ) {
                            Logger.warn(TAG, e.toString());
                            e.printStackTrace();
                        }
                        count++;
                    }
                }
                Logger.debug(TAG, "WeatherLocationsUpdateThread updateSuccess = " + updateSuccess);
                // Posted on both branches, matching the single V_REQUEST_LOCATION_UPDATES posted
                // by the command listener, so the listeners go away once no other request is
                // outstanding.
                handler.sendEmptyMessage(V_REMOVE_LOCATION_UPDATES);
                if (updateSuccess) {
                	// Re-read after a fix was reported, because the listeners only set a flag and
                	// keep no Location themselves.
                	networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                	gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                Logger.debug(TAG, "mNetworkLocation = " + networkLocation);
                Logger.debug(TAG, "mGpsLocation = " + gpsLocation);
                // The choice below starts fresh. When neither provider has a fix it is null, and
                // WeatherFetchTask reports ERROR_FAILED.
                // isBetterLocation returns false for a null GPS fix, so the network fix is taken,
                // which may also be null.
                currentLocation = isBetterLocation(gpsLocation,networkLocation) ? gpsLocation : networkLocation;
                if (currentLocation == null) {
                    Logger.info(TAG, "mLocation = null");
                } else {
                    Logger.debug(TAG, "Flat = " + currentLocation.getLatitude() + " Flon = "
                            + currentLocation.getLongitude());
                }
            } else {
                Logger.debug(TAG, "mLocation = " + currentLocation);
                handler.sendEmptyMessage(V_REMOVE_LOCATION_UPDATES);
            }
            // Runs even with a null fix; WeatherFetchTask then sends ERROR_FAILED and returns
            // TASK_RESULT_NONE, so no SEND_* message follows.
            new WeatherFetchTask().execute(currentLocation,Integer.valueOf(TASK_TYPE_GET_LOCATIONS));
            // Cleared once the AsyncTask is started, not when it finishes; locationsUpdating keeps
            // blocking repeats until the reply or an error is sent.
            locationsThreadRunning = false;
        }
    }
    
    /**
     * Same wait and fix choice as WeatherLocationsThread, for the broadcast path started by
     * startLocationsUpdate. It sets no running flag and ends with a TASK_TYPE_GET_CITY fetch that
     * only broadcasts the city name.
     */
    private class LocationsThread extends Thread {

        public void run() {
            Logger.debug(TAG, "---LocationsUpdateThread---");
            locationReceived = false;
            try {
                Thread.sleep(1000);
            }catch(Exception e ) {
                Logger.warn(TAG, e.toString());
                e.printStackTrace();
            }
            networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (gpsLocation != null) {
                currentLocation = gpsLocation;
            } else if (networkLocation != null) {
                currentLocation = networkLocation;
            }
            if (currentLocation == null) {
                boolean updateSuccess = false;
                int count = 0;
                while (count < 29) {
                    if (locationReceived) {
                        updateSuccess = true;
                        break;
                    } else {
                        try {
                            Logger.debug(TAG, "Locating...");
                            Thread.sleep(1000);
                        }catch(Exception e ) {
                            Logger.warn(TAG, e.toString());
                            e.printStackTrace();
                        }
                        count++;
                    }
                }
                Logger.debug(TAG, "LocationsUpdateThread updateSuccess = " + updateSuccess);
                // Balances the V_REQUEST_LOCATION_UPDATES posted by startLocationsUpdate before
                // this thread was started.
                handler.sendEmptyMessage(V_REMOVE_LOCATION_UPDATES);
                if (updateSuccess) {
                	networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                	gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                Logger.debug(TAG, "mNetworkLocation = " + networkLocation);
                Logger.debug(TAG, "mGpsLocation = " + gpsLocation);
                currentLocation = isBetterLocation(gpsLocation,networkLocation) ? gpsLocation : networkLocation;
                if (currentLocation == null) {
                    Logger.info(TAG, "mLocation = null");
                } else {
                    Logger.debug(TAG, "Flat = " + currentLocation.getLatitude() + " Flon = "
                            + currentLocation.getLongitude());
                }
            } else {
                Logger.debug(TAG, "mLocation = " + currentLocation);
                handler.sendEmptyMessage(V_REMOVE_LOCATION_UPDATES);
            }
            // The result never reaches the band: onFetched has no case for TASK_TYPE_GET_CITY or
            // TASK_RESULT_NONE.
            new WeatherFetchTask().execute(currentLocation,Integer.valueOf(TASK_TYPE_GET_CITY));
        }
    }
    
    /**
     * Worker for GET_WEATHER_CURRENT_CONDITIONS with the same wait and fix choice as
     * WeatherLocationsThread; currentConditionsRunning blocks a repeated command while it waits.
     */
    private class CurrentConditionsThread extends Thread {

        public void run() {
            Logger.debug(TAG, "---CurrentConditionsUpdateThread---");
            currentConditionsRunning = true;
            locationReceived = false;
            try {
                Thread.sleep(1000);
            }catch(Exception e ) {
                Logger.warn(TAG, e.toString());
                e.printStackTrace();
            }
            networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (gpsLocation != null) {
                currentLocation = gpsLocation;
            } else if (networkLocation != null) {
                currentLocation = networkLocation;
            }
            if (currentLocation == null) {
                boolean updateSuccess = false;
                int count = 0;
                while (count < 29) {
                    // Reads the network fix each second for the log only; the choice below uses
                    // the values read again after the loop.
                    networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                    Logger.debug(TAG, "mNetworkLocation = " + networkLocation);
                    if (locationReceived) {
                        updateSuccess = true;
                        break;
                    } else {
                        try {
                            Logger.debug(TAG, "Locating...");
                            Thread.sleep(1000);
                        }catch(Exception e ) {
                            Logger.warn(TAG, e.toString());
                            e.printStackTrace();
                        }
                        count++;
                    }
                }
                Logger.debug(TAG, "CurrentConditionsUpdateThread updateSuccess = " + updateSuccess);
                handler.sendEmptyMessage(V_REMOVE_LOCATION_UPDATES);
                if (updateSuccess) {
                	networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                	gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                Logger.debug(TAG, "mNetworkLocation = " + networkLocation);
                Logger.debug(TAG, "mGpsLocation = " + gpsLocation);
                currentLocation = isBetterLocation(gpsLocation,networkLocation) ? gpsLocation : networkLocation;
                if (currentLocation == null) {
                    Logger.info(TAG, "mLocation = null");
                } else {
                    Logger.debug(TAG, "Flat = " + currentLocation.getLatitude() + " Flon = "
                            + currentLocation.getLongitude());
                }
            } else {
                Logger.debug(TAG, "mLocation = " + currentLocation);
                handler.sendEmptyMessage(V_REMOVE_LOCATION_UPDATES);
            }
            // A null fix leads to ERROR_FAILED from WeatherFetchTask; any fix leads to a key
            // lookup followed by a current conditions fetch.
            new WeatherFetchTask().execute(currentLocation,Integer.valueOf(TASK_TYPE_GET_CURRENTCONDITIONS));
            currentConditionsRunning = false;
        }
    }
    
    /**
     * Worker for GET_WEATHER_HOUR_FORECASTS; same steps as CurrentConditionsThread without the
     * per-second network read, ending in a TASK_TYPE_GET_HOURFORECASTS fetch.
     */
    private class HourForecastsThread extends Thread {

        public void run() {
            Logger.debug(TAG, "---HourForecastsUpdateThread---");
            hourForecastsRunning = true;
            locationReceived = false;
            try {
                Thread.sleep(1000);
            }catch(Exception e ) {
                Logger.warn(TAG, e.toString());
                e.printStackTrace();
            }
            networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (gpsLocation != null) {
                currentLocation = gpsLocation;
            } else if (networkLocation != null) {
                currentLocation = networkLocation;
            }
            if (currentLocation == null) {
                boolean updateSuccess = false;
                int count = 0;
                while (count < 29) {
                    if (locationReceived) {
                        updateSuccess = true;
                        break;
                    } else {
                        try {
                            Logger.debug(TAG, "Locating...");
                            Thread.sleep(1000);
                        }catch(Exception e ) {
                            Logger.warn(TAG, e.toString());
                            e.printStackTrace();
                        }
                        count++;
                    }
                }
                Logger.debug(TAG, "HourForecastsUpdateThread updateSuccess = " + updateSuccess);
                handler.sendEmptyMessage(V_REMOVE_LOCATION_UPDATES);
                if (updateSuccess) {
                	networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                	gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                Logger.debug(TAG, "mNetworkLocation = " + networkLocation);
                Logger.debug(TAG, "mGpsLocation = " + gpsLocation);
                currentLocation = isBetterLocation(gpsLocation,networkLocation) ? gpsLocation : networkLocation;
                if (currentLocation == null) {
                    Logger.info(TAG, "mLocation = null");
                } else {
                    Logger.warn(TAG, "Flat = " + currentLocation.getLatitude() + " Flon = "
                            + currentLocation.getLongitude());
                }
            } else {
                Logger.debug(TAG, "mLocation = " + currentLocation);
                handler.sendEmptyMessage(V_REMOVE_LOCATION_UPDATES);
            }
            new WeatherFetchTask().execute(currentLocation,Integer.valueOf(TASK_TYPE_GET_HOURFORECASTS));
            hourForecastsRunning = false;
        }
    }
    
    /**
     * Worker for GET_WEATHER_DAY_FORECASTS; same steps as HourForecastsThread, ending in a
     * TASK_TYPE_GET_DAYFORECASTS fetch.
     */
    private class DayForecastsThread extends Thread {
        public void run() {
            Logger.debug(TAG, "---DayForecastsUpdateThread---");
            dayForecastsRunning = true;
            locationReceived = false;
            try {
                Thread.sleep(1000);
            }catch(Exception e ) {
                Logger.warn(TAG,e.toString());
                e.printStackTrace();
            }
            networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (gpsLocation != null) {
                currentLocation = gpsLocation;
            } else if (networkLocation != null) {
                currentLocation = networkLocation;
            }
            if (currentLocation == null) {
                boolean updateSuccess = false;
                int count = 0;
                while (count < 29) {
                    if (locationReceived) {
                        updateSuccess = true;
                        break;
                    } else {
                        try {
                            Logger.debug(TAG, "Locating...");
                            Thread.sleep(1000);
                        }catch(Exception e ) {
                            Logger.warn(TAG, e.toString());
                            e.printStackTrace();
                        }
                        count++;
                    }
                }
                Logger.debug(TAG, "DayForecastsUpdateThread updateSuccess = " + updateSuccess);
                handler.sendEmptyMessage(V_REMOVE_LOCATION_UPDATES);
                if (updateSuccess) {
                	networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                	gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                }
                Logger.debug(TAG, "mNetworkLocation = " + networkLocation);
                Logger.debug(TAG, "mGpsLocation = " + gpsLocation);
                currentLocation = isBetterLocation(gpsLocation,networkLocation) ? gpsLocation : networkLocation;
                if (currentLocation == null) {
                    Logger.info(TAG, "mLocation = null");
                } else {
                    Logger.debug(TAG, "Flat = " + currentLocation.getLatitude() + " Flon = "
                            + currentLocation.getLongitude());
                }
            } else {
                Logger.debug(TAG, "mLocation = " + currentLocation);
                handler.sendEmptyMessage(V_REMOVE_LOCATION_UPDATES);
            }

            new WeatherFetchTask().execute(currentLocation,Integer.valueOf(TASK_TYPE_GET_DAYFORECASTS));
            dayForecastsRunning = false;
        }
    }
    
    /**
     * Worker for GET_WEATHER_INFO. Unlike the other workers, after a wait that saw no fix it skips
     * the re-read and isBetterLocation, so currentLocation stays null.
     */
    private class WeatherInfoThread extends Thread {

        public void run() {
            Logger.debug(TAG, "---WeatherInfoUpdateThread---");
            weatherInfoRunning = true;
            locationReceived = false;
            try {
                Thread.sleep(1000);
            }catch(Exception e ) {
                Logger.debug(TAG,e.toString());
                e.printStackTrace();
            }
            networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (gpsLocation != null) {
                currentLocation = gpsLocation;
            } else if (networkLocation != null) {
                currentLocation = networkLocation;
            }
            if (currentLocation == null) {
                boolean updateSuccess = false;
                int count = 0;
                while (count < 29) {
                    if (locationReceived) {
                        updateSuccess = true;
                        break;
                    } else {
                        try {
                            Logger.debug(TAG, "Locating...");
                            Thread.sleep(1000);
                        }catch(Exception e ) {
                            Logger.debug(TAG,e.toString());
                            e.printStackTrace();
                        }
                        count++;
                    }
                }
                Logger.debug(TAG, "WeatherInfoUpdateThread updateSuccess = " + updateSuccess);
                handler.sendEmptyMessage(V_REMOVE_LOCATION_UPDATES);
                // Only a fix reported during the wait triggers the re-read and the choice;
                // otherwise the fetch below gets null and reports ERROR_FAILED.
                if (updateSuccess) {
                	networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                	gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                    Logger.debug(TAG, "mNetworkLocation = " + networkLocation);
                    Logger.debug(TAG, "mGpsLocation = " + gpsLocation);

                    currentLocation = isBetterLocation(gpsLocation,networkLocation) ? gpsLocation : networkLocation;
                }
                if (currentLocation == null) {
                    Logger.info(TAG, "mLocation = null");
                } else {
                    Logger.debug(TAG, "Flat = " + currentLocation.getLatitude() + " Flon = "
                            + currentLocation.getLongitude());
                }
            } else {
                Logger.debug(TAG, "mLocation = " + currentLocation);
                handler.sendEmptyMessage(V_REMOVE_LOCATION_UPDATES);
            }
            // Runs after any LocationKeyFetchTask that startWeatherUpdate started for the saved
            // key, and decides between TASK_RESULT_SAME_CITY and a new city.
            new WeatherFetchTask().execute(currentLocation,Integer.valueOf(TASK_TYPE_GET_WEATHER));
            weatherInfoRunning = false;
        }
    }
    
    /**
     * Resolves a fix to a location key through LocationClient, saves a new key, and fetches the
     * data for the given type into the shared m*Info fields. Its parameters are the Location,
     * possibly null, and the type. It returns the type when the SEND_* message should follow,
     * TASK_RESULT_NONE after a missing fix, or TASK_RESULT_SAME_CITY when GET_LOCATIONS or
     * GET_WEATHER resolved to the saved key. If a call throws before type = result, the original
     * type is returned and the matching send method runs on whatever the fields then hold.
     */
    class WeatherFetchTask extends AsyncTask {
        long startTime = 0;
    
        @Override
        protected Object doInBackground(Object[] params) {
            return fetchInBackground(params);
        }
    
        @Override
        public void onPostExecute(Object result) {
            int type = (Integer) result;
            onFetched(type);
        }

        protected Integer fetchInBackground(Object... urls) {
            // Default result: a null fix leaves it in place, so type becomes TASK_RESULT_NONE and
            // nothing is posted after the error.
            int result = TASK_RESULT_NONE;
            startTime = System.currentTimeMillis();
            Location location = (Location) urls[0];
            int type = (Integer) urls[1];
            Logger.debug(TAG, "currentLocation = " + location + "type = " + type);
            LocationClient locationClient = new LocationClient();
            HourlyForecastsClient hourForecastClient = new HourlyForecastsClient();
            CurrentConditionsClient currentConditionsClient = new CurrentConditionsClient();
            DailyForecastsClient dayForecastClient = new DailyForecastsClient();
            switch (type) {
                case TASK_TYPE_GET_LOCATIONS:
                    try {
                        // Both branches send ERROR_FAILED; the saved key is not used in this
                        // class. A fix-less GET_LOCATIONS may still be answered by the
                        // LocationKeyFetchTask started for the saved key.
                        if (location == null) {
                            if (getLastLocationKey().equals("")) {
                                Logger.debug(TAG, "Locate failed");
                                sendError(ERROR_FAILED);
                            } else {
                                Logger.debug(TAG, "Locate failed");
                                sendError(ERROR_FAILED);
                            }
                        } else {
                            String currentLanguage = WearableSettings.getInstance(context).getLanguage();
                            Logger.debug("TAG", "currentLanguage = " + currentLanguage);
                            String code = languageMap.get(currentLanguage);
                            String language = "";
                            if(code == null) {
                                language = "en-us"; 
                            }
                            else {
                                language = code;
                            }
                            // Language-aware lookup so that localizedName is in the app language;
                            // the data types other than GET_CITY call getLocationByGeoposition
                            // without a language.
                            mLocationInfo = locationClient.getLocationByGeopositionLanguage(location,language);
                            if (mLocationInfo != null) {
                                Logger.debug(TAG, "mLocationInfo.Key = " + mLocationInfo.key);
                                Logger.debug(TAG, "getLastLocationKey = " + getLastLocationKey());
                                // Same key as the saved one means LocationKeyFetchTask already
                                // fetched this city, so SAME_CITY suppresses a second send.
                                // Example: saved key K and resolved key K give result 7 and no
                                // SEND_WEATHER_LOCATIONS from this task.
                                if (mLocationInfo.key.equals(getLastLocationKey())) {
                                    Logger.debug(TAG, "Same City");
                                    result = TASK_RESULT_SAME_CITY;
                                } else {
                                    // A new city saves its key and stores its name in
                                    // WearableSettings before the reply is sent.
                                    saveLocationKey(mLocationInfo.key);
                                    WearableSettings.getInstance(context).setLocationCity(mLocationInfo.localizedName);
                                    result = type;
                                }
                            } else {
                                // A null lookup still returns the type, so sendWeatherLocations
                                // runs, finds mLocationInfo null and sends ERROR_NO_DATA.
                                result = type;
                            }
                        }
                        // Not reached when a call above throws; the catch then leaves the original
                        // type in place.
                        type = result;
                    } catch (Exception e) {
                        Logger.info(TAG, "getLocationsFromServer", e);
                        Logger.debug(TAG, e.toString());
                        e.printStackTrace();
                    }
                    break;
                case TASK_TYPE_GET_CURRENTCONDITIONS:
                    try {
                        if (location == null) {
                            if (getLastLocationKey().equals("")) {
                                Logger.debug(TAG, "Locate failed");
                                sendError(ERROR_FAILED);
                            } else {
                                Logger.debug(TAG, "Locate failed");
                                sendError(ERROR_FAILED);
                            }
                        } else {
                            // For this type both the same and a new city fetch conditions with the
                            // resolved key; only a new city saves the key, and no city name is
                            // stored.
                            mLocationInfo = locationClient.getLocationByGeoposition(location);
                            if (mLocationInfo != null) {
                                if (mLocationInfo.key.equals(getLastLocationKey())) {
                                    Logger.debug(TAG, "Same City");
                                    mCurrentConditionsInfo = currentConditionsClient
                                            .getCurrentConditions(mLocationInfo.key);
                                    result = type;
                                } else {
                                    saveLocationKey(mLocationInfo.key);
                                    mCurrentConditionsInfo = currentConditionsClient
                                            .getCurrentConditions(mLocationInfo.key);
                                    result = type;
                                }
                            } else {
                                // Cleared so that sendCurrentConditions sends ERROR_NO_DATA rather
                                // than conditions left from an earlier fetch.
                                mCurrentConditionsInfo = null;
                                result = type;
                            }
                        }
                        type = result;
                    } catch (Exception e) {
                        Logger.info(TAG, "getCurrentConditionsFromServer", e);
                        // Cleared on failure; the original type is still returned, so the band
                        // receives ERROR_NO_DATA from sendCurrentConditions.
                        mCurrentConditionsInfo = null;
                        Logger.debug(TAG, e.toString());
                        e.printStackTrace();
                    }
                    break;
                case TASK_TYPE_GET_HOURFORECASTS:
                    try {
                        if (location == null) {
                            if (getLastLocationKey().equals("")) {
                                Logger.debug(TAG, "Locate failed");
                                sendError(ERROR_FAILED);
                            } else {
                                Logger.debug(TAG, "Locate failed");
                                sendError(ERROR_FAILED);
                            }
                        } else {
                            mLocationInfo = locationClient.getLocationByGeoposition(location);
                            if (mLocationInfo != null) {
                                if (mLocationInfo.key.equals(getLastLocationKey())) {
                                    Logger.debug(TAG, "Same City");
                                    int detailsOrMetric = 2;
                                    mHourlyForecastInfos = hourForecastClient.getHourlyForecasts(
                                            mLocationInfo.key, detailsOrMetric);
                                    result = type;
                                } else {
                                    saveLocationKey(mLocationInfo.key);
                                    int detailsOrMetric = 2;
                                    mHourlyForecastInfos = hourForecastClient.getHourlyForecasts(
                                            mLocationInfo.key, detailsOrMetric);
                                    result = type;
                                }
                            } else {
                                // Cleared so that sendHourForecasts sends ERROR_NO_DATA instead of
                                // older forecasts.
                                mHourlyForecastInfos = null;
                                result = type;
                            }
                        }
                        type = result;
                    } catch (Exception e) {
                        Logger.info(TAG, "getHourForecastsFromServer", e);
                        // Cleared on failure; the original type is still returned, so
                        // sendHourForecasts runs and reports ERROR_NO_DATA.
                        mHourlyForecastInfos = null;
                        Logger.debug(TAG, e.toString());
                        e.printStackTrace();
                    }
                    break;
                case TASK_TYPE_GET_DAYFORECASTS:
                    try {
                        if (location == null) {
                            if (getLastLocationKey().equals("")) {
                                Logger.debug(TAG, "Locate failed");
                                sendError(ERROR_FAILED);
                            } else {
                                Logger.debug(TAG, "Locate failed");
                                sendError(ERROR_FAILED);
                            }
                        } else {
                            mLocationInfo = locationClient.getLocationByGeoposition(location);
                            if (mLocationInfo != null) {
                                if (mLocationInfo.key.equals(getLastLocationKey())) {
                                    Logger.debug(TAG, "Same City");
                                    int detailsOrMetric = 2;
                                    mDailyForecastInfos = dayForecastClient.getDailyForecasts(
                                            mLocationInfo.key, detailsOrMetric);
                                    result = type;
                                } else {
                                    saveLocationKey(mLocationInfo.key);
                                    int detailsOrMetric = 2;
                                    mDailyForecastInfos = dayForecastClient.getDailyForecasts(
                                            mLocationInfo.key, detailsOrMetric);
                                    result = type;
                                }
                            } else {
                                // Cleared so that sendDayForecasts sends ERROR_NO_DATA instead of
                                // older forecasts.
                                mDailyForecastInfos = null;
                                result = type;
                            }
                        }
                        type = result;
                    } catch (Exception e) {
                        Logger.info(TAG, "getDayForecastsFromServer", e);
                        // Cleared on failure; the original type is still returned, so
                        // sendDayForecasts runs and reports ERROR_NO_DATA.
                        mDailyForecastInfos = null;
                        Logger.debug(TAG, e.toString());
                        e.printStackTrace();
                    }
                    break;
                case TASK_TYPE_GET_WEATHER:
                    try {
                        if (location == null) {
                            if (getLastLocationKey().equals("")) {
                                Logger.debug(TAG, "can't get weather info without locationkey");
                                Logger.debug(TAG, "Locate failed");
                                sendError(ERROR_FAILED);
                            } else {
                                Logger.debug(TAG, "Locate failed");
                                sendError(ERROR_FAILED);
                            }
                        } else {
                            mLocationInfo = locationClient.getLocationByGeoposition(location);
                            if (mLocationInfo != null) {
                                Logger.debug(TAG, "mLocationInfo.Key = " + mLocationInfo.key);
                                Logger.debug(TAG, "getLastLocationKey = " + getLastLocationKey());
                                // Unlike the single data types, the same city returns SAME_CITY
                                // without fetching; its data then comes only from the
                                // LocationKeyFetchTask started with the saved key.
                                if (mLocationInfo.key.equals(getLastLocationKey())) {
                                    Logger.debug(TAG, "Same City");
                                    result = TASK_RESULT_SAME_CITY;
                                } else {
                                    // A new city saves the key and name, then fetches both parts
                                    // that sendWeatherInfo requires.
                                    saveLocationKey(mLocationInfo.key);
                                    WearableSettings.getInstance(context).setLocationCity(mLocationInfo.localizedName);
                                    mCurrentConditionsInfo = currentConditionsClient
                                            .getCurrentConditions(mLocationInfo.key);
                                    int detailsOrMetric = 2;
                                    mDailyForecastInfos = dayForecastClient.getDailyForecasts(
                                            mLocationInfo.key, detailsOrMetric);
                                    result = type;
                                }
                            } else {
                                mCurrentConditionsInfo = null;
                                mDailyForecastInfos = null;
                                result = type;
                            }
                        }
                        type = result;
                    } catch (Exception e) {
                        Logger.info(TAG, "getWeatherFromServer", e);
                        Logger.debug(TAG, e.toString());
                        // Reports at once; the original type is still returned, so sendWeatherInfo
                        // runs on the fields as the failed call left them.
                        sendError(ERROR_NO_DATA);
                        e.printStackTrace();
                    }
                    break;
                // Broadcast path only; the key and name are saved, but no data is fetched and
                // nothing is sent to the band.
                case TASK_TYPE_GET_CITY:
                    try {
                        if (location == null) {
                            Logger.debug(TAG, "Locate failed");
                            // An empty city name tells receivers that no fix was found;
                            // TASK_RESULT_NONE makes onFetched do nothing.
                            Intent intent = new Intent(ACTION_LOCATION_UPDATE);
                            intent.putExtra(KEY_LOCATION_CITY, "");
                            context.sendBroadcast(intent);
                            type = TASK_RESULT_NONE;
                        } else {
                            String currentLanguage = WearableSettings.getInstance(context).getLanguage();
                            Logger.debug("TAG", "currentLanguage = " + currentLanguage);
                            String code = languageMap.get(currentLanguage);
                            String language = "";
                            if(code == null) {
                                language = "en-us"; 
                            }
                            else {
                                language = code;
                            }
                            mLocationInfo = locationClient
                                    .getLocationByGeopositionLanguage(location, language);
                            if (mLocationInfo != null) {
                                Logger.debug(TAG, "mLocationInfo.Key = " + mLocationInfo.key);
                                Logger.debug(TAG, "LocalizedName = " + mLocationInfo.localizedName);
                                // Saves the key and name even when they equal the saved ones, then
                                // broadcasts the name to this app's package only.
                                saveLocationKey(mLocationInfo.key);
                                WearableSettings.getInstance(context).setLocationCity(mLocationInfo.localizedName);
                                Intent intent = new Intent(ACTION_LOCATION_UPDATE);
                                intent.putExtra(KEY_LOCATION_CITY, mLocationInfo.localizedName);
                                intent.setPackage(context.getPackageName());
                                context.sendBroadcast(intent);
                            }
                        }
                    } catch (Exception e) {
                        Logger.info(TAG, "getLocationsFromServer", e);
                        Logger.debug(TAG, e.toString());
                        e.printStackTrace();
                    }
                    break;
                default:
                    break;
            }
            Logger.debug(TAG, "type = " + type);
            // For GET_CITY on success the type 8 is returned unchanged, because result is never
            // assigned in that case.
            return Integer.valueOf(type);
        }
    
        public void onFetched(Integer type) {
            lastUpdateTime = System.currentTimeMillis();
    
            switch (type) {
                case TASK_TYPE_GET_LOCATIONS:
                    handler.sendEmptyMessage(SEND_WEATHER_LOCATIONS);
                    break;
                case TASK_TYPE_GET_CURRENTCONDITIONS:
                    handler.sendEmptyMessage(SEND_WEATHER_CURRENT_CONDITIONS);
                    break;
                case TASK_TYPE_GET_HOURFORECASTS:
                    handler.sendEmptyMessage(SEND_WEATHER_HOUR_FORECASTS);
                    break;
                case TASK_TYPE_GET_DAYFORECASTS:
                    handler.sendEmptyMessage(SEND_WEATHER_DAY_FORECASTS);
                    break;
                case TASK_TYPE_GET_WEATHER:
                    handler.sendEmptyMessage(SEND_WEATHER_INFO);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Runs every message on handlerThread, one at a time, so startWeatherUpdate, the location
     * request count and the send methods are serialized with each other.
     */
    private class WeatherHandler extends Handler {

        public WeatherHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Logger.verbose(TAG, "handleMessage:" + msg.what);
            // Any exception thrown while handling a message, such as from malformed fetched data
            // in a send method, is logged and that message is dropped.
            try {
                switch (msg.what) {
                    case GET_WEATHER_LOCATIONS:
                        // The logged boolean is startWeatherUpdate's result; false means no worker
                        // thread was started for this request.
                        Logger.verbose(TAG,
                                "getWeatherInfo:  type = 1and "
                                        + startWeatherUpdate(TASK_TYPE_GET_LOCATIONS));
                        break;
                    case GET_WEATHER_CURRENT_CONDITIONS:
                        Logger.verbose(TAG,
                                "getWeatherInfo:  type = 2and "
                                        + startWeatherUpdate(TASK_TYPE_GET_CURRENTCONDITIONS));
                        break;
                    case GET_WEATHER_HOUR_FORECASTS:
                        Logger.verbose(TAG,
                                "getWeatherInfo:  type = 3and "
                                        + startWeatherUpdate(TASK_TYPE_GET_HOURFORECASTS));
                        break;
                    case GET_WEATHER_DAY_FORECASTS:
                        Logger.verbose(TAG,
                                "getWeatherInfo:  type = 4and "
                                        + startWeatherUpdate(TASK_TYPE_GET_DAYFORECASTS));
                        break;
                    case SEND_WEATHER_LOCATIONS:
                        sendWeatherLocations();
                        break;
                    case SEND_WEATHER_CURRENT_CONDITIONS:
                        sendCurrentConditions();
                        break;
                    case SEND_WEATHER_HOUR_FORECASTS:
                        sendHourForecasts();
                        break;
                    case SEND_WEATHER_DAY_FORECASTS:
                        sendDayForecasts();
                        break;
                    case SEND_ERROR:
                        // Same key that sendError writes into the message Bundle.
                        int errorType = msg.getData().getInt("error_code");
                        Logger.debug(TAG, "errorType = " + errorType);
                        sendWeatherError(errorType);
                        break;
                    case V_REQUEST_LOCATION_UPDATES:
                        requestLocationUpdate();
                        break;
                    case V_REMOVE_LOCATION_UPDATES:
                        removeLocationUpdate();
                        break;
                    case MSG_NETWORK_NOT_AVAILABLE:
                        // Undoes the request posted by the command listener before the error is
                        // reported, since no worker thread will post the remove.
                        handler.sendEmptyMessage(V_REMOVE_LOCATION_UPDATES);
                        sendError(ERROR_NETWORK_NOT_AVAILABLE);
                        showNetworkDialog();
                        break;
                    case ERROR_GPS_NOT_ENABLED:
                        // Same balance for the disabled-provider case; the dialog shown here leads
                        // to the location source settings.
                        handler.sendEmptyMessage(V_REMOVE_LOCATION_UPDATES);
                        sendError(ERROR_LOCATION_NOT_AVAILABLE);
                        showGpsDialog();
                        break;
                    case START_LOCATIONS_UPDATE:
                        startLocationsUpdate();
                        break;
                    case GET_WEATHER_INFO:
                        Logger.verbose(TAG,
                                "getWeatherInfo:  type = 5and "
                                        + startWeatherUpdate(TASK_TYPE_GET_WEATHER));
                        break;
                    case SEND_WEATHER_INFO:
                        sendWeatherInfo();
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.error(TAG, "", e);
            }
        }
    }
    
    /**
     * Shown only while no network dialog exists and at most once per day, tracked under the key
     * "NetWork". Either button, or cancelling, clears the field. TYPE_SYSTEM_ALERT lets the dialog
     * appear without an activity window, and FLAG_ACTIVITY_NEW_TASK is required to start an
     * activity from a non-activity context.
     */
    private void showNetworkDialog() {
        // Keeps one dialog at a time: the field is non-null only while a dialog is open, and each
        // button and the cancel listener reset it.
        if (networkDialog == null) {
            if(isUpdateDue("NetWork")){
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.string_dialog_open_network_title);
                builder.setMessage(R.string.string_dialog_open_network_message)
                        .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent intent = new Intent(Settings.ACTION_WIRELESS_SETTINGS);
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                context.startActivity(intent);
                                networkDialog = null;
                            }
                        }).setNegativeButton(R.string.str_sync_later, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                networkDialog = null;
                            }
                        });
                networkDialog = builder.create();
                networkDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        networkDialog = null;
                    }
                });
                networkDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                // Touches outside do not dismiss it, so it closes only through a button or Back,
                // and each of those clears networkDialog.
                networkDialog.setCanceledOnTouchOutside(false);
                networkDialog.show();
                markUpdated("NetWork");
            }

        }
    }
    
    /**
     * Same single-instance and once-a-day rules as showNetworkDialog, tracked under the key Gps;
     * the positive button opens the location source settings in a new task.
     */
    private void showGpsDialog() {
        if (gpsDialog == null) {
            if(isUpdateDue("Gps")){
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.string_dialog_open_gps_title);
                builder.setMessage(R.string.string_dialog_open_network_message)
                        .setPositiveButton(R.string.str_set_bluetooth_open,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        gpsDialog = null;
                                        Intent intent = new Intent(
                                                Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        context.startActivity(intent);
                                    }
                                }).setNegativeButton(R.string.str_sync_later,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        gpsDialog = null;
                                    }
                                });

                gpsDialog = builder.create();
                gpsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        gpsDialog = null;
                    }
                });
                gpsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
                gpsDialog.setCanceledOnTouchOutside(false);
                gpsDialog.show();
                markUpdated("Gps");
            }
        }
    }
    
    /**
     * True when either the GPS or the network provider is switched on. It needs only a Context and
     * checks neither permission nor whether any fix exists.
     */
    public static final boolean isLocationProviderEnabled(Context context) {
		boolean gpsStatus;
		boolean networkStatus;
		LocationManager locationManager = (LocationManager) context
				.getSystemService(Context.LOCATION_SERVICE);
		gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		networkStatus = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		Logger.debug(TAG, "gps status = " + gpsStatus + " network status = " + networkStatus);
		return (gpsStatus || networkStatus);
	}
    
    /**
     * Only ACTION_START_LOCATION_UPDATE leads to work; connectivity and provider changes are only
     * logged. onReceive runs on the main thread, so the work is posted to the handler.
     */
    public class ConnectivityReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                Logger.debug(TAG, "---CONNECTIVITY_ACTION--");
            } else if (action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                Logger.debug(TAG, "---PROVIDERS_CHANGED--");
            } else if (action.equals(ACTION_START_LOCATION_UPDATE)) {
                handler.sendEmptyMessage(START_LOCATIONS_UPDATE);
            }
        }
    }

    /**
     * Broadcast path. Without fine location permission it returns before any request is posted, so
     * no remove is owed. Otherwise it posts one request; the no-network and disabled-provider
     * paths post a message that removes it, and on success LocationsThread removes it.
     */
    private void startLocationsUpdate() {
        if (!PermissionUtils.hasAllPermissions(context,
                new String[] {Manifest.permission.ACCESS_FINE_LOCATION})) {
            return;
        }
        handler.sendEmptyMessage(V_REQUEST_LOCATION_UPDATES);
        if (hasNetworkConnection()) {
            if (!isLocationProviderEnabled(context)) {
                handler.sendEmptyMessage(ERROR_GPS_NOT_ENABLED);
                Logger.info(TAG, "---MSG_OPEN_GPS and return false---");
            } else {
                new LocationsThread().start();
            }
        } else {
            handler.sendEmptyMessage(MSG_NETWORK_NOT_AVAILABLE);
        }
    }
    
    @Override
    public void run() {
        update();
    }

    /**
     * Callable from any thread: it only posts SEND_ERROR, and sendWeatherError later builds and
     * sends the one-byte packet on the handler thread.
     */
    public void sendError(int error_code) {
        Logger.debug(TAG, "---sendError--- errorType = " + error_code);
        Message msg = handler.obtainMessage(SEND_ERROR);
        Bundle data = new Bundle();
        data.putInt("error_code", error_code);
        msg.setData(data);
        handler.sendMessage(msg);
    }

    @Override
    public void onCreate(Context context) {
        super.onCreate(context);
        // The handler thread and handler are created before any listener is registered, since
        // every command listener and the receiver post to handler.
        handlerThread = new HandlerThread("smartBand2:" + WeatherTask.class.getSimpleName());
        handlerThread.start();
        handler = new WeatherHandler(handlerThread.getLooper());
        running = false;
        weatherInfoUpdating = false;
        locationRequestCount = 0;
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        // Coarse, low-power criteria choose the provider that requestLocationUpdate registers
        // networkListener on.
        Criteria criteria = new Criteria();
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        bestProvider = locationManager.getBestProvider(criteria,false);
        String[] permisions = {Manifest.permission.ACCESS_FINE_LOCATION};
        // Last known locations are read only when fine location permission is granted; without it
        // both fields stay as they were.
        if (PermissionUtils.hasAllPermissions(context, permisions)) {
            networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            gpsLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        Logger.debug(TAG, "mNetworkLocation = " + networkLocation);
        Logger.debug(TAG, "mGpsLocation = " + gpsLocation);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        filter.addAction(ACTION_START_LOCATION_UPDATE);

        // Must follow the handler set-up above, because ConnectivityReceiver posts to handler.
        this.context.registerReceiver(m_ConnectivityReceiver, filter);
        // Each band command gets its own listener. Every listener returns true after posting its
        // work; the reply is sent later by a send method, not through this return value.
        Command.GET_WEATHER_INFO.registerCallback(weatherInfoCallback);
        Command.GET_WEATHER_LOCATIONS.registerCallback(locationsCallback);
        Command.GET_WEATHER_CURRENT_CONDITIONS.registerCallback(currentConditionsCallback);
        Command.GET_WEATHER_HOUR_FORECASTS.registerCallback(hourForecastsCallback);
        Command.GET_WEATHER_DAY_FORECASTS.registerCallback(dayForecastsCallback);
        
    }
    
    // true when the given prompt has not been shown within the last day
    private boolean isUpdateDue(String weatherPref) {
        // Mode 0 is Context.MODE_PRIVATE, the same file and mode used by markUpdated and the
        // location key methods.
        SharedPreferences settings = context.getSharedPreferences(PREFERENCE_KEY,0);
        // The local shadows the lastUpdateTime field and holds this dialog's stored show time. A
        // missing key gives 0, so a dialog never shown is due: now minus 0 exceeds DAY_IN_MILLIS,
        // 86,400,000.
        long lastUpdateTime = settings.getLong(weatherPref, 0);
        long now = System.currentTimeMillis();

        // Strictly greater: a dialog shown exactly 86,400,000 ms ago is not yet due again.
        if (now - lastUpdateTime > DateUtils.DAY_IN_MILLIS) {
            return true;
        }

        return false;
    }

    private void markUpdated(String weatherPref) {
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCE_KEY, 0).edit();
        long now = System.currentTimeMillis();
        editor.putLong(weatherPref, now);
        // commit writes synchronously on the calling thread, which is the handler thread for both
        // dialog callers.
        editor.commit();
    }

    private void saveLocationKey(String locationKey) {
        // Overwrites any earlier key; the next GET_LOCATIONS or GET_WEATHER compares against it
        // and starts LocationKeyFetchTask with it.
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFERENCE_KEY, 0).edit();
        editor.putString(KEY_LOCATION_KEY, locationKey);
        editor.commit();
    }
    
    private String getLastLocationKey() {
        // Empty string when no key has been saved; callers compare with "" to decide whether
        // LocationKeyFetchTask can run.
        return context.getSharedPreferences(PREFERENCE_KEY, 0)
                .getString(KEY_LOCATION_KEY, "");
    }
    
    @Override
    public void onConnect() {
        super.onConnect();
    }

    @Override
    public void onDisconnect() {
        // Clears every flag so that the first band command after a reconnect starts a fetch even
        // if a reply was still pending.
        locationsUpdating = false;
        currentConditionsUpdating = false;
        hourForecastsUpdating = false;
        dayForecastsUpdating = false;
        weatherInfoUpdating = false;
        locationsThreadRunning = false;
        currentConditionsRunning = false;
        hourForecastsRunning = false;
        dayForecastsRunning = false;
        weatherInfoRunning = false;
        // Resets the request count and removes both listeners directly. A
        // V_REMOVE_LOCATION_UPDATES posted later by a thread still running then finds 0 and does
        // nothing.
        locationRequestCount = 0;
        try {
            if (gpsListener != null) {
                locationManager.removeUpdates(gpsListener);
            }
            if (networkListener != null) {
                locationManager.removeUpdates(networkListener);
            }
        } catch (Exception e) {
            Logger.warn(TAG, e.toString());
        }
        
        super.onDisconnect();
    }

    @Override
    public void onDestroy() {
        // The receiver goes first because its onReceive posts to handler, which is set to null two
        // lines below.
        context.unregisterReceiver(m_ConnectivityReceiver);
        handlerThread.quit();
        // After this, the request* methods catch the NullPointerException that posting to a null
        // handler throws.
        handler = null;
        locationRequestCount = 0;
        try {
            if (gpsListener != null) {
                locationManager.removeUpdates(gpsListener);
            }
            if (networkListener != null) {
                locationManager.removeUpdates(networkListener);
            }
        } catch (Exception e) {
            Logger.warn(TAG, e.toString());
        }
        
        super.onDestroy();
    }

    /**
     * True when the mobile or Wi-Fi network reports connected; other network types and a null
     * NetworkInfo count as not connected. The logging branches do not change the result.
     */
    boolean hasNetworkConnection() {
        ConnectivityManager connMgr = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobileInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiInfo = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if ((mobileInfo != null && mobileInfo.isConnected())
                || (wifiInfo != null && wifiInfo.isConnected())) {
            // network available
            if (mobileInfo != null && wifiInfo != null) {
                Logger.debug(TAG, "mobileInfo.isConnected() = " + mobileInfo.isConnected()
                        + " wifiInfo.isConnected() = " + wifiInfo.isConnected());
            } else {
                Logger.debug(TAG, "mobileInfo = " + mobileInfo + " wifiInfo = " + wifiInfo);
            }
            return true;
        } else {
            // network not available
            Logger.verbose(TAG, "NetworkInfo is not active ");
            if (mobileInfo != null && wifiInfo != null) {
                Logger.debug(TAG, "mobileInfo.isConnected() = " + mobileInfo.isConnected()
                        + " wifiInfo.isConnected() = " + wifiInfo.isConnected());
            } else {
                Logger.debug(TAG, "mobileInfo = " + mobileInfo + " wifiInfo = " + wifiInfo);
            }
            return false;
        }
    }

    private DataListener weatherInfoCallback = new DataListener(){
        public boolean onData(long timestamp, int size,byte[] data) {
            // Both flags must be clear: weatherInfoUpdating spans the whole request until a reply
            // or an error is sent, weatherInfoRunning only the worker thread's wait.
            if (!weatherInfoUpdating && !weatherInfoRunning) {
                // Posted before the network check; when there is no network,
                // MSG_NETWORK_NOT_AVAILABLE removes this request again.
                handler.sendEmptyMessage(V_REQUEST_LOCATION_UPDATES);
                if (hasNetworkConnection()) {
                    // Set before the GET_WEATHER_INFO message is posted, so a repeated command is
                    // ignored until sendWeatherInfo or sendWeatherError clears it.
                    weatherInfoUpdating = true;
                    requestWeatherInfo();
                } else {
                    handler.sendEmptyMessage(MSG_NETWORK_NOT_AVAILABLE);
                }
            } else {
                Logger.debug(TAG, "mWeatherInfoUpdate is still running!");
            }
            return true;
        }
    };
    
    /**
     * Same pattern as weatherInfoCallback for GET_WEATHER_LOCATIONS; locationsUpdating is cleared
     * by sendWeatherLocations or sendWeatherError.
     */
    private DataListener locationsCallback = new DataListener(){
        public boolean onData(long timestamp, int size,byte[] data) {
            if (!locationsUpdating && !locationsThreadRunning) {
                handler.sendEmptyMessage(V_REQUEST_LOCATION_UPDATES);
                if (hasNetworkConnection()) {
                    locationsUpdating = true;
                    requestWeatherLocations();
                } else {
                    handler.sendEmptyMessage(MSG_NETWORK_NOT_AVAILABLE);
                }
            } else {
                Logger.debug(TAG, "mLocationInfoUpdate is still running!");
            }
            return true;
        }
    };

    /**
     * Same pattern as weatherInfoCallback for GET_WEATHER_CURRENT_CONDITIONS;
     * currentConditionsUpdating is cleared by sendCurrentConditions or sendWeatherError.
     */
    private DataListener currentConditionsCallback = new DataListener(){
        public boolean onData(long timestamp, int size,byte[] data) {
            Logger.debug(TAG, "---getCurrentConditionsCallback---");
            if (!currentConditionsUpdating && !currentConditionsRunning) {
                handler.sendEmptyMessage(V_REQUEST_LOCATION_UPDATES);
                if (hasNetworkConnection()) {
                    currentConditionsUpdating = true;
                    requestCurrentConditions();
                } else {
                    handler.sendEmptyMessage(MSG_NETWORK_NOT_AVAILABLE);
                }
            } else {
                Logger.debug(TAG, "mCurrentConditionsInfoUpdate is still running!");
            }
            return true;
        }
    };

    /**
     * Same pattern as weatherInfoCallback for GET_WEATHER_HOUR_FORECASTS; hourForecastsUpdating is
     * cleared by sendHourForecasts after a send or by sendWeatherError.
     */
    private DataListener hourForecastsCallback = new DataListener(){
        public boolean onData(long timestamp, int size,byte[] data) {
            Logger.debug(TAG, "---getHourForecastsCallback---");
            if (!hourForecastsUpdating && !hourForecastsRunning) {
                handler.sendEmptyMessage(V_REQUEST_LOCATION_UPDATES);
                if (hasNetworkConnection()) {
                    hourForecastsUpdating = true;
                    requestHourForecasts();
                } else {
                    handler.sendEmptyMessage(MSG_NETWORK_NOT_AVAILABLE);
                }
            } else {
                Logger.debug(TAG, "mHourlyForecastsInfoUpdate is still running!");
            }
            return true;
        }
    };

    /**
     * Same pattern as weatherInfoCallback for GET_WEATHER_DAY_FORECASTS; dayForecastsUpdating is
     * cleared by sendDayForecasts after a send or by sendWeatherError.
     */
    private DataListener dayForecastsCallback = new DataListener(){
        public boolean onData(long timestamp, int size,byte[] data) {
            Logger.debug(TAG, "---getDayForecastsCallback---");
            if (!dayForecastsUpdating && !dayForecastsRunning) {
                handler.sendEmptyMessage(V_REQUEST_LOCATION_UPDATES);
                if (hasNetworkConnection()) {
                    dayForecastsUpdating = true;
                    requestDayForecasts();
                } else {
                    handler.sendEmptyMessage(MSG_NETWORK_NOT_AVAILABLE);
                }
            } else {
                Logger.debug(TAG, "mDailyForecastsInfoUpdate is still running!");
            }
            return true;
        }
    };
    
    /**
     * Checks the network again before posting GET_WEATHER_INFO. The NullPointerException catch
     * covers a handler set to null by onDestroy.
     */
    void requestWeatherInfo() {
        Logger.debug(TAG, "---getWeatherInfo---");
        try {
            if (hasNetworkConnection()) {
                handler.sendEmptyMessage(GET_WEATHER_INFO);
            }
        } catch (NullPointerException e) {
            Logger.error(TAG, "", e);
        }
    }

    /**
     * Same as requestWeatherInfo, posting GET_WEATHER_LOCATIONS.
     */
    void requestWeatherLocations() {
        Logger.debug(TAG, "---getWeatherLocations---");
        try {
            if (hasNetworkConnection()) {
                handler.sendEmptyMessage(GET_WEATHER_LOCATIONS);
            }
        } catch (NullPointerException e) {
            Logger.error(TAG, "", e);
        }
    }

    /**
     * Same as requestWeatherInfo, posting GET_WEATHER_CURRENT_CONDITIONS.
     */
    void requestCurrentConditions() {
        Logger.debug(TAG, "---getCurrentConditions---");
        try {
            if (hasNetworkConnection()) {
                handler.sendEmptyMessage(GET_WEATHER_CURRENT_CONDITIONS);
            }
        } catch (NullPointerException e) {
            Logger.error(TAG, "", e);
        }
    }

    /**
     * Same as requestWeatherInfo, posting GET_WEATHER_HOUR_FORECASTS.
     */
    void requestHourForecasts() {
        Logger.debug(TAG, "---getHourForecasts---");
        try {
            if (hasNetworkConnection()) {
                handler.sendEmptyMessage(GET_WEATHER_HOUR_FORECASTS);
            }
        } catch (NullPointerException e) {
            Logger.error(TAG, "", e);
        }
    }

    /**
     * Same as requestWeatherInfo, posting GET_WEATHER_DAY_FORECASTS.
     */
    void requestDayForecasts() {
        Logger.debug(TAG, "---getDayForecasts---");
        try {
            if (hasNetworkConnection()) {
                handler.sendEmptyMessage(GET_WEATHER_DAY_FORECASTS);
            }
        } catch (NullPointerException e) {
            Logger.error(TAG, "", e);
        }
    }
    
    // a fix is better when it is clearly newer, or else more accurate, than the other one
    private boolean isBetterLocation(Location location,Location currentBestLocation) {
    	// Starts true, so a non-null fix beats a null one: a GPS fix against a null network fix
    	// returns true.
    	boolean isBetter = true;
        if(location == null) {
        	isBetter = false;
        } else if(currentBestLocation != null) {
        	// Elapsed realtime nanoseconds since boot, so both fixes are compared on one clock
        	// that wall-clock changes do not move.
        	long timeDelta = location.getElapsedRealtimeNanos()  - currentBestLocation.getElapsedRealtimeNanos();
        	// The threshold is 11 nanoseconds, so any fix newer by more than that counts as newer.
        	// Example: GPS at 5,000,000,000 ns and network at 4,000,000,000 ns give a delta of
        	// 1,000,000,000, and GPS is chosen without looking at accuracy.
        	boolean isSignificantlyNewer = timeDelta > 11;
		   	if (!isSignificantlyNewer) {
		   		// A fix that is not newer wins only on accuracy: without accuracy it loses; if
		   		// both have accuracy the smaller radius wins, so 8 m beats 25 m; if only this fix
		   		// has accuracy it stays better.
		   		if (!location.hasAccuracy()) {
		   			isBetter = false;
		   		} else if (currentBestLocation.hasAccuracy()) {
		   			isBetter = location.getAccuracy() < currentBestLocation.getAccuracy();
		   		}
		   	}
	  	} 
    	return isBetter;
    }
    
    /**
     * Logs each fix and, when lastLocation is set, the distance to it in metres; it changes no
     * state.
     */
    private final LocationListener distanceListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            if(location == null) {
                return; 
            }
            // distanceBetween writes its result into distance[0], which stays 0 when lastLocation
            // is null.
            float[] distance= new float[1];
            if(lastLocation != null && location != null) {
            Location.distanceBetween(lastLocation.getLatitude(), lastLocation.getLongitude(), location.getLatitude(), location.getLongitude(), distance);
            }
            Logger.debug(TAG,
                    "Location changed : Lat: " + location.getLatitude() + " Lng: "
                            + location.getLongitude() + " distanceBetween: " + distance[0]);
            
        }
        
        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
    
    /**
     * Only sets locationReceived so a waiting worker thread stops polling; the thread then reads
     * the fix through getLastKnownLocation.
     */
    LocationListener gpsListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location == null) {
                return;
            }
            Logger.debug(TAG, "---mGpsListener onLocationChanged---");
            locationReceived = true;
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
    
    /**
     * Sets locationReceived on a non-null fix like gpsListener, and on every callback logs the
     * app's traffic against the baseline stored by requestLocationUpdate.
     */
    LocationListener networkListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            if (location != null) {
                Logger.debug(TAG, "---mNetworkListener onLocationChanged---");
                locationReceived = true;
            }
            // traffic used by the app since requestLocationUpdate()
            rxBytes = TrafficStats.getUidRxBytes(WelcomeActivity.appUid) - rxBytes;
            txBytes = TrafficStats.getUidTxBytes(WelcomeActivity.appUid) - txBytes;
            Logger.debug(TAG,"jdoe add, mNetworkListener get data, RXByte = " + rxBytes + " TxByte = " + txBytes);
        }

        @Override
        public void onProviderDisabled(String provider) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }
    };
    
    /**
     * Runs on the handler thread for V_REQUEST_LOCATION_UPDATES. Only the first outstanding
     * request registers the listeners; later ones only raise the count. No Looper is passed, so
     * listener callbacks arrive on this thread's looper while the worker threads sleep on their
     * own threads.
     */
    public void requestLocationUpdate() {
        Logger.info(TAG, "requestLocationUpdate");
        Logger.info(TAG, "mLocationUpdateRepuestCount = " + locationRequestCount);
        // Baseline for the byte counts that networkListener logs.
        rxBytes = TrafficStats.getUidRxBytes(WelcomeActivity.appUid);
        txBytes = TrafficStats.getUidTxBytes(WelcomeActivity.appUid);
        if (locationRequestCount == 0) {
            try {
            	 Logger.debug(TAG,"mStrLocation = " + bestProvider);
                // bestProvider comes from the Criteria in onCreate. getBestProvider was called
                // with enabledOnly false, so the name may belong to a provider that is switched
                // off. A failed registration is only logged, and the count below is still raised.
                locationManager.requestLocationUpdates(bestProvider, 0, 0,networkListener);
                // GPS reports at most once a second and after at least 10 metres of movement;
                // networkListener was registered with no time or distance limit.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 10, gpsListener);
            } catch (Exception e) {
            	Logger.debug(TAG, e.toString());
            }
        }
        locationRequestCount++;
        Logger.info(TAG, "mLocationUpdateRepuestCount = " + locationRequestCount);
    }

    /**
     * Undoes one request. Example: two commands give a count of 2; the first remove brings it to 1
     * and keeps the listeners, the second brings it to 0 and removes both. At 0 it does nothing,
     * so an extra remove cannot make the count negative.
     */
    public void removeLocationUpdate() {
        Logger.info(TAG, "removeLocationUpdate");
        Logger.info(TAG, "mLocationUpdateRepuestCount = " + locationRequestCount);
        if (locationRequestCount > 0) {
            locationRequestCount--;
            if (locationRequestCount == 0) {
                try {
                    if (gpsListener != null) {
                        locationManager.removeUpdates(gpsListener);
                    }
                    if (networkListener != null) {
                        locationManager.removeUpdates(networkListener);
                    }
                } catch (Exception e) {
                    Logger.debug(TAG,e.toString());
                }
           }
        }
       Logger.info(TAG, "mLocationUpdateRepuestCount = " + locationRequestCount);
    } 
    
    /**
     * Runs on the handler thread for each GET_* message. It returns false while running is set. It
     * also returns false when neither GPS nor network location is enabled; in that case it posts
     * ERROR_GPS_NOT_ENABLED, which removes this request's location updates and reports
     * ERROR_LOCATION_NOT_AVAILABLE to the band. It returns false without location permission too,
     * after reporting ERROR_LOCATION_NOT_AVAILABLE. Otherwise it returns true, even for a type it
     * does not handle.
     */
    public synchronized boolean startWeatherUpdate(int type) {
        Logger.info(TAG, "---mRun---" + running);
        if (!running) {
            if (!PermissionUtils.hasAllPermissions(context,
                    new String[] {Manifest.permission.ACCESS_FINE_LOCATION})) {
                // Undoes the request posted by the command listener, since no worker thread will
                // be started to post the remove.
                handler.sendEmptyMessage(V_REMOVE_LOCATION_UPDATES);
                sendError(ERROR_LOCATION_NOT_AVAILABLE);
                return false;
            }
            if (!isLocationProviderEnabled(context)) {
                handler.sendEmptyMessage(ERROR_GPS_NOT_ENABLED);
                Logger.info(TAG, "---MSG_OPEN_GPS and return false---");
                return false;
            } else {
                switch (type) {
                    case TASK_TYPE_GET_LOCATIONS:
                        // With a saved key, a LocationKeyFetchTask for the last city is started
                        // before the worker thread; without one, only the worker thread's fetch
                        // answers the band.
                        if (!getLastLocationKey().equals("")) {
                            new LocationKeyFetchTask().execute(
                                    getLastLocationKey(), Integer.valueOf(TASK_TYPE_GET_LOCATIONS));
                        }
                        // Started in either case; it posts the remove and, through
                        // WeatherFetchTask, decides between SAME_CITY and a new city.
                        new WeatherLocationsThread().start();
                        break;
                    case TASK_TYPE_GET_CURRENTCONDITIONS:
                        new CurrentConditionsThread().start();
                        break;
                    case TASK_TYPE_GET_HOURFORECASTS:
                        new HourForecastsThread().start();
                        break;
                    case TASK_TYPE_GET_DAYFORECASTS:
                        new DayForecastsThread().start();
                        break;
                    case TASK_TYPE_GET_WEATHER:
                        if (!getLastLocationKey().equals("")) {
                            new LocationKeyFetchTask().execute(getLastLocationKey(),
                                    Integer.valueOf(TASK_TYPE_GET_WEATHER));
                        }
                        new WeatherInfoThread().start();
                        break;
                    default:
                        break;
                }
                return true;
            }
        }
        return false;
    }
    
    /**
     * Shared results: written on the AsyncTask background threads and read by the send methods on
     * the handler thread. Each fetch overwrites them, and a value stays until a later fetch
     * replaces or clears it.
     */
    private LocationInfo mLocationInfo = null;
    private CurrentConditionsInfo mCurrentConditionsInfo = null;
    private List<HourlyForecastInfo> mHourlyForecastInfos = null;
    private List<DailyForecastInfo> mDailyForecastInfos = null;
    
    public void sendWeatherLocations() {
        Logger.debug(TAG, "---sendWeatherLocations---");
        // A null mLocationInfo sends ERROR_NO_DATA; a non-null one whose name is null sends
        // nothing but still clears locationsUpdating.
        if (mLocationInfo != null) {
            if (mLocationInfo.localizedName != null) {
                // getBytes uses the platform default charset, UTF-8 on Android, so the length byte
                // counts bytes rather than characters.
                byte[] localizedName = mLocationInfo.localizedName.getBytes();
                // The cast keeps the low 8 bits: a 300-byte name is announced as 44 while all 300
                // bytes are still sent.
                byte localizedNameLength = (byte) localizedName.length;
                Logger.debug(TAG, "localizedNameLength = " + localizedNameLength);
                // Packet is one length byte followed by the name. Example: a 6-byte name gives a
                // 7-byte packet whose first byte is 06.
                ByteBuffer buffer = ByteBuffer.allocate(1 + localizedName.length);
                buffer.put(localizedNameLength);
                buffer.put(localizedName);
                byte[] byteInfo = buffer.array();
                String info = "";
                // Builds a hex dump for the log only; the bytes sent are not changed. The same
                // dump appears in each send method.
                for (byte b : byteInfo) {
                    info += String.format("%02x ", b);
                }

                Logger.debug(TAG, "byteInfo = " + info);
                bleManager = BleCmdManager.getInstance();
                // The result callback only logs success or the result code; locationsUpdating is
                // cleared below whatever the outcome.
                CommandManager.getInstance().sendCommand(Command.GET_WEATHER_LOCATIONS,buffer.array(), new CommandManager.ResultCallback() {
                    @Override
                    public void onResult(long timestamp) {
                        Logger.debug(TAG, "sendWeatherLocations success!");
                    }
                    @Override
                    public void onResultCode(long timestamp, int resultCode) {
                        Logger.debug(TAG, "sendWeatherLocations Failed and errorCode is : " + resultCode);
                    }
                });
            }
            locationsUpdating = false;
        } else {
            Logger.debug(TAG, "Get Data failed!");
            sendError(ERROR_NO_DATA);
        }
    }
    
    public void sendCurrentConditions() {
        Logger.debug(TAG, "---sendCurrentConditions---");
        if (mCurrentConditionsInfo != null) {
            // Six date bytes in the order of the DateTimeUtil calls; the epoch value is multiplied
            // by 1000L, a long, before each call so the product cannot overflow an int.
            byte[] date = { (byte) DateTimeUtil
                    .yearSince2000(mCurrentConditionsInfo.epochTime * 1000L),
                    (byte) DateTimeUtil.monthValue(mCurrentConditionsInfo.epochTime * 1000L),
                    (byte) DateTimeUtil.dayOfMonth(mCurrentConditionsInfo.epochTime * 1000L),
                    (byte) DateTimeUtil.hourOfDay(mCurrentConditionsInfo.epochTime * 1000L),
                    (byte) DateTimeUtil.minuteOfHour(mCurrentConditionsInfo.epochTime * 1000L),
                    (byte) DateTimeUtil.secondOfMinute(mCurrentConditionsInfo.epochTime * 1000L) };
            // The icon number is truncated to one byte, and isDayTime is sent as 1 or 0.
            byte weatherIcon = (byte) mCurrentConditionsInfo.weatherIcon;
            byte isDayTime = (byte) (mCurrentConditionsInfo.isDayTime ? 1 : 0);
            byte[] temperatureMetric = new byte[4];
            float temperatureMetricValue = 0.0f;
            // A null temperature is sent as 0.0f. A string that is not a number makes parseFloat
            // throw NumberFormatException, which handleMessage logs, and no packet is sent.
            if (mCurrentConditionsInfo.temperatureMetric != null) {
                temperatureMetricValue = Float
                        .parseFloat(mCurrentConditionsInfo.temperatureMetric);
            }
            // Float bits are written low byte first, little-endian. Example: 20.5f has bits
            // 0x41A40000 and is sent as 00 00 A4 41.
            int temperatureMetricBits = Float.floatToIntBits(temperatureMetricValue);
            temperatureMetric[0] = (byte) (temperatureMetricBits & 0xFF);
            temperatureMetric[1] = (byte) ((temperatureMetricBits >> 8) & 0xFF);
            temperatureMetric[2] = (byte) ((temperatureMetricBits >> 16) & 0xFF);
            temperatureMetric[3] = (byte) ((temperatureMetricBits >> 24) & 0xFF);

            byte[] temperatureImperial = new byte[4];
            float temperatureImperialValue = 0.0f;
            if (mCurrentConditionsInfo.temperatureImperial != null) {
                temperatureImperialValue = Float
                        .parseFloat(mCurrentConditionsInfo.temperatureImperial);
            }
            int temperatureImperialBits = Float.floatToIntBits(temperatureImperialValue);
            temperatureImperial[0] = (byte) (temperatureImperialBits & 0xFF);
            temperatureImperial[1] = (byte) ((temperatureImperialBits >> 8) & 0xFF);
            temperatureImperial[2] = (byte) ((temperatureImperialBits >> 16) & 0xFF);
            temperatureImperial[3] = (byte) ((temperatureImperialBits >> 24) & 0xFF);
            // 18 bytes in all: 6 date, 1 icon, 1 day flag, 4 metric and 4 imperial temperature.
            ByteBuffer buffer = ByteBuffer.allocate(date.length + 1 + 1 + temperatureMetric.length
                    + temperatureImperial.length);
            buffer.put(date);
            buffer.put(weatherIcon);
            buffer.put(isDayTime);
            buffer.put(temperatureMetric);
            buffer.put(temperatureImperial);

            byte[] byteInfo = buffer.array();
            String info = "";
            for (byte b : byteInfo) {
                info += String.format("%02x ", b);
            }

            Logger.debug(TAG, "byteInfo = " + info + " \nbuffer.array length = "
                    + buffer.array().length);
            bleManager = BleCmdManager.getInstance();
            CommandManager.getInstance().sendCommand(Command.GET_WEATHER_CURRENT_CONDITIONS,buffer.array(), new CommandManager.ResultCallback() {
                @Override
                public void onResult(long timestamp) {
                    Logger.debug(TAG, "sendCurrentConditions success!");
                }
                @Override
                public void onResultCode(long timestamp, int resultCode) {
                    Logger.debug(TAG, "sendWeatherLocations Failed and errorCode is : " + resultCode);
                }
            });
        } else {
            Logger.debug(TAG, "Get Data failed!");
            sendError(ERROR_NO_DATA);
        }
        // Cleared on both branches; on the error branch sendWeatherError clears it again when
        // SEND_ERROR runs.
        currentConditionsUpdating = false;
    }

    public void sendHourForecasts() {
        Logger.debug(TAG, "---sendHourForecasts---");
        if (mHourlyForecastInfos != null) {
            Logger.debug(TAG, "array length = " + mHourlyForecastInfos.size());

            // The entry count is cast to one byte, so 256 entries would be announced as 0.
            byte size = (byte) mHourlyForecastInfos.size();
            // The header date comes from the first entry only. An empty list makes get(0) throw,
            // which handleMessage logs, and nothing is sent.
            byte[] date = {
                    (byte) DateTimeUtil
                            .yearSince2000(mHourlyForecastInfos.get(0).epochDateTime * 1000L),
                    (byte) DateTimeUtil.monthValue(mHourlyForecastInfos.get(0).epochDateTime * 1000L),
                    (byte) DateTimeUtil.dayOfMonth(mHourlyForecastInfos.get(0).epochDateTime * 1000L) };

            // 6 bytes per hour: hour, icon, temperature as little-endian float
            byte[] hourForecastInfos = new byte[mHourlyForecastInfos.size() * 6];
            int pos = 0;
            // Each entry carries only its hour of day; the year, month and day for all entries
            // come from the header taken from entry 0.
            for (int i = 0; i < mHourlyForecastInfos.size(); i++) {
                byte hour = (byte) DateTimeUtil
                        .hourOfDay(mHourlyForecastInfos.get(i).epochDateTime * 1000L);
                byte icon = (byte) mHourlyForecastInfos.get(i).weatherIcon;
                float temperatureValue = 0.0f;
                if (mHourlyForecastInfos.get(i).temperature != null) {
                    temperatureValue = Float.parseFloat(mHourlyForecastInfos.get(i).temperature);
                }

                int temperatureBits = Float.floatToIntBits(temperatureValue);
                byte[] temperature = new byte[4];
                temperature[0] = (byte) (temperatureBits & 0xFF);
                temperature[1] = (byte) ((temperatureBits >> 8) & 0xFF);
                temperature[2] = (byte) ((temperatureBits >> 16) & 0xFF);
                temperature[3] = (byte) ((temperatureBits >> 24) & 0xFF);
                hourForecastInfos[pos] = hour;
                hourForecastInfos[pos + 1] = icon;
                hourForecastInfos[pos + 2] = temperature[0];
                hourForecastInfos[pos + 3] = temperature[1];
                hourForecastInfos[pos + 4] = temperature[2];
                hourForecastInfos[pos + 5] = temperature[3];
                pos += 6;
            }

            // Packet is the count, 3 date bytes, then 6 bytes per hour. Example: 12 hours give 1 +
            // 3 + 72 = 76 bytes.
            ByteBuffer buffer = ByteBuffer.allocate(1 + date.length + hourForecastInfos.length);
            buffer.put(size);
            buffer.put(date);
            buffer.put(hourForecastInfos);

            byte[] byteInfo = buffer.array();
            String info = "";
            for (byte b : byteInfo) {
                info += String.format("%02x ", b);
            }

            Logger.debug(TAG, "byteInfo = " + info + " \nbuffer.array length = "
                    + buffer.array().length);
            bleManager = BleCmdManager.getInstance();
            CommandManager.getInstance().sendCommand(Command.GET_WEATHER_HOUR_FORECASTS,buffer.array(), new CommandManager.ResultCallback() {
                @Override
                public void onResult(long timestamp) {
                    Logger.debug(TAG, "sendHourForecasts success!");
                }
                @Override
                public void onResultCode(long timestamp, int resultCode) {
                    Logger.debug(TAG, "sendWeatherLocations Failed and errorCode is : " + resultCode);
                }
            });
            // Cleared only after a send; on the error branch sendWeatherError clears it when
            // SEND_ERROR runs.
            hourForecastsUpdating = false;
        } else {
            Logger.debug(TAG, "Get Data failed!");
            sendError(ERROR_NO_DATA);
        }
    }

    public void sendDayForecasts() {
        Logger.debug(TAG, "---sendDayForecasts---");
        if (mDailyForecastInfos != null) {
            Logger.debug(TAG, "array length = " + mDailyForecastInfos.size());

            // Count byte first; unlike the hourly packet there is no shared date header, since
            // each day carries its own date.
            byte size = (byte) mDailyForecastInfos.size();
            // 19 bytes per day: date, icons, min/max temperature, sunrise and sunset times
            byte[] dayForecastInfos = new byte[mDailyForecastInfos.size() * 19];
            int pos = 0;
            for (int i = 0; i < mDailyForecastInfos.size(); i++) {
                // Year, month and day of this day's epochDate, scaled from seconds to milliseconds
                // with 1000L.
                byte year = (byte) DateTimeUtil.yearSince2000(mDailyForecastInfos.get(i).epochDate * 1000L);
                byte month = (byte) DateTimeUtil.monthValue(mDailyForecastInfos.get(i).epochDate * 1000L);
                byte day = (byte) DateTimeUtil.dayOfMonth(mDailyForecastInfos.get(i).epochDate * 1000L);
                byte dayIcon = (byte) mDailyForecastInfos.get(i).dayIcon;
                byte nightIcon = (byte) mDailyForecastInfos.get(i).nightIcon;
                float tempMinimumValue = 0.0f;
                float tempMaximumValue = 0.0f;
                if (mDailyForecastInfos.get(i).temperatureMinimum != null) {
                    tempMinimumValue = Float
                            .parseFloat(mDailyForecastInfos.get(i).temperatureMinimum);
                }

                if (mDailyForecastInfos.get(i).temperatureMaximum != null) {
                    tempMaximumValue = Float
                            .parseFloat(mDailyForecastInfos.get(i).temperatureMaximum);
                }
                
                int tempMinimumBits = Float.floatToIntBits(tempMinimumValue);
                byte[] tempMinimum = new byte[4];
                tempMinimum[0] = (byte) (tempMinimumBits & 0xFF);
                tempMinimum[1] = (byte) ((tempMinimumBits >> 8) & 0xFF);
                tempMinimum[2] = (byte) ((tempMinimumBits >> 16) & 0xFF);
                tempMinimum[3] = (byte) ((tempMinimumBits >> 24) & 0xFF);

                int tempMaximumBits = Float.floatToIntBits(tempMaximumValue);
                byte[] tempMaximum = new byte[4];
                tempMaximum[0] = (byte) (tempMaximumBits & 0xFF);
                tempMaximum[1] = (byte) ((tempMaximumBits >> 8) & 0xFF);
                tempMaximum[2] = (byte) ((tempMaximumBits >> 16) & 0xFF);
                tempMaximum[3] = (byte) ((tempMaximumBits >> 24) & 0xFF);
                
                // Sunrise and sunset are sent as hour, minute and second only; their date is the
                // day's own date bytes.
                byte sunRiseHour = (byte) DateTimeUtil.hourOfDay(mDailyForecastInfos.get(i).sunEpochRise * 1000L);
                byte sunRiseMinute = (byte) DateTimeUtil.minuteOfHour(mDailyForecastInfos.get(i).sunEpochRise * 1000L);
                byte sunRiseSecond = (byte) DateTimeUtil.secondOfMinute(mDailyForecastInfos.get(i).sunEpochRise * 1000L);
                byte sunSetHour = (byte) DateTimeUtil.hourOfDay(mDailyForecastInfos.get(i).sunEpochSet * 1000L);
                byte sunSetMinute = (byte) DateTimeUtil.minuteOfHour(mDailyForecastInfos.get(i).sunEpochSet * 1000L);
                byte sunSetSecond = (byte) DateTimeUtil.secondOfMinute(mDailyForecastInfos.get(i).sunEpochSet * 1000L);
                
                // Layout of one day: offsets 0 to 2 date, 3 day icon, 4 night icon, 5 to 8
                // minimum, 9 to 12 maximum, 13 to 15 sunrise, 16 to 18 sunset; both temperatures
                // are little-endian floats.
                dayForecastInfos[pos] = year;
                dayForecastInfos[pos + 1] = month;
                dayForecastInfos[pos + 2] = day;
                dayForecastInfos[pos + 3] = dayIcon;
                dayForecastInfos[pos + 4] = nightIcon;
                dayForecastInfos[pos + 5] = tempMinimum[0];
                dayForecastInfos[pos + 6] = tempMinimum[1];
                dayForecastInfos[pos + 7] = tempMinimum[2];
                dayForecastInfos[pos + 8] = tempMinimum[3];
                dayForecastInfos[pos + 9] = tempMaximum[0];
                dayForecastInfos[pos + 10] = tempMaximum[1];
                dayForecastInfos[pos + 11] = tempMaximum[2];
                dayForecastInfos[pos + 12] = tempMaximum[3];
                dayForecastInfos[pos + 13] = sunRiseHour;
                dayForecastInfos[pos + 14] = sunRiseMinute;
                dayForecastInfos[pos + 15] = sunRiseSecond;
                dayForecastInfos[pos + 16] = sunSetHour;
                dayForecastInfos[pos + 17] = sunSetMinute;
                dayForecastInfos[pos + 18] = sunSetSecond;
                pos += 19;
            }

            // Example: 5 days give 1 + 95 = 96 bytes; an empty list gives a 1-byte packet holding
            // 0.
            ByteBuffer buffer = ByteBuffer.allocate(1 + dayForecastInfos.length);
            buffer.put(size);
            buffer.put(dayForecastInfos);

            byte[] byteInfo = buffer.array();
            String info = "";
            for (byte b : byteInfo) {
                info += String.format("%02x ", b);
            }

            Logger.debug(TAG, "byteInfo = " + info + " \nbuffer.array length = "
                    + buffer.array().length);
            bleManager = BleCmdManager.getInstance();
            CommandManager.getInstance().sendCommand(Command.GET_WEATHER_DAY_FORECASTS,buffer.array(), new CommandManager.ResultCallback() {
                @Override
                public void onResult(long timestamp) {
                    Logger.debug(TAG, "sendDayForecasts success!");
                }
                @Override
                public void onResultCode(long timestamp, int resultCode) {
                    Logger.debug(TAG, "sendWeatherLocations Failed and errorCode is : " + resultCode);
                }
            });
            dayForecastsUpdating = false;
        } else {
            Logger.debug(TAG, "Get Data failed!");
            sendError(ERROR_NO_DATA);
        }
        // Logs the first day's date after sending; the isEmpty check keeps get(0) from throwing on
        // an empty list.
        if (mDailyForecastInfos != null && !mDailyForecastInfos.isEmpty()) {
            Logger.info(TAG, "dateString : " + DateTimeUtil.formatIsoDate(mDailyForecastInfos.get(0).epochDate * 1000L));
            Logger.info(TAG, "year = " + DateTimeUtil.yearSince2000(mDailyForecastInfos.get(0).epochDate * 1000L) + " month = " + DateTimeUtil.monthValue(mDailyForecastInfos.get(0).epochDate * 1000L) + " day =" + DateTimeUtil.dayOfMonth(mDailyForecastInfos.get(0).epochDate * 1000L));
        }
    }

    /**
     * Sends current conditions and daily forecasts in one packet and needs both fields non-null,
     * else ERROR_NO_DATA. The layout is the sendCurrentConditions packet followed by the
     * sendDayForecasts packet, count byte included.
     */
    public void sendWeatherInfo() {
        Logger.debug(TAG, "---sendWeatherInfo---");
        if (mCurrentConditionsInfo != null && mDailyForecastInfos != null) {
            byte[] date = { (byte) DateTimeUtil
                    .yearSince2000(mCurrentConditionsInfo.epochTime * 1000L),
                    (byte) DateTimeUtil.monthValue(mCurrentConditionsInfo.epochTime * 1000L),
                    (byte) DateTimeUtil.dayOfMonth(mCurrentConditionsInfo.epochTime * 1000L),
                    (byte) DateTimeUtil.hourOfDay(mCurrentConditionsInfo.epochTime * 1000L),
                    (byte) DateTimeUtil.minuteOfHour(mCurrentConditionsInfo.epochTime * 1000L),
                    (byte) DateTimeUtil.secondOfMinute(mCurrentConditionsInfo.epochTime * 1000L) };
            byte weatherIcon = (byte) mCurrentConditionsInfo.weatherIcon;
            byte isDayTime = (byte) (mCurrentConditionsInfo.isDayTime ? 1 : 0);
            byte[] temperatureMetric = new byte[4];
            float temperatureMetricValue = 0.0f;
            if (mCurrentConditionsInfo.temperatureMetric != null) {
                temperatureMetricValue = Float
                        .parseFloat(mCurrentConditionsInfo.temperatureMetric);
            }
            int temperatureMetricBits = Float.floatToIntBits(temperatureMetricValue);
            temperatureMetric[0] = (byte) (temperatureMetricBits & 0xFF);
            temperatureMetric[1] = (byte) ((temperatureMetricBits >> 8) & 0xFF);
            temperatureMetric[2] = (byte) ((temperatureMetricBits >> 16) & 0xFF);
            temperatureMetric[3] = (byte) ((temperatureMetricBits >> 24) & 0xFF);

            byte[] temperatureImperial = new byte[4];
            float temperatureImperialValue = 0.0f;
            if (mCurrentConditionsInfo.temperatureImperial != null) {
                temperatureImperialValue = Float
                        .parseFloat(mCurrentConditionsInfo.temperatureImperial);
            }
            int temperatureImperialBits = Float.floatToIntBits(temperatureImperialValue);
            temperatureImperial[0] = (byte) (temperatureImperialBits & 0xFF);
            temperatureImperial[1] = (byte) ((temperatureImperialBits >> 8) & 0xFF);
            temperatureImperial[2] = (byte) ((temperatureImperialBits >> 16) & 0xFF);
            temperatureImperial[3] = (byte) ((temperatureImperialBits >> 24) & 0xFF);
            
            Logger.debug(TAG, "array length = " + mDailyForecastInfos.size());
            byte size = (byte) mDailyForecastInfos.size();
            byte[] dayForecastInfos = new byte[mDailyForecastInfos.size() * 19];
            int pos = 0;
            for (int i = 0; i < mDailyForecastInfos.size(); i++) {
                byte year = (byte) DateTimeUtil.yearSince2000(mDailyForecastInfos.get(i).epochDate * 1000L);
                byte month = (byte) DateTimeUtil.monthValue(mDailyForecastInfos.get(i).epochDate * 1000L);
                byte day = (byte) DateTimeUtil.dayOfMonth(mDailyForecastInfos.get(i).epochDate * 1000L);
                byte dayIcon = (byte) mDailyForecastInfos.get(i).dayIcon;
                byte nightIcon = (byte) mDailyForecastInfos.get(i).nightIcon;
                float tempMinimumValue = 0.0f;
                float tempMaximumValue = 0.0f;
                if (mDailyForecastInfos.get(i).temperatureMinimum != null) {
                    tempMinimumValue = Float
                            .parseFloat(mDailyForecastInfos.get(i).temperatureMinimum);
                }

                if (mDailyForecastInfos.get(i).temperatureMaximum != null) {
                    tempMaximumValue = Float
                            .parseFloat(mDailyForecastInfos.get(i).temperatureMaximum);
                }
                
                int tempMinimumBits = Float.floatToIntBits(tempMinimumValue);
                byte[] tempMinimum = new byte[4];
                tempMinimum[0] = (byte) (tempMinimumBits & 0xFF);
                tempMinimum[1] = (byte) ((tempMinimumBits >> 8) & 0xFF);
                tempMinimum[2] = (byte) ((tempMinimumBits >> 16) & 0xFF);
                tempMinimum[3] = (byte) ((tempMinimumBits >> 24) & 0xFF);

                int tempMaximumBits = Float.floatToIntBits(tempMaximumValue);
                byte[] tempMaximum = new byte[4];
                tempMaximum[0] = (byte) (tempMaximumBits & 0xFF);
                tempMaximum[1] = (byte) ((tempMaximumBits >> 8) & 0xFF);
                tempMaximum[2] = (byte) ((tempMaximumBits >> 16) & 0xFF);
                tempMaximum[3] = (byte) ((tempMaximumBits >> 24) & 0xFF);
                
                byte sunRiseHour = (byte) DateTimeUtil.hourOfDay(mDailyForecastInfos.get(i).sunEpochRise * 1000L);
                byte sunRiseMinute = (byte) DateTimeUtil.minuteOfHour(mDailyForecastInfos.get(i).sunEpochRise * 1000L);
                byte sunRiseSecond = (byte) DateTimeUtil.secondOfMinute(mDailyForecastInfos.get(i).sunEpochRise * 1000L);
                byte sunSetHour = (byte) DateTimeUtil.hourOfDay(mDailyForecastInfos.get(i).sunEpochSet * 1000L);
                byte sunSetMinute = (byte) DateTimeUtil.minuteOfHour(mDailyForecastInfos.get(i).sunEpochSet * 1000L);
                byte sunSetSecond = (byte) DateTimeUtil.secondOfMinute(mDailyForecastInfos.get(i).sunEpochSet * 1000L);
                
                dayForecastInfos[pos] = year;
                dayForecastInfos[pos + 1] = month;
                dayForecastInfos[pos + 2] = day;
                dayForecastInfos[pos + 3] = dayIcon;
                dayForecastInfos[pos + 4] = nightIcon;
                dayForecastInfos[pos + 5] = tempMinimum[0];
                dayForecastInfos[pos + 6] = tempMinimum[1];
                dayForecastInfos[pos + 7] = tempMinimum[2];
                dayForecastInfos[pos + 8] = tempMinimum[3];
                dayForecastInfos[pos + 9] = tempMaximum[0];
                dayForecastInfos[pos + 10] = tempMaximum[1];
                dayForecastInfos[pos + 11] = tempMaximum[2];
                dayForecastInfos[pos + 12] = tempMaximum[3];
                dayForecastInfos[pos + 13] = sunRiseHour;
                dayForecastInfos[pos + 14] = sunRiseMinute;
                dayForecastInfos[pos + 15] = sunRiseSecond;
                dayForecastInfos[pos + 16] = sunSetHour;
                dayForecastInfos[pos + 17] = sunSetMinute;
                dayForecastInfos[pos + 18] = sunSetSecond;
                pos += 19;
            }
            // Example: 5 days give 6 + 1 + 1 + 4 + 4 + 1 + 95 = 112 bytes.
            ByteBuffer buffer = ByteBuffer.allocate(date.length + 1 + 1
                    + temperatureMetric.length + temperatureImperial.length + 1 + dayForecastInfos.length);
            buffer.put(date);
            buffer.put(weatherIcon);
            buffer.put(isDayTime);
            buffer.put(temperatureMetric);
            buffer.put(temperatureImperial);
            buffer.put(size);
            buffer.put(dayForecastInfos);
           
            String info = "";
            byte[] byteInfo = buffer.array();
            for (byte b : byteInfo) {
                info += String.format("%02x ", b);
            }

            Logger.debug(TAG, "byteInfo = " + info + " \nbuffer.array length = "
                    + buffer.array().length);
            bleManager = BleCmdManager.getInstance();
            CommandManager.getInstance().sendCommand(Command.GET_WEATHER_INFO,buffer.array(), new CommandManager.ResultCallback() {
                @Override
                public void onResult(long timestamp) {
                    Logger.debug(TAG, "sendWeatherInfo success!");
                }
                @Override
                public void onResultCode(long timestamp, int resultCode) {
                    Logger.debug(TAG, "sendWeatherInfo Failed and errorCode is : " + resultCode);
                }
            });
            // Cleared only after a send; on the error branch sendWeatherError clears it when
            // SEND_ERROR runs.
            weatherInfoUpdating = false;
        } else {
            Logger.debug(TAG, "Get Data failed!");
            sendError(ERROR_NO_DATA);
        }
    }
    
    /**
     * Runs on the handler thread for SEND_ERROR. Sends one byte holding the error code through
     * SEND_WEATHER_ERROR, then clears every *Updating flag, not only the one for the failed
     * request, so each band command can be issued again.
     */
    public void sendWeatherError(int errorCode) {
        Logger.debug(TAG, "---sendWeatherErrorStatus---");
        ByteBuffer buffer = ByteBuffer.allocate(1);
        // The code is truncated to one byte; the codes sent from this class are 1 to 4.
        buffer.put((byte) errorCode);
        String info = "";
        byte[] byteInfo = buffer.array();
        for (byte b : byteInfo) {
            info += String.format("%02x ", b);
        }

        Logger.debug(TAG, "byteInfo = " + info + " \nbuffer.array length = "
                + buffer.array().length);
        bleManager = BleCmdManager.getInstance();
        CommandManager.getInstance().sendCommand(Command.SEND_WEATHER_ERROR,buffer.array(), new CommandManager.ResultCallback() {
            @Override
            public void onResult(long timestamp) {
                Logger.debug(TAG, "sendWeatherError success!");
            }
            @Override
            public void onResultCode(long timestamp, int resultCode) {
                Logger.debug(TAG, "sendWeatherError Failed and errorCode is : " + resultCode);
            }
        });
        locationsUpdating = false;
        currentConditionsUpdating = false;
        hourForecastsUpdating = false;
        dayForecastsUpdating = false;
        weatherInfoUpdating = false;
    }
}
