/*
 * Handles an NFC tag tap passed in through a start intent that carries the tag's Bluetooth address
 * bytes and UID bytes. The address is saved. If NFC control is on in the wearable settings, the
 * action is then chosen from the screen state read once in onCreate. When the saved tracker
 * address differs from the tag's address, the user is sent to pairing, either through the guide
 * screen or a system-alert confirm dialog. When the addresses match, an unlock broadcast and a
 * delayed app launch are posted to a main-thread Handler. The service stops itself after each
 * start unless the dialog is up, and dismissing the dialog then stops it.
 */
package com.obdarel.wearable.smartband2.nfc;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.WindowManager;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.ui.activities.WelcomeActivity;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.ui.activitys.MoveActivity;

import java.util.List;

public class NfcHandlerService extends Service {

    private static final String TAG = "NfcLog";

    private static final String NFC_UNLOCK_PHONE_ACTION = "com.obdarel.wavelife.ACTION_NFC_UNLOCK_PHONE";
    public static final int MSG_UNLOCK = 1;
    public static final int MSG_LAUNCH_APK = 2;
    public static final int DELAY_TIME = 1000;

    /**
     * Screen state from checkScreenState: 1 means the screen is off, 2 means on and keyguard
     * locked, 3 means on and unlocked. It is set only in onCreate, so a service kept alive by the
     * dialog keeps the state from when it was created.
     */
    private int mSate = 0;
    /**
     * Address text decoded from the latest tag payload; it is compared with the saved tracker
     * address to decide whether quick pairing is needed.
     */
    private String mBtAddr = "";
    private AlertDialog mAlertDialog = null;
    /**
     * True from the pairing dialog's show() until its dismissal; while it is set, new taps are
     * ignored and the service is not stopped.
     */
    private boolean isDialogShowing = false;
    private boolean isUidRegistered;
    private PowerManager mPowerManager;
    private KeyguardManager mKeyguard;

    private NfcSettings mNfcSettingsPreference;
    private WearableSettings mSyncSettingsDataPreference;

    /**
     * Turns each payload byte into one char through %c, so bytes 0x41 0x42 become "AB". The result
     * replaces mBtAddr and is saved through NfcSettings before any comparison is made.
     */
    private void parseNfcTagPayload(byte[] btAddress) {
        Logger.debug(TAG, "---parseNfcTagPayload---" + "payload.length" + btAddress.length);
        mBtAddr = "";
        for (byte tem : btAddress) {
            mBtAddr += String.format("%c", tem);
        }
        saveBtAddress(mBtAddr);
    }

    private void saveBtAddress(String btAddress) {
        mNfcSettingsPreference.setBtAddress(btAddress);
    }

    /**
     * Does nothing while the pairing dialog is open, and otherwise branches on the screen state.
     * Messages posted here run on mHandler after this method returns, and they still run after
     * stopSelf because onDestroy does not clear the handler's queue.
     */
    private void doNfcFunction() {
        Logger.debug(TAG, "---doNfcFunction---");
        Logger.debug(TAG, "---isDialogShowing = ---" + isDialogShowing);
        if (isDialogShowing) {
            Logger.debug(TAG, "DialogIsShowing, don't response any action");
        } else {
            // State 1 means the screen is off, and no action is taken for it.
            if (mSate == 1) {
                Logger.debug(TAG, "fatal error");
            } else if (mSate == 2) {

                //if screen is on and is locked
                Logger.debug(TAG, "devices is power on and locked");
                if (isNeedDoQuickPair()) {
                    Logger.debug(TAG, "isNeedDoQuickPair = true");
                    Logger.debug(TAG, "getTrackerAddress = " + Tracker.getAddress(this));
                    if (!Tracker.getAddress(this).equals("")) {
                    }
                } else {
                    Logger.debug(TAG, "isNeedDoQuickPair = false");
                    isUidRegistered=true;
                    if (isUidRegistered) {
                        // The band matches on a locked screen: the unlock is sent at once, and the
                        // app launch follows one second later only when unlocking is also enabled.
                        if (mNfcSettingsPreference.isNfcUnlockPhone()) {
                            mHandler.sendEmptyMessage(MSG_UNLOCK);
                            if (mNfcSettingsPreference.isNfcLaunchApk()) {
                                mHandler.sendEmptyMessageDelayed(MSG_LAUNCH_APK, DELAY_TIME);
                            }
                        }

                    }
                }
            } else if (mSate == 3) {

                //if screen is on and is unlocked
                Logger.debug(TAG, "devices is power on and unlocked");

                // With the keyguard unlocked, a lock screen activity with this exact class name
                // may still be on top; in that case the unlock broadcast is sent as well.
                if (isJrdLockScreenOn()) {
                    mHandler.sendEmptyMessage(MSG_UNLOCK);
                }

                if (isNeedDoQuickPair()) {
                    //if bt address not match pop up dialog;
                    Logger.debug(TAG, "isNeedDoQuickPair = true");
                    Logger.debug(TAG, "getTrackerAddress = " + Tracker.getAddress(this));
                    // No band is saved yet, so the pairing guide opens directly;
                    // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Service
                    // context.
                    if (Tracker.getAddress(this).equals("")) {

                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setClass(getApplicationContext(), NfcPairConnectGuideActivity.class);
                        startActivity(intent);

                    } else {

                        // A different band is saved, so the user is asked before it is replaced;
                        // the dialog keeps the service alive until it is dismissed.
                        showNfcPairingDialog(this);

                    }
                } else {

                    if (mNfcSettingsPreference.isNfcLaunchApk()) {
                        mHandler.sendEmptyMessageDelayed(MSG_LAUNCH_APK, DELAY_TIME);
                    }
                }
            }
            // Ends the service after one tap unless the dialog is showing; in that case onDismiss
            // calls stopSelf instead.
            if (!isDialogShowing) {
                stopSelf();
            }
        }
    }

    /**
     * Compares the package of the top activity in the most recent task with this app's package,
     * and returns false when no task is reported.
     */
    private boolean isApplicationInForeground(Context context) {
        // Check if activity brought to foreground
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
        if (!taskList.isEmpty()) {
            ComponentName componentInfo = taskList.get(0).topActivity;
            if (componentInfo.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the top activity's class name matches the named lock screen activity exactly.
     */
    private boolean isJrdLockScreenOn() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks.isEmpty()) {
            return false;
        }
        ComponentName cn = tasks.get(0).topActivity;
        Logger.debug(TAG, "Top activity is " + cn.getClassName());
        if ("com.obdarel.lockscreen.JrdLockscreenActivity".equals(cn.getClassName())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Lets launchSmartband skip restarting MoveActivity when it is already on top.
     */
    private boolean isDashBoardScreenOn() {
        ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks.isEmpty()) {
            return false;
        }
        ComponentName cn = tasks.get(0).topActivity;
        Logger.debug(TAG, "Top activity is " + cn.getClassName());
        if ("com.obdarel.wearable.ui.activitys.MoveActivity".equals(cn.getClassName())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * True whenever the two addresses differ. For example, a saved "" with any non-empty tag
     * address gives true, and identical strings give false.
     */
    private boolean isNeedDoQuickPair() {
        Logger.debug(TAG, "getTrackerAddress = " + Tracker.getAddress(this));
        Logger.debug(TAG, "mBtAddr = " + mBtAddr);
        return !Tracker.getAddress(this).equals(mBtAddr);
    }

    /**
     * A Service has no activity window, so the dialog's window is given TYPE_SYSTEM_ALERT so that
     * it can be shown from here.
     */
    private void showNfcPairingDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.smartband_nfc_pair_title);
        builder.setMessage(R.string.smartband_nfc_pair_confirm);
        builder.setPositiveButton(R.string.string_connect_button,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Saves an empty tracker record ("", "", 0) before opening the guide, so
                        // that pairing starts with no band saved.
                        Tracker.saveTracker(getApplicationContext(),
                                "", "", 0);

                        Intent intent = new Intent();
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setClass(getApplicationContext(), NfcPairConnectGuideActivity.class);
                        startActivity(intent);

                        // Dismissing fires the OnDismissListener, which clears isDialogShowing and
                        // stops the service.
                        mAlertDialog.dismiss();
                    }
                });

        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mAlertDialog.dismiss();
                    }
                });
        mAlertDialog = builder.create();
        mAlertDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                Logger.debug(TAG, "---mAlertDialog dismiss()---");
                isDialogShowing = false;
                stopSelf();
            }
        });
        mAlertDialog.show();
        // The flag is set after show(); onStartCommand and doNfcFunction read it to hold off
        // stopping and to ignore further taps.
        isDialogShowing = true;
    }


    private void quickPairWithSmartband() {
        Logger.debug(TAG, "---quickPairWithSmartband---");
        Intent mIntent = new Intent(BleStateManager.ACTION_BLE_CONNECT_COMMAND);
        mIntent.putExtra("extra.connect.command", 4);
        mIntent.putExtra("extra.connect.command.user.name", Tracker.getLoginName(getApplicationContext()));
        mIntent.putExtra("extra.connect.command.device.address", mBtAddr);
        sendBroadcast(mIntent);
    }


    private void unlockPhone() {
        Logger.debug(TAG, "---unlock phone---");
        sendNfcUnlockPhoneBroadcast();
    }

    /**
     * If the app is in the foreground but not on MoveActivity, MoveActivity is brought up with
     * CLEAR_TOP and SINGLE_TOP, so an existing instance is reused and the activities above it are
     * removed. If the app is in the background, it starts from WelcomeActivity.
     */
    private void launchSmartband() {
        Logger.debug(TAG, "---Launch Smartband2 apk---");
        if (isApplicationInForeground(this)) {
            Logger.debug(TAG, "---Application is InForeground---");
            if (!isDashBoardScreenOn()) {
                Logger.debug(TAG, "---current is not DashBoardScreen---");
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.setClass(getApplicationContext(), MoveActivity.class);
                startActivity(intent);
            }
        } else {
            Logger.debug(TAG, "---Application is Inbackground---");
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setClass(getApplicationContext(), WelcomeActivity.class);
            startActivity(intent);
        }
    }

    // Sends broadcast to unlock the phone
    private void sendNfcUnlockPhoneBroadcast() {
        Logger.debug(TAG, "---sendNfcUnlockPhoneBroadcast---");
        Intent mIntent = new Intent(NFC_UNLOCK_PHONE_ACTION);
        sendBroadcast(mIntent);

    }

    /**
     * Also keeps the PowerManager and KeyguardManager in fields. Screen-off is checked first, so a
     * locked screen that is dark gives 1.
     */
    private int checkScreenState(Context context) {
        mPowerManager = (PowerManager) context
                .getSystemService(Context.POWER_SERVICE);
        mKeyguard = ((KeyguardManager) context
                .getSystemService(Context.KEYGUARD_SERVICE));

        if (!mPowerManager.isScreenOn())
            return 1;
        else if (mKeyguard.isKeyguardLocked())
            return 2;
        else
            return 3;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "----onBind----");
        return null;
    }

    @Override
    public void onCreate() {
        Log.i(TAG, "----onCreate----");
        super.onCreate();
        // The screen state is read once here, before any start intent is handled.
        mSate = checkScreenState(this);
        mNfcSettingsPreference = NfcSettings.getInstance(this);
        mSyncSettingsDataPreference = WearableSettings.getInstance(this);
        isUidRegistered=false;

    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "----onDestroy----");
        // Dismisses a dialog that is still open, so its system window does not outlive the
        // service.
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
        }
        isDialogShowing = false;
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "----onStartCommand----");

        // A null intent or one without extras carries no tag, so the service ends unless the
        // dialog is holding it.
        if (intent == null || intent.getExtras() == null) {
            if (!isDialogShowing) {
                stopSelf();
            }
            return START_NOT_STICKY;
        }

        Bundle extras = intent.getExtras();

        byte[] addressPayload = null;

        addressPayload = extras.getByteArray("BT_ADDRESS");

        String addressHex = "";
        int i = 0;
        // The hex form is only for logging: bytes {0x0a, (byte) 0xff} give "0aff".
        for (byte b : addressPayload) {
            addressHex = addressHex + String.format("%02x", addressPayload[i++]);
        }
        Logger.debug(TAG, "----debuginfo " + "----" + addressHex);

        // The address is parsed and saved even when NFC control is off.
        parseNfcTagPayload(addressPayload);

        byte[] tagUid = null;

        tagUid = extras.getByteArray("TAG_UID");

        String uidHex = "";
        i = 0;
        for (byte b : tagUid) {
            uidHex = uidHex + String.format("%02x", tagUid[i++]);
        }
        Log.i(TAG, "----debuginfo1 " + "----" + uidHex);

        // The NFC action runs only when NFC control is enabled in WearableSettings.
        if (mSyncSettingsDataPreference.isNfcControl()) {

            Logger.debug(TAG, "---NFC functin is enablded");

            doNfcFunction();

        } else {
            Logger.debug(TAG, "---NFC functin is enablded");
        }

        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Created without a Looper argument, so it binds to the thread that constructs the service.
     * MSG_UNLOCK sends the unlock broadcast, and MSG_LAUNCH_APK brings the app forward.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UNLOCK:
                    unlockPhone();
                    break;
                case MSG_LAUNCH_APK:
                    launchSmartband();
                    break;
                default:
                    break;
            }
        }

    };


}
