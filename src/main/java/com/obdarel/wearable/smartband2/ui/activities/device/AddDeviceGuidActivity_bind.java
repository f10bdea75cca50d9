/*
 * Shows the pairing guide screen while a band connects and binds, and decides where to go next
 * from the result. onCreate reads which guide type started it and the device name, shows or hides
 * the bind hint, picks the pairing image, registers one receiver for the connect-status and
 * bind-result broadcasts and starts a 30-second timeout. A connected status leads to
 * handleConnected, which opens either the main watch screen or the how-to guide. A failure status,
 * a failing bind result or the timeout leads to handleFail, which goes back to the connect guide.
 * Pressing Back stops listening and broadcasts a connect command before leaving.
 */
package com.obdarel.wearable.smartband2.ui.activities.device;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.ble.BleDeviceHelper;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.ui.activities.HowUseWatchAcitivity;
import com.obdarel.wearable.smartband2.ui.activities.WatchActivity;
import com.obdarel.wearable.smartband2.util.Logger;

public class AddDeviceGuidActivity_bind extends Activity
{
    /**
     * Values for the guide-type intent extra; GUIDE_TYPE_DIRECT is 1, and any value other than
     * GUIDE_TYPE_SCAN hides the bind hint.
     */
    public static int GUIDE_TYPE_SCAN = 0;
    public static int GUIDE_TYPE_DIRECT = AddDeviceGuidActivity_bind.GUIDE_TYPE_SCAN + 1;

    private ConnectReceiver connectReceiver;
    private View needBindView;
    private ImageView pairingStepImage;
    private Handler handler;
    private Runnable timeoutRunnable;
    private final String tag;
    private String deviceName;
    /**
     * Set once in onCreate from the intent and read in initViews to toggle needBindView.
     */
    private boolean hideBindHint;

    public AddDeviceGuidActivity_bind()
    {
        tag = "AddDeviceGuidTag[bind]";
        deviceName = "";
        hideBindHint = false;
    }

    @Override
    protected void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        setContentView(R.layout.add_device_guid_activity_bind);
        if (getIntent() != null)
        {
            // A missing extra defaults to GUIDE_TYPE_SCAN, so the bind hint stays visible unless a
            // caller passes another type.
            if (GUIDE_TYPE_SCAN == getIntent().getIntExtra("extra.obdarel.wearable.activity.device.add.device.guide.bind", GUIDE_TYPE_SCAN))
            {
                hideBindHint = false;
            }
            else
            {
                hideBindHint = true;
            }
            deviceName = getIntent().getStringExtra("device_name");
        }
        handler = new Handler();
        initViews();
        // The same receiver instance is registered twice, once per action, so a single
        // unregisterReceiver call later removes both registrations.
        connectReceiver = new ConnectReceiver(this);
        connectReceiver.register(BleStateManager.ACTION_BLE_CONNECT_STATUS);
        connectReceiver.register(BleStateManager.ACTION_BLE_BIND_RESULT);
        // The timeout runs on the main-thread handler and treats silence as failure; onDestroy
        // removes it so it cannot fire after the screen is gone.
        timeoutRunnable = new Runnable()
        {
            @Override
            public void run()
            {
                AddDeviceGuidActivity_bind.this.handleFail();
            }
        };
        // Give up if no connection result arrives within 30 seconds
        handler.postDelayed(timeoutRunnable, 30000L);
        ((TextView) findViewById(R.id.connect_tip_text_view))
                .setText(String.format(getString(R.string.connecting), BluetoothAdapter.getDefaultAdapter().getName()));
    }

    @Override
    public void onBackPressed()
    {
        Logger.log("AddDeviceGuidTag[bind]", "onBackPressed");
        // The receiver is unregistered and the field nulled here so onDestroy skips a second
        // unregister, which Android would reject with an IllegalArgumentException.
        if (connectReceiver != null)
        {
            unregisterReceiver(connectReceiver);
            connectReceiver = null;
        }
        // Sends command value 1 on the connect-command action to whatever component listens for
        // it, before the activity closes.
        Intent intent = new Intent(BleStateManager.ACTION_BLE_CONNECT_COMMAND);
        intent.putExtra("extra.connect.command", 1);
        sendBroadcast(intent);
        super.onBackPressed();
    }

    private void initViews()
    {
        needBindView = findViewById(R.id.add_device_bind_need_bind_from_scan);
        pairingStepImage = (ImageView) findViewById(R.id.pairing_step1);
        Logger.log("AddDeviceGuidTag[bind]", "mDeviceName:" + deviceName);
        // Only these two device kinds get a specific image; any other name keeps whatever the
        // layout defines.
        if (BleDeviceHelper.isGoWatch(deviceName))
        {
            pairingStepImage.setImageResource(R.drawable.pairing1_step_go_watch);
        }
        else if (BleDeviceHelper.isSmartBand(deviceName))
        {
            pairingStepImage.setImageResource(R.drawable.pairing1_step);
        }
        if (hideBindHint)
        {
            needBindView.setVisibility(View.GONE);
        }
        else
        {
            needBindView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy()
    {
        if (connectReceiver != null)
        {
            unregisterReceiver(connectReceiver);
        }
        handler.removeCallbacks(timeoutRunnable);
        super.onDestroy();
    }

    private void handleConnected()
    {
        Logger.log("AddDeviceGuidTag[bind]", "handleConnected");
        int deviceType = Tracker.getWatchType(this);
        // The main watch screen opens only when the guide is not forced and the GIF guide flag for
        // this watch type is false; otherwise the how-to screen opens. CLEAR_TOP with SINGLE_TOP
        // reuses an existing instance and drops the activities above it.
        if (!WearableSettings.getInstance(this).isGuideForced() && !WearableSettings.getInstance(this).isGifGuideShown(deviceType))
        {
            Intent intent = new Intent(this, WatchActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        else
        {
            Intent intent = new Intent(this, HowUseWatchAcitivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // After the how-to screen starts, the per-type flag is written back as false for this
            // device type.
            WearableSettings.getInstance(this).setGifGuideShown(deviceType, false);
        }
        // finish leads to onDestroy, which unregisters the receiver and cancels the pending
        // timeout.
        finish();
    }

    private void handleFail()
    {
        Logger.log("AddDeviceGuidTag[bind]", "handleFail");
        // The toast uses the application context so it can stay visible after this activity
        // finishes.
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Toast.makeText(AddDeviceGuidActivity_bind.this.getApplication(), R.string.bt_connection_fail, Toast.LENGTH_LONG).show();
            }
        });
        // Failure always returns the user to the connect step, whether it came from the timeout, a
        // status broadcast or a bind result.
        startActivity(new Intent(this, AddDeviceGuidActivity_connect.class));
        finish();
    }

    class ConnectReceiver extends BroadcastReceiver
    {
        /**
         * The context the receiver registers itself with; it is this activity.
         */
        Context context;

        public ConnectReceiver(Context context)
        {
            this.context = context;
        }

        public void register(String action)
        {
            IntentFilter filter = new IntentFilter();
            filter.addAction(action);
            context.registerReceiver(this, filter);
        }

        @Override
        public void onReceive(Context context, Intent intent)
        {
            Logger.log("AddDeviceGuidTag[bind]", "onReceive:" + intent);
            // Once the activity is finishing, later broadcasts are ignored, so a success and a
            // failure cannot both start a new screen.
            if (AddDeviceGuidActivity_bind.this.isFinishing())
            {
                return;
            }
            String action = intent.getAction();
            if (action.equals(BleStateManager.ACTION_BLE_CONNECT_STATUS))
            {
                // A missing status extra becomes -1 and counts as a failure, as does status 1;
                // status 12 counts as connected and every other value is ignored.
                int status = intent.getIntExtra("extra.connect.status", -1);
                Logger.log("AddDeviceGuidTag[bind]", "status:" + status);
                switch (status)
                {
                    case -1:
                    case 1:
                        AddDeviceGuidActivity_bind.this.handleFail();
                        break;
                    case 12:
                        AddDeviceGuidActivity_bind.this.handleConnected();
                        break;
                    default:
                        break;
                }
            }
            else if (action.equals(BleStateManager.ACTION_BLE_BIND_RESULT)
                    && intent.getIntExtra("extra.bind.result", -1) == 1)
            {
                // Only a bind result of 1 fails; a missing extra (-1) or any other value leaves
                // the screen waiting for the timeout or a status.
                AddDeviceGuidActivity_bind.this.handleFail();
            }
        }
    }
}
