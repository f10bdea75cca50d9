/*
 * Watches the phone's call state, mirrors an incoming call to a smart band, and carries out the
 * mute and reject requests that come back from the band. State changes arrive from both a
 * PhoneStateListener and an ACTION_PHONE_STATE_CHANGED receiver, and both feed handleCallState,
 * which drops repeats through lastCallState. On ringing it sends the caller's name to the band
 * when reminders cover all callers or when the number matches a stored contact. isRinging records
 * that the band was told, so the next idle or off-hook state is reported as rejected or accepted.
 * A mute key from the band silences the ringer and sets muteRequested, and the next handled state
 * that does not return early restores the audio.
 */
package com.obdarel.wearable.smartband2.c;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.PhoneNumberUtils;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;

import com.obdarel.wearable.common.CommandProtocol;
import com.obdarel.wearable.common.Task;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.util.Logger;

import java.util.HashSet;
import java.util.Iterator;

public class CallTask extends Task {

	private static final String TAG = "CallTask";

	private TelephonyManager telephonyManager;
	private CallManagerClient callManager;
	/**
	 * True after the band's mute key silenced the ringer; handleCallState restores the audio and
	 * clears this flag.
	 */
	private boolean muteRequested = false;
    /**
     * True only while the band has been sent a ringing notice for the current call; it decides
     * whether idle or off-hook is reported back.
     */
    private boolean isRinging = false;
    /**
     * Last call state handled; -1 matches no TelephonyManager state, so the first report is always
     * processed.
     */
    private int lastCallState = -1;

	@Override
	public void onCreate(Context context) {
		super.onCreate(context);

		Logger.log(TAG, "CallTask onCreate()-->");

		callManager = new CallManagerClient(context);
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(new StateListener(), PhoneStateListener.LISTEN_CALL_STATE);

		// Each command from the band gets its own DataListener; only the mute and reject listeners
		// act, and the four SEND_CALL_* listeners just accept the data.
		CommandProtocol.Command.CALL_TO_MUTE.registerCallback(new MuteKeyListener());
		CommandProtocol.Command.CALL_TO_REJECT.registerCallback(new RejectKeyListener());
		CommandProtocol.Command.SEND_CALL_STATE_ACCEPTED.registerCallback(new AcceptedListener());
		CommandProtocol.Command.SEND_CALL_STATE_REJECTED.registerCallback(new RejectedListener());
		CommandProtocol.Command.SEND_CALL_STATE_RINGING.registerCallback(new RingingListener());
		CommandProtocol.Command.SEND_CALL_UNPROCESSED.registerCallback(new UnprocessedListener());

        // A second source of call state, so the same transition can reach handleCallState twice;
        // the lastCallState check absorbs the repeat.
        IntentFilter filter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        context.registerReceiver(phoneReceiver, filter);
	}

	@Override
	public void run() {

		update();

	}

    BroadcastReceiver phoneReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if(intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED))
            {
                synchronized (CallTask.class)
                {
                    TelephonyManager teleManager=(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                    // The state is read from TelephonyManager rather than from the intent. The
                    // number extra may be null, which getContactDisplayName turns into the
                    // unknown-caller text.
                    int state=teleManager.getCallState();
                    String incommingNumber = intent.getStringExtra(TelephonyManager.EXTRA_INCOMING_NUMBER);
                    handleCallState(state,incommingNumber);
                }
            }


        }
    };

	class StateListener extends PhoneStateListener {

        @Override
        public synchronized void onCallStateChanged(int state,
                                                    String incomingNumber) {
            synchronized (CallTask.this) {
                // Reports with no number, empty or a single space, are dropped, so this path
                // handles a state only when a number is known; the receiver covers the rest.
                if (TextUtils.isEmpty(incomingNumber)||" ".equals(incomingNumber)) {
                    return;
                }
                handleCallState(state, incomingNumber);
            }
            super.onCallStateChanged(state, incomingNumber);
        }
	}

    private Pair<String, String> parseContactInfo(String contactInfo) {
        String contactName = contactInfo.substring("@name_".length(),
                contactInfo.indexOf("@number_"));
        String contactNumber = contactInfo.substring(
                contactInfo.indexOf("@number_") + "@number_".length(),
                contactInfo.length());
        return new Pair<String, String>(contactName.trim(), contactNumber
                .trim());
    }

    private void handleCallState(int state,String incomingNumber)
    {
        // Nothing is tracked or sent while the call reminder switch is off, and lastCallState is
        // not updated then either.
        if (WearableSettings.getInstance(context).isCallingAlarmSwitcher()) {
            Logger.log(TAG,"state:"+state);
            // A repeated report of the same state, for example from both the listener and the
            // receiver, is ignored after the first.
            if (lastCallState == state) {
                //No change, debounce extras
                Logger.log(TAG,"same state return");
                return;
            }
            lastCallState = state;
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:

                    // Cleared first, so a ringing call that is not forwarded leaves nothing to
                    // report when it ends.
                    isRinging = false;
                    // getBytes encodes the name in the platform default charset for the ringing
                    // payload.
                    byte[] incommingCallInfor = callManager.getContactDisplayName(incomingNumber).getBytes();
                    Logger.log(TAG,"incommingCallInfor:"+new String(incommingCallInfor));
                    // With remind-all on, every caller is forwarded; otherwise only numbers that
                    // match a selected contact are.
                    if (WearableSettings.getInstance(context).isCallRemindAll()) {
                        isRinging = true;
                        CallManagerClient.sendCallData(CommandProtocol.Command.SEND_CALL_STATE_RINGING, incommingCallInfor);
                        return;
                    } else {
                        HashSet<String> mContactIDs = (HashSet<String>) WearableSettings
                                .getInstance(context).getCallingContactIds();
                        if (mContactIDs != null && mContactIDs.size() > 0) {
                            Iterator<String> iterator = mContactIDs.iterator();
                            Logger.log(TAG, "mContactIDs:" + mContactIDs.size());
                            while (iterator.hasNext()) {
                                String contactInfo = iterator.next();
                                String phone = parseContactInfo(contactInfo).second;
                                Logger.log(TAG, "incomingNumber:" + incomingNumber + "phone:" + phone);
                                // PhoneNumberUtils.compare matches numbers loosely, ignoring
                                // separators such as spaces and dashes; the first match forwards
                                // the call.
                                if (PhoneNumberUtils.compare(incomingNumber, phone)) {
                                    isRinging = true;
                                    CallManagerClient.sendCallData(CommandProtocol.Command.SEND_CALL_STATE_RINGING, incommingCallInfor);
                                    // Returning here, as the remind-all branch does, skips the
                                    // audio restore below while the phone is still ringing.
                                    return;
                                }
                            }
                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    Logger.log(TAG, "CALL_STATE_IDLE:" + isRinging);
                    // Idle after a forwarded ringing call is reported to the band as REJECTED.
                    if (isRinging) {
                        CallManagerClient.sendCallData(CommandProtocol.Command.SEND_CALL_STATE_REJECTED, null);
                    }
                    isRinging = false;
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    Logger.log(TAG, "CALL_STATE_OFFHOOK:" + isRinging);
                    // Off-hook after a forwarded ringing call is reported as ACCEPTED; off-hook
                    // with no forwarded call, such as an outgoing call, sends nothing.
                    if (isRinging) {
                        CallManagerClient.sendCallData(CommandProtocol.Command.SEND_CALL_STATE_ACCEPTED, null);
                    }
                    isRinging = false;
                default:
                    break;
            }
            // Audio muted by the band's mute key is restored once the call goes idle or off-hook,
            // or when a ringing call is not forwarded.
            if (muteRequested) {
                callManager.restoreAudio();
                muteRequested = false;
            }
        }
    }
	
	/**
	 * Accepts the data and does nothing with it, as the ringing, rejected and accepted listeners
	 * below also do.
	 */
	class UnprocessedListener implements CommandProtocol.DataListener {

		@Override
		public boolean onData(long timestamp, int length, byte[] data) {
			return true;
		}

	}

	class RingingListener implements CommandProtocol.DataListener {

		@Override
		public boolean onData(long timestamp, int length, byte[] data) {
			return true;
		}

	}

	class RejectedListener implements CommandProtocol.DataListener {

		@Override
		public boolean onData(long timestamp, int length, byte[] data) {
			return true;
		}
		
	}

	class AcceptedListener implements CommandProtocol.DataListener {

		@Override
		public boolean onData(long timestamp, int length, byte[] data) {
			return true;
		}
		
	}
	
	class MuteKeyListener implements CommandProtocol.DataListener {

		@Override
		public boolean onData(long timestamp, int length, byte[] data) {
			// Acts only while the call reminder is on; after the ringer is silenced, the command
			// is echoed back to the band.
			if (callManager.isCallRemindEnabled()) {
				Logger.log(TAG, "IncomingCallToMuteKey----Received");

				callManager.muteAudio();
				muteRequested = true;

				CallManagerClient.sendCallData(CommandProtocol.Command.CALL_TO_MUTE, null);
			}
			return true;
		}
	}
	
	class RejectKeyListener implements CommandProtocol.DataListener {

		@Override
		public boolean onData(long timestamp, int length, byte[] data) {

			// Ends the call where the platform allows and echoes CALL_TO_REJECT to the band even
			// when hangUp ended nothing, since hangUp reports no result.
			if (callManager.isCallRemindEnabled()) {
				Logger.log(TAG, "IncomingCallToRejectKey----Received");

				callManager.hangUp();
				CallManagerClient.sendCallData(CommandProtocol.Command.CALL_TO_REJECT, null);
			}
			return true;
		}
		
	}

}
