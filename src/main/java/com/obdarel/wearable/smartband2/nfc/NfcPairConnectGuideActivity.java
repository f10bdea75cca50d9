/*
 * Runs a quick Bluetooth connection to a band whose address is read from NfcSettings, spinning an
 * image while it waits. All steps go through one Handler: message 2 starts an attempt, 0 reports
 * success, and 1 (Bluetooth turned off) or 3 (30-second timeout) both end in a retry dialog. A
 * BroadcastReceiver registered in onCreate turns connect-status and adapter-state broadcasts into
 * those messages. Every way out (button, back, failure) sends a stop command and drops the pending
 * timeout, while success opens WatchActivity.
 */
package com.obdarel.wearable.smartband2.nfc;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.common.CoreService;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.ui.activities.WatchActivity;
import com.obdarel.wearable.smartband2.util.Logger;

public class NfcPairConnectGuideActivity extends Activity {
	
	private String TAG = "NfcLog";
	private Button pairWatchButton;
    private NfcSettings nfcSettings;
    
	private ImageView connectingImage;
	private Animation rotateAnimation;
	private String btAddress = "";
	public long startTime = 0;
	private NfcAdapter nfcAdapter;
	
	private Intent connectIntent;
	/**
	 * Runs on the main thread, so the receiver, delayed runnables and dialog buttons all reach the
	 * attempt logic one at a time through these message codes.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				onQuickConnectSuccess();
				break;
				
			case 1:
				handleConnectFailure();
				break;
				
			case 2:
				quickPairWithSmartband();
				break;
				
			case 3:
				handleConnectFailure();
				break;
				
			default:
				break;
			}
		}
	};
    
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			
			Log.d(TAG, "onReceive:" + intent);
			String action = intent.getAction();
			if (action.equals(BleStateManager.ACTION_BLE_CONNECT_STATUS)) {
				
				// A missing extra gives -1, which falls to the default branch and is ignored, as
				// is every status other than 12.
				int status = intent.getIntExtra("extra.connect.status", -1);
				Logger.debug(TAG, "onReceive status:" + status);
				
				switch (status) {
					// smartband connected
					case 12: {
						handler.sendEmptyMessage(0);
						break;
					}
						
					default:
						break;
				}
			} else if(action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)){
				
				// Reads the adapter's live state instead of the broadcast's extras, so
				// intermediate TURNING_ON and TURNING_OFF states match neither branch.
				int bleState = BluetoothAdapter.getDefaultAdapter().getState();
				if (bleState == BluetoothAdapter.STATE_ON) {
					Logger.info(TAG, "onReceive ---ble was enabled and do nfc quicl pair--");
					// After the user accepts the enable dialog, this STATE_ON event is what
					// restarts the attempt.
					handler.sendEmptyMessage(2);
					
				} else if (bleState == BluetoothAdapter.STATE_OFF) {
					Logger.info(TAG, "onReceive ---ble was turned off---");
					// Bluetooth going off is treated like a timeout, even if no attempt is running
					// at the moment.
					handler.sendEmptyMessage(1);
				}
			}
		}
	};
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Logger.info(TAG, "---NfcPairConnectGuideActivity onCreate()---");
		setContentView(R.layout.activity_nfc_pair_guide);
	    nfcAdapter = NfcAdapter.getDefaultAdapter(this);
        nfcSettings = NfcSettings.getInstance(this);
	    // finish() only schedules the close, so the rest of onCreate still runs, including
	    // registering the receiver that onDestroy unregisters.
	    if ( nfcAdapter == null) {
	    	Logger.info(TAG, "mAdapter == null");
	      finish();
	    }
		
		initViews();
    	IntentFilter intentFilter = new IntentFilter(BleStateManager.ACTION_BLE_SCAN_STATE);
    	intentFilter.addAction(BleStateManager.ACTION_BLE_CONNECT_STATUS);
    	intentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(receiver,intentFilter);
		
		// Starts the first attempt as soon as the screen is built.
		handler.sendEmptyMessage(2);
	}

	private void initViews() {
		pairWatchButton = (Button) findViewById(R.id.pair_watch_area);
		pairWatchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// Stopping and removing message 3 keeps the timeout from raising a failure dialog
				// after the user has moved on.
				stopConnect();
				handler.removeMessages(3);
				startActivity(new Intent(NfcPairConnectGuideActivity.this, WatchActivity.class));
				finish();
			}
		});
		connectingImage = (ImageView)findViewById(R.id.nfc_connecting_image);
		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.nfc_pair_refresh_rotate);
		LinearInterpolator lin = new LinearInterpolator();
		rotateAnimation.setInterpolator(lin);
	}

	private void quickPairWithSmartband() {
		Logger.info(TAG, "---quickPairWithSmartband---");

		try {
			// When the adapter is only turning on, nothing happens here. The later STATE_ON
			// broadcast posts message 2 and re-enters this method.
			if (BluetoothAdapter.getDefaultAdapter().getState() 
					== BluetoothAdapter.STATE_OFF) {
				
				Logger.info(TAG, "ble is off need to turn on!");
				showEnableBluetoothDialog();
				
			} else if (BluetoothAdapter.getDefaultAdapter().getState() 
					== BluetoothAdapter.STATE_ON ){
				
				Logger.info(TAG, "ble is on");
				// The 1000 ms and 2000 ms delays order the steps: the service is started about a
				// second before the connect command is broadcast.
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						CoreService.startSTService(getBaseContext());
					}
				}, 1000);
				
				// Kept so the success and stop logs can report elapsed time for this attempt.
				startTime = System.currentTimeMillis();
				btAddress = nfcSettings.getBtAddress();
				Logger.info(TAG, "mBtAddr = " + btAddress);
				
				connectIntent = new Intent(BleStateManager.ACTION_BLE_CONNECT_COMMAND);
				// Restricts the broadcast to receivers in this app's own package.
				connectIntent.setPackage(getAppPackageName());
				// Command 4 is sent here to connect. stopConnect sends command 1 with the same
				// extra key.
				connectIntent.putExtra("extra.connect.command", 4);
				connectIntent.putExtra("extra.connect.command.user.name", Tracker.getLoginName(getApplicationContext()));
				connectIntent.putExtra("extra.connect.command.device.address", btAddress);
				
				handler.postDelayed(new Runnable() {
					
					@Override
					public void run() {
						sendBroadcast(connectIntent);
					}
				}, 2000);
				
				// Timeout: unless removed by success, failure, back or the button within 30000 ms,
				// message 3 shows the failure dialog.
				handler.sendEmptyMessageDelayed(3, 30 * 1000);
				if (rotateAnimation != null) {
					connectingImage.startAnimation(rotateAnimation);
				}
				
			} else if (BluetoothAdapter.getDefaultAdapter().getState() 
					== BluetoothAdapter.STATE_TURNING_ON) {
				
				Logger.info(TAG, "ble is turning on!");
				
			} else if (BluetoothAdapter.getDefaultAdapter().getState() 
					== BluetoothAdapter.STATE_TURNING_OFF) {
				
				Logger.info(TAG, "ble is turning off!");
				
			} else{
				Logger.info(TAG, "ble error status!");
			}
		} catch (Exception e) {
			Log.w(TAG, "", e);
		}
	}
	
	/**
	 * Returns an empty string if the lookup throws, which would leave the connect intent's package
	 * set to "".
	 */
	private String getAppPackageName(){
		String packageName = "";
		try {
			packageName = getPackageManager().getPackageInfo(
			        getPackageName(), 0).packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Log.i("tester1","---packageNames = "+packageName);
		Log.i("tester1","---getPackageName = "+getPackageName());
		return packageName;
	}
	
	public void onBackClick(View view) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		stopConnect();
		handler.removeMessages(3);
		super.onBackPressed();
	}
	
	@Override 
    protected void onDestroy() {
    	// Drops the queued timeout and both delayed runnables so none run against a destroyed
    	// activity.
    	handler.removeCallbacksAndMessages(null);
    	if (receiver != null) {
    		unregisterReceiver(receiver);
		}
    	super.onDestroy();
    }
	
	private void showEnableBluetoothDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(NfcPairConnectGuideActivity.this);
		builder.setTitle(R.string.str_set_bluetooth_title);
		builder.setMessage(R.string.str_set_bluetooth_content);
		builder.setPositiveButton(R.string.str_set_bluetooth_open, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				Logger.info(TAG, "---enable ble---");
				// enable() returns before the radio is on. The result arrives later as
				// ACTION_STATE_CHANGED in the receiver.
				BluetoothAdapter.getDefaultAdapter().enable();
			}
		});
		
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				Logger.info(TAG, "---press cancel button---");
				
				finish();
			}
		});
		
		AlertDialog dialog = builder.create();
		// Not cancelable, so the user must either enable Bluetooth or leave the screen.
		dialog.setCancelable(false);
		dialog.show();
	}

	/**
	 * Shared by the Bluetooth-off and timeout paths. Removing message 3 stops a second dialog when
	 * Bluetooth-off comes first.
	 */
	private void handleConnectFailure(){
		stopConnect();
		handler.removeMessages(3);
		showConnectFailedDialog();
	}
	
	private void showConnectFailedDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(NfcPairConnectGuideActivity.this);
		builder.setTitle(R.string.string_nfc_connect_could_not_connect);
		builder.setPositiveButton(R.string.smartband_nfc_pair_try_again, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				
				// Retry goes through the full attempt again, scheduling a fresh 30-second timeout.
				handler.sendEmptyMessage(2);
			}
		});
		
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int arg1) {
				Logger.info(TAG, "---press cancel button---");
				
				finish();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.setCancelable(false);
		dialog.show();
	}
	
	private void onQuickConnectSuccess(){
		// Cancels the timeout before leaving so no failure dialog can follow success.
		handler.removeMessages(3);
		Logger.info(TAG, "quick connect success cost time : " + (System.currentTimeMillis() - startTime));
		Intent intent = new Intent(this,WatchActivity.class);
		startActivity(intent);
		finish();
	}
	
	private void stopConnect(){
		// If no attempt ever started, startTime is still 0, and the logged value is milliseconds
		// since the epoch rather than an elapsed time.
		Logger.info(TAG, "stopConnect cost time : " + (System.currentTimeMillis() - startTime));
		if (rotateAnimation != null) {
			connectingImage.clearAnimation();
		}
		
		// Unlike the connect command, this one carries no target package and no device address.
		Intent connectIntent = new Intent(BleStateManager.ACTION_BLE_CONNECT_COMMAND);
		connectIntent.putExtra("extra.connect.command", 1);
		sendBroadcast(connectIntent);
	}
}
