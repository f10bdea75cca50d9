/*
 * Runs the Facebook login screen full-screen. On first creation it adds the login fragment to the
 * container and shows a loading dialog; cancelling that dialog finishes the activity. It also
 * listens for system-dialog-close and user-present broadcasts and opens EmotionalPulseActivity
 * when they arrive. The static flag set by start or startSilently decides whether onResume shows
 * the dialog again. onPause and onDestroy dismiss the dialog, and the receiver registered in
 * onCreate is unregistered in onDestroy.
 */
package com.obdarel.wearable.smartband2.ui.activities.emotion.facebook;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.Window;

import com.facebook.appevents.AppEventsLogger;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.ui.activities.emotion.EmotionalPulseActivity;
import com.obdarel.wearable.smartband2.ui.view.LoadingDialog;
import com.obdarel.wearable.smartband2.util.Logger;

public class FacebookActivity extends FragmentActivity {
	
	// Whether the loading dialog is shown when the activity resumes
	private static boolean shouldShowDialog = true;
	
	private LoadingDialog loadingDialog;
	/**
	 * Index 0 holds the login fragment and index 1 the share fragment. showFragment creates both
	 * lazily on its first call.
	 */
	private Fragment[] fragments = new Fragment[2];
	
	private Handler handler;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.facebook_api);
		handler = new Handler();

		// This runs only on first creation. After recreation the fragment manager restores the
		// fragments it had, so adding the login fragment again would place a second copy in the
		// container.
		if (savedInstanceState == null) {
			showFragment(0, false);
		}

		// Cancelling the dialog, for example with the back key, finishes this activity. The login
		// flow is then abandoned.
		loadingDialog = LoadingDialog.show(this);
		loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		
		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
		intentFilter.addAction(Intent.ACTION_USER_PRESENT);
		// This registration must be matched by unregisterReceiver in onDestroy, or the receiver
		// would outlive the activity.
		registerReceiver(screenReceiver, intentFilter);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The dialog is shown again only for a start call, not for startSilently, and only if it
		// is not already showing.
		if (shouldShowDialog &&
			(loadingDialog != null)
				&& !loadingDialog.isShowing()) {
			loadingDialog.show();
		}
		// activateApp here pairs with deactivateApp in onPause, so the event logger sees the time
		// in the foreground.
		AppEventsLogger.activateApp(this);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if (loadingDialog != null 
				&& loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		AppEventsLogger.deactivateApp(this);
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	// Returns to the emotional pulse screen when system dialogs close or the user unlocks the device
	private BroadcastReceiver screenReceiver = new BroadcastReceiver () {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.info("FBActivity", "onReceive:" + action);
			// When the user unlocks the device (ACTION_USER_PRESENT), EmotionalPulseActivity is
			// started on top. This activity is not finished, so it stays in the back stack.
			if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action) 
					|| Intent.ACTION_USER_PRESENT.equals(action)) {
				Intent i = new Intent(FacebookActivity.this, EmotionalPulseActivity.class);
				startActivity(i);
			}
		}
	};
	
	@Override
	public void onDestroy() {
		// The receiver is unregistered before super.onDestroy, matching the registration in
		// onCreate.
		unregisterReceiver(screenReceiver);
		if (loadingDialog != null 
				&& loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
		super.onDestroy();
	}

	/**
	 * Makes sure both fragments exist, then shows the chosen one and hides the others in one
	 * transaction. Example: onCreate calls showFragment(0, false). The login fragment is not yet
	 * added, so it is added to fragment_container. The share fragment is not visible, so it is
	 * left alone, and nothing goes on the back stack.
	 */
	private void showFragment(int fragmentIndex, boolean addToBackStack) {
		if (fragments[0] == null) {
			fragments[0] = new FacebookLoginFragment();
		}
		if (fragments[1] == null) {
			fragments[1] = new FacebookShareFragment();
		}
		
		FragmentTransaction transaction = getSupportFragmentManager()
				.beginTransaction();
		
		for (int i = 0; i < fragments.length; i++) {
			if (i == fragmentIndex) {
				// A fragment that is already added is only shown, so the same instance is never
				// added twice.
				if (fragments[i].isAdded()) {
					transaction.show(fragments[i]);
				} else {
					transaction.add(R.id.fragment_container, fragments[i]);
				}
			} else {
				// Only visible fragments are hidden, so an unadded fragment is never passed to
				// hide.
				if (fragments[i].isVisible()) {
					transaction.hide(fragments[i]);
				}
			}
		}
		if (addToBackStack) {
			// With a back stack entry, the back key undoes this switch instead of leaving the
			// activity.
			transaction.addToBackStack(null);
		}
		transaction.commit();
	}
	
	public static void start(Context context) {
		// Sets the flag before starting, so onResume shows the loading dialog.
		shouldShowDialog = true;
		context.startActivity(new Intent(context, FacebookActivity.class));
	}
	
	public static void startSilently(Context context) {
		// Clears the flag, so onResume does not show the dialog again.
		shouldShowDialog = false;
		context.startActivity(new Intent(context, FacebookActivity.class));
	}
	
}
