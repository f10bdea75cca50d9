/*
 * Lets a smart band drive a camera on the phone and relays the camera's progress back to the band.
 * Open, take-picture and exit commands from the band go to CameraManagerClient, but only while it
 * reports the camera feature enabled. Status broadcasts from the camera side (open done, stop
 * done, picture taken or failed, open failed) become SEND_CAMERA_* commands to the band through
 * MediaStateManager. The receiver is registered in onCreate and unregistered in onDestroy, and a
 * disconnect from the band closes the camera.
 */
package com.obdarel.wearable.smartband2.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.obdarel.wearable.common.CommandProtocol;
import com.obdarel.wearable.common.Task;
import com.obdarel.wearable.smartband2.media.MediaStateManager;

import java.nio.ByteBuffer;

public class CameraTask extends Task {

	private static final String TAG = "CameraTask";

	private CameraManagerClient cameraClient;

	@Override
	public void onCreate(Context context) {
		super.onCreate(context);
		// Kept so that onDestroy can unregister the receiver with the same context it was
		// registered on.
		this.context=context;

		cameraClient = new CameraManagerClient(context);
		Log.i(TAG, "CameraTask onCreate mCameraManagerClient:" + cameraClient);

		// The three key commands act on the camera; the five SEND_CAMERA_* listeners only accept
		// data, and those same commands are what this task sends to the band.
		CommandProtocol.Command.OPEN_CAMERA.registerCallback(new OpenKeyListener());
		CommandProtocol.Command.TAKE_PICTURE_CAMERA.registerCallback(new TakePictureKeyListener());
		CommandProtocol.Command.EXIT_CAMERA.registerCallback(new ExitKeyListener());

        CommandProtocol.Command.SEND_CAMERA_INFOR_OPENDONE.registerCallback(new OpenDoneListener());
        CommandProtocol.Command.SEND_CAMERA_INFOR_STOPDONE.registerCallback(new StopDoneListener());
        CommandProtocol.Command.SEND_CAMERA_TAKE_SUCCESS.registerCallback(new TakeSuccessListener());
        CommandProtocol.Command.SEND_CAMERA_TAKE_FAIL.registerCallback(new TakeFailListener());
        CommandProtocol.Command.SEND_CAMERA_OPEN_FAIL.registerCallback(new OpenFailListener());

        // Actions must match the camera-side broadcasts exactly; an action not listed here never
        // reaches the receiver.
        IntentFilter mCameraInfoFilter = new IntentFilter();
        mCameraInfoFilter.addAction("com.obdarel.remotecontrol.cameraopendone");
        mCameraInfoFilter.addAction("com.obdarel.remotecontrol.camerastopdone");
        mCameraInfoFilter.addAction("com.obdarel.remotecontrol.takesuccess");
        mCameraInfoFilter.addAction("com.obdarel.remotecontrol.takefail");
        mCameraInfoFilter.addAction("com.obdarel.remotecontrol.openfail");
        context.registerReceiver(cameraInfoReceiver, mCameraInfoFilter);

	}

    private BroadcastReceiver cameraInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Log.i(TAG, "CameraInforChangedReceiver intent:" + intent);
            if (intent.getAction().equals("com.obdarel.remotecontrol.cameraopendone")) {
                MediaStateManager.sendToDevice(CommandProtocol.Command.SEND_CAMERA_INFOR_OPENDONE, null);
            } else if (intent.getAction().equals("com.obdarel.remotecontrol.camerastopdone")) {
                MediaStateManager.sendToDevice(CommandProtocol.Command.SEND_CAMERA_INFOR_STOPDONE, null);
            } else if (intent.getAction().equals("com.obdarel.remotecontrol.takesuccess")) {
                MediaStateManager.sendToDevice(CommandProtocol.Command.SEND_CAMERA_TAKE_SUCCESS, null);
            } else if (intent.getAction().equals("com.obdarel.remotecontrol.takefail")) {
                MediaStateManager.sendToDevice(CommandProtocol.Command.SEND_CAMERA_TAKE_FAIL, null);
            } else if (intent.getAction().equals("com.obdarel.remotecontrol.openfail")) {
                // The int extra defaults to 0 and is cut to its low 8 bits for the one-byte
                // payload, so 258 would be sent as 2.
                byte errCode = (byte) intent.getIntExtra("infor", 0);
                ByteBuffer dataBuf = ByteBuffer.allocate(1);
                dataBuf.put(errCode);
                MediaStateManager.sendToDevice(CommandProtocol.Command.SEND_CAMERA_OPEN_FAIL, dataBuf.array());
            }
        }
    };

    @Override
    public void onDestroy() {
        // Pairs with the registration in onCreate; unregistering a receiver that was never
        // registered throws IllegalArgumentException.
        context.unregisterReceiver(cameraInfoReceiver);
        super.onDestroy();
    }

    @Override
    public void onDisconnect() {
        super.onDisconnect();
        // Closes the camera whenever the band disconnects, without checking isCameraEnabled as the
        // exit key does.
        cameraClient.exitCamera();
    }

    @Override
	public void run() {
		update();
	}
	
	/**
	 * Accepts the data and ignores it; the same holds for the other four SEND_CAMERA_* listeners
	 * below.
	 */
	class OpenFailListener	implements CommandProtocol.DataListener {

		@Override
		public boolean onData(long timestamp, int length, byte[] data) {
			return true;
		}
		
	}
	
	class TakeFailListener	implements CommandProtocol.DataListener {

		@Override
		public boolean onData(long timestamp, int length, byte[] data) {
			return true;
		}
		
	}
	
	class TakeSuccessListener	implements CommandProtocol.DataListener {

		@Override
		public boolean onData(long timestamp, int length, byte[] data) {
			return true;
		}
		
	}
	
	class StopDoneListener	implements CommandProtocol.DataListener {

		@Override
		public boolean onData(long timestamp, int length, byte[] data) {
			return true;
		}
		
	}
	
	class OpenDoneListener	implements CommandProtocol.DataListener {

		@Override
		public boolean onData(long timestamp, int length, byte[] data) {
			return true;
		}
		
	}
	
	class ExitKeyListener implements CommandProtocol.DataListener {

		@Override
		public boolean onData(long timestamp, int length, byte[] data) {
			// Only when the camera is enabled is it exited and EXIT_CAMERA echoed to the band;
			// otherwise the command is dropped silently.
			if (cameraClient.isCameraEnabled()) {
				cameraClient.exitCamera();
                MediaStateManager.sendToDevice(CommandProtocol.Command.EXIT_CAMERA, null);
			}
			return true;
		}

	}
	
	class TakePictureKeyListener implements CommandProtocol.DataListener {

		@Override
		public boolean onData(long timestamp, int length, byte[] data) {
			// Takes a picture only while the camera is enabled; the outcome reaches the band later
			// through the takesuccess or takefail broadcast.
			if (cameraClient.isCameraEnabled()) {
				cameraClient.takePicture();
			}
			return true;
		}

	}

	class OpenKeyListener implements CommandProtocol.DataListener {

		@Override
		public boolean onData(long timestamp, int length, byte[] data) {
			// Opening is gated the same way; success or failure comes back as the cameraopendone
			// or openfail broadcast.
			if (cameraClient.isCameraEnabled()) {
				cameraClient.openCamera();
			}
			return true;
		}

	}
}
