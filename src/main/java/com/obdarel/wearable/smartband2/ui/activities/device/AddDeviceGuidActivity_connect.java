/*
 * Runs the "add device" screen: it scans for nearby watch or band devices over Bluetooth LE, lists
 * them strongest signal first, and starts a connection when the user taps a row. Scanning runs in
 * cycles on the main Handler: StartScanTask scans for 20 s, RestartScanTask pauses 500 ms and
 * starts it again, and StopAllTask ends the cycle after 3 minutes or when the screen stops. Scan
 * callbacks add entries to scannedDevices under lock, and UpdateHandler copies them into the
 * adapter list. Connecting is done by broadcasting ACTION_BLE_CONNECT_COMMAND intents, and status
 * broadcasts received by StateReceiver drive retry, failure, bind and success paths. The Bluetooth
 * switch is kept in step with the adapter by polling and by the adapter state broadcast.
 */
package com.obdarel.wearable.smartband2.ui.activities.device;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.Switch;
import android.widget.TextView;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.common.CoreService;
import com.obdarel.wearable.common.ModelUtil;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.ble.BleDeviceHelper;
import com.obdarel.wearable.smartband2.permission.BasePermissionActivity;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.ui.activities.HowUseWatchAcitivity;
import com.obdarel.wearable.smartband2.ui.activities.WatchActivity;
import com.obdarel.wearable.smartband2.ui.activities.WelcomeActivity;
import com.obdarel.wearable.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen state is shared by the UI thread, the scan callback and the broadcast receiver; the
 * device lists and selectedPosition are touched only inside synchronized(lock), and the timed
 * tasks check handler for null because onDestroy clears it.
 */
public class AddDeviceGuidActivity_connect extends BasePermissionActivity {

    /**
     * Tag used for every log line written by this screen.
     */
    private final String logTag = "AddDeviceGuidTag";
    /**
     * Text of the selected row's status line, kept so that getView shows the same status again
     * when the row is rebound.
     */
    private String statusText;
    private BluetoothAdapter bluetoothAdapter;
    private BluetoothManager bluetoothManager;
    private BluetoothAdapter.LeScanCallback scanCallback;
    private StateReceiver receiver;
    private Button scanButton;
    /**
     * Set to false only when BleStateManager reports state -2, which then keeps the Bluetooth
     * switch unchecked in refreshBluetoothState.
     */
    private boolean bleSupported = true;
    /**
     * Index 0 holds the name key and index 1 the address key; each row map uses these keys, and
     * SimpleAdapter binds them in order to the two view ids in viewIds.
     */
    private String[] mapKeys = new String[]{"Name", "Address"};
    /**
     * Taken from the "startBy" extra; the value 1 makes the back action open the welcome flow
     * instead of the watch screen.
     */
    private int startSource = 0;
    private int[] viewIds = new int[]{
            R.id.add_device_name, R.id.add_device_address
    };
    /**
     * 3 * 60 * 1000 = 180000 ms, after which stopAllTask ends the whole scan cycle.
     */
    private final int scanTimeoutMs = 3 * 60 * 1000;
    private TextView statusView;
    private ListView deviceInfoList;
    private ListView pairDeviceList;
    /**
     * Raw scan results with their RSSI and last-seen time; sorted and filtered into visibleDevices
     * by refreshDeviceList.
     */
    private List<DeviceEntry> scannedDevices;
    private List<HashMap<String, String>> pairedDevices;
    private RelativeLayout infoLayout;
    private TextView openBluetoothTip;
    /**
     * Backing list of the device list adapter; it is cleared and refilled in place so the adapter
     * always holds the same list object.
     */
    private List<HashMap<String, String>> visibleDevices;
    private BluetoothDevice connectingDevice;
    /**
     * Connect command sent 2 s after a tap and sent again on each retry; setting it to null stops
     * a delayed send that has not yet run.
     */
    private Intent pendingConnectIntent;
    private String pendingAddress = null;
    private String deviceName = null;
    /**
     * Delay between tapping a row and broadcasting the connect command.
     */
    private final int connectDelayMs = 2000;
    private final int restartDelayMs = 500;
    /**
     * 20 s of scanning before RestartScanTask stops and restarts the LE scan.
     */
    private final int scanRestartDelayMs = 20 * 1000;
    private Handler handler;
    /**
     * Results weaker than -90 dBm are dropped; for example -95 is below the limit and ignored,
     * while -85 passes.
     */
    private int minRssi = -90;
    private boolean tipShown = false;
    private boolean scanPaused = false;
    /**
     * True from a row tap until a failure status arrives; while set, further row taps are ignored
     * and the list is not rebuilt.
     */
    private boolean connecting = false;
    private int retryCount = 0;
    /**
     * With a limit of 2, a connect command is sent at most three times: the first send plus two
     * retries on status 1.
     */
    private final int maxRetryCount = 2;
    /**
     * Passed to the connect command as "extra.connect.command.scan.time".
     */
    private final int scanDurationMs = 8000;
    private Switch bluetoothSwitch;
    private ProgressBar progressBar;
    private TextView searchingTip;
    private AlertDialog locationDialog;
    /**
     * Guards scannedDevices, pairedDevices, visibleDevices and selectedPosition across threads.
     */
    private Object lock = new Object();
    /**
     * Static counter shared by every instance, used only to number scan results in the log.
     */
    private static int scanCounter = 0;
    /**
     * Position of the row that shows a status instead of its address; -1 means none.
     */
    private int selectedPosition = -1;
    private UpdateHandler updateHandler = null;
    private Boolean enabledFlag = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.add_device_guid_activity_connect);

        // The launching intent can set "startBy"; if it is absent the value is 0, which leads to
        // the normal back handling.
        startSource = getIntent().getIntExtra("startBy", 0);
        handler = new Handler();
        bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();
        // The lists must exist before initViews, because the paired list adapter is built on
        // pairedDevices there.
        synchronized (lock) {
            scannedDevices = new ArrayList<DeviceEntry>();
            pairedDevices = new ArrayList<HashMap<String, String>>();
        }

        // Created on the main thread, so its messages and the list refresh they trigger run on the
        // UI thread.
        updateHandler = new UpdateHandler();

        initViews();

        int bleState = BleStateManager.getInstance().getBleState();
        // -2: BLE is not supported on this phone
        if (bleState == -2) {
            // Without BLE the user can only confirm the dialog, and OK leaves the screen through
            // the normal back handling.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            bleSupported = false;
            builder.setTitle("").setMessage(R.string.string_ble_not_support);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface paramDialogInterface,
                        int paramInt) {
                    onBackPressed();
                }
            });
            AlertDialog mDlg = builder.create();
            mDlg.show();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver is recreated after onStop sets it to null, so each start registers a fresh
        // one for the three actions below.
        if (null == receiver) {
            receiver = new StateReceiver(this);
        }
        receiver.registerAction(BleStateManager.ACTION_BLE_CONNECT_STATUS);
        receiver.registerAction(BleStateManager.ACTION_BLE_SCAN_STATE);
        receiver.registerAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        refreshBluetoothState();

        // When Tracker.hasAddress reports true the screen closes at once; otherwise the lists are
        // cleared and a new scan cycle starts.
        if (Tracker.hasAddress(this)) {
            finish();
        } else {
            resetScanState();
        }
    }

    /**
     * On Android 6.0 (API 23) and later, asks the user to turn on location when coarse location is
     * granted but GPS is off. Any dialog still showing is cancelled first, so repeated calls from
     * onResume and onRequestPermissionsResult never stack dialogs. Cancel leaves the screen; the
     * other button opens the location settings, and returning from there runs onResume, which
     * checks again.
     */
    public void ensureLocationEnabled() {
        if (Build.VERSION.SDK_INT >= 23) {
            if (locationDialog != null && locationDialog.isShowing()){
                locationDialog.cancel();
                locationDialog = null;
            }
           if (android.support.v4.content.ContextCompat.checkSelfPermission(AddDeviceGuidActivity_connect.this,
                    Manifest.permission.ACCESS_COARSE_LOCATION)
                    == PackageManager.PERMISSION_GRANTED
                    && !isGpsEnabled(this)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("").setMessage(R.string.bt_scan_gps_prompt);
                builder.setNegativeButton(R.string.cancel_label,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                onBackPressed();
                            }
                        });
                builder.setPositiveButton(R.string.str_set_bluetooth_open,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                Intent callGPSSettingIntent = new Intent(
                                        android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(callGPSSettingIntent);
                            }
                        });
                locationDialog = builder.create();
                locationDialog.show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions,  grantResults);
        ensureLocationEnabled();
    }

    /**
     * Returns false both when the GPS provider is off and when the lookup throws, so a failure
     * here shows the location prompt.
     */
    public boolean isGpsEnabled(Context context) {
        boolean gpsEnabled = false;
        try {
            LocationManager locationManager = (LocationManager) context
                    .getSystemService(Context.LOCATION_SERVICE);
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            Logger.warn(logTag, "", e);
        }
        return gpsEnabled;
    }

    /**
     * Starts a fresh scan from an empty state: both lists and the selection are cleared under
     * lock, the connect and tip flags are reset, and the adapters redraw. Scanning starts only if
     * the switch is checked. stopAllTask is removed before it is posted again, so calling this
     * repeatedly keeps one 3-minute deadline counted from the latest call instead of several.
     */
    private void resetScanState() {
        scanButton.setVisibility(View.INVISIBLE);
        searchingTip.setVisibility(View.VISIBLE);

        Logger.debug(logTag, "yxy clear()+++");
        synchronized (lock) {
            visibleDevices.clear();
            selectedPosition = -1;
            scannedDevices.clear();
        }
        tipShown = false;
        scanPaused = false;
        connecting = false;
        ((SimpleAdapter) deviceInfoList.getAdapter()).notifyDataSetChanged();
        ((SimpleAdapter) pairDeviceList.getAdapter()).notifyDataSetChanged();

        if (bluetoothSwitch.isChecked()) {
            scanButton.setOnClickListener(null);
            scanButton.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            handler.removeCallbacks(stopAllTask);
            handler.postDelayed(stopAllTask, scanTimeoutMs);
            // Runs the first scan step at once on the calling thread; later steps come from the
            // Handler.
            startScanTask.run();
        }
    }

    /**
     * Polls the adapter state again after 3 s; it does nothing once onDestroy has set handler to
     * null.
     */
    private void scheduleStateCheck() {
        if (handler != null) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshBluetoothState();
                }
            }, 3000);
        }
    }

    /**
     * Brings the switch in line with the adapter only when the adapter is settled (STATE_ON or
     * STATE_OFF); during STATE_TURNING_ON or STATE_TURNING_OFF it polls again every 3 s until it
     * settles.
     */
    private void refreshBluetoothState() {
        int state = BluetoothAdapter.getDefaultAdapter().getState();
        if (state == BluetoothAdapter.STATE_ON
                || state == BluetoothAdapter.STATE_OFF) {
            bluetoothSwitch.setChecked(bleSupported
                    && BluetoothAdapter.getDefaultAdapter().isEnabled());
            if (!bluetoothSwitch.isChecked()) {
                scanButton.setVisibility(View.INVISIBLE);
                searchingTip.setVisibility(View.INVISIBLE);
            }
            // The listener removes itself and disables clicks on the first toggle, so further
            // toggles are ignored until the next settled refresh attaches it again, at the
            // earliest 3 s later.
            bluetoothSwitch
                    .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView,
                                boolean isChecked) {
                            bluetoothSwitch.setClickable(false);
                            bluetoothSwitch.setOnCheckedChangeListener(null);
                            if (isChecked) {
                                turnOnBluetooth();
                            } else {
                                searchingTip.setVisibility(View.INVISIBLE);
                                turnOffBluetooth();
                            }
                            scheduleStateCheck();
                        }
                    });
            bluetoothSwitch.setClickable(true);
        } else {
            scheduleStateCheck();
        }
    }

    /**
     * Stops any scan, asks the adapter to turn off and clears all scan results, then shows the
     * "open Bluetooth" tip in place of the device area.
     */
    private void turnOffBluetooth() {
        stopScan();
        BluetoothAdapter.getDefaultAdapter().disable();
        progressBar.setVisibility(View.INVISIBLE);
        scanPaused = false;
        synchronized (lock) {
            visibleDevices.clear();
            selectedPosition = -1;
            scannedDevices.clear();
        }
        // The adapter redraw is posted to the UI thread, so this method works whichever thread
        // calls it.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((SimpleAdapter) deviceInfoList.getAdapter()).notifyDataSetChanged();
            }
        });
        scanButton.setText(getString(R.string.string_device_bluetooth_to_search_tips));
        scanButton.setOnClickListener(null);

        infoLayout.setVisibility(View.INVISIBLE);
        openBluetoothTip.setVisibility(View.VISIBLE);
    }

    /**
     * Asks the adapter to turn on only if it is off, then shows the device area and a scan button;
     * the scan itself starts later, when the state broadcast reports that the adapter is on.
     */
    private void turnOnBluetooth() {
        BluetoothAdapter mBtAdapt = BluetoothAdapter.getDefaultAdapter();
        if (!mBtAdapt.isEnabled()) {
            mBtAdapt.enable();
        }
        scanButton.setVisibility(View.INVISIBLE);
        openBluetoothTip.setVisibility(View.INVISIBLE);
        infoLayout.setVisibility(View.VISIBLE);
        resetScanButton();
    }

    /**
     * Finds the views and binds both lists to their adapters; pairedDevices and visibleDevices
     * must already exist, since the adapters keep these list objects.
     */
    private void initViews() {
        TextView deviceNameView = ((TextView)findViewById(R.id.device_name_text_view));
        deviceNameView.setText(BluetoothAdapter.getDefaultAdapter().getName());
        infoLayout = (RelativeLayout) findViewById(R.id.info_layout);
        searchingTip = (TextView) findViewById(R.id.searching_device_text_view);
        openBluetoothTip = (TextView) findViewById(R.id.open_bluetooth_tip_text_view);
        infoLayout.setVisibility(View.VISIBLE);
        openBluetoothTip.setVisibility(View.INVISIBLE);

        bluetoothSwitch = (Switch) findViewById(R.id.bluetooth_switch);
        progressBar = (ProgressBar) findViewById(R.id.add_device_connect_progressbar);

        pairDeviceList = (ListView) findViewById(R.id.pair_device_list_view);
        pairDeviceList.setAdapter(new DeviceListAdapter(this, pairedDevices,
                R.layout.add_device_guid_activity_list_view,
                mapKeys, viewIds));
        // The paired section is shown only when pairedDevices has entries at this point; with an
        // empty list its views keep their layout visibility.
        if (null != pairedDevices && pairedDevices.size() > 0) {
            pairDeviceList.setVisibility(View.VISIBLE);
            findViewById(R.id.pair_device_tip).setVisibility(View.VISIBLE);
            findViewById(R.id.pair_device_divide_line).setVisibility(View.VISIBLE);
        }

        deviceInfoList = (ListView) findViewById(R.id.device_info_list_view);
        visibleDevices = new ArrayList<HashMap<String, String>>();
        deviceInfoList.setAdapter(new DeviceListAdapter(this,
                visibleDevices,
                R.layout.add_device_guid_activity_list_view,
                mapKeys, viewIds));

        scanButton = (Button) findViewById(R.id.scan_button);
        resetScanButton();
    }

    /**
     * Row adapter for both lists; it adds a click handler to each row and swaps the address for
     * the status text on the selected row.
     */
    class DeviceListAdapter extends SimpleAdapter {
        private RelativeLayout itemInfoLayout;
        private boolean isPairedList = false;

        public DeviceListAdapter(Context context,
                List<? extends Map<String, ?>> data, int resource,
                String[] from, int[] to) {
            super(context, data, resource, from, to);

            // The list is treated as the paired list only when it is the very same object as
            // pairedDevices.
            isPairedList = (data == pairedDevices);
        }

        @Override
        public View getView(final int position, View convertView,
                ViewGroup parent) {
            // The parent builds or recycles the row and fills name and address from the row map;
            // the code below then adjusts that row.
            convertView = super.getView(position, convertView, parent);
            itemInfoLayout = (RelativeLayout) convertView
                    .findViewById(R.id.device_info_layout);
            // Taps are ignored while a connection is in progress, so only one connection attempt
            // runs at a time.
            itemInfoLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!connecting) {
                        selectedPosition = position;
                        startConnectClick(v);
                    }
                }
            });

            TextView rowStatus = (TextView) convertView
                    .findViewById(R.id.add_device_status);
            TextView rowAddress = (TextView) convertView
                    .findViewById(R.id.add_device_address);
            // Rows are recycled, so both branches set visibility, or a reused row could keep
            // another row's status line.
            if (selectedPosition == position) {
                rowStatus.setVisibility(View.VISIBLE);
                rowAddress.setVisibility(View.GONE);
                rowStatus.setText(statusText);
            } else {
                rowAddress.setVisibility(View.VISIBLE);
                rowStatus.setVisibility(View.GONE);
            }
            // Only rows of the paired list show the settings area and its click handler.
            if (isPairedList) {
                LinearLayout settingLayout = (LinearLayout) convertView
                        .findViewById(R.id.device_setting_layout);
                settingLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onSettingClick(itemInfoLayout);
                    }
                });
                settingLayout.setVisibility(View.VISIBLE);
            }
            return convertView;
        }
    }

    private void onSettingClick(View v) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Logger.info(logTag, "onActivityResult requestCode = " + requestCode
                + " ," + resultCode + " data:" + data);
    }

    /**
     * Starts a connection to the tapped row. All pending scan tasks are removed and the scan stops
     * first, so scan results cannot rebuild the list while it is connecting. Address and name are
     * read from the row's own views. Command 6 is broadcast at once, the core service starts after
     * 1 s, and command 2 with the address follows after 2 s unless sendCancelCommand cleared
     * pendingConnectIntent in between. retryCount restarts at 0 for each attempt.
     */
    private void startConnectClick(View view) {
        Log.d(logTag, "startConnectClick:" + view.getId());
        if (!connecting) {
            handler.removeCallbacks(startScanTask);
            handler.removeCallbacks(stopScanTask);
            handler.removeCallbacks(stopAllTask);
            stopScan();
            progressBar.setVisibility(View.INVISIBLE);
            searchingTip.setVisibility(View.INVISIBLE);
            TextView addressView = (TextView) view
                    .findViewById(R.id.add_device_address);
            String strAddress = addressView.getText().toString();
            addressView.setVisibility(View.GONE);
            statusView = (TextView) view
                    .findViewById(R.id.add_device_status);
            statusView.setVisibility(View.VISIBLE);
            statusText = getString(R.string.str_bluetooth_connecting);
            statusView.setText(statusText);
            progressBar.setVisibility(View.INVISIBLE);

            String strName = ((TextView) view.findViewById(R.id.add_device_name)).getText().toString();
            Logger.debug(logTag, "yxy strName = " + strName);
            // Kept so that launchBindActivity can pass the name on if the device asks to be bound.
            deviceName = strName;
            connectingDevice = null;

            Intent intent = new Intent(BleStateManager.ACTION_BLE_CONNECT_COMMAND);
            intent.putExtra("extra.connect.command", 6);
            this.sendBroadcast(intent);

            // Start the device service
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    CoreService.startSTService(getBaseContext());
                }
            }, 1000);

            pendingConnectIntent = new Intent(BleStateManager.ACTION_BLE_CONNECT_COMMAND);
            pendingConnectIntent
                    .putExtra("extra.connect.command", 2);
            pendingConnectIntent.putExtra(
                    "extra.connect.command.device.address", strAddress);
            pendingConnectIntent.putExtra(
                    "extra.connect.command.scan.time", scanDurationMs);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A back press within the 2 s sets pendingConnectIntent to null, and then
                    // nothing is sent.
                    if (pendingConnectIntent != null) {
                        sendBroadcast(pendingConnectIntent);
                    }
                }
            }, connectDelayMs);
            // Set after the tasks are posted; the click guard above and in the adapter relies on
            // it.
            connecting = true;
            tipShown = false;
            retryCount = 0;
        }
    }

    /**
     * Puts the screen into its idle state: a visible scan button that starts a new cycle through
     * resetScanState, no progress bar, no searching tip.
     */
    private void resetScanButton() {
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetScanState();
            }
        });
        scanButton.setText(getString(R.string.string_device_bluetooth_to_search_tips));
        scanButton.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.INVISIBLE);
        searchingTip.setVisibility(View.INVISIBLE);
        scanPaused = false;
    }

    /**
     * Sends a cancel command and stops scanning before leaving. With startSource 1 it goes to the
     * welcome flow. Otherwise, if the device is not on its first bind, it brings the existing
     * watch screen to the front with CLEAR_TOP | SINGLE_TOP; only on a first bind does it fall
     * back to the default back behaviour.
     */
    @Override
    public void onBackPressed() {
        sendCancelCommand();
        stopScan();
        if (startSource == 1) {
            WelcomeActivity.startMoveActivity(this);
            finish();
        } else {
            if (!WearableSettings.getInstance(this).isDeviceFirstBind()) {
                Intent mainView = new Intent(this, WatchActivity.class);
                startActivity(mainView.setFlags(
                        Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
                finish();
            } else {
                super.onBackPressed();
            }
        }
        Logger.info(logTag, "onBackPressed");
    }

    /**
     * Click handler for the back view; it behaves like the system back key.
     */
    public void onBackClick(View view) {
        onBackPressed();
    }

    /**
     * onStop has normally set receiver to null already, so the null check stops a second
     * unregister, which would throw IllegalArgumentException. Clearing handler tells the posted
     * tasks not to run.
     */
    @Override
    protected void onDestroy() {
        stopScan();
        if (receiver != null) {
            this.unregisterReceiver(receiver);
            receiver = null;
        }
        handler = null;
        super.onDestroy();
    }

    /**
     * Clearing pendingConnectIntent stops both a delayed first send and later retries; command 1
     * is then broadcast.
     */
    private void sendCancelCommand() {
        pendingConnectIntent = null;
        Intent intent = new Intent(BleStateManager.ACTION_BLE_CONNECT_COMMAND);
        intent.putExtra("extra.connect.command", 1);
        this.sendBroadcast(intent);
    }

    /**
     * Receives connection status, scan state and adapter state broadcasts for this screen, and
     * also handles ACTION_FOUND by passing the device to handleDeviceFound.
     */
    class StateReceiver extends BroadcastReceiver {
        Context context;

        public StateReceiver(Context context) {
            this.context = context;
        }

        /**
         * Each call registers the same receiver again with a one-action filter, so three calls
         * give three registrations; one unregisterReceiver removes them all.
         */
        public void registerAction(String action) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(action);
            context.registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.debug(logTag, "[waveAddDevice]onReceive:" + intent);
            try {
                String action = intent.getAction();
                // A missing action throws NullPointerException here, which the catch below logs
                // and drops.
                if (action.equals(BleStateManager.ACTION_BLE_CONNECT_STATUS)) {
                    int status = intent.getIntExtra("extra.connect.status",
                            -1);
                    Logger.debug(logTag, "status:" + status);
                    switch (status) {
                        case 0: // connection failed
                            // Failure and retry statuses act only while connecting, so a status
                            // that arrives after a cancel or an earlier failure is ignored.
                            if (connecting) {
                                showConnectFailed();
                                connecting = false;
                                pendingConnectIntent = null;
                            }
                            break;
                        case 1: // retry the connect command a limited number of times
                            if (connecting) {
                                // Example with maxRetryCount 2: the first status 1 makes
                                // retryCount 1 and sends again, the second makes it 2 and sends
                                // again, and the third shows the failure and clears the attempt.
                                if (retryCount < maxRetryCount
                                        && (pendingConnectIntent != null || connectingDevice != null)) {
                                    retryCount++;
                                    if (pendingConnectIntent != null) {
                                        sendBroadcast(pendingConnectIntent);
                                    }
                                } else {
                                    showConnectFailed();
                                    connecting = false;
                                    pendingConnectIntent = null;
                                    connectingDevice = null;
                                }
                            }
                            break;
                        case 7: // show the pairing guide tip
                            if (connecting) {
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (statusView != null) {
                                            tipShown = true;
                                            statusText = getString(R.string.smartband_pair_connect_guide_tip1);
                                            statusView.setText(statusText);
                                        }
                                    }
                                });
                            }
                            break;
                        case 10: // device needs to be bound
                            // Bind and connected statuses are handled whether or not this screen
                            // started a connection.
                            launchBindActivity(intent.getStringExtra("extra.need.bind.device.address"));
                            break;
                        case 12: // connected
                            Logger.debug(logTag, "yxy BluetoothState.CONNECT_STATE_CONNECTED");
                            openNextActivity();
                            break;
                        default:
                            break;
                    }
                } else {
                    if (action
                            .equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                        Logger.debug(logTag, "yxy action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)");
                        // Acts only once the adapter has settled on on or off; transitional states
                        // are left to the 3 s polling in refreshBluetoothState.
                        if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON
                                || BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF) {
                            int delay = 0;
                            if (BluetoothAdapter.getDefaultAdapter().isEnabled()
                                    != bluetoothSwitch.isChecked()) {
                                // When the switch and the adapter disagree, the refresh waits 2000
                                // ms if the adapter is now off and 0 ms if it is on; for example,
                                // switch checked but adapter off gives a 2000 ms delay.
                                delay = BluetoothAdapter.getDefaultAdapter().isEnabled() ? delay : 2000;
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshBluetoothState();
                                    }
                                }, delay);
                            } else {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        refreshBluetoothState();
                                    }
                                });
                            }

                            // Once the adapter reports on, a new scan cycle starts 500 ms later,
                            // unless onDestroy has cleared handler by then.
                            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (null != handler) {
                                            resetScanState();
                                        }
                                    }
                                }, 500);
                            }
                        }
                    } else if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                        // It means found the device
                        BluetoothDevice device = intent
                                .getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        int rssi = intent.getIntExtra(BluetoothDevice.EXTRA_RSSI, 0);

                        handleDeviceFound(device, rssi, null);
                        Logger.debug(logTag, "ACTION_FOUND " + device + " " + device.getType());
                    }
                }
            } catch (NullPointerException e) {
                Logger.warn(logTag, "", e);
            }
        }
    }

    /**
     * Opens the bind screen in scan mode with the device address from the broadcast and the name
     * saved at tap time, then closes this screen.
     */
    private void launchBindActivity(String deviceAddress) {
        Intent bindIntent = new Intent(this,
                AddDeviceGuidActivity_bind.class);
        bindIntent.putExtra(
                "extra.obdarel.wearable.activity.device.add.device.guide.bind",
                AddDeviceGuidActivity_bind.GUIDE_TYPE_SCAN);
        bindIntent
                .putExtra(
                        "extra.obdarel.wearable.activity.device.add.device.guide.bind.device.address",
                        deviceAddress);
        Logger.debug(logTag, "handleNeedBind: mDeviceName:" + deviceName);
        bindIntent.putExtra("device_name", deviceName);
        startActivity(bindIntent);
        finish();
    }

    /**
     * Called on a connected status: opens the how-to screen when WearableSettings.isGif() is true,
     * otherwise the watch screen, both with CLEAR_TOP | SINGLE_TOP, and closes this screen.
     */
    private void openNextActivity() {
        ProfilePrefs mUserProfile = ProfilePrefs.getInstance(this);
        if (WearableSettings.getInstance(this).isGif()) {
            Intent intent = new Intent(this,
                    HowUseWatchAcitivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, WatchActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
        finish();
    }

    /**
     * Needs statusView, which startConnectClick sets before connecting becomes true; the receiver
     * calls this only while connecting, so it is set by then. The scan button is shown again so
     * the user can start a new scan.
     */
    private void showConnectFailed() {
        Logger.debug(logTag, "==>connectFail");

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetScanState();
            }
        });
        scanButton.setText(getString(R.string.string_device_bluetooth_to_search_tips));
        scanButton.setVisibility(View.VISIBLE);
        searchingTip.setVisibility(View.INVISIBLE);
        statusText = getString(R.string.bt_connection_fail);
        statusView.setText(statusText);
    }

    /**
     * Clears the saved name each time the screen comes back, so a name from an earlier visit is
     * not passed to the bind screen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ensureLocationEnabled();
        pendingAddress = null;
        deviceName = null;
        refreshBluetoothState();
    }

    /**
     * Ending the scan cycle here stops the LE scan and removes the pending tasks while the screen
     * is not visible; onStart starts a new cycle.
     */
    @Override
    protected void onStop() {
        stopAllTask.run();
        if (receiver != null) {
            this.unregisterReceiver(receiver);
            receiver = null;
        }
        super.onStop();
    }

    /**
     * The scan counts as running exactly while a callback is registered; stopScan sets it back to
     * null.
     */
    private boolean isScanning() {
        return scanCallback != null;
    }

    /**
     * Rebuilds the visible list from scannedDevices, strongest signal first. Nothing changes while
     * a connection is in progress, so the tapped row keeps its position. During a scan, entries
     * not seen for over 60 s are left out; once scanning has stopped, every entry is shown
     * whatever its age. selectedPosition is reset because rows may have moved.
     */
    private void refreshDeviceList() {
        synchronized (lock) {
            Logger.info(logTag, "updateListview " + connecting);
            if (!connecting) {
                Collections.sort(scannedDevices);
                visibleDevices.clear();
                selectedPosition = -1;
                for (DeviceEntry d : AddDeviceGuidActivity_connect.this.scannedDevices) {
                    boolean isShow = (!d.isExpired() || !isScanning());
                    if (isShow) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put(mapKeys[0], d.name);
                        map.put(mapKeys[1], d.address);
                        visibleDevices.add(map);
                    } else {
                        Logger.debug(logTag, "name:" + d.name + " address:" + d.address
                                + " rssi:" + d.rssi + " type:" + d.getDevice().getType()
                                + " is not show ;" + isScanning() + " " + d.isExpired());
                    }
                }
                ((SimpleAdapter) deviceInfoList.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    /**
     * Stops any running scan first, so only one LE callback is ever registered, then starts LE
     * scanning with a new callback. It does nothing while the adapter is off.
     */
    private void restartLeScan() {
        Logger.info(logTag, "[MSG] reLEScan");
        try {
            if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                stopScan();
                scanCallback = new ScanCallback();
                BluetoothAdapter.getDefaultAdapter().startLeScan(scanCallback);
            }
        } catch (NullPointerException e) {
            Logger.warn(logTag, "", e);
        }
    }

    /**
     * Synchronized, so a stop from the UI thread and one from a task cannot both unregister the
     * same callback. It cancels classic discovery as well as the LE scan, and logs any failure
     * instead of throwing.
     */
    private synchronized void stopScan() {
        Logger.info(logTag, "[MSG] stopScan");
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            if (adapter.isDiscovering()) {
                adapter.cancelDiscovery();
                Logger.info(logTag, "cancelDiscovery");
            }
            if (scanCallback != null) {
                adapter.stopLeScan(scanCallback);
                Logger.info(logTag, "stopLeScan");
                scanCallback = null;
            }
        } catch (Exception e) {
            Logger.warn(logTag, "", e);
        }
    }

    /**
     * Used as stopScanTask: it ends the current 20 s scan window and starts the next one 500 ms
     * later, which keeps the cycle going until stopAllTask removes both tasks.
     */
    private class RestartScanTask implements Runnable {
        @Override
        public void run() {
            if (AddDeviceGuidActivity_connect.this.handler != null) {
                stopScan();
                handler.postDelayed(startScanTask, restartDelayMs);
            }
        }
    }

    private RestartScanTask stopScanTask = new RestartScanTask();

    /**
     * Handles LE scan results on the scan thread. Results below minRssi are dropped. A new address
     * is added only if its name passes BleDeviceHelper.isWatchDevice or ModelUtil.isKnownModel,
     * and each addition asks UpdateHandler for a list refresh. A known address only updates its
     * RSSI and last-seen time, and the list is not refreshed straight away.
     */
    class ScanCallback implements BluetoothAdapter.LeScanCallback {
        @Override
        public synchronized void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            try {
                Logger.debug(logTag, "yxy j = " + (scanCounter++) + " "
                        + device + " " + rssi);
                Logger.debugBytes(logTag, scanRecord);

                if (rssi < minRssi) {
                    Logger.debug(logTag, "yxy MINI_RSSI++++");
                } else if (AddDeviceGuidActivity_connect.this.scannedDevices.size() == 0) {
                    String deviceName = device.getName();
                    if (BleDeviceHelper.isWatchDevice(deviceName)
                            || ModelUtil.isKnownModel(deviceName)) {
                        synchronized (lock) {
                            AddDeviceGuidActivity_connect.this.scannedDevices
                                    .add(new DeviceEntry(device, device
                                            .getName(), device.getAddress(), rssi));
                            updateHandler.sendEmptyMessage(1);
                        }
                    }
                } else {
                    boolean isSame = false;
                    synchronized (lock) {
                        for (DeviceEntry d : AddDeviceGuidActivity_connect.this.scannedDevices) {
                            if (d.getDevice().getAddress().equalsIgnoreCase(device.getAddress())) {
                                isSame = true;
                                Logger.debug(logTag, "yxy isSame true Name = " + d.getDevice().getName());
                                // keep the old value for small RSSI changes
                                if (Math.abs((d.rssi - rssi)) < 10) {
                                    rssi = d.rssi;
                                }
                                // Passing false stamps the entry as seen now, which keeps it
                                // visible during the next 60 s of scanning.
                                d.updateInfo(d.getDevice().getName(), rssi,
                                        false);
                                break;
                            }
                        }
                    }
                    if (!isSame) {
                        String deviceName = device.getName();
                        if (BleDeviceHelper.isWatchDevice(deviceName)
                                || ModelUtil.isKnownModel(deviceName)) {
                            synchronized (lock) {
                                AddDeviceGuidActivity_connect.this.scannedDevices
                                        .add(new DeviceEntry(device, device
                                                .getName(), device.getAddress(), rssi));
                                updateHandler.sendEmptyMessage(1);
                            }
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(logTag, "", e);
            }
        }
    }

    /**
     * Starts an LE scan and schedules its stop 20 s later, but only while the screen is alive and
     * the adapter is on; otherwise the cycle ends here.
     */
    private class StartScanTask implements Runnable {
        @Override
        public void run() {
            if (AddDeviceGuidActivity_connect.this.handler != null) {
                Logger.info(logTag, "yxy this is startRunnable");
                if (BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                    restartLeScan();
                    handler.postDelayed(stopScanTask, scanRestartDelayMs);
                }
            }
        }
    }

    private StartScanTask startScanTask = new StartScanTask();

    /**
     * Ends the scan cycle: removes the pending start and restart tasks, stops scanning and shows
     * the idle scan button. It runs after the 3-minute deadline and from onStop, and the handler
     * check covers a run after onDestroy.
     */
    private class StopAllTask implements Runnable {
        @Override
        public void run() {
            if (AddDeviceGuidActivity_connect.this.handler != null) {
                handler.removeCallbacks(startScanTask);
                handler.removeCallbacks(stopScanTask);
            }
            stopScan();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    resetScanButton();
                }
            });
            Logger.debug(logTag, "yxy this is StopAllRunnable");
        }
    }

    private StopAllTask stopAllTask = new StopAllTask();

    /**
     * Throttles list refreshes: a message 1 removes any queued message 1, refreshes once and
     * schedules another refresh 10 s later, so a burst of new devices gives one refresh and the
     * list keeps updating while the screen is alive.
     */
    class UpdateHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive after the screen is finishing or destroyed are dropped, which
            // also ends the 10 s refresh chain.
            if (AddDeviceGuidActivity_connect.this.isDestroyed()
                    || AddDeviceGuidActivity_connect.this.isFinishing()) return;
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    removeMessages(1);
                    refreshDeviceList();
                    sendEmptyMessageDelayed(1, 10 * 1000);
                    break;
            }
        }
    }

    /**
     * One scan result: device, name, address, latest RSSI and the time it was last seen; it sorts
     * by RSSI, strongest first.
     */
    private class DeviceEntry implements Comparable {
        private BluetoothDevice device;
        final String address;
        String name;
        int rssi;
        long lastSeenTime;
        /**
         * Entries not seen for more than 60000 ms count as expired.
         */
        final int expireMs = 60 * 1000;

        @Override
        public int compareTo(Object another) {
            return compareRssi((DeviceEntry) another);
        }

        DeviceEntry(BluetoothDevice device, String name, String address,
                    int rssi) {
            this.device = device;
            this.address = address;
            this.name = name;
            this.rssi = rssi;
            this.lastSeenTime = System.currentTimeMillis();
        }

        public BluetoothDevice getDevice() {
            return device;
        }

        /**
         * removeDelay true sets lastSeenTime to 0, which expires the entry at once because the
         * current time minus 0 is far above 60000.
         */
        public void updateInfo(String name, int rssi, boolean removeDelay) {
            this.name = name;
            this.rssi = rssi;
            if (!removeDelay) {
                this.lastSeenTime = System.currentTimeMillis();
            } else {
                this.lastSeenTime = 0;
            }
        }

        public boolean isExpired() {
            return expireMs < (System.currentTimeMillis() - lastSeenTime);
        }

        /**
         * Gives a descending order by RSSI: for this entry at -50 and another at -70 it returns
         * -70 - (-50) = -20, so -50 sorts first.
         */
        public int compareRssi(DeviceEntry another) {
            return another.rssi - this.rssi;
        }
    }

    /**
     * Handles devices from ACTION_FOUND in the same way as ScanCallback, except that the RSSI of a
     * known address is always replaced. By Java precedence the name test accepts a
     * BleDeviceHelper.isWatchDevice match of any type, but a ModelUtil.isKnownModel match only
     * when the device type is not DEVICE_TYPE_LE.
     */
    private synchronized void handleDeviceFound(BluetoothDevice device, int rssi, byte[] scanRecord) {
        try {
            Logger.debug(logTag, "yxy j = " + (scanCounter++));

            if (rssi < minRssi) {
                Logger.debug(logTag, "yxy MINI_RSSI++++");
            } else if (scannedDevices.size() == 0) {
                String strDeviceName = device.getName();
                if (BleDeviceHelper.isWatchDevice(strDeviceName) || ModelUtil
                        .isKnownModel(strDeviceName) && device.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
                    synchronized (lock) {
                        scannedDevices.add(new DeviceEntry(device, device
                                .getName(), device.getAddress(), rssi));
                        updateHandler.sendEmptyMessage(1);
                    }
                }
            } else {
                boolean isSame = false;
                synchronized (lock) {
                    for (DeviceEntry d : AddDeviceGuidActivity_connect.this.scannedDevices) {
                        if (d.getDevice().getAddress().equalsIgnoreCase(device.getAddress())) {
                            isSame = true;
                            Logger.debug(logTag, "yxy isSame true Name = " + d.getDevice().getName());
                            d.updateInfo(d.getDevice().getName(), rssi, false);
                            break;
                        }
                    }
                }
                if (!isSame) {
                    String strDeviceName = device.getName();
                    if (BleDeviceHelper.isWatchDevice(strDeviceName) || ModelUtil
                            .isKnownModel(strDeviceName) && device.getType() != BluetoothDevice.DEVICE_TYPE_LE) {
                        synchronized (lock) {
                            scannedDevices.add(new DeviceEntry(device,
                                    device.getName(), device.getAddress(),
                                    rssi));
                            updateHandler.sendEmptyMessage(1);
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(logTag, "", e);
        }
    }
}
