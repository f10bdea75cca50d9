/*
 * Wraps the phone-side call actions behind a smart band's call reminder: silencing and restoring
 * the ringer, ending a call, turning an incoming number into a name to show, and sending call
 * commands to the band. muteAudio and restoreAudio are a pair that share the ringerMuted and
 * unmuteRinger flags, so restoreAudio undoes only what the last muteAudio changed. Name lookup
 * goes from getContactDisplayName to resolveContactName to queryContactName against the contacts
 * provider, and each step supplies a fallback when the step below it yields nothing.
 */
package com.obdarel.wearable.smartband2.c;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.android.internal.telephony.ITelephony;
import com.obdarel.wearable.common.CommandManager;
import com.obdarel.wearable.common.CommandProtocol;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.ui.activities.CallRemindActivity;
import com.obdarel.wearable.smartband2.util.Logger;

import java.lang.reflect.Method;

public class CallManagerClient {
    private static final String TAG = "CallManagerClient";
    Bundle audioStateMuted = null;
    /**
     * Set only when muteAudio, on releases before M, turned the ringer vibrate setting off, so
     * restoreAudio turns vibrate back on only in that case and leaves a user's own off setting
     * alone.
     */
    boolean unmuteRinger = false;
    /**
     * Set only when muteAudio muted the ring stream on M or later; restoreAudio unmutes only while
     * this is true, then clears it.
     */
    boolean ringerMuted = false;
    Context context;
    private AudioManager audioManager;
    private TelephonyManager telephonyManager;

    public CallManagerClient(Context context){
        this.context = context;
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    public static void startCallRemindActivity(Context context) {
        Intent intent = new Intent(context, CallRemindActivity.class);

        context.startActivity(intent);
    }

    public boolean isCallRemindEnabled() {
        return WearableSettings.getInstance(context).isCallingAlarmSwitcher();
    }

    /**
     * mute incoming call's ringtone
     */
    public void muteAudio(){
        Logger.log(TAG, "Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT);
        // From M on, the ring stream is muted only when the ringer mode is normal; in silent or
        // vibrate mode nothing changes and ringerMuted stays false, so a later restore does
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (AudioManager.RINGER_MODE_NORMAL == audioManager.getRingerMode()) {
                Logger.log(TAG, "mAudioManager.getMode() = " + audioManager.getRingerMode());
                // FLAG_REMOVE_SOUND_AND_VIBRATE clears any volume-change sound or vibration that
                // is queued or playing, so muting makes no noise of its own.
                audioManager.adjustStreamVolume(
                        AudioManager.STREAM_RING,
                        AudioManager.ADJUST_MUTE,
                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
                ringerMuted = true;
            }
        } else {
            // Before M the ring stream is muted whatever the ringer mode is.
            audioManager.setStreamMute(AudioManager.STREAM_RING, true);

            //  If vibrate is also on, we need to turn it off
            if (audioManager.getVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER) == AudioManager.VIBRATE_SETTING_ON) {
                audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_OFF);
                unmuteRinger = true;
            }

        }
    }

    /**
     * restore incoming call's ringtone.
     */
    public void restoreAudio(){

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ringerMuted) {
                // Flags of 0 mean the unmute shows no volume UI and plays no sound.
                audioManager.adjustStreamVolume(
                        AudioManager.STREAM_RING,
                        AudioManager.ADJUST_UNMUTE,
                        0);
                ringerMuted = false;
            }
        } else {
            // Before M the ring stream is unmuted on every call, even when muteAudio was never
            // called.
            audioManager.setStreamMute(AudioManager.STREAM_RING, false);

            //  Turn vibrate back on if it was turned off while muting
            if (unmuteRinger) {
                audioManager.setVibrateSetting(AudioManager.VIBRATE_TYPE_RINGER, AudioManager.VIBRATE_SETTING_ON);
                unmuteRinger = false;
            }
        }
    }

    /**
     * Ends the current call through TelecomManager on P and later; on older releases the method
     * does nothing. Any exception, such as a SecurityException for a missing permission, is logged
     * and swallowed, so callers get no sign of failure.
     */
    public void hangUp() {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                ((android.telecom.TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall();
                Log.v(TAG, "endCall......");
            }
        } catch (Exception e) {
            Log.e(TAG, "endCallError", e);
        }
    }

    /**
     * Returns the localized unknown-caller text for a null number; otherwise it returns the
     * contact's display name, or the number itself when no contact matches or the lookup fails.
     */
    public String getContactDisplayName(String incomingNumber) {
    	
    	String contactName = null;
    	if (incomingNumber == null) {
    		contactName = context.getResources().getString(
                    R.string.setting_call_remind_unknown_incoming_call);
    	} else {
    		contactName = resolveContactName(incomingNumber);
    	}
    	
        return contactName;
    }	
    
    private String resolveContactName(String incomingNumber) {

    	// Starts from the raw number, so a null from the query, as for an empty number or an
    	// exception, still leaves something to show.
    	String name = incomingNumber;
        String contactName = queryContactName(context, incomingNumber);
        
        if (contactName != null) {
        	name = contactName;                
        }
        
        return name;
    }        
    
    private String queryContactName(Context context, String number) {
    	String contactName = null;
    	
    	if (number == null) {
    		return null;
    	} else if (number.equals("")) {
    		return null;
		}
	    
	    /* query the number in the phone book. */
	    try {
	    	// Uri.encode escapes characters such as '+' and '#', so the number stays a single path
	    	// segment of the PhoneLookup filter URI.
	    	Uri personUri = Uri.withAppendedPath(
	    			android.provider.ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri
	    					.encode(number));
			Cursor cursor = context.getContentResolver().query(personUri, new String[] { android.provider.ContactsContract.Contacts.DISPLAY_NAME }, null, null, null);

			// Only the first matching row is read. With no match the number itself is returned, so
			// a null result from this method means only an empty number or an exception.
			if (cursor != null && cursor.moveToFirst()) {
				contactName = cursor.getString(0);
			} else {
				contactName = number;
			}
			cursor.close();
			Log.i(TAG, "getContactName(), contactName=" + contactName);
		} catch (Exception e) {
			Log.i(TAG, "getContactName Exception");
			contactName = null;
		}

	    
		return contactName;
	}
    
    /**
     * Sends a command and payload to the band without waiting; both result callbacks are empty, so
     * success and failure codes are ignored.
     */
    public static void sendCallData(CommandProtocol.Command command, byte[] data) {
    	CommandManager.getInstance().sendCommand(command, data, new CommandManager.ResultCallback() {
            @Override
            public void onResultCode(long timestamp, int resultCode) {

            }

            @Override
            public void onResult(long timestamp) {

            }
        });
    }
	
}
