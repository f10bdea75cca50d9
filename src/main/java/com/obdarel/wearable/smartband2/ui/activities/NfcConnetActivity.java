/*
 * Pairs the phone with a band whose Bluetooth address is read from an NFC tag. Tags reach
 * onNewIntent through foreground dispatch, and readNfcTagInfo and parsePayload store the address
 * in NfcSettings. Message 2 then runs quickPairWithSmartband, which reads the address back,
 * broadcasts a connect command and posts a 30-second timeout. stateReceiver turns outside events
 * into handler messages: connect status 12 means success, Bluetooth going off mid-attempt means
 * failure, and Bluetooth coming on after the enable dialog means retry. The connecting and
 * pendingBleEnable flags carry state between these callbacks.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.nfc.NfcSettings;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.util.Logger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

public class NfcConnetActivity extends Activity {
	private static final String TAG = "NfcLog";
	private NfcAdapter nfcAdapter;
	private NfcSettings nfcHelper;
	private PendingIntent pendingIntent;
	/**
	 * Holds the last address parsed from a tag or read back from NfcSettings, and stays empty
	 * until then.
	 */
	private String btAddress = "";

	/**
	 * Set when a connect command goes out and used only to log how long an attempt took.
	 */
	public long connectStartTime = 0L;
	/**
	 * Set true in quickPairWithSmartband and cleared only by the two cancel buttons and onDestroy.
	 * While it is true, onNewIntent ignores new tags and a Bluetooth-off broadcast counts as a
	 * failed attempt.
	 */
	public boolean connecting = false;
	/**
	 * Set when the user accepts the enable-Bluetooth dialog, and used once by the STATE_ON
	 * broadcast to retry pairing.
	 */
	public boolean pendingBleEnable = false;

	private ImageView backButton;
	private Button pairWatchButton;
	private ImageView connectingImage;
	private Animation rotateAnimation;

	/**
	 * Routes all pairing events onto the thread that built the activity. Code 0 means success, 1
	 * means Bluetooth went off, 2 starts a pair attempt, and 3 is the delayed timeout. Every path
	 * that ends an attempt removes 3 so a stale timeout cannot show the failure dialog later.
	 */
	private Handler messageHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0:
				onQuickConnectSuccess();
				break;
			case 1:
				onConnectFailed();
				break;
			case 2:
				quickPairWithSmartband();
				break;
			case 3:
				onConnectFailed();
				break;

			default:
				break;
			}
		}

	};

	private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Log.d("NfcLog", "onReceive:" + intent);
			String action = intent.getAction();

			if (action.equals(BleStateManager.ACTION_BLE_CONNECT_STATUS)) {
				// A missing extra gives -1, which falls to the default case, so only status 12 has
				// any effect.
				int status = intent.getIntExtra("extra.connect.status", -1);

				Logger.debug(TAG, "onReceive status:" + status);
				switch (status) {
				case 12:
					messageHandler.sendEmptyMessage(0);
					break;

				default:
					break;
				}

			} else if (action
					.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
				// Reads the adapter's current state instead of the intent's state extra, so an
				// intermediate broadcast may already see a later state.
				int state = BluetoothAdapter.getDefaultAdapter().getState();

				if (state == BluetoothAdapter.STATE_ON) {
					if (pendingBleEnable) {
						Logger.info(TAG, "onReceive ---ble was enabled and do nfc quicl pair--");
						messageHandler.sendEmptyMessage(2);
						pendingBleEnable = false;
					}
				} else if (state == BluetoothAdapter.STATE_OFF) {
					Logger.info(TAG, "onReceive ---ble was turned off---");
					// Bluetooth turning off is treated as a failure only while an attempt is in
					// progress.
					if (connecting) {
						messageHandler.sendEmptyMessage(1);
					}
				}

			}
		}
	};

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_nfc_pair);

		nfcAdapter = NfcAdapter.getDefaultAdapter(this);
		nfcHelper = NfcSettings.getInstance(this);

		connecting = false;
		pendingBleEnable = false;

		if (nfcAdapter == null) {
			Logger.info(TAG, "mAdapter == null");
			finish();
		}

		// SINGLE_TOP makes dispatched tags arrive in onNewIntent on this instance instead of
		// creating a new activity.
		Intent intent = new Intent(this, getClass())
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		pendingIntent = PendingIntent.getActivity(this, 0, intent, 0);
		initViews();

		IntentFilter filters = new IntentFilter(BleStateManager.ACTION_BLE_SCAN_STATE);
		filters.addAction(BleStateManager.ACTION_BLE_CONNECT_STATUS);
		filters.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		registerReceiver(stateReceiver, filters);
	}

	protected void onDestroy() {
		Log.i(TAG, "onDestroy()");
		// Matches the registration in onCreate, and the pending timeout is dropped so it cannot
		// reach a destroyed activity.
		unregisterReceiver(stateReceiver);
		messageHandler.removeMessages(3);
		connecting = false;
		super.onDestroy();
	}

	public void onPause() {
		super.onPause();
		Log.i(TAG, "onPause()");
		// Foreground dispatch must be released before the activity leaves the foreground, and
		// onResume enables it again.
		nfcAdapter.disableForegroundDispatch(this);
	}

	protected void onResume() {
		super.onResume();
		Log.i(TAG, "onResume()");
		// Passing null filters and tech lists sends every discovered tag to this activity while it
		// is in front.
		nfcAdapter.enableForegroundDispatch(this, pendingIntent, null, null);
		// If NFC is switched off, any attempt is stopped and the user is sent to WatchActivity
		// instead.
		if (!NfcAdapter.getDefaultAdapter(this).isEnabled()) {
			stopConnect();
			messageHandler.removeMessages(3);
			Intent launchIntent = new Intent(this, WatchActivity.class);
			startActivity(launchIntent);
			finish();
		}
	}

	public void onBackPressed() {
		stopConnect();
		messageHandler.removeMessages(3);
		super.onBackPressed();
	}

	public void onNewIntent(Intent intent) {
		Logger.info(TAG, "---new intent---");

		Logger.info(TAG, "isConnecting = " + connecting);

		if (!connecting) {
			try {
				readNfcTagInfo(intent);
				// Message 2 is sent even if the tag held no valid address, so pairing then uses
				// whatever address NfcSettings already holds.
				messageHandler.sendEmptyMessage(2);
			} catch (IOException e) {
				Logger.info(TAG, e.toString());
				e.printStackTrace();
			}
		}

	}

	private void showBluetoothDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.str_set_bluetooth_title);
		builder.setMessage(R.string.str_set_bluetooth_content);
		builder.setPositiveButton(R.string.str_set_bluetooth_open, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Logger.info(TAG, "---enable ble---");
				// enable() only starts the switch-on. The retry happens later, when the STATE_ON
				// broadcast sees pendingBleEnable.
				BluetoothAdapter.getDefaultAdapter().enable();
				pendingBleEnable = true;
			}
		});
		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Logger.info(TAG, "---press cancel button---");
				// Clearing connecting lets the next tag start a new attempt.
				connecting = false;
			}
		});
		AlertDialog bluetoothDialog = builder.create();
		bluetoothDialog.setCancelable(false);
		bluetoothDialog.show();
	}

	private void onConnectFailed() {
		stopConnect();
		messageHandler.removeMessages(3);
		showConnectFailedDialog();
	}

	private void showConnectFailedDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.string_nfc_connect_could_not_connect);
		builder.setPositiveButton(R.string.smartband_nfc_pair_try_again, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The retry goes through message 2, so Bluetooth state is checked again before a
				// new command is sent.
				messageHandler.sendEmptyMessage(2);
			}
		});

		builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				Logger.info(TAG, "---press cancel button---");
				connecting = false;
			}
		});
		AlertDialog failedDialog = builder.create();
		failedDialog.setCancelable(false);
		failedDialog.show();
	}

	/**
	 * Only ACTION_NDEF_DISCOVERED intents are read, and tags delivered with any other action leave
	 * the stored address unchanged.
	 */
	private void readNfcTagInfo(Intent intent) throws UnsupportedEncodingException {
		Logger.info(TAG, "---readNfcTagInfo---");
		// need to check whether the intent is a NFC message
		if (NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction())) {
			Logger.info(TAG, "This is a NDEF TAG");
			Parcelable[] rawMsgs = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
			if (rawMsgs == null || rawMsgs.length == 0) {
				Logger.info(TAG, "no NDEF messages");
				return;
			}
			Logger.info(TAG, "rawMsgs.length = " + rawMsgs.length);
			NdefMessage[] msgs = new NdefMessage[rawMsgs.length];
			for (int i = 0; i < rawMsgs.length; i++) {
				if (!(rawMsgs[i] instanceof NdefMessage)) {
					Logger.info(TAG, "unexpected NDEF message type");
					return;
				}
				msgs[i] = (NdefMessage) rawMsgs[i];
			}
			// Only the first record of the first message is used, and any further records are
			// ignored.
			NdefRecord[] recs = msgs[0].getRecords();
			if (recs == null || recs.length == 0 || recs[0] == null) {
				Logger.info(TAG, "no NDEF records");
				return;
			}
			byte[] payload = recs[0].getPayload();
			if (payload == null) {
				Logger.info(TAG, "empty NDEF payload");
				return;
			}
			int payloadLn = payload.length;
			String payloadValue = "";
			// Builds a hex string for logging only; for example, bytes 0x41 and 0x0a give "410a".
			for (int i = 0; i < payloadLn; i++) {
				payloadValue += String.format("%02x", payload[i]);
			}
			Logger.info(TAG, "payload value :" + payloadValue);
			parsePayload(payload);
			byte[] type = recs[0].getType();
			String typeValue = new String(type, "UTF-8");
			Logger.info(TAG, "byte value :" + typeValue);
		}

	}

	/**
	 * Each byte is formatted with %c as one character, so the tag must carry the address as plain
	 * text, for example the 17 bytes of "aa:bb:cc:dd:ee:ff". A byte that %c rejects throws, the
	 * catch keeps the partial string, and that string is then checked.
	 */
	private void parsePayload(byte[] payload) {
		Logger.info(TAG, "---parseNfcTagPayload---payload.length" + payload.length);

		String payloadValue = "";
		try {
			for (byte c : payload) {
				payloadValue += String.format("%c", c);
			}
		} catch (Exception e) {
			Logger.info(TAG, "parseNfcTagPayload" + e.toString());
			e.printStackTrace();
		}
		// checkBluetoothAddress accepts only upper-case colon-separated hex, so the text is
		// upper-cased for the check. The value is saved as read, so "aa:bb:cc:dd:ee:ff" passes and
		// is stored in lower case.
		if (!BluetoothAdapter.checkBluetoothAddress(payloadValue.toUpperCase(Locale.US))) {
			Logger.info(TAG, "parseNfcTagPayload invalid address");
			return;
		}
		btAddress = payloadValue;
		saveDeviceAddress(btAddress);
	}

	private void saveDeviceAddress(String address) {
		nfcHelper.setBtAddress(address);
	}

	/**
	 * Only STATE_ON sends a command and STATE_OFF opens the enable dialog. The two transitional
	 * states just log, leaving connecting true with no timeout posted.
	 */
	private void quickPairWithSmartband() {

		Logger.info(TAG, "---quickPairWithSmartband---");
		connecting = true;
		try {

			if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_OFF) {
				Logger.info(TAG, "ble is off need to turn on!");

				showBluetoothDialog();
			} else if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_ON) {

				Logger.info(TAG, "ble is on");

				connectStartTime = System.currentTimeMillis();

				// Uses the address stored in NfcSettings, so a retry after a failure or after
				// enabling Bluetooth reuses the last saved tag address.
				btAddress = nfcHelper.getBtAddress();

				Logger.info(TAG, "mBtAddr = " + btAddress);

				Intent connectCommand = new Intent(
						BleStateManager.ACTION_BLE_CONNECT_COMMAND);

				// Limits the broadcast to receivers inside this app's package.
				connectCommand.setPackage(getAppPackageName());

				// The receiver of ACTION_BLE_CONNECT_COMMAND reads this code: this path sends 4
				// and stopConnect sends 1.
				connectCommand.putExtra(
						"extra.connect.command",
						4);

				connectCommand.putExtra(
						"extra.connect.command.user.name", Tracker.getLoginName(getApplicationContext()));

				connectCommand.putExtra("extra.connect.command.device.address", btAddress);

				sendBroadcast(connectCommand);

				// After 30000 ms, message 3 runs onConnectFailed unless success, stopConnect paths
				// or onDestroy have removed it.
				messageHandler.sendEmptyMessageDelayed(3, 30000);

				if (rotateAnimation != null) {
					connectingImage.startAnimation(rotateAnimation);
				}

			} else if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_TURNING_ON) {
				Logger.info(TAG, "ble is turning on!");
			} else if (BluetoothAdapter.getDefaultAdapter().getState() == BluetoothAdapter.STATE_TURNING_OFF) {
				Logger.info(TAG, "ble is turning off!");
			} else {
				Logger.info(TAG, "ble error status!");
			}

		} catch (Exception e) {
			Log.w(TAG, "", e);
		}
	}

	/**
	 * For the app's own package this matches getPackageName(), and it returns an empty string if
	 * the lookup throws.
	 */
	private String getAppPackageName() {
		String packageName = "";
		try {
			packageName = getPackageManager().getPackageInfo(getPackageName(), 0).packageName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		Log.i("charlie1", "---packageNames = " + packageName);
		Log.i("charlie1", "---getPackageName = " + getPackageName());
		return packageName;
	}

	private void initViews() {

		backButton = (ImageView) findViewById(R.id.nfc_connect_watch_back);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});

		pairWatchButton = (Button) findViewById(R.id.pair_watch_area);
		pairWatchButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Abandons the NFC flow: the running attempt is stopped and the user continues in
				// WatchActivity.
				stopConnect();
				messageHandler.removeMessages(3);
				Intent launchIntent = new Intent(NfcConnetActivity.this, WatchActivity.class);
				startActivity(launchIntent);
				finish();

			}
		});

		connectingImage = (ImageView) findViewById(R.id.nfc_connecting_image);
		// A linear interpolator keeps the connecting spinner turning at a steady speed.
		rotateAnimation = AnimationUtils.loadAnimation(this, R.anim.nfc_pair_refresh_rotate);
		LinearInterpolator lin = new LinearInterpolator();
		rotateAnimation.setInterpolator(lin);
	}

	private void onQuickConnectSuccess() {
		// The timeout is cancelled first so it cannot fire after a successful connect.
		messageHandler.removeMessages(3);
		Logger.info(TAG, "quick connect success cost time : " + (System.currentTimeMillis() - connectStartTime));
		ProfilePrefs.getInstance(this);
		WearableSettings settings = WearableSettings.getInstance(this);
		// The usage-tip screen opens only when the isGif setting is true, and this activity
		// finishes either way.
		if (settings.isGif()) {
			startActivity(new Intent(NfcConnetActivity.this, UseWatchTipActivity.class));
		}

		finish();
	}

	/**
	 * Stops the spinner and broadcasts command 1, but leaves connecting unchanged. Callers also
	 * remove message 3 themselves.
	 */
	private void stopConnect() {

		Logger.info(TAG, "stopConnect cost time : " + (System.currentTimeMillis() - connectStartTime));

		if (rotateAnimation != null) {
			connectingImage.clearAnimation();
		}

		Intent connectCommand = new Intent(BleStateManager.ACTION_BLE_CONNECT_COMMAND);
		connectCommand.putExtra("extra.connect.command",
				1);

		sendBroadcast(connectCommand);
	}

}
