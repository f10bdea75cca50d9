/*
 * Hosts the watch screen. It swaps one of three layouts into main_layout, based on whether a
 * device address is stored and whether the BLE state reads 12. The unpaired layout offers pairing,
 * the paired layout offers feature entries, and the paired-but-disconnected layout offers
 * reconnecting. A receiver registered in onCreate turns sync, connection-status and Bluetooth-off
 * broadcasts into message 1 on the handler, and refreshWatchState then picks and rebuilds the
 * layout. Message 2 steps a frame-by-frame connecting animation and message 3 redraws the
 * last-sync text. onResume also posts message 1, so each return to the screen rebuilds the view
 * from the current state.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.DrawerLayout;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.notifications.NotificationsManagerClient;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.settingssync.SettingsSyncManager;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.ui.activities.device.AddDeviceGuidActivity_connect;
import com.obdarel.wearable.smartband2.ui.activities.device.DeviceInfoDialog;
import com.obdarel.wearable.smartband2.ui.activities.emotion.EmotionalPulseActivity;
import com.obdarel.wearable.smartband2.ui.activities.gowatch.FindMyWatchActivity;
import com.obdarel.wearable.smartband2.ui.activities.gowatch.GoWatchClockActivity;
import com.obdarel.wearable.smartband2.ui.activities.gowatch.GoWatchSettingsActivity;
import com.obdarel.wearable.smartband2.ui.menu.MenuDrawerController;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.wallpaper4.WallpaperActivity;
import com.obdarel.wearable.smartband2.wallpaper5.WatchFaceActivity;

/**
 * Each rebuild looks up its views again and reassigns these fields, so a field can still point at
 * a view from an earlier layout that has since been removed from mainLayout. The watch type from
 * BleStateManager (1 or 2) picks images, entries and target activities, and any other type falls
 * back to the layout defaults.
 */
public class WatchActivity extends Activity  {
    
    /**
     * Used as the log tag and also as the fragment tag when the device info dialog is shown.
     */
    private static final String TAG = "WatchActivityDebug";
    /**
     * The container whose children are cleared and replaced by each show*View method; it is found
     * once in initViews.
     */
    private LinearLayout mainLayout = null;
    private ImageView connectStatusImage;
    private ImageButton findWatchButton;
    private TextView watchTitleText;
    private TextView reconnectActionText;

    private ImageView batteryLevelImage;
    private RelativeLayout watchAlarmLayout;
    private RelativeLayout watchWallpaperLayout;
    private RelativeLayout watchClockLayout;
    private RelativeLayout watchNotificationsLayout;
    private RelativeLayout watchCommunicationLayout;
    private RelativeLayout watchSettingsLayout;
    /**
     * Only assigned in the disconnected layout, where a tap on it asks whether to remove the
     * device.
     */
    private RelativeLayout watchUnpairedLayout;
    private RelativeLayout watchReconnectLayout;
    private ImageView deviceImage;
    private TextView deviceSyncTextView;
    /**
     * The dialog instance shown last; showDeviceInfoDialog compares the shared instance against it
     * so that the same instance is not shown twice.
     */
    private DeviceInfoDialog deviceInfoDialog;
    private WearableSettings preferences;
    private LinearLayout deviceSyncArea;
    private RelativeLayout reconnectLayout;
    private LinearLayout pairWatchArea;
    private RelativeLayout watchFaceLayout;
    private RelativeLayout watchEmotionLayout;
    private RelativeLayout activityWatchTitleLayout;
    private RelativeLayout tipsWatchTitleLayout;
    private DrawerLayout drawerLayout;
    
    /**
     * Time in milliseconds of the previous tap on the device information view, used to decide
     * whether the next tap continues the same run.
     */
    private long lastClickTime;
    /**
     * Number of taps in the current quick run; it is reset by onResume, by a gap over 500 ms and
     * after reaching 12.
     */
    private int tapCount = 0;
    public static int sharedFlag = 0;
    /**
     * Index of the next animation frame. It is static, so it is shared by every instance of this
     * activity, and it is reset by onResume and startConnectingAnimation.
     */
    public static int animationIndex = 0;
    /**
     * Holds this activity, for the toast and for starting the find-watch screen.
     */
    private Context context;
    
    /**
     * 1 shows the last sync as an absolute date and time; any other value (2 in practice) shows a
     * relative text such as minutes ago. It is toggled by tapping the sync area.
     */
    private int syncTimeFormat;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        
        Log.i(TAG, "----onCreate----");
        super.onCreate(savedInstanceState);
        
        context  = this;
        setContentView(R.layout.activity_watch);
        SettingsSyncManager.getInstance(this);
        preferences = WearableSettings.getInstance(this);

        // The screen always opens in absolute date-and-time mode.
        syncTimeFormat = 1;
        
        // One filter covers the five actions that onReceive handles; any action added here needs
        // its own branch there.
        IntentFilter filter = new IntentFilter(BleStateManager.ACTION_OTA_PROGRESS);

        filter.addAction(BleStateManager.ACTION_OTA_RESULT);
        
        filter.addAction(BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE_SUCCESS);

        filter.addAction(BleStateManager.ACTION_BLE_CONNECT_STATUS);
        
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        
        // The receiver stays registered for the activity's whole lifetime; onDestroy makes the
        // matching unregister call.
        registerReceiver(bluetoothReceiver, filter);
        
        // Shows the unpaired layout first; the message 1 posted in onResume then replaces it with
        // the layout for the real state.
        initViews();
    }
    
    
    //listen to the Ble change.
    private BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
        // Each event that changes what the screen shows posts message 1 rather than calling
        // refreshWatchState directly, so rebuilds queue on the handler in arrival order.
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "BroadcastReceiver:" + intent);
            if (BleStateManager.ACTION_OTA_PROGRESS.equals(action)) {
                // Missing extras read as 0 for the command and 0f for the speed.
                int status = intent.getIntExtra(
                        "extra.ota.command",
                        0);
                float speed = intent.getFloatExtra(
                        "extra.ota.speed", 0f);
                runOnUiThread(new Runnable() {
                    public void run() {
                    }
                });
            } 
            else if (BleStateManager.ACTION_OTA_RESULT.equals(action)) {
                int status = intent.getIntExtra(
                        "extra.ota.command",
                        0);
                runOnUiThread(new Runnable() {
                    public void run() {

                    }
                });
            }
            else if(BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE_SUCCESS.equals(action)){
                // A successful settings profile sync rebuilds the view, which also rereads the
                // battery level, the charging flag and the sync time shown in the paired layout.
                handler.sendEmptyMessage(1);
            }
            else if(BleStateManager.ACTION_BLE_CONNECT_STATUS.equals(action)){
                
                // Any connection status change rebuilds the view; refreshWatchState reads the
                // current BLE state itself rather than anything from the intent.
                handler.sendEmptyMessage(1);
            }
            else if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Reads the adapter's live state instead of the intent extras. STATE_ON only shows
                // a toast, STATE_OFF rebuilds the view, and the transitional states are ignored.
                int state = BluetoothAdapter.getDefaultAdapter().getState();
                if (state == BluetoothAdapter.STATE_ON) {
                    showBluetoothOnToast();
                }
                else if(state == BluetoothAdapter.STATE_OFF){
                    handler.sendEmptyMessage(1);
                }
            }
        }
    };
    
    //handler for update the UI in main thread.
    private Handler handler = new Handler(){

        @Override
        public void handleMessage(Message msg) {
            // 1 rebuilds the layout for the current pairing and connection state, 2 draws the next
            // animation frame, and 3 redraws the sync time text.
            switch (msg.what) {
                case 1:
                    refreshWatchState();
                    break;
                case 2:
                    drawConnectingAnimation();
                    break;
                case 3:
                    updateSyncTime();
                    break;
                    
                default:
                    break;
            }
        }
    };


    @Override
    public void onDestroy() {
        // Pairs with the registerReceiver call in onCreate.
        unregisterReceiver(bluetoothReceiver);
        // Drops pending rebuilds and stops the self-posting animation so nothing is drawn after
        // the activity is gone.
        handler.removeMessages(1);
        handler.removeMessages(2);
        super.onDestroy();
    }
    
    @Override
    public void onPause() {

        // Stops the animation ticks while the screen is hidden. They restart only when a rebuild
        // reaches startConnectingAnimation, which the message 1 from onResume can do.
        handler.removeMessages(2);
        super.onPause();
    }
    
    /**
     * Wires the disconnected layout. Only when the BLE state is 1 and the adapter is off does the
     * reconnect area stay tappable and show a static image; every other combination shows the
     * connecting status with the animation running and the reconnect area disabled.
     */
    private void setupPairedDisconnectedViews() {
        findWatchButton = (ImageButton) findViewById(R.id.find_watch_button);
        findWatchButton.setVisibility(View.GONE);
        watchTitleText = (TextView) findViewById(R.id.watch_title_text);
        watchTitleText.setText(R.string.str_bluetooth_disconnected);
        connectStatusImage = (ImageView) findViewById(R.id.connect_status_image);
        connectStatusImage.setVisibility(View.VISIBLE);
        // The same view id is looked up again into reconnectLayout below, so both fields refer to
        // one view.
        watchReconnectLayout = (RelativeLayout) findViewById(R.id.watch_reconnect_layout);
        deviceSyncArea = (LinearLayout) findViewById(R.id.device_sync_area);
        deviceSyncArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Flips 1 to 2 and any other value back to 1; for example 2 becomes 1 and 1
                // becomes 2.
                if (syncTimeFormat == 1) {
                    syncTimeFormat = 2;
                } else {
                    syncTimeFormat = 1;
                }
                // Redraws through the handler as message 3 instead of calling updateSyncTime
                // directly.
                handler.sendEmptyMessage(3);
            }
        });

        deviceSyncTextView = (TextView) findViewById(R.id.device_sync_text_view);
        reconnectLayout = (RelativeLayout) findViewById(R.id.watch_reconnect_layout); 
        // deviceSyncTextView must be assigned before this call, because updateSyncTime does
        // nothing while the field is null.
        updateSyncTime();

        reconnectActionText = (TextView) findViewById(R.id.reconnect_action_text);
        // State 1 with the adapter off is the only case where the user is offered a manual
        // reconnect.
        if (BleStateManager.getInstance().getBleState() == 1) {
            if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF) {
                reconnectLayout.setEnabled(true);

                reconnectActionText.setText(R.string.add_device_need_bind_bind);
                // Any running animation is stopped so that the static disconnected image set next
                // is not overwritten by the next frame.
                handler.removeMessages(2);
                // Type 2 and type 1 each get their own disconnected image; any other type keeps
                // the image from the layout.
                if(2 == BleStateManager.getInstance().getCurrentWatchType()){
                    connectStatusImage.setImageResource(R.drawable.wave_disconnected_go_watch);
                }
                else if(1 == BleStateManager.getInstance().getCurrentWatchType()){
                    connectStatusImage.setImageResource(R.drawable.wave_disconnected);
                }
                reconnectActionText.setTextColor(getResources()
                        .getColor(R.color.menu_item_normal_text));

                watchReconnectLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The animation starts at once, before Bluetooth has finished turning on;
                        // a later connection status broadcast rebuilds the view.
                        startConnectingAnimation();

                        reconnectActionText
                        .setTextColor(getResources().getColor(
                                R.color.menu_item_normal_text_tip));

                        reconnectActionText.setText(R.string.str_bluetooth_connecting_status);

                        if(watchTitleText!=null){
                            watchTitleText.setText(R.string.str_bluetooth_connecting_status);
                        }

                        // Disabled so that further taps do not run this listener again until a
                        // rebuild wires a new layout.
                        reconnectLayout.setEnabled(false);
                        turnOnBluetooth();
                    }
                });
            } else {
                // State 1 with the adapter not off is shown as connecting, the same as every other
                // BLE state.
                if(watchTitleText!=null){
                    watchTitleText.setText(R.string.str_bluetooth_connecting_status);
                }

                reconnectActionText
                    .setTextColor(getResources().getColor(
                            R.color.menu_item_normal_text_tip));
                startConnectingAnimation();

                reconnectActionText.setText(R.string.str_bluetooth_connecting_status);
                reconnectLayout.setEnabled(false);
            }
        } else {
            if(watchTitleText!=null){
                watchTitleText.setText(R.string.str_bluetooth_connecting_status);
            }

            reconnectActionText
                    .setTextColor(getResources().getColor(
                            R.color.menu_item_normal_text_tip));
            startConnectingAnimation();

            reconnectActionText.setText(R.string.str_bluetooth_connecting_status);
            reconnectLayout.setEnabled(false);
        }

        // In the disconnected layout the device can still be removed, but only after the
        // confirmation dialog.
        watchUnpairedLayout = (RelativeLayout) findViewById(R.id.watch_unpaired_layout);
        watchUnpairedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                showRemoveDeviceDialog();
            }
        });
        
        // The drawer is unlocked and rewired on every rebuild of this layout, because its views
        // come from the freshly attached content.
        drawerLayout = (DrawerLayout)findViewById(R.id.flip_drawer_layout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        new MenuDrawerController(this).setupViews();
    }
    
    /**
     * Wires the paired and connected layout. The watch type from getCurrentWatchType (1 or 2) decides
     * which images, entries and target activities are used. Any other value leaves the defaults
     * from the layout.
     */
    private void setupPairedViews() {
        findWatchButton = (ImageButton) findViewById(R.id.find_watch_button);
        // Hidden first, then set to VISIBLE or INVISIBLE near the end of this method depending on
        // the watch type.
        findWatchButton.setVisibility(View.GONE);
        watchTitleText = (TextView) findViewById(R.id.watch_title_text);
        watchTitleText.setText(R.string.menu_list_watch);


        deviceSyncArea = (LinearLayout) findViewById(R.id.device_sync_area);
        deviceSyncArea.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (syncTimeFormat == 1) {
                    syncTimeFormat = 2;
                } else {
                    syncTimeFormat = 1;
                }
                handler.sendEmptyMessage(3);
            }
        });
        deviceImage = (ImageView) findViewById(R.id.device_image);
        batteryLevelImage = (ImageView) findViewById(R.id.battery_level_img);

        // This local variable shadows the field of the same name; both refer to the instance
        // returned by WearableSettings.getInstance.
        WearableSettings preferences = WearableSettings.getInstance(WatchActivity.this);
        int level = preferences.getBatteryLevel();

        // Only the upper end is clamped: any level above 6 uses the last of the seven drawables,
        // so a level of 9 gives index 6. The stored value is otherwise used directly as an index
        // starting at 0.
        if (level > batteryLevelDrawables.length - 1) {
            level = batteryLevelDrawables.length - 1;
        }
        // Charging uses the charging drawables at the same index and a charging device image;
        // otherwise the plain battery drawable and the paired device image are used.
        if (preferences.isBatteryCharging()) {
            batteryLevelImage.setImageResource(chargingBatteryDrawables[level]);
            if(2 == BleStateManager.getInstance().getCurrentWatchType()){
                deviceImage.setImageResource(R.drawable.watch_charging_go_watch);
            }
            else if(1 == BleStateManager.getInstance().getCurrentWatchType()){
                deviceImage.setImageResource(R.drawable.watch_charging);
            }

        } else {
            batteryLevelImage.setImageResource(batteryLevelDrawables[level]);
            if(2 == BleStateManager.getInstance().getCurrentWatchType()){
                deviceImage.setImageResource(R.drawable.watch_paired_go_watch);
            }
            else if(1 == BleStateManager.getInstance().getCurrentWatchType()){
                deviceImage.setImageResource(R.drawable.watch_paired);
            }

        }
        deviceSyncTextView = (TextView) findViewById(R.id.device_sync_text_view);
        // Draws the sync text in whichever format syncTimeFormat currently holds.
        updateSyncTime();

        watchAlarmLayout = (RelativeLayout) findViewById(R.id.watch_alarm_layout);
        watchAlarmLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent(WatchActivity.this,
                        ClockAlarmActivity.class);
                startActivity(intent);
            }
        });
        
        // The clock entry leads to GoWatchClockActivity and is made visible only for type 2 below.
        watchClockLayout = (RelativeLayout) findViewById(R.id.watch_clock_layout);
        watchClockLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent(WatchActivity.this,
                        GoWatchClockActivity.class);
                startActivity(intent);
            }
        });
        
        watchFaceLayout = (RelativeLayout) findViewById(R.id.watch_face_layout);
        watchFaceLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent(WatchActivity.this,
                        WatchFaceActivity.class);
                startActivity(intent);
            }
        });
        
        watchCommunicationLayout = (RelativeLayout) findViewById(R.id.watch_communication_layout);
        watchCommunicationLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                Intent intent = new Intent(WatchActivity.this,
                        CommunicationActivity.class);
                startActivity(intent);
            }
        });

        watchWallpaperLayout = (RelativeLayout) findViewById(R.id.watch_wallpaper_layout);
        watchWallpaperLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                Intent intent = new Intent(WatchActivity.this,
                        WallpaperActivity.class);
                startActivity(intent);
            }
        });
        
        watchNotificationsLayout = (RelativeLayout) findViewById(R.id.watch_notifications_layout);
        watchNotificationsLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                   // The notifications screen is opened through NotificationsManagerClient rather
                   // than by a direct intent.
                   NotificationsManagerClient.openNotifications(WatchActivity.this);
            }
        });


        watchEmotionLayout = (RelativeLayout) findViewById(R.id.watch_emotion_layout);
        watchEmotionLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {  
                // A user id of -1 leads to CloudLoginActivity instead of the emotion screen; any
                // other id opens EmotionalPulseActivity.
                if(CloudRequest.getUserId()!=-1){
                    Intent intent = new Intent(WatchActivity.this,EmotionalPulseActivity.class);
                    startActivity(intent);
                }
                else{
                    Intent intent = new Intent(WatchActivity.this,CloudLoginActivity.class);
                    startActivity(intent);
                }

            }
        });
        watchSettingsLayout = (RelativeLayout) findViewById(R.id.watch_settings_layout);
        watchSettingsLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View arg0) {
                // Type 2 opens GoWatchSettingsActivity and type 1 opens WatchSettingsActivity; for
                // any other type the tap does nothing.
                if(2 == BleStateManager.getInstance().getCurrentWatchType()){
                    Intent intent = new Intent(WatchActivity.this,
                            GoWatchSettingsActivity.class);
                    startActivity(intent);
                }
                else if(1 == BleStateManager.getInstance().getCurrentWatchType()){
                    Intent intent = new Intent(WatchActivity.this,
                            WatchSettingsActivity.class);
                    startActivity(intent);
                }
            }
        });

        Log.i(TAG, "----BluetoothState.getInstance().getWatchType() = ----" + BleStateManager.getInstance().getCurrentWatchType());
        // Type 2 shows the clock, face, communication and emotion entries and hides alarm and
        // wallpaper; type 1 does the reverse. Any other type keeps the visibility from the layout.
        if(2 == BleStateManager.getInstance().getCurrentWatchType()){
            watchAlarmLayout.setVisibility(View.GONE);
            watchWallpaperLayout.setVisibility(View.GONE);
            watchClockLayout.setVisibility(View.VISIBLE);
            watchFaceLayout.setVisibility(View.VISIBLE);
            watchCommunicationLayout.setVisibility(View.VISIBLE);
            watchEmotionLayout.setVisibility(View.VISIBLE);
        }
        else if(1 == BleStateManager.getInstance().getCurrentWatchType()){
            watchAlarmLayout.setVisibility(View.VISIBLE);
            watchWallpaperLayout.setVisibility(View.VISIBLE);
            watchClockLayout.setVisibility(View.GONE);
            watchFaceLayout.setVisibility(View.GONE);
            watchCommunicationLayout.setVisibility(View.GONE);
            watchEmotionLayout.setVisibility(View.GONE);
        }

       
        // INVISIBLE keeps the button's space in the title bar, while the GONE used in the other
        // layouts removes it.
        if(2 == BleStateManager.getInstance().getCurrentWatchType()){
            findWatchButton.setVisibility(View.VISIBLE);
        }else{
            findWatchButton.setVisibility(View.INVISIBLE);
        }
        drawerLayout = (DrawerLayout)findViewById(R.id.flip_drawer_layout);
        drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        new MenuDrawerController(this).setupViews();
    }
    
    /**
     * Wires the unpaired layout. Whether the drawer can be opened depends on the isGif flag in
     * WearableSettings.
     */
    private void setupUnpairedViews() {
        findWatchButton = (ImageButton) findViewById(R.id.find_watch_button);
        findWatchButton.setVisibility(View.GONE);
        // These two title layouts are assigned only here, and onResume relies on them; initViews
        // reaching this method during onCreate is what makes them non-null by then.
        activityWatchTitleLayout = (RelativeLayout) findViewById(R.id.activity_watch_title);
        tipsWatchTitleLayout = (RelativeLayout)findViewById(R.id.tips_watch_title);
        watchTitleText = (TextView) findViewById (R.id.watch_title_text);
        watchTitleText.setText(R.string.menu_list_watch);
        
        // Tapping the pair area runs startPairing, which checks BLE support and the adapter state
        // first.
        pairWatchArea = (LinearLayout) findViewById(R.id.pair_watch_area);   
        pairWatchArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {               
                startPairing();
            }
        });
        
        drawerLayout = (DrawerLayout)findViewById(R.id.flip_drawer_layout);

        // while isGif() is set the drawer stays locked and the tips title is shown
        if(!WearableSettings.getInstance(this).isGif()){
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            new MenuDrawerController(this).setupViews();
        }
        else{
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            activityWatchTitleLayout.setVisibility(View.GONE);
            tipsWatchTitleLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the tap counter and animation frame and restores the normal title. These fields hold
     * the views from the most recent unpaired setup even when another layout is showing.
     */
    @Override
    protected void onResume() {
        Log.i(TAG, "----onResume()----");
        tapCount = 0;
        animationIndex =0;
        activityWatchTitleLayout.setVisibility(View.VISIBLE);
        tipsWatchTitleLayout.setVisibility(View.GONE);
        super.onResume();
        // Posted after super.onResume, so the rebuild runs from the handler queue once resume has
        // finished.
        handler.sendEmptyMessage(1);
    }
    /**
     * A BLE state of -2 only shows the not-supported message. Otherwise, an adapter that is off
     * needs the user's consent to enable it before the pairing guide opens, and an adapter in any
     * other state opens the guide at once.
     */
    private void startPairing() {
        if (BleStateManager.getInstance().getBleState() == -2) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
            dialogBuilder.setTitle("").setMessage(R.string.string_ble_not_support);
            dialogBuilder.setPositiveButton(android.R.string.ok, null);

            dialogBuilder.create().show();
        } else {
            if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF) {
                AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
                dialogBuilder.setTitle(R.string.str_choose_device_title).setMessage(R.string.str_choose_bt_open_bt);
                dialogBuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // enable() only requests the change; the guide activity starts without
                        // waiting for the adapter to reach STATE_ON.
                        BluetoothAdapter.getDefaultAdapter().enable();
                        startActivity(new Intent(WatchActivity.this, AddDeviceGuidActivity_connect.class));
                        // This screen is finished only when isDeviceFirstBind is false; on a first
                        // bind it stays below the guide.
                        if (!WatchActivity.this.preferences.isDeviceFirstBind()) {
                            WatchActivity.this.finish();
                        }
                    }
                });

                dialogBuilder.setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });

                dialogBuilder.create().show();

            } else {
                startActivity(new Intent(WatchActivity.this, AddDeviceGuidActivity_connect.class));
                // Same rule as the dialog path: the screen is finished only when isDeviceFirstBind
                // is false.
                if (!WearableSettings.getInstance(this).isDeviceFirstBind()) {
                    finish();
                }
            }
        }
    }


    
    
    /**
     *  Inflating the watch views
     */
    private LayoutInflater layoutInflater = null;
    private LinearLayout currentContentView = null;

    private void initViews() {
        // The inflater is stored once and reused by each show*View call.
        layoutInflater = LayoutInflater.from(this);

        mainLayout = (LinearLayout) findViewById(R.id.main_layout);
        
        //default is unpaired view
        showUnpairedView();
    }
    
    private void showUnpairedView() {
        Log.i(TAG, "----showUnpairedView()----");
        // Inflating with mainLayout as root attaches the new layout to mainLayout and returns
        // mainLayout, so the lookup runs over mainLayout's children; removeAllViews then clears
        // them and only the found layout is added back.
        currentContentView = (LinearLayout) layoutInflater.inflate(
                R.layout.watch_unpaired, mainLayout).findViewById(R.id.watch_unpaired_linelayout);
        mainLayout.removeAllViews();
        mainLayout.addView(currentContentView);
        // Setup runs after the layout is attached, because it finds views through the activity,
        // which sees only attached views.
        setupUnpairedViews();
    }
    
    private void showPairedView() {
        Log.i(TAG, "----showPairedView()----");
        currentContentView = (LinearLayout) layoutInflater.inflate(
                R.layout.watch_paired, mainLayout).findViewById(R.id.watch_paired_layout);
        mainLayout.removeAllViews();
        mainLayout.addView(currentContentView);
        setupPairedViews();
    }
    
    private void showPairedDisconnectedView() {
        Log.i(TAG, "----showPairedDisconnectedView()----");
        currentContentView = (LinearLayout) layoutInflater.inflate(
                R.layout.watch_paired_disconnected, mainLayout).findViewById(R.id.watch_paired_disconnected_layout);
        mainLayout.removeAllViews();
        mainLayout.addView(currentContentView);
        setupPairedDisconnectedViews();
    }


    
    /**
     *  Twelve quick taps on the device information view show the device information dialog
     */
    public void showDeviceInformationClick(View v) {
        // A tap more than 500 ms after the previous one starts a new run: the count drops to 0 and
        // then this tap counts as 1. Twelve taps each within 500 ms of the last reach the
        // threshold; for example, taps 400 ms apart reach 12 after 4.4 s. Math.abs also treats a
        // backwards clock jump by its size.
        long thisClickTime = System.currentTimeMillis();
        if (Math.abs(lastClickTime - thisClickTime) > 500) {
            tapCount = 0;
        }
        lastClickTime = thisClickTime;

        tapCount++;
        // Types 1 and 2 show the dialog, while type 4 and every other type show nothing. The count
        // returns to 0 in every case, so another twelve taps are needed.
        if (tapCount >= 12) {
            if (BleStateManager.getInstance().getCurrentWatchType() == 1
                    || BleStateManager.getInstance().getCurrentWatchType() == 2) {
                showDeviceInfoDialog();
            } else if (BleStateManager.getInstance().getCurrentWatchType() == 4) {
            }
            tapCount = 0;
        }
    }

    private void showDeviceInfoDialog() {
        // The dialog is shown only when the shared instance differs from the one recorded last. If
        // getInstance keeps returning the same object, later runs of twelve taps show nothing
        // more.
        DeviceInfoDialog dialog = DeviceInfoDialog.getInstance();
        if (dialog != deviceInfoDialog) {
            dialog.show(this.getFragmentManager(), TAG);
            deviceInfoDialog = dialog;
        }
    }
    private void showRemoveDeviceDialog() {
        // The OK button runs removeDevice; Cancel only closes the dialog.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
        dialogBuilder.setTitle(R.string.str_remove_devices_title).setMessage(
                R.string.str_remove_device_content);
        dialogBuilder.setPositiveButton(android.R.string.ok,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {
                        removeDevice();
                    }

                });

        dialogBuilder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        dialogBuilder.create().show();
    }
    
    /**
     * Broadcasts connect command 6 and then rebuilds the view at once from whatever
     * Tracker.hasAddress reports at that moment. Any later connection status broadcast rebuilds it
     * again.
     */
    private void removeDevice(){
        Intent intent = new Intent(BleStateManager.ACTION_BLE_CONNECT_COMMAND);
        // Command 6 travels in the extra.connect.command extra of the ACTION_BLE_CONNECT_COMMAND
        // broadcast.
        intent.putExtra("extra.connect.command", 6);
        sendBroadcast(intent);
        refreshWatchState();
    }
    
    /**
     * Sync Time
     */
    private void updateSyncTime() {

        Logger.debug(TAG, "----updateSyncTime-()---");
        Logger.debug(TAG, "mSyncTImeFormate = " + syncTimeFormat);
        // Does nothing until a layout with the sync text view has been set up.
        if (null != deviceSyncTextView) {
            // A stored time of 0 or less shows the never text in both formats.
            long time = WearableSettings.getInstance(this).getLastSportSyncTime();
            Log.i("timelog", "time = "+time);
            Log.i("timelog", "time = "+DateTimeUtil.formatDateAndTime(this, time));
            Log.i("timelog", "current time = "+System.currentTimeMillis());
            Log.i("timelog", "current time = "+DateTimeUtil.formatDateAndTime(this, System.currentTimeMillis()));
            if (syncTimeFormat == 1) {
                if (time > 0) {
                    deviceSyncTextView.setText(DateTimeUtil.formatDateAndTime(this, time));
                } else {
                    deviceSyncTextView.setText(R.string.never);
                }
            } else {
                if (time > 0) {
                    // Elapsed milliseconds since the last sync. A sync time later than now gives a
                    // negative difference, which getSyncTimeDisplayText shows as just now.
                    long timeDif = System.currentTimeMillis() - time;
                    String text = getSyncTimeDisplayText(timeDif);
                    deviceSyncTextView.setText(text);
                } else {
                    deviceSyncTextView.setText(R.string.never);
                }

            }
        }
    }

    /**
     * Uses integer division to pick the largest unit that reaches at least 1, with a year counted
     * as 365 days and a month as 30 days. Years are checked first, so 400 days gives 1 year even
     * though it is also 13 months. 45 days gives 1 month, 90 minutes gives 1 hour, and anything
     * under 60 seconds, including a negative difference, gives the just-now text.
     */
    @SuppressWarnings("deprecation")
    private String getSyncTimeDisplayText(long timeDiff) {

        Log.i("timelog", "timeDiffValue = "+timeDiff);
        int year = (int) (timeDiff / (365L * DateUtils.DAY_IN_MILLIS));
        int month = (int) (timeDiff / (30L * DateUtils.DAY_IN_MILLIS));
        int day = (int) (timeDiff / DateUtils.DAY_IN_MILLIS);
        int hours = (int) (timeDiff / DateUtils.HOUR_IN_MILLIS);
        int minutes = (int) (timeDiff / DateUtils.MINUTE_IN_MILLIS);
        int seconds = (int) (timeDiff / 1000);
        Logger.debug(TAG,
                "----getSyncTimeDispalyText-()--- year = " + year + " month = "
                        + month + " day = " + day + " hours = " + hours + " minutes = "
                        + minutes + " sec = " + seconds);
        if (year >= 1) {
            // A value of exactly 1 uses the singular unit string, and larger values use the plural
            // one; each unit below follows the same pattern.
            if (year == 1) {
                return String.valueOf(year) + " "
                        + getResources().getString(R.string.year_units) + " "
                        + getResources().getString(R.string.sync_ago);
            } else {
                return String.valueOf(year) + " "
                        + getResources().getString(R.string.years_units) + " "
                        + getResources().getString(R.string.sync_ago);
            }
        } else {
            if (month >= 1) {
                if (month == 1) {
                    return (String.valueOf(month) + " "
                            + getResources().getString(R.string.month_units) + " " + getResources()
                            .getString(R.string.sync_ago));
                } else {
                    return (String.valueOf(month) + " "
                            + getResources().getString(R.string.months_units) + " " + getResources()
                            .getString(R.string.sync_ago));
                }
            } else {
                if (day >= 1) {
                    if (day == 1) {
                        return (String.valueOf(day) + " "
                                + getResources().getString(R.string.day_units) + " " + getResources()
                                .getString(R.string.sync_ago));
                    } else {
                        return (String.valueOf(day) + " "
                                + getResources().getString(R.string.days_units) +
                                " " + getResources().getString(
                                        R.string.sync_ago));
                    }
                } else {
                    if (hours >= 1) {
                        if (hours == 1) {
                            return String.valueOf(hours)
                                    + " "
                                    + getResources().getString(R.string.hour_units) + " "
                                    + getResources().getString(R.string.sync_ago);
                        } else {
                            return String.valueOf(hours) + " "
                                    + getResources().getString(R.string.hours_units) + " "
                                    + getResources().getString(R.string.sync_ago);
                        }
                    } else {
                        if (minutes >= 1) {
                            if (minutes == 1) {
                                return String.valueOf(minutes) + " "
                                        + getResources().getString(R.string.min_units) + " "
                                        + getResources().getString(R.string.sync_ago);
                            } else {
                                return String.valueOf(minutes) + " "
                                        + getResources().getString(R.string.mins_units)
                                        + " "
                                        + getResources().getString(R.string.sync_ago);
                            }
                        } else {
                            return getResources().getString(R.string.sync_just_now);
                        }
                    }
                }
            }
        }
    }

 // Battery level drawables
    final int[] batteryLevelDrawables = new int[] {
        R.drawable.battery1,
        R.drawable.battery2,
        R.drawable.battery3,
        R.drawable.battery4,
        R.drawable.battery5,
        R.drawable.battery6,
        R.drawable.battery7
    };
    
    // Charging battery level drawables
    final int[] chargingBatteryDrawables = new int[] {
        R.drawable.battery_charging1,
        R.drawable.battery_charging2,
        R.drawable.battery_charging3,
        R.drawable.battery_charging4,
        R.drawable.battery_charging5,
        R.drawable.battery_charging6,
        R.drawable.battery_charging7
    };
    
    /**
     * Cancels any pending animation frame before rebuilding, because the rebuild discards the view
     * the animation was drawing into; the disconnected setup restarts it when needed. A stored
     * address with BLE state 12 shows the paired layout, any other state shows the disconnected
     * layout, and no address shows the unpaired layout.
     */
    private void refreshWatchState() {
        handler.removeMessages(2);
        if (Tracker.hasAddress(getApplicationContext())) {
            Logger.debug(TAG, "----Watch paired---- "
                    + Tracker.getName(getApplicationContext()));
            if (BleStateManager.getInstance().getBleState() == 12) {
                Logger.debug(TAG, "----Ble CONNECT_STATE_CONNECTED----");
                showPairedView();
            }
            else {
                showPairedDisconnectedView();
            }


        } else {
            Logger.debug(TAG, "----Watch unpaired----");
            showUnpairedView();
        }

    }
    
    /**
     * enable() only requests the change. Its completion comes back as ACTION_STATE_CHANGED, and
     * STATE_ON then produces the toast.
     */
    private void turnOnBluetooth() {
        Log.i(TAG, "----turnOnBlueTooth----");
        BluetoothAdapter.getDefaultAdapter().enable();
    }
    
    /**
     * Shown when the adapter reports STATE_ON, whether or not this screen asked for it.
     */
    private void showBluetoothOnToast(){
        Log.i(TAG, "----showToastInfo----");
        Toast.makeText(context,
                context.getString(R.string.str_bluetooth_turned_on),
                Toast.LENGTH_SHORT).show();
    }
    
    @Override
    public void onBackPressed() {
        // On a first bind the welcome move activity is started before the default back handling
        // runs.
        if(WearableSettings.getInstance(this).isDeviceFirstBind()) {
            WelcomeActivity.startMoveActivity(this);
        }
        super.onBackPressed();
    }
    
    /**
     * 32 frames used for type 1; at 50 ms per frame, one loop takes about 1.6 s.
     */
    final int[] connectingGifDrawables = new int[] {
        R.drawable.animation_connecting_android_gif00,
        R.drawable.animation_connecting_android_gif01,
        R.drawable.animation_connecting_android_gif02,
        R.drawable.animation_connecting_android_gif03,
        R.drawable.animation_connecting_android_gif04,
        R.drawable.animation_connecting_android_gif05,
        R.drawable.animation_connecting_android_gif06,
        R.drawable.animation_connecting_android_gif07,
        R.drawable.animation_connecting_android_gif08,
        R.drawable.animation_connecting_android_gif09,
        R.drawable.animation_connecting_android_gif10,
        R.drawable.animation_connecting_android_gif11,
        R.drawable.animation_connecting_android_gif12,
        R.drawable.animation_connecting_android_gif13,
        R.drawable.animation_connecting_android_gif14,
        R.drawable.animation_connecting_android_gif15,
        R.drawable.animation_connecting_android_gif16,
        R.drawable.animation_connecting_android_gif17,
        R.drawable.animation_connecting_android_gif18,
        R.drawable.animation_connecting_android_gif19,
        R.drawable.animation_connecting_android_gif20,
        R.drawable.animation_connecting_android_gif21,
        R.drawable.animation_connecting_android_gif22,
        R.drawable.animation_connecting_android_gif23,
        R.drawable.animation_connecting_android_gif24,
        R.drawable.animation_connecting_android_gif25,
        R.drawable.animation_connecting_android_gif26,
        R.drawable.animation_connecting_android_gif27,
        R.drawable.animation_connecting_android_gif28,
        R.drawable.animation_connecting_android_gif29,
        R.drawable.animation_connecting_android_gif30,
        R.drawable.animation_connecting_android_gif31
    };
    
    /**
     * 29 frames used for type 2, or about 1.45 s per loop at 50 ms per frame.
     */
    final int[] watchConnectingDrawables = new int[] {
        R.drawable.watch_connecting1,
        R.drawable.watch_connecting2,
        R.drawable.watch_connecting3,
        R.drawable.watch_connecting4,
        R.drawable.watch_connecting5,
        R.drawable.watch_connecting6,
        R.drawable.watch_connecting7,
        R.drawable.watch_connecting8,
        R.drawable.watch_connecting9,
        R.drawable.watch_connecting10,
        R.drawable.watch_connecting11,
        R.drawable.watch_connecting12,
        R.drawable.watch_connecting13,
        R.drawable.watch_connecting14,
        R.drawable.watch_connecting15,
        R.drawable.watch_connecting16,
        R.drawable.watch_connecting17,
        R.drawable.watch_connecting18,
        R.drawable.watch_connecting19,
        R.drawable.watch_connecting20,
        R.drawable.watch_connecting21,
        R.drawable.watch_connecting22,
        R.drawable.watch_connecting23,
        R.drawable.watch_connecting24,
        R.drawable.watch_connecting25,
        R.drawable.watch_connecting26,
        R.drawable.watch_connecting27,
        R.drawable.watch_connecting28,
        R.drawable.watch_connecting29
    };
    
    /**
     * Removes any pending frame before drawing, so only one self-posting chain runs at a time;
     * each frame posts exactly one successor.
     */
    private void startConnectingAnimation() {
        Log.i("animationdebug", "---startDrawConnectingAnimation---");
        handler.removeMessages(2);
        animationIndex = 0;
        drawConnectingAnimation();
    }
    
    /**
     * Draws the current frame, advances the index and schedules the next frame in 50 ms. The index
     * wraps to 0 once it passes the end, so for type 1 index 32 becomes 0. A null image view, or a
     * type other than 1 or 2, posts nothing and ends the chain.
     */
    private void drawConnectingAnimation() {
        Log.i("animationdebug", "mAnimationIndex = " + animationIndex);
        if(2 == BleStateManager.getInstance().getCurrentWatchType()){
            if (animationIndex >= watchConnectingDrawables.length) {
                animationIndex = 0;
            }
            if(null != connectStatusImage){
                connectStatusImage.setImageResource(watchConnectingDrawables[animationIndex]);
                animationIndex++;
                handler.sendEmptyMessageDelayed(2, 50);
            }
        }
        else if(1 == BleStateManager.getInstance().getCurrentWatchType()){
            if (animationIndex >= connectingGifDrawables.length) {
                animationIndex = 0;
            }
            if(null != connectStatusImage){
                connectStatusImage.setImageResource(connectingGifDrawables[animationIndex]);
                animationIndex++;
                handler.sendEmptyMessageDelayed(2, 50);
            }
        }
    }
    
    /**
     * Opens FindMyWatchActivity with FLAG_ACTIVITY_NEW_TASK; the find-watch button is visible only
     * in the paired layout for type 2.
     */
    public void onButtonClick(View v){
          if(context!=null){
              Intent intent = new Intent(context,FindMyWatchActivity.class);
              intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
              context.startActivity(intent);
          }
    }
 
}
