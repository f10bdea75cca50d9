/*
 * Answers a pressure request from the connected band: it finds the phone's location, asks a
 * weather web service for the pressure there, and sends the value back with the SET_PRESSURE
 * command. A request arrives through pressureCallback, which starts location listening and posts
 * work to FetcherHandler on its own HandlerThread. That handler starts PressureUpdateThread, which
 * waits for a location fix and then runs PressureLookupTask to make the HTTP call and parse the
 * reply. The result goes back to the handler, which sends it as four bytes, or sends a one-byte
 * error code instead. The flags fetching, pressureBusy and updatingPressure are shared across
 * these threads and keep a second request from starting while one runs.
 */
package com.obdarel.wearable.smartband2.pressure;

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
import android.util.Log;
import android.view.WindowManager;

import com.obdarel.wearable.common.CommandManager;
import com.obdarel.wearable.common.CommandProtocol.Command;
import com.obdarel.wearable.common.CommandProtocol.DataListener;
import com.obdarel.wearable.common.Task;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.ble.BleCmdManager;
import com.obdarel.wearable.smartband2.ui.activities.WelcomeActivity;
import com.obdarel.wearable.smartband2.util.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Task supplies context and the onCreate, onConnect, onDisconnect and onDestroy lifecycle that
 * this class hooks into.
 */
public class PressureFetcher extends Task {
    /**
     * Message codes handled by FetcherHandler; each one names a step that runs on the handler
     * thread rather than on the caller's thread.
     */
    private static final int MSG_GET_SLPFROMINTERNET = 0;
    private static final int MSG_GET_BAROMETER = 1;
    private static final int MSG_OPEN_NETWORK = 2;
    private static final int MSG_OPEN_GPS = 3;
    private static final int MSG_ENABLE_LISTEN_GPS = 5;
    private static final int MSG_DISABLE_LISTEN_GPS = 6;
    private static final int MSG_SEND_ERROR_CODE = 7;

    /**
     * Base query URL; the coordinates and the query options are appended after "q=".
     */
    private static final String CONNECT_URL = "http://api.worldweatheronline.com/premium/v1/weather.ashx?q=";
    /**
     * Same URL with the host name replaced by a fixed numeric address; it is used when the host
     * name cannot be resolved.
     */
    private static final String START_URL = CONNECT_URL.replace("api.worldweatheronline.com", "37.220.91.249");
    private static final String TAG = "SlfFetcherTaskTag";
    /**
     * One day in milliseconds, 24*60*60*1000 = 86,400,000; isFetchDue uses it to let each settings
     * dialog show at most once in this span.
     */
    private final static long DAY_PERIOD = 24 * 60 * 60 * 1000;

    /**
     * Name of the SharedPreferences file that holds the dialog times and the last used
     * coordinates.
     */
    private final static String PRESSUR_FETCH = "SlfFetcher";

    /**
     * All FetcherHandler messages run one after another on this thread.
     */
    private HandlerThread handlerThread;
    private FetcherHandler handler;
    private BleCmdManager bleManager;

    private LocationManager locationManager;
    /**
     * Provider chosen in onCreate from a coarse, low-power Criteria; enableLocationListen asks it
     * for updates.
     */
    private String bestProvider;
    private Location lastLocation;
    /**
     * Non-null while its dialog is on screen; every button and the cancel path set it back to
     * null, so the next call can show the dialog again.
     */
    private AlertDialog gpsDialog;
    private AlertDialog networkDialog;

    /**
     * Pressure scaled by 100 from the value parsed out of the service reply; for example, a reply
     * of 1013.25 is kept as 101325. sendPressure sends this value to the band.
     */
    private int pressureValue = 101000;
    private long pressureTime;
    /**
     * Set by fetchPressureFromInternet when it starts PressureUpdateThread, and cleared by
     * PressureLookupTask once the HTTP step ends, so only one fetch runs at a time.
     */
    private boolean fetching = false;

    private Location networkLocation;
    private Location gpsLocation;
    /**
     * Location the next lookup uses; PressureUpdateThread does not reset it at the start of a run,
     * so a value from an earlier run stays until it is replaced.
     */
    private Location pressureLocation;

    /**
     * Registered in onCreate for connectivity and location-provider changes; it only logs.
     */
    private BroadcastReceiver netReceiver = new NetworkChangeReceiver();

    /**
     * pressureBusy is set when a band request is accepted and cleared once a reading or an error
     * code has been sent. updatingPressure is true while PressureUpdateThread runs. A request that
     * arrives while either flag is set is only logged.
     */
    private boolean pressureBusy = false;
    private boolean updatingPressure = false;
    /**
     * Set by the location listener when a fix arrives; PressureUpdateThread polls it while it
     * waits.
     */
    private boolean locationFound=false;

    /**
     * Per-app traffic counters read when listening starts, so the listener can log the bytes used
     * since then.
     */
    private long rxBytes=0,txBytes=0;
    private boolean netLogEnabled=false;
    /**
     * Entry point for a band request on the SET_PRESSURE command; the incoming data bytes are not
     * read.
     */
    private DataListener pressureCallback=new DataListener() {

        @Override
        public boolean onData(long contextId, int dataTag, byte[] data) {
            Log.i(TAG, "---setPressureCallback---");
            // Location listening is started before the network check, so a fix can arrive while
            // the fetch is being set up. With no connection, the request ends with error code 1
            // through MSG_OPEN_NETWORK.
            if (!pressureBusy && !updatingPressure) {
                handler.sendEmptyMessage(MSG_ENABLE_LISTEN_GPS);
                if (isNetworkAvailable()) {
                    pressureBusy = true;
                    updatePressure();
                } else {
                    handler.sendEmptyMessage(MSG_OPEN_NETWORK);
                }
            } else {
                Logger.info(TAG, "mPressureInfoUpdate is still running!");
            }
            // Returns true in every case, including when the request is ignored.
            return true;
        }
    };
    /**
     * Keeps repeated enable or disable calls from doing anything. The two listen methods are
     * synchronized because the handler thread, the listener and the lifecycle methods all call
     * them.
     */
    private boolean locationListening=false;
    private synchronized void disableLocationListen(){
        // On disable, pending enable and disable messages are dropped and an enable is scheduled
        // 30 minutes later (1,800,000 ms). Together with the 10-minute disable that
        // enableLocationListen schedules, listening cycles 10 minutes on and 30 minutes off.
        if(locationListening){
            locationListening=false;
            if(context!=null){
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                locationManager.removeUpdates(locationListener);
            }
            if(handler!=null) {
                handler.removeMessages(MSG_ENABLE_LISTEN_GPS);
                handler.removeMessages(MSG_DISABLE_LISTEN_GPS);
                handler.sendEmptyMessageDelayed(MSG_ENABLE_LISTEN_GPS, 30*60*1000);
            }
            Log.v(TAG, "disableLocationListen");
        }
    }
    /**
     * Returns true only when listening was newly started. Updates are requested at most every 1000
     * ms or every 10 m of movement. Any exception, such as a null bestProvider or a missing
     * permission, is logged and returns false with locationListening unchanged.
     */
    private synchronized boolean enableLocationListen(){
        if(!locationListening){
            try {
                rxBytes=TrafficStats.getUidRxBytes(WelcomeActivity.appUid);
                // Baseline for the traffic figure that onLocationChanged logs.
                txBytes=TrafficStats.getUidTxBytes(WelcomeActivity.appUid);
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                locationManager.requestLocationUpdates(bestProvider, 1000,
                        10, locationListener);
                locationListening=true;
                handler.removeMessages(MSG_ENABLE_LISTEN_GPS);
                handler.removeMessages(MSG_DISABLE_LISTEN_GPS);
                // Listening stops on its own after 10 minutes (600,000 ms), unless a fix or an
                // earlier disable message ends it sooner.
                handler.sendEmptyMessageDelayed(MSG_DISABLE_LISTEN_GPS, 10*60*1000);
                Log.v(TAG, "enableLocationListen");
                return true;
            } catch (Exception e) {
                Log.w(TAG, "", e);
            }
        }
        return false;
    }

    private void showGpsDialog() {
        // The dialog shows only when none is open and a day has passed. The time is saved when the
        // dialog is shown, not when it is answered, so even a dismissed prompt waits a day.
        if (gpsDialog == null && isFetchDue("Gps")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.string_dialog_open_gps_title);
            builder.setMessage(R.string.string_dialog_open_gps_message)
                    .setPositiveButton(R.string.str_set_bluetooth_open, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            gpsDialog=null;
                            Intent gpsOptionsIntent = new Intent(
                                    android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                            gpsOptionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(gpsOptionsIntent);
                        }
                    }).setNegativeButton(R.string.str_sync_later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            gpsDialog=null;
                        }
                    });
            gpsDialog = builder.create();
            gpsDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    gpsDialog=null;
                }
            });
            // The system-alert window type lets the dialog appear from a non-activity context.
            // Touches outside do not close it, so only a button or back dismisses it.
            gpsDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            gpsDialog.setCanceledOnTouchOutside(false);
            gpsDialog.show();
            saveFetchTime("Gps");
        } else {
            Log.v(TAG, "not need showGpsDialog");
        }
    }

    /**
     * Follows the same pattern as showGpsDialog, but opens the wireless settings and uses its own
     * daily key, "NetWork".
     */
    private void showNetworkDialog() {
        if (networkDialog == null && isFetchDue("NetWork")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.string_dialog_open_network_title);
            builder.setMessage(R.string.string_dialog_open_gps_message)
                    .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent gpsOptionsIntent = new Intent(
                                    android.provider.Settings.ACTION_WIRELESS_SETTINGS);
                            gpsOptionsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(gpsOptionsIntent);
                            networkDialog=null;
                        }
                    })
                    .setNegativeButton(R.string.str_sync_later, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            networkDialog=null;
                        }
                    });
            networkDialog = builder.create();
            networkDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    networkDialog=null;
                }
            });
            networkDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
            networkDialog.setCanceledOnTouchOutside(false);
            networkDialog.show();
            saveFetchTime("NetWork");
        } else {
            Log.v(TAG, "not need show NET_WORK Dialog");
        }
    }

    /**
     * Empty; calls to it have no effect.
     */
    private void debugLog(String str) {
    }

    /**
     * Logs connectivity and provider broadcasts only while netLogEnabled is set; it starts no
     * fetch.
     */
    public class NetworkChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (netLogEnabled) {
                try {
                    Log.v(TAG, "NetReceiver:" + intent);
                } catch (Exception e) {
                    Logger.warn(TAG, "", e);
                }
            }
        }
    }



    /**
     * Runs each step on handlerThread. An exception in any step is logged, so the thread keeps
     * serving later messages.
     */
    private class FetcherHandler extends Handler {
        public FetcherHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.v(TAG, "handleMessage:" + msg.what);
            try {
                switch (msg.what) {
                    case MSG_DISABLE_LISTEN_GPS:
                        disableLocationListen();
                        break;
                    case MSG_ENABLE_LISTEN_GPS:
                        enableLocationListen();
                        break;

                    case MSG_GET_SLPFROMINTERNET:
                        Log.v(TAG, "getSLPFromInternet: " + fetchPressureFromInternet());
                        return;
                    case MSG_GET_BAROMETER:
                        sendPressure();
                        return;
                    case MSG_OPEN_GPS:
                        // With location turned off, listening stops, code 2 is sent to the band in
                        // place of a reading, and the user is asked to turn location on.
                        handler.sendEmptyMessage(MSG_DISABLE_LISTEN_GPS);
                        sendError(2);
                        showGpsDialog();
                        return;
                    case MSG_OPEN_NETWORK:
                        // The same path as location-off, but for a missing connection, with code
                        // 1.
                        handler.sendEmptyMessage(MSG_DISABLE_LISTEN_GPS);
                        sendError(1);
                        showNetworkDialog();
                        return;
                    case MSG_SEND_ERROR_CODE:
                        // The code arrives in the message bundle under "error_code", where
                        // sendError put it.
                        Bundle data = msg.getData();
                        int errorCode = data.getInt("error_code");
                        Logger.info(TAG, "errorCode = " + errorCode);
                        sendErrorCode(errorCode);
                        break;
                }
            } catch (Exception e) {
                Logger.warn(TAG, "", e);
            }
        }
    }

    /**
     * Returns false without starting anything if a fetch is already running or location is off;
     * when location is off, MSG_OPEN_GPS reports code 2. The method is synchronized, so two calls
     * cannot both see fetching as false.
     */
    public synchronized boolean fetchPressureFromInternet() {
        boolean ret = false;
        Logger.verbose(TAG, "---mRun---" + fetching);
        Logger.verbose(TAG, "---getSLPFromInternet---");
        if (fetching) return ret;
        if (!isLocationEnabled(context)) {
            Logger.verbose(TAG, "---MSG_OPEN_GPS and return false---");
            handler.sendEmptyMessage(MSG_OPEN_GPS);
        } else {
            fetching = true;
            new PressureUpdateThread().start();
            ret = true;
        }
        return ret;
    }

    /**
     * Encodes pressureValue as four bytes, lowest byte first; for example, 101300 is 0x00018BB4
     * and goes out as b4 8b 01 00. A negative value sends code 4 instead.
     */
    public void sendPressure() {
        bleManager = BleCmdManager.getInstance();
        byte[] valueInfo = null;
        if (pressureValue >= 0) {
            valueInfo = new byte[]{
                    (byte) ((pressureValue >> 0) & 0xff)
                    , (byte) ((pressureValue >> 8) & 0xff)
                    , (byte) ((pressureValue >> 16) & 0xff)
                    , (byte) ((pressureValue >> 24) & 0xff)
            };
            String str = "";
            for (byte b : valueInfo) {
                str += String.format("%02x ", b);
            }
            Logger.info(TAG, "valueInfo = " + str + " \n valueInfo length = " + valueInfo.length);
            CommandManager.getInstance().sendCommand(Command.SET_PRESSURE, valueInfo, new CommandManager.ResultCallback() {
                @Override
                public void onResult(long commandId) {
                    Logger.info(TAG, "sendPressure success!");
                }

                @Override
                public void onResultCode(long commandId, int errorCode) {
                    Logger.info(TAG, "sendPressure Failed and errorCode is : " + errorCode);
                }
            });
            // Cleared right after sendCommand returns rather than in either result callback.
            pressureBusy = false;
        } else {
            Logger.info(TAG, "Get Data failed!");
            sendError(4);
        }
        netLogEnabled = false;
        Logger.info(TAG, "JRDCommand.CMDEnum.SET_PRESSURE: " + pressureValue);
    }

    /**
     * Sends an error with the same SET_PRESSURE command as a reading, but as one byte instead of
     * four, so only the low 8 bits of errorCode are kept. The codes used here are 1 for no
     * network, 2 for location off, 3 for no current location and 4 for no pressure value.
     */
    public void sendErrorCode(int errorCode) {
        Logger.info(TAG, "---sendErrorCode---");
        ByteBuffer buffer = ByteBuffer.allocate(1);
        buffer.put((byte) errorCode);
        byte[] valueInfo = buffer.array();
        String str = "";
        for (byte b : valueInfo) {
            str += String.format("%02x ", b);
        }
        Logger.info(TAG, "valueInfo = " + str + " \n buffer.array length = " + buffer.array().length);
        bleManager = BleCmdManager.getInstance();
        CommandManager.getInstance().sendCommand(Command.SET_PRESSURE, buffer.array(), new CommandManager.ResultCallback() {
            @Override
            public void onResult(long commandId) {
                Logger.info(TAG, "sendErrorCode success!");
            }

            @Override
            public void onResultCode(long commandId, int errorCode) {
                Logger.info(TAG, "sendErrorCode Failed and errorCode is : " + errorCode);
            }
        });
        // Clearing pressureBusy ends the request, so the next band request is accepted.
        pressureBusy = false;
    }

    @Override
    public void run() {
        update();
    }

    /**
     * Builds the query for the given fix, reads the whole reply and returns the parsed pressure.
     * It returns 0 when the reply has no pressure tag; I/O failures are thrown to the caller.
     */
    public float fetchPressureFromWeb(Location mLocation) throws IOException {
        float v_fSLPressure = 0;
        float latitude = (float) mLocation.getLatitude();
        float longitude = (float) mLocation.getLongitude();
        long rx=TrafficStats.getUidRxBytes(WelcomeActivity.appUid);
        long tx=TrafficStats.getUidTxBytes(WelcomeActivity.appUid);
        InetAddress inetAddress = null;
        try {
            inetAddress = InetAddress.getByName("api.worldweatheronline.com");
            Logger.info(TAG, "---getInetAddress  =  " + inetAddress);
        } catch (Exception e) {
            Logger.warn(TAG, "InetAddress.getByName api.worldweatheronline.com", e);
        }
        String url = null;
        // A failed lookup leaves inetAddress null; that case, an empty address and a loopback
        // address all switch to START_URL.
        if (inetAddress == null || inetAddress.getAddress() == null
                || inetAddress.getHostAddress() == null || inetAddress.getHostAddress().equals("")
                || inetAddress.getHostAddress().equals("127.0.0.1")) {
            url = START_URL;
            Logger.info(TAG, "replace api.worldweatheronline.com with 37.220.91.249");
        } else {
            url = CONNECT_URL;
        }
        HttpGet httpRequest = new HttpGet(url + Double.toString(latitude) + "," + Double.toString(longitude) + "&format=xml&extra=localObsTime&num_of_days=5&date=today&fx=no&cc=yes&includelocation=yes&key=YOUR_API_KEY");
        // The API key is kept out of the log
        Log.d(TAG, httpRequest.getURI().toString().replaceAll("key=[^&]*", "key=***"));
        debugLog(httpRequest.getURI().toString());
        HttpParams httpParameters = new BasicHttpParams();
        // Connect and read time-outs are 45,000 ms each, so a server that does not respond ends
        // the call after about 45 s per phase.
        HttpConnectionParams.setConnectionTimeout(httpParameters, 45000);
        HttpConnectionParams.setSoTimeout(httpParameters, 45000);
        HttpClient httpClient = new DefaultHttpClient(httpParameters);
        String str = "";
        try {
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            BufferedReader br = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
            try {
                String line = br.readLine();
                while (line != null) {
                    // Lines are joined without separators; parsePressure only looks for tags, so
                    // line breaks are not needed.
                    str += line;
                    line = br.readLine();
                }
            } finally {
                br.close();
            }
        } finally {
            // Shutting down the connection manager in finally frees the connection whether reading
            // succeeded or threw.
            httpClient.getConnectionManager().shutdown();
        }
        Log.d(TAG, str);
        debugLog(str);
        v_fSLPressure = parsePressure(str);
        // Logs the bytes this app received and sent during the request, measured from the counters
        // read at the start.
        Logger.info(TAG, "devuser add, Weather get data, RXByte = " + (TrafficStats.getUidRxBytes(WelcomeActivity.appUid) - rx) + " TxByte = " + (TrafficStats.getUidTxBytes(WelcomeActivity.appUid) - tx));
        return v_fSLPressure;
    }

    /**
     * Makes the same request as fetchPressureFromWeb, but for the coordinates saved by the last
     * lookup that had a fix; it is used only when no current location exists.
     */
    public float fetchPressureFromLastLocation() throws IOException {
        float v_fSLPressure = 0;
        float latitude = getLastLatitude();
        float longitude = getLastLongitude();
        Logger.info(TAG, "---getLastLocationLatitude fLat =  " + latitude);
        Logger.info(TAG, "---getLastLocationLongitude fLon =  " + longitude);
        InetAddress inetAddress = null;
        try {
            inetAddress = InetAddress.getByName("api.worldweatheronline.com");
            Logger.info(TAG, "---getInetAddress  =  " + inetAddress);
        } catch (Exception e) {
            Logger.warn(TAG, "InetAddress.getByName api.worldweatheronline.com", e);
        }
        String url = null;
        if (inetAddress == null || inetAddress.getAddress() == null
                || inetAddress.getHostAddress() == null || inetAddress.getHostAddress().equals("")
                || inetAddress.getHostAddress().equals("127.0.0.1")) {
            url = START_URL;
            Logger.info(TAG, "replace api.worldweatheronline.com with 37.220.91.249");
        } else {
            url = CONNECT_URL;
        }
        HttpGet httpRequest = new HttpGet(url + Double.toString(latitude) + "," + Double.toString(longitude) + "&format=xml&extra=localObsTime&num_of_days=5&date=today&fx=no&cc=yes&includelocation=yes&key=YOUR_API_KEY");
        // The API key is kept out of the log
        Log.d(TAG, httpRequest.getURI().toString().replaceAll("key=[^&]*", "key=***"));
        debugLog(httpRequest.getURI().toString());
        HttpParams httpParameters = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, 45000);
        HttpConnectionParams.setSoTimeout(httpParameters, 45000);
        DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        String str = "";
        try {
            HttpResponse httpResponse = httpClient.execute(httpRequest);
            BufferedReader br = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
            try {
                String line = br.readLine();
                while (line != null) {
                    str += line;
                    line = br.readLine();
                }
            } finally {
                br.close();
            }
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        Log.d(TAG, str);
        debugLog(str);
        v_fSLPressure = parsePressure(str);
        return v_fSLPressure;
    }

    /**
     * Returns the number between the first <pressure> and the first </pressure>, or 0 if the
     * opening tag is absent; for example, "<pressure>1013</pressure>" gives 1013.0. A missing
     * closing tag or a non-numeric value throws, and fetchPressure turns that into 0.
     */
    private float parsePressure(String str) {
        float v_fSLPressure = 0;
        if (str.contains("<pressure>")) {
            Log.d(TAG, "<pressure>");
            int start_seek = str.indexOf("<pressure>") + "<pressure>".length();
            int stop_seek = str.indexOf("</pressure>");
            CharSequence SLPressure = str.subSequence(start_seek, stop_seek);
            v_fSLPressure = Float.valueOf(SLPressure.toString());
            Log.d(TAG, "get v_fSLPressure = " + v_fSLPressure);
            debugLog("get pressure = " + v_fSLPressure);
            netLogEnabled = false;
        }
        return v_fSLPressure;
    }

    /**
     * Creates the handler thread and the handler that every later step posts to; the SET_PRESSURE
     * callback is registered last, after everything it uses exists.
     */
    @Override
    public void onCreate(Context context) {
        super.onCreate(context);
        handlerThread = new HandlerThread("smartBand2:SlfFetcherTask");
        handlerThread.start();
        handler = new FetcherHandler(handlerThread.getLooper());
        fetching = false;
        pressureBusy = false;
        // 初始化地理位置服务
        locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);
        // 选择当前最优的位置服务
        Criteria criteria = new Criteria();
        // Passing false to getBestProvider lets it return a provider even if that provider is
        // currently disabled.
        criteria.setAccuracy(Criteria.ACCURACY_COARSE);
        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setCostAllowed(true);
        criteria.setPowerRequirement(Criteria.POWER_LOW);
        bestProvider = locationManager.getBestProvider(criteria, false);
        // 监听时间没有变化前，先得到暂时的位置
        networkLocation = locationManager.getLastKnownLocation("network");
        gpsLocation = locationManager.getLastKnownLocation("gps");
        Logger.info(TAG, "mNetworkLocation = " + networkLocation);
        Logger.info(TAG, "mGpsLocation = " + gpsLocation);
        // Starts listening at once when online, so a fix may already exist when the first request
        // arrives.
        if (isNetworkAvailable() && lastLocation == null) {
            handler.sendEmptyMessage(MSG_ENABLE_LISTEN_GPS);
        }
        pressureLocation = null;
        Logger.info(TAG, "onCreate " + lastLocation + " " + bestProvider);
        IntentFilter filter = new IntentFilter();
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        filter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        this.context.registerReceiver(netReceiver, filter);
        Command.SET_PRESSURE.registerCallback(pressureCallback);
    }

    /**
     * True when more than DAY_PERIOD has passed since the time saved under fetchTag. A tag never
     * saved reads as 0, so the first call is always due.
     */
    private boolean isFetchDue(String fetchTag) {
        SharedPreferences sp = context.getSharedPreferences(PRESSUR_FETCH,
                Context.MODE_PRIVATE);
        boolean isDue = System.currentTimeMillis()
                - sp.getLong(fetchTag, 0L) > DAY_PERIOD;
        return isDue;
    }

    private void saveFetchTime(String fetchTag) {
        SharedPreferences sp = context.getSharedPreferences(PRESSUR_FETCH,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(fetchTag, System.currentTimeMillis());
        // commit writes the value before returning.
        editor.commit();
    }

    private void saveLatitude(float fLat) {
        Logger.info(TAG, "---saveLastLocationLatitude fLat =  " + fLat);
        SharedPreferences sp = context.getSharedPreferences(PRESSUR_FETCH,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putFloat("location_latitude", fLat);
        editor.commit();
    }

    private void saveLongitude(float fLon) {
        Logger.info(TAG, "---saveLastLocationLongitude fLon =  " + fLon);
        SharedPreferences sp = context.getSharedPreferences(PRESSUR_FETCH,
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putFloat("location_longitude", fLon);
        editor.commit();
    }

    /**
     * Returns 0 when nothing has been saved; PressureLookupTask treats 0 for both coordinates as
     * no saved location.
     */
    private float getLastLatitude() {
        SharedPreferences sp = context.getSharedPreferences(PRESSUR_FETCH,
                Context.MODE_PRIVATE);
        return sp.getFloat("location_latitude", 0.0f);
    }

    private float getLastLongitude() {
        SharedPreferences sp = context.getSharedPreferences(PRESSUR_FETCH,
                Context.MODE_PRIVATE);
        return sp.getFloat("location_longitude", 0.0f);
    }

    @Override
    public void onConnect() {
        super.onConnect();
    }

    /**
     * Clears both busy flags, so a request after reconnecting is not ignored, and stops location
     * listening.
     */
    @Override
    public void onDisconnect() {
        Log.i(TAG,"--onDisconnect--");
        pressureBusy=false;
        updatingPressure=false;
        netLogEnabled=false;
        disableLocationListen();
        super.onDisconnect();
    }

    @Override
    public void onDestroy() {
        // Undoes the registrations made in onCreate, then stops listening before the handler
        // thread quits and handler is nulled.
        context.unregisterReceiver(netReceiver);
        Command.SET_PRESSURE.unregisterCallback(pressureCallback);
        disableLocationListen();
        handlerThread.interrupt();
        handlerThread.quit();
        handler = null;
        super.onDestroy();
    }

    /**
     * True when either the GPS or the network provider is enabled; a NullPointerException, such as
     * from a missing service, gives false.
     */
    public static final boolean isLocationEnabled(Context context) {
        try {
            LocationManager locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            // getting GPS status
            boolean isGPSEnabled = locationManager
                    .isProviderEnabled(LocationManager.GPS_PROVIDER);

            // getting network status
            boolean isNetworkEnabled = locationManager
                    .isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            Logger.info(TAG, "gps status = " + isGPSEnabled
                    + " network status = " + isNetworkEnabled);
            if (isGPSEnabled || isNetworkEnabled) {
                return true;
            }
        } catch (NullPointerException e) {
            Log.v(TAG, "", e);
            return false;
        }
        return false;
    }

    /**
     * Counts only mobile and Wi-Fi connections; any other network type gives false.
     */
    boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo networkWifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if ((networkInfo != null && networkInfo.isConnected())
                || (networkWifi != null && networkWifi.isConnected()))   {
            return true;
        }
        Log.v(TAG, "NetworkInfo is not active ");
        return false;
    }

    /**
     * Posts the fetch to the handler thread only when a connection exists at this moment.
     */
    void updatePressure() {
        Logger.info(TAG, "---updatePressure---");
        try {
            if (isNetworkAvailable()) {
                handler.sendEmptyMessage(MSG_GET_SLPFROMINTERNET);
            }
        } catch (NullPointerException e) {
            Log.w(TAG, "", e);
        }
    }

    /**
     * Waits 1 s, then takes the last known GPS fix, or else the network one. If neither is known,
     * it polls locationFound once a second, 29 times, for a total wait of about 30 s. It then
     * stops listening and picks the better of the two refreshed fixes. The chosen location, which
     * may be null, goes to PressureLookupTask.
     */
    private class PressureUpdateThread extends Thread {
        @Override
        public void run() {
            Logger.info(TAG, "---PressureUpdateThread---");
            // While this is true, pressureCallback ignores new band requests.
            updatingPressure = true;
            locationFound=false;
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                Logger.info(TAG, e.toString());
                e.printStackTrace();
            }
            networkLocation = locationManager.getLastKnownLocation("network");
            gpsLocation = locationManager.getLastKnownLocation("gps");

            if (gpsLocation != null) {
                pressureLocation = gpsLocation;
            } else if (networkLocation != null) {
                pressureLocation = networkLocation;
            }

            if(pressureLocation==null){
                boolean updateSuccess=false;
                // 29 polls plus the first 1 s sleep give about 30 s before it gives up.
                for(int i=0;i<29;i++){
                    if(locationFound){
                        updateSuccess=true;
                        break;
                    }
                    try {
                        Logger.info(TAG, "Locating...");
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        Logger.info(TAG, e.toString());
                        e.printStackTrace();
                    }
                }
                Logger.info(TAG, "PressureUpdateThread updateSuccess = " + updateSuccess);
                handler.sendEmptyMessage(MSG_DISABLE_LISTEN_GPS);
                if(updateSuccess) {
                    networkLocation = locationManager.getLastKnownLocation("network");
                    gpsLocation = locationManager.getLastKnownLocation("gps");
                    Logger.info(TAG, "mNetworkLocation = " + networkLocation);
                    Logger.info(TAG, "mGpsLocation = " + gpsLocation);
                    pressureLocation = null;
                    if (isBetterLocation(gpsLocation, networkLocation)) {
                        pressureLocation = gpsLocation;
                    } else {
                        pressureLocation = networkLocation;
                    }
                }
                if(pressureLocation==null){
                    Logger.verbose(TAG, "mPressureLocation = null");
                } else {
                    Logger.info(TAG, "Flat = " + pressureLocation.getLatitude() + " Flon = " + pressureLocation.getLongitude());
                }
            }else {
                Logger.info(TAG, "mLocation = " + pressureLocation);
                handler.sendEmptyMessage(MSG_DISABLE_LISTEN_GPS);
            }
            PressureLookupTask task = new PressureLookupTask();
            task.execute(new Location[]{pressureLocation});
            updatingPressure = false;
        }
    }

    /**
     * Returns true when location should be preferred: it exists, and either there is nothing to
     * compare it with, it is newer by more than 11 ns of elapsed realtime, or it has a strictly
     * smaller accuracy radius. For example, with equal ages, radii of 20 and 50 give true for the
     * 20 m fix; equal radii give false, so the caller picks the network fix.
     */
    private boolean isBetterLocation(Location location,
                                       Location currentBestLocation) {
        if (location == null) {
            // A missing location is never better
            return false;
        }

        // A newer fix, or any fix when there is nothing to compare with, is better
        if (currentBestLocation == null
                || location.getElapsedRealtimeNanos() > currentBestLocation.getElapsedRealtimeNanos() + 11) {
            return true;
        }

        // Check whether the new location fix is more or less accurate
        if (!location.hasAccuracy()) {
            return false;
        }
        if (!currentBestLocation.hasAccuracy()) {
            return true;
        }
        if (!(location.getAccuracy() < currentBestLocation.getAccuracy())) {
            return false;
        }
        return true;
    }

    /**
     * On a fix, stops listening unless a request is in progress and sets locationFound for
     * PressureUpdateThread. Every call also logs the traffic used since listening began.
     */
    private final LocationListener locationListener = new LocationListener() {

        @Override
        public void onLocationChanged(Location location) {
            try {
                if(location!=null) {
                    // While pressureBusy is set, listening continues until PressureUpdateThread
                    // posts the disable.
                    if(!pressureBusy) disableLocationListen();
                    Logger.info(TAG, "---mGpsListener onLocationChanged---");
                    locationFound=true;
                }
                rxBytes=TrafficStats.getUidRxBytes(WelcomeActivity.appUid)-rxBytes;
                txBytes=TrafficStats.getUidTxBytes(WelcomeActivity.appUid)-txBytes;
                Logger.info(TAG, "devuser add, slfFetcher get data, RXByte = " + rxBytes + " TxByte = " + txBytes);
            } catch (Exception e) {
                Logger.warn(TAG, e.toString(), e);
            }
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
     * Posts the code to the handler thread, so the byte is always sent from there, in order with
     * the other handler steps.
     */
    public void sendError(int errorCode) {
        Logger.info(TAG, "---sendError--- errorCode = " + errorCode);
        Message message = handler.obtainMessage(MSG_SEND_ERROR_CODE);
        Bundle bundle = new Bundle();
        bundle.putInt("error_code", errorCode);
        message.setData(bundle);
        handler.sendMessage(message);
    }

    /**
     * Runs the HTTP lookup for one location on a background thread and turns the result into a
     * band message. A result of 0 means no value, whatever the cause.
     */
    class PressureLookupTask extends AsyncTask {
        long startTime = 0;
        /**
         * Set when there is neither a current nor a saved location; code 3 has then been sent, and
         * code 4 is skipped.
         */
        boolean noSavedLocation=false;

        @Override
        protected Object doInBackground(Object[] params) {
            return fetchPressure((Location[]) params);
        }

        @Override
        public void onPostExecute(Object result) {
            applyResult((Float) result);
        }

        /**
         * With no location, code 3 is sent and the saved coordinates are tried. With a location,
         * its coordinates are saved first, so a later run without a fix can reuse them. Every
         * exception is caught and leaves result at 0, and fetching is cleared here so the next
         * fetch can start.
         */
        protected Float fetchPressure(Location... locations) {
            Location location = locations[0];
            float result = 0;
            try {
                if (location == null) {
                    sendError(3);
                    if (getLastLatitude() == 0 && getLastLongitude() == 0) {
                        Logger.info(TAG, "never save Locations");
                        noSavedLocation=true;
                    } else {
                        startTime = System.currentTimeMillis();
                        result = fetchPressureFromLastLocation();
                        Log.d(TAG, "get : " + result);
                    }
                } else {
                    startTime = System.currentTimeMillis();
                    saveLatitude((float) location.getLatitude());
                    saveLongitude((float) location.getLongitude());
                    result = fetchPressureFromWeb(location);
                    Log.d(TAG, "get : " + result);
                }
            } catch (Exception e) {
                Logger.verbose(TAG, "getSLPFromWeb", e);
                Logger.info(TAG, e.toString());
                e.printStackTrace();
            }
            fetching = false;
            return Float.valueOf(result);
        }

        /**
         * A nonzero result is multiplied by 100 and truncated, so 1013.25 becomes 101325, which is
         * then sent through MSG_GET_BAROMETER. Zero sends code 4 unless noSavedLocation is set.
         */
        public void applyResult(Float result) {
            if (result != 0) {
                pressureValue = (int) (result * 100);
                pressureTime = System.currentTimeMillis();
                handler.sendEmptyMessage(MSG_GET_BAROMETER);
                Log.v(TAG, "mPressureValue = " + pressureValue + " , time=" + (System.currentTimeMillis() - startTime));
            } else {
                Log.v(TAG, "result = " + result);
                if(!noSavedLocation) {
                    sendError(4);
                }
            }
        }
    }
}
