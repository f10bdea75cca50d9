/*
 * Runs the profile screen, which offers a user icon and nickname, rows that open other screens,
 * the app version with an update check, download and install flow, and a logout flow that can
 * first upload local data to the cloud. Receivers, worker threads, dialog buttons and cloud calls
 * all move the work forward by posting integer codes through sendMessage or sendDelayedMessage,
 * and MessageHandler.handleMessage runs the next step on the main thread. A connectivity broadcast
 * with a usable network leads to a background update check, and a positive result shows the update
 * button. Logout goes from confirmLogout to message 61691 and then controlSyncData, which picks a
 * confirm dialog, an immediate sync or a profile snapshot. Sync-complete broadcasts, 60-second
 * timeouts and a token revoke followed by a logout 15 seconds later finish the flow. onDestroy
 * sets mHandler to null, and any message posted after that is logged and dropped.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.achievement.AchievementActivity;
import com.obdarel.wearable.smartband2.cloud.CloudService;
import com.obdarel.wearable.smartband2.cloud.CloudLoginState;
import com.obdarel.wearable.smartband2.cloud.CloudPersonalConfigSync;
import com.obdarel.wearable.smartband2.cloud.CloudProfileRequest;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.cloud.CloudSyncDataUtil;
import com.obdarel.wearable.smartband2.googleFit.GoogleAccountStore;
import com.obdarel.wearable.smartband2.ota.ApkOtaManager;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.ui.menu.MenuDrawerController;
import com.obdarel.wearable.smartband2.util.BroadcastActions;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.NetworkUtil;
import com.obdarel.wearable.smartband2.util.VersionUtil;

import java.io.File;

public class MeActivity extends Activity {
    private Button versionUpdateButton;
    private DisplayMetrics displayMetrics;
    private TextView onetouchFitText;
    private TextView versionText;
    /**
     * Written by the worker thread in checkForUpdate and read on the main thread by the update
     * button's listener; it stays null until the first check returns.
     */
    private Boolean updateChecked;
    /**
     * Registered for two actions in onCreate and unregistered once in onDestroy.
     */
    private ConnectivityReceiver connectivityReceiver;
    private static final String TAG = "MeActivityTag";
    /**
     * Holds the same object as this and is set in onCreate, so that anonymous listeners and worker
     * threads have a Context to pass to dialogs and singletons.
     */
    private Activity activity;
    /**
     * For log out button.
     */
    private RelativeLayout logOutLayout;
    private ImageView userIcon;
    private TextView nicknameText;
    /**
     * clickCount and lastClickTime track the hidden run of taps on the version row that opens the
     * test-mode dialog.
     */
    private int clickCount = 0;
    private long lastClickTime = 0l;
    /*********** cloud *********/
    private ProgressDialog syncProgressDialog;
    /**
     * Shown by startSnapshot and dismissed only by handler messages 63490, 65424 or 61568.
     */
    private ProgressDialog snapshotDialog;
    /**
     * Set by controlSyncData or syncDataBeforeLogout. The receiver posts 61692 only while it is
     * non-null, and continueSyncData and message 61692 call it without a null check.
     */
    private CloudSyncDataUtil syncTask;
    /**
     * Static and assigned in onCreate from the GoogleAccountStore singleton; handler message 61691
     * passes it to clearFitState.
     */
    private static GoogleAccountStore fitManager;

    private final int stateOne = 1;

    /**
     * Starts at 0. syncDataBeforeLogout sets stateOne, and the first 61692 handled in that state
     * moves it to stateTwo, so later sync-complete broadcasts are only logged.
     */
    private int syncState = 0;
    private final int stateTwo = 2;

    private RelativeLayout accountLayout;
    private RelativeLayout goalsLayout;
    private RelativeLayout achievementLayout;
    private RelativeLayout synchronizationLayout;
    private RelativeLayout rateLayout;
    private RelativeLayout onetouchFitLayout;
    private RelativeLayout helpLayout;

    /**
     * One instance listens for both actions; each registerAction call registers it with its own
     * single-action filter.
     */
    class ConnectivityReceiver extends BroadcastReceiver {
        private Context context;

        public ConnectivityReceiver(Context context) {
            this.context = context;
        }

        public void registerAction(String action) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(action);
            context.registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent) {

            // get action
            final String action = intent.getAction();
            Logger.debug(TAG, "action = " + action);

            // Every connectivity change that leaves an available network posts message 2, and that
            // message starts a new update check.
            if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                ConnectivityManager conn = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = conn.getActiveNetworkInfo();
                if (networkInfo != null && networkInfo.isAvailable()) {
                    sendMessage(2);
                }
            } else if (BroadcastActions.SYNC_DATA_COMPLETE_ACTION.equals(action)) {
                // A sync-complete broadcast matters only once a logout sync has created syncTask;
                // the handler then checks syncState before acting on it.
                if (mHandler != null && syncTask != null) {
                    sendMessage(61692);
                }
            }
        }
    }

    /**
     * Null before onCreate and after onDestroy; every send and remove helper checks it, so posts
     * made at those times are dropped.
     */
    private Handler mHandler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_me);

        // Must exist before the receiver is registered below, or sendMessage would drop any
        // broadcast that arrives right away.
        mHandler = new MessageHandler();

        displayMetrics = new DisplayMetrics();

        // The display width is read once here; messages 1 and 3 later use it to size versionText.
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

        activity = this;

        initViews();

        connectivityReceiver = new ConnectivityReceiver(this);
        connectivityReceiver.registerAction(ConnectivityManager.CONNECTIVITY_ACTION);
        connectivityReceiver.registerAction(BroadcastActions.SYNC_DATA_COMPLETE_ACTION);

        syncState = 0;
        fitManager = GoogleAccountStore.getInstance(this);
    }

    /**
     * The update check runs on a worker thread. Its result is stored in updateChecked, which the update
     * button reads later on the main thread.
     */
    private void checkForUpdate() {
        // checkUpdate runs off the main thread, and no view is touched here; the result reaches
        // the UI only through message 1.
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    updateChecked = ApkOtaManager.getInstance(MeActivity.this).checkUpdate();
                    // Unboxes updateChecked. The button is shown when an update was found and the
                    // update state is 0 or higher, the values that getUpdateMessage maps to an
                    // update or a local APK.
                    if (updateChecked && ApkOtaManager.getInstance(activity).getUpdateState() >= 0) {
                        sendMessage(1);
                    }
                } catch (Exception e) {
                    // On an exception no message is posted, so the update button stays in whatever
                    // state it had.
                    Logger.error(TAG, "", e);
                }
            }
        });
        thread.start();
    }

    /**
     * Initialize the views in Me menu .
     */
    private void initViews() {
        /*
         * User profile information.
         */
        userIcon = (ImageView) findViewById(R.id.me_user_icon_image);
        // The icon opens PersonalInfoActivity whether or not the user is logged in; the nickname
        // below sends a logged-out user to the login screen instead.
        userIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MeActivity.this, PersonalInfoActivity.class);
                startActivity(intent);
            }

        });
        nicknameText = (TextView) findViewById(R.id.me_user_nickname_text);
        nicknameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CloudRequest.isLoggedIn()) {
                    Intent intent = new Intent(MeActivity.this, PersonalInfoActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(MeActivity.this, CloudLoginActivity.class);
                    startActivity(intent);
                }
            }
        });
        /* my account */
        accountLayout = (RelativeLayout) findViewById(R.id.my_account_layout);
        accountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (CloudRequest.isLoggedIn()) {
                    Intent intent = new Intent(MeActivity.this, CloudAccountActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(MeActivity.this, CloudLoginActivity.class);
                    startActivity(intent);
                }
            }
        });

        goalsLayout = (RelativeLayout) findViewById(R.id.my_goals_layout);
        goalsLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MeActivity.this, NewGoalsActivity.class);
                // Opens the goals screen with the steps goal type passed by name under the
                // "summary_type_tag" extra.
                intent.putExtra("summary_type_tag",
                        NewGoalsSetActivity.GoalType.STEPS.name());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        });

        achievementLayout = (RelativeLayout) findViewById(R.id.my_achievement_layout);
        achievementLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MeActivity.this, AchievementActivity.class);
                startActivity(intent);
            }
        });

        synchronizationLayout = (RelativeLayout) findViewById(R.id.synchronization_layout);
        synchronizationLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MeActivity.this, CloudSyncDataSettingActivity.class);
                // Opens the sync settings screen without a transition animation.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
            }
        });

        rateLayout = (RelativeLayout) findViewById(R.id.rate_onetouch_fit_layout);
        rateLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=com.obdarel.wearable.smartband2");
                // Opens the app's store listing in whatever app handles ACTION_VIEW for that
                // address.
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });

        onetouchFitLayout = (RelativeLayout) findViewById(R.id.onetouch_fit_layout);
        onetouchFitLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "Version textview click");
                // The first tap of a run records the time and sets the count to 1.
                if (lastClickTime == 0l) {
                    lastClickTime = System.currentTimeMillis();
                    clickCount = 1;
                } else {
                    Log.d(TAG, "Version textview continuous click mLotteryClickCount = " + clickCount);
                    // A tap within 1000 ms of the previous one extends the run. A longer gap sets
                    // lastClickTime to 0, so the following tap starts a new run at 1.
                    if (System.currentTimeMillis() - lastClickTime <= 1000) {
                        lastClickTime = System.currentTimeMillis();
                        clickCount++;
                    } else {
                        lastClickTime = 0l;
                    }
                    // Example: ten taps 500 ms apart give counts 1 through 10, and the tenth tap
                    // opens the dialog. The count then drops to 0 while lastClickTime is kept.
                    if (clickCount >= 10) {
                        Log.d(TAG, "Version textview continuous 10s click");
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setTitle("Test mode");
                        builder.setPositiveButton("Go to debug activity",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int i) {
                                    Intent intent = new Intent(MeActivity.this,
                                            DebugLogActivity.class);
                                    startActivity(intent);
                                }
                            });
                        AlertDialog alertDailog = builder.create();
                        // The dialog closes only through its button or the back key.
                        alertDailog.setCanceledOnTouchOutside(false);
                        alertDailog.show();
                        clickCount = 0;
                    }
                }
            }
        });

        onetouchFitText = (TextView) findViewById(R.id.onetouch_fit_text);

        versionText = (TextView) findViewById(R.id.onetouch_fit_version_text);

        // The version name of the installed APK, prefixed with "V".
        versionText.setText("V" + VersionUtil.getApkVersionName(this));

        versionUpdateButton = (Button) findViewById(R.id.version_update_key);
        versionUpdateButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // With no network, only a toast is shown and updateChecked is not read.
                if (!NetworkUtil.isNetworkConnected(activity)) {
                    Toast.makeText(activity, R.string.download_network_not_available,
                        Toast.LENGTH_SHORT).show();
                } else {
                    // The update dialog opens only after a check has stored a result in updateChecked.
                    if (updateChecked) {
                        showUpdateDialog();
                    }
                }

            }
        });

        helpLayout = (RelativeLayout) findViewById(R.id.help_layout);
        helpLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MeActivity.this, HelpOptionsActivity.class);
                startActivity(intent);
            }
        });

        logOutLayout = (RelativeLayout) findViewById(R.id.log_out_layout);
        logOutLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d(TAG, "click quit");
                confirmLogout();
            }
        });

        // Sets up the side menu shared with other screens from this activity's views.
        MenuDrawerController menuDrawerController = new MenuDrawerController(this);
        menuDrawerController.setupViews();

    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back cancels any pending OTA request after the activity starts finishing.
        ApkOtaManager.getInstance(this).cancelRequest();
    }

    /**
     * Warn the user about downloading without wifi.
     */
    public void showDownloadWithoutWifiDialog() {
        // Shown by startUpdateDownload when Wi-Fi is not connected. Confirming follows the same
        // steps as the Wi-Fi path, and "later" does nothing.
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.str_download_without_wifi)
                .setMessage(R.string.str_download_without_wifi_content)
                .setPositiveButton(R.string.str_apk_update,
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Message 3 hides the update button and widens the version text before the
                        // download starts on its own thread.
                        sendMessage(3);
                        Thread thread = new Thread(new Runnable() {

                            @Override
                            public void run() {
                                ApkOtaManager.getInstance(activity).startDownload();
                            }
                        });
                        thread.start();
                    }
                }).setNegativeButton(R.string.str_sync_later,
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
        alertDialog.show();
    }

    private void installApk() {
        // Passes the downloaded APK file to the system installer as a file URI with the APK MIME
        // type. It is called from the worker thread in showUpdateDialog.
        File apkFile = ApkOtaManager.getInstance(this).getApkFile();
        Intent intent = new Intent();
        intent.setAction(android.content.Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android.package-archive");
        startActivity(intent);
    }

    private void startUpdateDownload() {
        // On Wi-Fi the download starts at once; any other connection first shows the confirmation
        // dialog.
        if (NetworkUtil.isWifiConnected(activity)) {
            sendMessage(3);
            Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    ApkOtaManager.getInstance(activity).startDownload();
                }
            });
            thread.start();
        } else {
            showDownloadWithoutWifiDialog();
        }
    }

    /**
     * The OK button reads the update state again on a worker thread. When a download is needed it
     * posts 61455 rather than calling startUpdateDownload directly, because that method may open a
     * dialog and must run on the main thread.
     */
    private void showUpdateDialog() {
        String message = getUpdateMessage();
        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                .setTitle(getResources().getString(R.string.version_update_msg_title))
                .setMessage(message).setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                    @Override

                    public void onClick(DialogInterface dialog, int which) {

                        Thread thread = new Thread(new Runnable() {

                            @Override
                            public void run() {
                                int updateState;
                                updateState = ApkOtaManager.getInstance(activity).getUpdateState();
                                Logger.info(TAG, "para:" + updateState);
                                // Example: state 1 posts 61455, which leads to
                                // startUpdateDownload; state 0 installs the APK already on disk;
                                // -1 does nothing.
                                if (updateState > 0) {
                                    sendMessage(61455);
                                } else if (updateState == 0) {
                                    installApk();
                                }
                            }
                        });
                        thread.start();
                    }
                }).setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }).create();
        alertDialog.show();
    }

    /**
     * Judge the current version information.
     */
    private String getUpdateMessage() {
        String message;
        // State 1 selects the update-available text and 0 the local-new-version text. Both -1 and
        // any other value select the already-newest text.
        switch (ApkOtaManager.getInstance(activity).getUpdateState()) {
            case 1:
                message = getResources().getString(R.string.version_messsage);
                break;
            case -1:
                message = getResources().getString(R.string.apk_versoin_already_newest);
                break;
            case 0:
                message = getResources().getString(R.string.apk_new_version_exist_onlocal);
                break;
            default:
                message = getResources().getString(R.string.apk_versoin_already_newest);
                break;
        }
        return message;
    }

    /**
     * Refresh user profile information.
     */
    private void refreshUserInfo() {
        // Update user icon.
        if (userIcon != null) {
            // The icon file sits in the app's private files directory. decodeFile returns null
            // when the file is missing or cannot be decoded, and the default picture is used then.
            Bitmap bitmap = BitmapFactory.decodeFile(getFilesDir() + File.separator + CloudLoginState.getIconFileName());
            if (bitmap != null) {
                userIcon.setImageBitmap(bitmap);
            } else {
                userIcon.setImageResource(R.drawable.user_pic);
            }
        }

        // Update user name.
        if (nicknameText != null) {
            // The stored profile name, or the visitor string when no name is stored.
            nicknameText.setText(ProfilePrefs.getInstance(this).getName(
                    getResources().getString(R.string.str_username_vistor)));
        }
    }

    /**
     * Set visibility for log out button.
     */
    private void updateLogoutVisibility() {
        if (logOutLayout != null) {
            // Logout is offered only while logged in; onResume and refreshViews call this again
            // after the state changes.
            if (CloudRequest.isLoggedIn()) {
                logOutLayout.setVisibility(View.VISIBLE);
            } else {
                logOutLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Change user name state showing or load UI according to login state.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the screen, so name, icon and login changes made in other
        // activities show up.
        refreshUserInfo();
        updateLogoutVisibility();
    }

    @Override
    protected void onDestroy() {
        try {
            // Nulling mHandler after unregistering makes later sendMessage calls from threads or
            // dialogs log a warning instead of posting.
            unregisterReceiver(connectivityReceiver);
            mHandler = null;
        } catch (Exception e) {
            Logger.exception(TAG, "", e);
        }
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    public void confirmLogout() {
        Log.d(TAG, "ConfirmLogout");
        // Each dialog step of the logout flow first checks
        // CloudSyncDataSettingActivity.isActivityRunning, and nothing is shown when it returns
        // false. Yes posts 61691, which clears the Google account data and calls controlSyncData.
        if (CloudSyncDataSettingActivity.isActivityRunning(activity)) {
            AlertDialog ad = new AlertDialog.Builder(activity)
                    .setTitle(
                            activity.getResources().getString(R.string.login_state_logout))
                    .setMessage(
                            activity.getResources().getString(
                                    R.string.str_confirm_logout_notice)).setPositiveButton(
                                            android.R.string.yes, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    sendMessage(61691);
                                                }
                                            }).setNegativeButton(android.R.string.no,
                                                    new DialogInterface.OnClickListener() {
                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                        }
                                                    }).create();
            ad.show();
        }
    }

    /**
     * Posts an empty message with the given code to MessageHandler; when the handler is gone, the
     * code is logged and dropped.
     */
    private void sendMessage(int mEmptyMessage) {
        if (mHandler != null) {
            mHandler.sendEmptyMessage(mEmptyMessage);
        } else {
            Logger.warn(TAG, "mHandler is null when sendEmptyMessage " + mEmptyMessage);
        }
    }

    /**
     * Chooses how logout proceeds. Offline, 61568 logs out at once with no sync. Online, a BLE
     * state of 12 always asks via confirmSyncData. Otherwise the local items are counted: with
     * none, or with auto-sync on or a sync already running, startSnapshot runs; otherwise the user
     * is asked. Example: 5 items with auto-sync off and no sync running opens the confirm dialog.
     */
    public void controlSyncData() {
        Log.d(TAG, "controlSyncData");
        if (CloudSyncDataSettingActivity.isActivityRunning(activity)) {
            if (!NetworkUtil.isNetworkConnected(activity)) {
                sendMessage(61568);
                Log.d(TAG, "Network error return nothing");
            } else {
                // Drops any task left from an earlier attempt so a new one is created below.
                if (syncTask != null) {
                    syncTask = null;
                }
                Logger.debug(TAG, "GoWatch GCM Unbinding...");
                // Broadcasts the GCM logout action before any sync or snapshot step starts.
                Intent intent = new Intent("GcmRegistrationReceiver.SuccessLogOutToGcmRegistration");
                sendBroadcast(intent);
                if (BleStateManager.getInstance().getBleState() == 12) {
                    confirmSyncData();
                } else {
                    this.syncTask = new CloudSyncDataUtil();
                    int totalLocalData = this.syncTask
                            .getTotalSyncDataItems(activity, false);
                    if (totalLocalData > 0) {
                        if (CloudService.getCloudAutoSyncDataFlag()
                                || CloudSyncDataSettingActivity.isSyncRunning()) {
                            startSnapshot();
                        } else {
                            confirmSyncData();
                        }
                    } else {
                        startSnapshot();
                    }
                }
            }
        }
    }

    /**
     * OK syncs at once on Wi-Fi and asks again on any other network. Cancel skips the data upload
     * and goes straight to the profile snapshot.
     */
    public void confirmSyncData() {
        Log.d(TAG, "confirmSyncData");
        if (CloudSyncDataSettingActivity.isActivityRunning(activity)) {
            AlertDialog.Builder syncDataDailog = new AlertDialog.Builder(this.activity);
            syncDataDailog.setTitle(R.string.login_sync_data_setting);
            syncDataDailog.setMessage(R.string.str_logout_sync_data_notice);

            syncDataDailog.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (NetworkUtil.isWifiConnected(activity)) {
                        syncDataBeforeLogout(activity);
                    } else {
                        confirmSyncNow(activity);
                    }
                }
            });
            syncDataDailog.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startSnapshot();
                }
            });

            syncDataDailog.show();

        }
    }

    /**
     * Second confirmation for syncing over a non-Wi-Fi network: "now" starts the sync and "later"
     * takes the snapshot without uploading data.
     */
    private void confirmSyncNow(final Context mContext) {
        Log.d(TAG, "confirmSyncNow");
        if (mContext != null) {
            if (CloudSyncDataSettingActivity.isActivityRunning(mContext)) {
                AlertDialog alertDialog = new AlertDialog.Builder(mContext)
                        .setTitle(mContext.getResources().getString(R.string.str_sync_without_wifi))
                        .setMessage(
                                mContext.getResources().getString(R.string.str_sync_data_without_wifi_notice))
                        .setPositiveButton(R.string.str_button_now,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        syncDataBeforeLogout(activity);
                                    }
                                })
                        .setNegativeButton(R.string.str_sync_later,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        startSnapshot();
                                    }
                                }).create();
                alertDialog.show();
            }
        }
    }

    /**
     * One progress dialog is reused across attempts. A 60-second timeout message, 63489, is posted
     * first; if no progress cancels it, the handler revokes the token and logs out 15 seconds
     * later.
     */
    private void syncDataBeforeLogout(Context mContext) {
        Logger.debug(TAG, "syncDataBeforeLogout");
        if (mContext != null) {
            if (CloudSyncDataSettingActivity.isActivityRunning(mContext)) {
                if (syncProgressDialog == null) {
                    syncProgressDialog = new ProgressDialog(mContext);
                }

                syncProgressDialog.setTitle(mContext.getResources()
                        .getString(R.string.login_sync_data_setting));

                syncProgressDialog.setMessage(mContext.getResources()
                        .getString(R.string.str_sync_is_running));

                syncProgressDialog.show();
                sendDelayedMessage(63489, 60000);
                // syncState and syncTask are set before the data request is broadcast, because the
                // receiver and handler act on the sync-complete broadcast only when both are set.
                syncState = stateOne;
                this.syncTask = new CloudSyncDataUtil();
                sendBroadcast(new Intent(BroadcastActions.GET_DATA_AT_ONCE_ACTION));
                CloudPersonalConfigSync.sendPersonalConfigToCloud(this);
            }
        }

    }

    /**
     * Shows a blocking progress dialog, uploads the personal config and starts a cloud profile
     * check that receives mHandler.
     */
    private void startSnapshot(){
        snapshotDialog = ProgressDialog.show(this, null, this.getResources()
                .getString(R.string.str_snapshot_waitting));
        CloudPersonalConfigSync.sendPersonalConfigToCloud(activity);
        CloudProfileRequest.checkCloudProfileInfo(mHandler, activity);
    }
    /**
     * Runs on message 63744 and expects syncTask to be set. Each batch cancels the running timeout
     * and arms a new 60-second one; when no data is left, 61578 leads to token revoke and logout.
     */
    private void continueSyncData() {
        Log.d(TAG, "ContinueSyncData");
        if (CloudSyncDataSettingActivity.isActivityRunning(activity)) {
            removeMessage(63489);
            if (syncTask.isHaveDataToSyncToCloud()) {
                syncTask.syncDataTcloud(mHandler, activity);
                sendDelayedMessage(63489, 60000);
            } else {
                sendMessage(61578);
            }
        }
    }

    /**
     * Same null guard as sendMessage, with a delay in milliseconds; posts made after onDestroy are
     * silently skipped.
     */
    private void sendDelayedMessage(int messageIndex, long mDelayedTime) {
        if (mHandler != null) {
            mHandler.sendEmptyMessageDelayed(messageIndex, mDelayedTime);
        }
    }

    /**
     * Cancels pending messages with this code, such as the 63489 sync timeout.
     */
    private void removeMessage(int messageIndex) {
        if (mHandler != null) {
            mHandler.removeMessages(messageIndex);
        }
    }

    /**
     * Created in onCreate on the main thread, so every case runs there. Exceptions are caught and
     * logged, so a failed step does not crash the screen.
     */
    class MessageHandler extends Handler {

        @Override
        public void handleMessage(Message msg) {
            try {
                Logger.debug(TAG, "handleMessage " + msg.what);
                String updateTitle;
                switch (msg.what) {
                    // Cancels any OTA request in progress.
                    case 0:
                        ApkOtaManager.getInstance(activity).cancelRequest();
                        break;
                    // Example: with widthPixels 1080, versionText gets 540 px and shows the new
                    // version name beside the visible update button.
                    case 1:

                        versionUpdateButton.setVisibility(View.VISIBLE);
                        versionUpdateButton.setText(getResources().getString(R.string.version_update_item));

                        onetouchFitText.setVisibility(View.GONE);

                        versionText.setWidth(displayMetrics.widthPixels / 2);
                        updateTitle = "(v" + ApkOtaManager.getInstance(activity).getVersionName() + ")";
                        versionText.setText(getResources().getString(R.string.dfu_upgrade_new_firmware, updateTitle));
                        break;

                    case 2:
                        checkForUpdate();
                        break;

                    // Example: 1080 px wide at density 3 gives 1080 - 48 = 1032 px, the width less
                    // a 16 dp margin.
                    case 3:
                        if (versionUpdateButton != null) {
                            versionText.setWidth(displayMetrics.widthPixels - (int) (16 * displayMetrics.density));
                            versionUpdateButton.setVisibility(View.GONE);
                        }
                        break;
                    case 61455:
                        startUpdateDownload();
                        break;
                    // Codes 63491, 61578 and 63489 all revoke the cloud token and schedule 63490,
                    // the local logout, 15 seconds later.
                    case 63491: {
                        CloudLoginState.revokeToken(mHandler, activity);
                        sendEmptyMessageDelayed(63490, 15000);
                        break;
                    }
                    case 61578: {
                        CloudLoginState.revokeToken(mHandler, activity);
                        sendEmptyMessageDelayed(63490, 15000);
                        break;
                    }
                    case 63489: {
                        CloudLoginState.revokeToken(mHandler, activity);
                        sendEmptyMessageDelayed(63490, 15000);
                        break;
                    }
                    case 63744:
                        continueSyncData();
                        break;
                    // Local logout, then the profile views and logout row are refreshed and both
                    // progress dialogs are closed.
                    case 63490:
                        CloudLoginState.logout(activity);
                        refreshViews();
                        if (syncProgressDialog != null) {
                            syncProgressDialog.dismiss();
                        }
                        if (snapshotDialog != null) {
                            snapshotDialog.dismiss();
                        }
                        break;
                    // Refreshes and closes the dialogs like 63490 but cancels any scheduled 63490,
                    // so no local logout follows.
                    case 65424:
                        refreshViews();
                        if (syncProgressDialog != null) {
                            syncProgressDialog.dismiss();
                        }
                        if (snapshotDialog != null) {
                            snapshotDialog.dismiss();
                        }
                        removeMessages(63490);
                        break;
                    // Acts only once per logout sync. It cancels the timeout and, while items
                    // remain, re-arms it before uploading, so an upload that throws still ends in
                    // a logout; with nothing left it takes the profile snapshot path.
                    case 61692: {
                        if (syncState == stateOne) {
                            removeMessages(63489);
                            if (syncTask.getTotalSyncDataItems(activity, false) > 0) {
                                sendEmptyMessageDelayed(63489, 60000);
                                syncTask.syncDataTcloud(mHandler, activity);
                            } else {
                                CloudPersonalConfigSync.sendPersonalConfigToCloud(activity);
                                CloudProfileRequest.checkCloudProfileInfo(mHandler, activity);
                            }
                            syncState = stateTwo;
                        } else {
                            Logger.debug(TAG, "mSyncState =" + syncState);
                        }
                        break;
                    }

                    // Sent by the logout confirmation's yes button.
                    case 61691: {
                        clearFitState(fitManager);
                        controlSyncData();
                        break;
                    }
                    // The offline path: logs out locally without revoking the token, then
                    // refreshes the views and closes the dialogs.
                    case 61568: {
                        CloudLoginState.logout(activity);
                        refreshViews();
                        if (syncProgressDialog != null) {
                            syncProgressDialog.dismiss();
                        }
                        if (snapshotDialog != null) {
                            snapshotDialog.dismiss();
                        }
                        break;
                    }
                    default:
                        break;
                }
            } catch (Exception e) {
                Logger.error(TAG, "MyHandler Exception", e);
            }
        }
    }

    /**
     * Called after logout or a profile result so the nickname, icon and logout row match the new
     * login state.
     */
    private void refreshViews() {
        refreshUserInfo();
        updateLogoutVisibility();
    }

    /**
     * Static, so it works on the store passed in; it clears the upload flag, the account email and
     * both tokens.
     */
    public static void clearFitState(GoogleAccountStore fitManager) {
        fitManager.setTokenIsUpload(false);
        fitManager.setAccountEmail(null);
        fitManager.setAccessToken(null);
        fitManager.setRefreshToken(null);
    }
}
