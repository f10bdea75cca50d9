/*
 * Runs the cloud-sync settings screen. Two switches store a master flag and a Wi-Fi-only flag in
 * CloudSyncPreferences, and the personal config is uploaded when the user is logged in with a
 * profile. A sync-now button starts a manual sync that runs as a chain of messages on SyncHandler.
 * controlSyncData either finishes at once, asks the band for data and waits for a completion
 * broadcast, or goes straight to the cloud upload, which then advances batch by batch through
 * continue messages. A 60-second timeout message is re-armed at each step and offers a retry if it
 * fires. A receiver keeps the last-sync label current.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.CloudService;
import com.obdarel.wearable.smartband2.cloud.CloudPersonalConfigSync;
import com.obdarel.wearable.smartband2.cloud.CloudSyncDataUtil;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.preference.CloudSyncPreferences;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.ui.view.RoundProgressBar;
import com.obdarel.wearable.smartband2.util.BroadcastActions;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.NetworkUtil;

import java.util.List;

public class CloudSyncDataSettingActivity extends Activity {

    private static final String LOG_TAG = "CloudSyncSettingTag";

    // Handler message codes
    private static final int MSG_SYNC_DATA_FORCE_COMPLETE = 61456;
    private static final int MSG_SYNC_DATA_TIMEOUT = 61457;
    private static final int MSG_SYNC_DATA_COMPLETE = 61680;
    private static final int MSG_SYNC_START_CLOUD = 61697;
    private static final int MSG_CONTINUE_SYNC_DATA = 63744;
    private static final int MSG_CONTROL_SYNC_DATA = 65529;

    /**
     * Static, so it is shared by every instance of this screen and read by other code through
     * isSyncRunning. It is set only on the band or cloud path of controlSyncData and cleared by
     * resetSyncUi.
     */
    private static boolean syncRunning = false;
    /**
     * When this action is received, the label is refreshed from the stored preference, not from
     * anything in the intent.
     */
    public static final String SYNC_LAST_TIME_ACTION =
            BroadcastActions.ACTION_PREFIX + "ACTION_UPDATE_SYNCLASTTIME";
    private Context context;
    private CloudSyncDataUtil syncTask;
    private Handler handler;
    /**
     * isSetCheckChanged is set by onResume just before it checks the master switch in code, so the
     * listener does not count that change as a user click.
     */
    private boolean isSetCheckChanged = false;
    /**
     * Set when the master switch goes off while the auto-sync preference is true. The next time
     * the master switch turns on, the Wi-Fi switch is then forced on instead of restored.
     */
    private boolean isAutoLinkChanged = false;
    private boolean isClickChanged = false;
    /**
     * syncTotal is the item count for the current sync, and syncProgress adds up arg2 from
     * continue messages. resetSyncUi sets both back to 0.
     */
    private int syncTotal = 0;
    private int syncProgress = 0;

    private AlertDialog loginDialog;
    private AlertDialog wifiDialog;
    private AlertDialog failedDialog;
    /**
     * True only while onResume sets the switches. The switch listeners check it so they do not
     * write preferences or upload config for those changes.
     */
    private boolean isResuming = false;
    /**
     * Called from the master switch listener. When turned on, it restores the Wi-Fi switch from
     * the stored Wi-Fi preference, unless a user click or an earlier auto-link off happened. In
     * that case it checks the switch and clears both flags. For example, if the user turns the
     * master switch on by hand, isClickChanged is true, the Wi-Fi switch is checked, and its own
     * listener then stores Wi-Fi-only as true.
     */
    private void applySyncEnabled(Context context, boolean on) {
        final CloudSyncPreferences prefs = CloudSyncPreferences.getInstance(context);
        if (on) {
            wifiOnlySwitch.setVisibility(View.VISIBLE);
            Log.d(LOG_TAG, "mIsAutoLinkChanged = " + isAutoLinkChanged
                    + ", mIsClickChanged = " + isClickChanged);
            if (!isAutoLinkChanged && !isClickChanged) {
                wifiOnlySwitch.setChecked(prefs.isWifiControl());
            } else {
                wifiOnlySwitch.setChecked(on);
                isClickChanged = false;
                isAutoLinkChanged = false;
            }
        } else {
            wifiOnlySwitch.setVisibility(View.INVISIBLE);
            if (prefs.isAutoSyncData()) {
                isAutoLinkChanged = true;
            }
            // Unchecking fires the Wi-Fi listener, which stores false too unless onResume is
            // running.
            wifiOnlySwitch.setChecked(on);
        }

        // Writes and uploads happen only for real user changes, never for the state that onResume
        // restores.
        if (!isResuming) {
            CloudSyncPreferences.getInstance(context).setMasterControl(on);
            uploadPersonalConfigToCloud();
        }
    }

    private void applyWifiOnly(Context context, boolean on) {
        if (!isResuming) {
            CloudSyncPreferences.getInstance(context).setWifiControl(on);
            uploadPersonalConfigToCloud();
        }
    }

    /**
     * Both checks must pass before the upload. Otherwise the change stays in local preferences
     * only.
     */
    private void uploadPersonalConfigToCloud() {
        if (CloudRequest.isLoggedIn() && ProfilePrefs.getInstance(this).isProfileSet()) {
            CloudPersonalConfigSync.sendPersonalConfigToCloud(this);
        }
    }

    private void saveSyncTime(Context context, long time) {
        CloudSyncPreferences.getInstance(context).setLastSyncTime(time);
    }

    private long loadSyncTime(Context context) {
        return CloudSyncPreferences.getInstance(context).getLastSyncTime();
    }

    private ImageButton backButton;
    private TextView frequencyView;
    private Switch wifiOnlySwitch;
    private Switch masterSwitch;
    private LinearLayout manualLayout;
    private LinearLayout syncTimeLayout;
    private TextView syncTimeView;
    private Button syncNowButton;
    private RoundProgressBar progressBar;

    /**
     * Created in onCreate, so messages are handled on that thread in posting order. Any exception
     * in a case is caught and logged, so a single message cannot crash the screen.
     */
    class SyncHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            Log.d(LOG_TAG, "handleMessage what: " + msg.what);
            try {
                switch (msg.what) {
                    case MSG_CONTROL_SYNC_DATA:
                        controlSyncData(context);
                        break;
                    case MSG_CONTINUE_SYNC_DATA:
                        // Only a positive batch size moves the bar forward. Zero or a negative
                        // value is ignored and the pending timeout stays armed. For example, with
                        // a total of 30 and two messages whose arg2 is 10, progress reaches 20.
                        if (msg.arg2 > 0) {
                            syncProgress += msg.arg2;
                            continueSyncData(context);
                        }
                        break;
                    // The timeout fired before the next step arrived, so the UI is reset and the
                    // retry dialog is shown.
                    case MSG_SYNC_DATA_TIMEOUT:
                        resetSyncUi();
                        showFailedDialog(context);
                        break;
                    case MSG_SYNC_DATA_COMPLETE:
                        resetSyncUi();
                        // The completion time is taken now, then stored and shown. This is what
                        // onCreate and the SYNC_LAST_TIME_ACTION receiver later read back.
                        long syncLastTime = System.currentTimeMillis();
                        saveSyncTime(context, syncLastTime);
                        syncTimeLayout.setVisibility(View.VISIBLE);
                        syncTimeView.setText(formatSyncTime(syncLastTime));
                        break;
                    case MSG_SYNC_START_CLOUD:
                        // Acts once per manual sync. controlSyncData sets the START state and this
                        // branch moves it to END, so a repeated completion broadcast is only
                        // logged. The total is counted again because band data may have arrived
                        // since controlSyncData first counted it.
                        if (mSyncState == STATE_SYNC_START) {
                            handler.removeMessages(MSG_SYNC_DATA_TIMEOUT);
                            syncTotal = syncTask.getTotalSyncDataItems(context, false);
                            if (syncTotal > 0) {
                                progressBar.setMax(syncTotal);
                                // This timeout covers the first cloud batch. continueSyncData
                                // re-arms it for each later batch.
                                handler.sendEmptyMessageDelayed(
                                        MSG_SYNC_DATA_TIMEOUT, 60 * 1000);
                                syncTask.syncDataTcloud(handler, context);
                            } else {
                                // Nothing is left to upload, so a full bar is shown for one second
                                // before completion.
                                progressBar.setVisibility(View.VISIBLE);
                                manualLayout.setVisibility(View.INVISIBLE);
                                progressBar.setMax(100);
                                progressBar.setProgress(100);
                                handler.sendEmptyMessageDelayed(
                                        MSG_SYNC_DATA_COMPLETE, 1000);
                            }
                            mSyncState = STATE_SYNC_END;
                        } else {
                            Logger.debug(LOG_TAG, "mSyncState = " + mSyncState);
                        }
                        break;
                    case MSG_SYNC_DATA_FORCE_COMPLETE:
                        resetSyncUi();
                        break;
                    default:
                        break;
                }
                super.handleMessage(msg);
            } catch (Exception e) {
                Logger.e(LOG_TAG, "handleMessage Exception ", e);
            }
        }
    }

    /**
     * Cancels any pending timeout and force-complete messages, so a stale timer cannot show the
     * failure dialog after the sync has ended. It also hides the bar and shows the manual controls
     * again.
     */
    private void resetSyncUi() {
        handler.removeMessages(MSG_SYNC_DATA_TIMEOUT);
        handler.removeMessages(MSG_SYNC_DATA_FORCE_COMPLETE);
        progressBar.setVisibility(View.INVISIBLE);
        manualLayout.setVisibility(View.VISIBLE);
        syncRunning = false;
        syncTotal = 0;
        syncProgress = 0;
    }

    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SYNC_LAST_TIME_ACTION.equals(action)) {
                Logger.debug(LOG_TAG, "action = " + action);
                // Guards against the views not being set yet.
                if (syncTimeView != null) {
                    syncTimeLayout.setVisibility(View.VISIBLE);
                    syncTimeView.setText(formatSyncTime(loadSyncTime(CloudSyncDataSettingActivity.this.context)));
                }
            } else if (BroadcastActions.SYNC_DATA_COMPLETE_ACTION.equals(action)) {
                Logger.debug(LOG_TAG, "action = " + action);
                // syncTask is only created by controlSyncData, so a band completion broadcast that
                // arrives before any manual sync is ignored.
                if (handler != null && syncTask != null) {
                    handler.sendEmptyMessage(MSG_SYNC_START_CLOUD);
                }
            }
        }
    };

    /**
     * mSyncState starts at 0 (idle) and also returns to 0 in onCreate. Only START lets
     * MSG_SYNC_START_CLOUD run the upload.
     */
    private static final int STATE_SYNC_START = 1;
    private static final int STATE_SYNC_END = 2;
    private int mSyncState = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(LOG_TAG, "onCreate");
        setContentView(R.layout.activity_sync_data_tcloud_setting);
        // The context field is this activity. onDestroy sets it to null, so later messages reach
        // the context-checked methods with null and they return early.
        context = this;

        handler = new SyncHandler();
        mSyncState = 0;
        frequencyView = (TextView) findViewById(R.id.sync_data_frequency);
        // The frequency label is filled with the number 15.
        frequencyView.setText(getResources().getString(
                R.string.string_synchronization_every, Integer.valueOf(15)));
        backButton = (ImageButton) findViewById(R.id.sync_data_setting_back);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                finish();
            }
        });
        masterSwitch = (Switch) findViewById(R.id.master_control_switch);
        masterSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.d(LOG_TAG, "setOnCheckedChangeListener mIsSetCheckChanged = " + isSetCheckChanged);
                // A change made by onResume clears the flag without marking a click. Any other
                // change counts as a user click.
                if (!isSetCheckChanged) {
                    isClickChanged = true;
                }
                isSetCheckChanged = false;
                applySyncEnabled(context, isChecked);
            }
        });
        wifiOnlySwitch = (Switch) findViewById(R.id.sync_data_wifi_only_switch);
        wifiOnlySwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                applyWifiOnly(context, isChecked);
            }
        });
        manualLayout = (LinearLayout) findViewById(R.id.sync_data_manual_layout);
        syncTimeLayout = (LinearLayout) findViewById(R.id.sync_time_label);
        syncTimeView = (TextView) findViewById(R.id.sync_time);
        syncNowButton = (Button) findViewById(R.id.sync_now);
        syncNowButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The checks run in order: login first, then any network, then Wi-Fi. On a
                // non-Wi-Fi connection the user must confirm in a dialog, whose positive button
                // posts MSG_CONTROL_SYNC_DATA.
                if(CloudRequest.isLoggedIn()) {
                    if (NetworkUtil.isNetworkConnected(context)) {
                        if (NetworkUtil.isWifiConnected(context)) {
                            controlSyncData(context);
                        } else {
                            showWifiDialog(context);
                        }
                    } else {
                        Toast.makeText(context, context.getString(R.string.str_network_no_connection),
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    showLoginDialog(context);
                }
            }
        });
        progressBar = (RoundProgressBar) findViewById(R.id.round_progress_bar);
        progressBar.setVisibility(View.INVISIBLE);
        // The label stays hidden when no positive sync time has been stored.
        long syncLastTime = loadSyncTime(context);
        if (syncLastTime > 0) {
            syncTimeLayout.setVisibility(View.VISIBLE);
            syncTimeView.setText(formatSyncTime(syncLastTime));
        } else {
            syncTimeLayout.setVisibility(View.INVISIBLE);
            syncTimeView.setText("");
        }
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SYNC_LAST_TIME_ACTION);
        intentFilter.addAction(BroadcastActions.SYNC_DATA_COMPLETE_ACTION);
        // Registered here and unregistered in onDestroy, so the receiver lives as long as the
        // activity.
        registerReceiver(mReceiver, intentFilter);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mReceiver);
        if (failedDialog != null) {
            failedDialog.cancel();
        }
        if (wifiDialog != null) {
            wifiDialog.cancel();
        }
        if (loginDialog != null) {
            loginDialog.cancel();
        }
        failedDialog = null;
        wifiDialog = null;
        loginDialog = null;
        // Dialogs are cancelled and dropped so they are not kept past the activity's life.
        context = null;
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Log.d(LOG_TAG, "onResume");
        // The Wi-Fi switch is set from the auto-sync preference. Because isResuming is true, the
        // listeners fired here store nothing.
        isResuming = true;
        CloudSyncPreferences prefs = CloudSyncPreferences.getInstance(this);
        boolean isAutoSyncData = prefs.isAutoSyncData();
        wifiOnlySwitch.setChecked(isAutoSyncData);

        boolean isMasterEnabled = prefs.isMasterControl();
        if (isMasterEnabled) {
            // setChecked fires the listener only when the value changes. If the master switch is
            // already on, the flag stays set until the next listener call clears it.
            isSetCheckChanged = true;
        } else {
            // Hidden here because applySyncEnabled is not called when the master switch is already
            // unchecked.
            wifiOnlySwitch.setVisibility(View.INVISIBLE);
        }
        masterSwitch.setChecked(isMasterEnabled);
        isResuming = false;
        super.onResume();
    }

    /**
     * The dialog is built once and reused. The negative button only dismisses it. Nothing is shown
     * unless this activity is at the top of its task.
     */
    private void showLoginDialog(final Context context) {
        if (context != null && isActivityRunning(context)) {
            if (loginDialog == null) {
                loginDialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.str_login_for_sync)
                        .setPositiveButton(R.string.menu_str_login, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                startLoginActivity(context);
                            }
                        })
                        .setNegativeButton(R.string.str_sync_later, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                        .create();
            }
            if (loginDialog != null) {
                loginDialog.show();
            }
        }
    }

    private void showWifiDialog(final Context context) {
        if (context != null && isActivityRunning(context)) {
            if (wifiDialog == null) {
                wifiDialog = new AlertDialog.Builder(context)
                        .setTitle(R.string.str_sync_without_wifi)
                        .setMessage(R.string.str_sync_data_without_wifi_notice)
                        .setPositiveButton(R.string.str_button_now,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        handler.sendEmptyMessage(MSG_CONTROL_SYNC_DATA);
                                    }
                                })
                                .setNegativeButton(R.string.str_sync_later, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                         .create();
            }

            // The isShowing check keeps repeated clicks from stacking the same dialog.
            if (wifiDialog != null && !wifiDialog.isShowing()) {
                wifiDialog.show();
            }
        }
    }

    /**
     * Shown after a timeout. Try again re-runs the full controlSyncData decision through the
     * handler.
     */
    private void showFailedDialog(final Context context) {
        if (context != null && isActivityRunning(context)) {
            if (failedDialog == null) {
                failedDialog = new AlertDialog.Builder(context)
                        .setMessage(R.string.str_sync_data_failed_notice)
                        .setPositiveButton(R.string.str_try_again,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        handler.sendEmptyMessage(MSG_CONTROL_SYNC_DATA);
                                    }
                                })
                                .setNegativeButton(R.string.str_sync_later, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                         .create();
            }

            if (failedDialog != null && !failedDialog.isShowing()) {
                failedDialog.show();
            }
        }
    }

    /**
     * Starts a manual sync with a new CloudSyncDataUtil and a fresh item count. It then picks one
     * of three paths: finish at once, start the cloud upload directly, or request band data and
     * wait for its completion broadcast.
     */
    private void controlSyncData(Context context) {
        if (context != null && isActivityRunning(context)) {
            Logger.debug(LOG_TAG, "controlSyncData");
            if (syncTask != null) {
                syncTask = null;
            }
            syncTask = new CloudSyncDataUtil();
            syncTotal = syncTask.getTotalSyncDataItems(CloudSyncDataSettingActivity.this.context, false);
            handler.removeMessages(MSG_SYNC_DATA_TIMEOUT);
            // The band counts as connected only when the BLE state equals 12.
            boolean isBandConnected = BleStateManager.getInstance().getBleState() == 12;
            Logger.debug(LOG_TAG, "bleState = " + isBandConnected + " CloudService.getCloudAutoSyncDataFlag() = "
                    + CloudService.getCloudAutoSyncDataFlag());
            // Because && binds tighter than ||, this reads (no band and nothing to sync) or
            // auto-sync active. For example, with no band, 5 items and auto-sync off, the else
            // branch starts the cloud upload at once.
            if (!isBandConnected && syncTotal <= 0 || CloudService.getCloudAutoSyncDataFlag()) {
                // While auto-sync is running with pending items, only a toast is shown and the UI
                // is left unchanged.
                if (syncTotal > 0 && CloudService.getCloudAutoSyncDataFlag()) {
                    Toast.makeText(this.context, this.context.getString(R.string.str_auto_sync_run),
                            Toast.LENGTH_SHORT).show();
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    manualLayout.setVisibility(View.INVISIBLE);
                    progressBar.setMax(100);
                    progressBar.setProgress(100);
                    handler.sendEmptyMessageDelayed(MSG_SYNC_DATA_COMPLETE, 1000);
                }
            } else {
                // From here until resetSyncUi, isSyncRunning reports true.
                syncRunning = true;
                progressBar.setVisibility(View.VISIBLE);
                manualLayout.setVisibility(View.INVISIBLE);
                progressBar.setMax(syncTotal);
                progressBar.setProgress(syncProgress);
                mSyncState = STATE_SYNC_START;
                if (!isBandConnected) {
                    handler.sendEmptyMessage(MSG_SYNC_START_CLOUD);
                } else {
                    // Asks for band data by broadcast and waits up to 60 seconds for
                    // SYNC_DATA_COMPLETE_ACTION. The receiver then posts MSG_SYNC_START_CLOUD.
                    sendBroadcast(new Intent(BroadcastActions.GET_DATA_AT_ONCE_ACTION));
                    handler.sendEmptyMessageDelayed(MSG_SYNC_DATA_TIMEOUT, 60*1000);
                }
            }
        }
    }

    /**
     * Runs after each uploaded batch. It updates the bar, then either uploads the next batch with
     * a fresh 60-second timeout or schedules completion one second later.
     */
    private void continueSyncData(Context context) {
        if (context != null && isActivityRunning(context)) {
            Log.d(LOG_TAG, "ContinueSyncData");
            handler.removeMessages(MSG_SYNC_DATA_TIMEOUT);
            progressBar.setProgress(syncProgress);
            if (syncTask.isHaveDataToSyncToCloud()) {
                syncTask.syncDataTcloud(handler, context);
                handler.sendEmptyMessageDelayed(MSG_SYNC_DATA_TIMEOUT, 60 * 1000);
            } else {
                handler.sendEmptyMessageDelayed(MSG_SYNC_DATA_COMPLETE, 1000);
            }
        }
    }

    public static boolean isSyncRunning() {
        return syncRunning;
    }

    private String formatSyncTime(long time) {
        return DateTimeUtil.formatDateSetting(this, time);
    }

    /**
     * Returns true only when the top activity of the first task returned by getRunningTasks has
     * the same class name as the given context. Sync steps and dialogs are therefore skipped while
     * another screen is in front.
     */
    public static boolean isActivityRunning(Context context) {
        Log.d(LOG_TAG, "isClsRunning");
        if (context != null) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningTaskInfo> tasks = activityManager.getRunningTasks(1);
            if (tasks.isEmpty()) {
                return false;
            }
            ActivityManager.RunningTaskInfo runningTaskInfo = tasks.get(0);
            ComponentName componentInfo = runningTaskInfo.topActivity;
            Log.d(LOG_TAG, "isClsRunning " + componentInfo.getClassName());

            if (componentInfo != null && componentInfo.getClassName().equals(context.getClass().getName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens the login screen with no transition animation. It is reached from the login dialog's
     * positive button.
     */
    private void startLoginActivity(Context context) {
        Intent intent = new Intent(context, CloudLoginActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
    }

}
