/*
 * Connects a screen to a background service through broadcasts, showing the progress of a firmware
 * update and starting or stopping it. The constructor registers a receiver for progress, result,
 * settings-sync and connection broadcasts. That receiver updates the running and progress fields
 * on the UI thread and reports them to the OtaCallback. Button clicks either send command code 4
 * or, if the battery level is high enough, send command code 3 through the main-thread handler.
 * release() must be called before the activity goes away so the receiver is unregistered.
 */
package com.obdarel.wearable.smartband2.ota;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.common.CommandProtocol.Command;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.preference.WearableSettings;

public class OtaController {

	private Activity activity;
	private final OtaCallback listener;
	private final Handler handler;
	/**
	 * True once a progress broadcast arrives, or at construction if the tracker is enabled; any
	 * result broadcast clears it. It decides whether a click cancels or starts.
	 */
	private boolean running;
	/**
	 * Last reported percentage. Once it reaches maxProgress, onButtonClick ignores all clicks.
	 */
	private int progress;
	
    private final int maxProgress = 100;
    
	public OtaController(Activity activity, OtaCallback listener) {
	    this.activity = activity;
	    this.listener = listener;
        // Built on the main looper, so message 0 runs sendPause, 1 runs requestBatteryLevel and 2
        // runs finishUpdate, all on the UI thread.
        handler = new Handler(this.activity.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
            	switch (msg.what) {
            	case 0:
            		sendPause();
            		break;
            	case 1:
            		requestBatteryLevel();
            		break;
            	case 2:
            		finishUpdate();
            		break;
            	default:
            		break;
            	}
            }
        };

		// Picks up an update already in progress when the screen opens, and reports state 1 at
		// once.
		running = BleStateManager.getInstance().isTrackerEnabled();
		if (running) {
			listener.onStateChanged(1);
		}
        IntentFilter filter = new IntentFilter(BleStateManager.ACTION_OTA_PROGRESS);
        filter.addAction(BleStateManager.ACTION_OTA_RESULT);
        filter.addAction(BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE_SUCCESS);
        filter.addAction(BleStateManager.ACTION_BLE_CONNECT_STATUS);
        // This registration stays active until release() unregisters it.
        this.activity.registerReceiver(receiver, filter);
	}
	
	public void release() {
		if (activity != null) {
			activity.unregisterReceiver(receiver);
		}
		// With activity null, sendIntent and both receiver branches that use runOnUiThread do
		// nothing.
		activity = null;
	}
	
	private void sendIntent(Intent intent) {
		if (activity != null) {
			activity.sendBroadcast(intent);
		}
	}
	
	protected void finishUpdate(){
		listener.onDone();
  }
	
	public void onButtonClick(View v) {
        // For example, after result code 0 sets progress to 100, the check fails and the click is
        // ignored.
        if (progress < maxProgress) {
        	if (running) {
				sendCancel();
			} else {
				tryStart();
			}
        }
	}
	
	private void sendCancel() {
        Intent intent = new Intent(BleStateManager.ACTION_OTA_COMMAND);
        intent.putExtra("extra.ota.command", 4);
        sendIntent(intent);
	}
	
	private void sendPause() {
		// Drops any queued copies of message 0 so the command is sent only once per run.
		handler.removeMessages(0);
		Intent intent = new Intent(BleStateManager.ACTION_OTA_COMMAND);
		intent.putExtra("extra.ota.command", 3);
		sendIntent(intent);
	}
	
	private boolean tryStart() {
		boolean started = false;
		WearableSettings ws = WearableSettings.getInstance(activity);
		int bl = ws.getBatteryProgress();
		// A stored battery level of 39 shows the dialog. A level of 40 posts message 0, which
		// sends command code 3.
		if (bl >= 40) {
			handler.sendEmptyMessage(0);
			started = true;
		} else {
			if (activity != null) {
				AlertDialog.Builder ab = new AlertDialog.Builder(activity);
				ab.setTitle("")
					.setMessage(R.string.str_low_battery_dialog_title);
				ab.setPositiveButton(android.R.string.ok, null);
				AlertDialog ad = ab.create();
				ad.show();
			}
		}
		return started;
	}
	
    private void requestBatteryLevel() {
        // Asks for the battery level only while no update is running.
        if (!running) {
            Intent intent = new Intent(BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE);
            intent.putExtra("extra.sync.event.id",
            		Command.GET_BATTERY_LEVEL.code);
    		sendIntent(intent);
        }
	}

	private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            Log.d("OtaCmd", "BroadcastReceiver:" + intent);
            if (BleStateManager.ACTION_OTA_PROGRESS.equals(action)) {
            	final int percentage = intent.getIntExtra(
            			"extra.ota.command", 0);
            	intent.getFloatExtra("extra.ota.speed", 0.0F);
            	if (activity != null) {
            		// Runs the state changes on the UI thread, the same thread the handler
            		// messages use.
            		activity.runOnUiThread(new Runnable() {
    					@Override
    					public void run() {
    		            	if (!running) {
        	            		running = true;
        	            		listener.onStateChanged(1);
    		            	}
    		            	progress = percentage;
    		            	listener.onProgress(progress);
    					}
            		});
            	}
            } else if (BleStateManager.ACTION_OTA_RESULT.equals(action)) {
            	final int command = intent.getIntExtra(
            			"extra.ota.command", 0);
            	if (activity != null) {
            		activity.runOnUiThread(new Runnable() {
    					@Override
    					public void run() {
            	        	running = false;
            	        	// Result code 0 forces progress to 100 before it is reported. Every
            	        	// code, 0 included, is then passed to onStateChanged.
            	        	if (0 == command) {
                				progress = maxProgress;
                				listener.onProgress(progress);
                			} else if (4 == command) {
                			} else if (2 == command) {
                			}
                			listener.onStateChanged(command);
    					}
            		});
            	}
            } else if(BleStateManager.ACTION_BLE_SYNC_SETTINGS_PROFILE_SUCCESS.equals(action)) {
                // A settings-sync success and a connection-status broadcast both post message 2,
                // which ends in listener.onDone().
                handler.sendEmptyMessage(2);
			}else if(BleStateManager.ACTION_BLE_CONNECT_STATUS.equals(action)){
				handler.sendEmptyMessage(2);
			}
		}
	};
    
	/**
	 * Its methods are called from the UI thread, through runOnUiThread or the handler, and at
	 * construction from the constructor's thread.
	 */
	public interface OtaCallback {
		void onProgress(int progress);
		
		void onStateChanged(int state);
		
		void onDone();
	}
	
}
