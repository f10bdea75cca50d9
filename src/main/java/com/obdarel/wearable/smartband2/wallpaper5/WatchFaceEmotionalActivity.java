/*
 * Shows one watch face style by name and, on apply, sends a 12-byte command for it through
 * WallpaperManager if the BLE state is 12. In any other state it shows a waiting dialog and starts
 * a 20-second timeout. A receiver handles the send-success, send-failure and BLE status
 * broadcasts: it finishes the screen, shows the failure dialog, or shows or dismisses the waiting
 * dialog. Dismissing the waiting dialog cancels the timer, so the timeout fires only while that
 * dialog is still up. watchFaceType comes from the launching intent and is used both for the
 * displayed name and as the first command byte.
 */
package com.obdarel.wearable.smartband2.wallpaper5;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.util.BroadcastActions;

import java.util.Timer;
import java.util.TimerTask;

public class WatchFaceEmotionalActivity extends Activity {
    private static final String TAG = WatchFaceEmotionalActivity.class.getSimpleName();

    private static final String ACTION_WATCHFACE_SEND_SUCCESS = "action.wearable.smartband2.wallpaper.SetSuccess";
    /**
     * The receiver matches these action strings exactly, so they must equal what the sender uses.
     */
    private static final String ACTION_WATCHFACE_SEND_FAILURE = "action.wearable.smartband2.wallpaper.setFiled";
    private static final int MSG_SEND_TIMEOUT = 1;
    /**
     * Timeout in milliseconds, 20 seconds.
     */
    private static final long SEND_TIME_OUT = 20000L;

    private TextView tipText;
    private TextView typeText;
    private ImageButton backButton;
    private ImageButton applyButton;

    private AlertDialog failureDialog;
    private AlertDialog disconnectDialog;

    private Timer timeoutTimer;

    /**
     * Set in onCreate from the launching intent and read again by applyWatchFace, including on
     * retries.
     */
    public static int watchFaceType = -1;

    /**
     * Registered in onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "BroadcastReceiver:" + intent);
            if (ACTION_WATCHFACE_SEND_SUCCESS.equals(action)) {
                finish();
            } else if (ACTION_WATCHFACE_SEND_FAILURE.equals(action)) {
                failureDialog.show();
            } else if (BleStateManager.ACTION_BLE_CONNECT_STATUS.equals(action)) {
                // A missing extra yields -1, which matches neither branch and leaves the dialog as
                // it is. Status 12 dismisses the dialog, and the dismiss listener then cancels the
                // pending timeout.
                int state = intent.getIntExtra("extra.connect.status", -1);
                if (state == 1) {
                    disconnectDialog.show();
                } else if (state == 12) {
                    disconnectDialog.dismiss();
                }
            }
        }
    };

    /**
     * The timer fires on its own thread and only posts here; the handler is created on the main
     * thread, so the dialogs are touched on the UI thread.
     */
    Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_SEND_TIMEOUT:
                    // Dismissing first runs the dismiss listener, which cancels and clears the
                    // timer that just fired; the failure dialog then offers a retry.
                    disconnectDialog.dismiss();
                    failureDialog.show();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getExtras() must be non-null, and the value must be a valid index into styleNameIds.
        // WatchFaceActivity launches this screen with 0.
        watchFaceType = getIntent().getExtras().getInt("watchfaceType");
        setContentView(R.layout.activity_watch_face_emotional);
        // back button
        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //text
        tipText = (TextView) findViewById(R.id.face_tip);
        typeText = (TextView) findViewById(R.id.watchface_type_text);

        // The same style name fills both the tip and the type label.
        int nameId = WallpaperResources.styleNameIds[watchFaceType];
        tipText.setText(getResources().getString(nameId));
        typeText.setText(getResources().getString(nameId));

        //create dialog
        failureDialog = createFailureDialog(this);
        disconnectDialog = createDisconnectDialog(this);
        // Any dismissal stops a pending timeout: a BLE status of 12, the timeout itself, or the
        // user cancelling.
        disconnectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }
            }
        });
        //apply button
        applyButton = (ImageButton) findViewById(R.id.apply_button);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only state 12 is treated as connected, here and in the receiver; the achievement
                // broadcast goes out only on this first apply, not on retries.
                if (BleStateManager.getInstance().getBleState() == 12) {
                    Intent intent = new Intent(BroadcastActions.ACHIEVEMENT_CHANGE_WATCH_FACE_ACTION);
                    WatchFaceEmotionalActivity.this.sendBroadcast(intent);
                    applyWatchFace();
                } else {
                    disconnectDialog.show();
                    // A daemon timer thread fires once after SEND_TIME_OUT; the field keeps the
                    // newest timer so the dismiss listener can cancel it.
                    timeoutTimer = new Timer(true);
                    TimerTask timerTask = new TimerTask() {

                        @Override
                        public void run() {
                            timeoutHandler.sendEmptyMessage(MSG_SEND_TIMEOUT);
                        }
                    };
                    timeoutTimer.schedule(timerTask, SEND_TIME_OUT);
                }
            }
        });
        //register broadcast
        IntentFilter intentFilter = new IntentFilter(ACTION_WATCHFACE_SEND_SUCCESS);
        intentFilter.addAction(ACTION_WATCHFACE_SEND_FAILURE);
        intentFilter.addAction(BleStateManager.ACTION_BLE_CONNECT_STATUS);
        registerReceiver(receiver, intentFilter);
    }

    @Override
    protected void onResume() {
        super.onResume();
        WearableApplication.sendAppBroadcast(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering and cancelling the timer here keep a late broadcast or timeout from
        // reaching dialogs of a destroyed activity.
        unregisterReceiver(receiver);
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * create bluetooth connect dialog
     * */
    private AlertDialog createDisconnectDialog(Context context) {
        // The progress bar is the dialog's only content and it has no buttons; it closes on a BLE
        // status of 12, on timeout, or when the user cancels it.
        ProgressBar bar = new ProgressBar(context);
        return new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.smartband_setting_wallpaper_discon_title))
                .setMessage(context.getResources().getString(R.string.smartband_setting_wallpaper_discon_context))
                .setView(bar)
                .create();
    }

    /**
     * create apply watchface failed dialog
     * */
    private AlertDialog createFailureDialog(Context context) {
        return new AlertDialog.Builder(context)
                .setMessage(context.getResources().getString(R.string.gowatch_setting_watchface_apply_filed))
                .setPositiveButton(context.getResources().getString(R.string.smartband_setting_wallpaper_dialog_filed_again),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The retry repeats the apply button's check, without the
                                // achievement broadcast.
                                if (BleStateManager.getInstance().getBleState() == 12) {
                                    applyWatchFace();
                                } else {
                                    disconnectDialog.show();
                                    timeoutTimer = new Timer(true);
                                    TimerTask timerTask = new TimerTask() {
                                        @Override
                                        public void run() {
                                            timeoutHandler.sendEmptyMessage(MSG_SEND_TIMEOUT);
                                        }
                                    };
                                    timeoutTimer.schedule(timerTask, SEND_TIME_OUT);
                                }
                            }
                        })
                .setNegativeButton(context.getResources().getString(R.string.smartband_setting_wallpaper_dialog_filed_cancle),
                        new DialogInterface.OnClickListener() {
                            // Left empty: an AlertDialog button dismisses its dialog by default,
                            // so Cancel only closes it.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                .create();
    }

    /**
     * Builds the 12-byte apply command for the selected watch face and sends it.
     */
    private void applyWatchFace() {
        // The setting is read on every send, so a retry uses its current value.
        boolean isHomeTimeOn= WearableSettings.getInstance(this).isHomeTimeSwitcher();
        // No wallpaper goes with this face: the wall type and flag are WatchFaceApplyActivity's
        // defaults (0, 0).
        int paramType = WatchFaceApplyActivity.FLAG_ALT;
        int RAMtype = WatchFaceApplyActivity.TYPE_DEFAULT;
        // Fixed layout: face type, needle, RAM type, RAM index, parameter type, home-time flag,
        // then six bytes that stay zero.
        final byte[] params = new byte[12];
        params[0] = (byte) watchFaceType; //watch face type
        params[1] = (byte) 0; //watch face needle
        params[2] = (byte) RAMtype; //RAM type
        // The byte cast stores -1 as 0xFF.
        params[3] = (byte) -1; //RAM index: -1 means no image
        params[4] = (byte) paramType; //parameter type
        params[5] = (byte) (isHomeTimeOn ? 1 : 0); //home time switcher
        params[6] = (byte) 0;
        params[7] = (byte) 0;
        params[8] = (byte) 0x00;
        params[9] = (byte) 0x00;
        params[10] = (byte) 0x00;
        params[11] = (byte) 0x00;
        // The result isn't waited for here; the screen closes or shows the failure dialog only
        // when the matching broadcast arrives.
        WallpaperManager.getInstance(this).sendWatchFace(params, 2);
    }
}
