/*
 * Turns the band's camera commands into Android actions: it starts the remote camera screen, or
 * broadcasts take-picture and exit actions, and it reports open failures as a broadcast carrying
 * an error code.
 */
package com.obdarel.wearable.smartband2.camera;

import android.content.Context;
import android.content.Intent;

import com.obdarel.wearable.smartband2.camera.app.CameraUtils;
import com.obdarel.wearable.smartband2.camera.app.RemoteCamera;
import com.obdarel.wearable.smartband2.preference.WearableSettings;

public class CameraManagerClient {
	Context context;
	public CameraManagerClient(Context context) {
		this.context = context;
	}
	
	/**
	 * Gated on the heart-rate support setting, since no camera-specific setting is read here.
	 */
	public boolean isCameraEnabled() {
		return WearableSettings.getInstance(context).isHeartRateSupported();
	}
	
	public void openCamera() {
		// An open failure is broadcast as openfail, with extra "infor" set to 0 when opening is
		// blocked and 1 when the camera cannot be opened; CameraTask forwards this code to the
		// band.
		if (CameraUtils.isOpenBlocked(context)) {
			Intent intent = new Intent("com.obdarel.remotecontrol.openfail");
			intent.putExtra("infor", 0);
			context.sendBroadcast(intent);
		} else if (!CameraUtils.canOpen(context)) {
			Intent intent = new Intent("com.obdarel.remotecontrol.openfail");
			intent.putExtra("infor", 1);
			context.sendBroadcast(intent);
		} else {
			Intent intent = new Intent(RemoteCamera.REMOTE_CAMERA_ACTION);
			// FLAG_ACTIVITY_NEW_TASK is needed because the stored context is not necessarily an
			// Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
	
	public void takePicture() {
		Intent intent = new Intent("com.obdarel.remotecontrol.cameratakepicture");
		context.sendBroadcast(intent);
		
	}
	
	public void exitCamera() {
		Intent intent = new Intent("com.obdarel.remotecontrol.cameraexit");
		context.sendBroadcast(intent);
	}
}
