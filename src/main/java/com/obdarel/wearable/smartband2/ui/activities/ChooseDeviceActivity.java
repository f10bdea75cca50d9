/*
 * First-run choice between having a band and not. With a band, the connect guide opens straight
 * away, or, if Bluetooth is off, a dialog offers to turn it on and the guide opens once the
 * adapter reports it is on. The enablingBluetooth flag links the dialog's OK button to
 * BluetoothStateReceiver, which is registered in onCreate and unregistered in onDestroy. The
 * navigation paths shown all finish this activity.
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
import android.view.View;
import android.widget.Button;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.ui.activities.device.AddDeviceGuidActivity_connect;

public class ChooseDeviceActivity extends Activity{

    private View hasHandringOption;
    private Button noHandringButton;
    private BluetoothStateReceiver bluetoothReceiver;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_device);
        hasHandringOption = findViewById(R.id.has_handring);
        hasHandringOption.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                
                // Only STATE_OFF brings up the dialog. Any other state, including turning on or
                // turning off, goes straight to the connect guide with startBy set to 1.
                if(BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF){
                    
                    AlertDialog.Builder builder = new AlertDialog.Builder(ChooseDeviceActivity.this);
                    builder.setTitle(R.string.str_choose_device_title);
                    builder.setMessage(R.string.str_choose_device_open_bt);  
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // enable() only starts switching the adapter on. Navigation waits for
                            // the STATE_ON broadcast handled in BluetoothStateReceiver, gated by
                            // this flag.
                            BluetoothAdapter.getDefaultAdapter().enable();
                            enablingBluetooth = true;
                        }

                    });
                    
                    // Cancel just closes the dialog, and the user stays on this screen.
                    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                        
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            
                        }
                    });
                    builder.create().show();
                    
                }else{
                    
                    startActivity(new Intent(ChooseDeviceActivity.this, AddDeviceGuidActivity_connect.class).putExtra("startBy", 1));
                    
                    finish();
                }
                
                
            }
            
        });
        
        noHandringButton = (Button)findViewById(R.id.has_no_handring);
        noHandringButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WelcomeActivity.startMoveActivity(ChooseDeviceActivity.this);
                finish();
            }
            
        });
       
        bluetoothReceiver = new BluetoothStateReceiver(this);
        bluetoothReceiver.registerAction("android.bluetooth.adapter.action.STATE_CHANGED");
        
        
    }
    
    // Set when the user asked to turn Bluetooth on from the dialog.
    boolean enablingBluetooth = false;
    @Override
    protected void onResume() {
        super.onResume();
        // Cleared each time the activity returns to the foreground, so an enable request made
        // before leaving the screen does not navigate on a later STATE_ON.
        enablingBluetooth = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        bluetoothReceiver.unregister();
        
        
    }
    
    
    /**
     * An inner class, so onReceive can read the outer enablingBluetooth flag and start activities
     * from the outer activity.
     */
    class BluetoothStateReceiver extends BroadcastReceiver {
        Context context;

        public BluetoothStateReceiver(Context ctx) {
            this.context = ctx;
        }

        public void registerAction(String action) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(action);
            context.registerReceiver(this, filter);
        }

        public void unregister() {
            // Unregisters through the outer bluetoothReceiver field, which holds this same
            // instance once onCreate has run.
            context.unregisterReceiver(bluetoothReceiver);
        }

        @Override
        public void onReceive(Context arg0, Intent intent) {
            String ACTION = intent.getAction();
            if (ACTION.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                // Reads the adapter's current state rather than the broadcast's extra. It
                // navigates only when the adapter is on and the user asked for it from the dialog.
                if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON) {
                    if (enablingBluetooth) {
                        ChooseDeviceActivity.this.startActivity(new Intent(ChooseDeviceActivity.this, AddDeviceGuidActivity_connect.class).putExtra("startBy", 1));
                        ChooseDeviceActivity.this.finish();
                    }
                }

            }
        }

    };

    
   

    
    
}
