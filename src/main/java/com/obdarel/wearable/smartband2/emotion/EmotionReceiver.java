/*
 * Handles two broadcasts: an emotion-share intent, whose bundle indexes become one string sent to
 * a friend through the cloud, and connectivity changes, which resend emotions queued while sending
 * was impossible. Both paths build an EmotionManager, need an available network and a nonempty GCM
 * registration id, and pick a direct send when CloudEmotionRequest.myFriend holds exactly one
 * entry, otherwise a fetch of bound friends that carries the string.
 */
package com.obdarel.wearable.smartband2.emotion;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.obdarel.wearable.smartband2.cloud.CloudEmotionRequest;
import com.obdarel.wearable.smartband2.cloud.CloudGcmRequest;
import com.obdarel.wearable.smartband2.util.Logger;

public class EmotionReceiver extends BroadcastReceiver {
	private Context context;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.log("EP_EmotionReceiver", "onReceive:" + intent);
		this.context = context;
		if(intent == null) {
			return;
		}
		// Only the share action and the connectivity action are handled; any other action does
		// nothing.
		if (intent.getAction().equals("EmotionContract.EmotionToShare")) {
			if (intent.getExtras() != null) {
				Bundle bundle = intent.getExtras();
				// Share0 defaults to -1, so a missing flag sends nothing; only the value 1
				// proceeds.
				int share0 = bundle.getInt("Share0", -1);

				if (1 == share0) {
					int EmotionSubjectIndex = bundle.getInt("EmotionSubjectIndex", -1);
					int EmotionSubjectIconIndex = bundle.getInt("EmotionSubjectIconIndex", -1);
					int LightOnFrequencyImageIndex = bundle.getInt("LightOnFrequencyImageIndex", -1);
					int tepImageIndex = bundle.getInt("tepImageIndex", -1);
					int HeartImageIndex = bundle.getInt("HeartImageIndex", -1);
					// Indexes are joined with no separator, so 2, 0, 1, 3, 4 gives "20134", and
					// each missing key adds "-1".
					String emotionData = String.valueOf(EmotionSubjectIndex) + String.valueOf(EmotionSubjectIconIndex) + 
							String.valueOf(LightOnFrequencyImageIndex) + String.valueOf(tepImageIndex) + String.valueOf(HeartImageIndex);
					Logger.log("EP_EmotionReceiver", "onReceive: emotionData:" + emotionData);
					EmotionManager emotionMgr = new EmotionManager(context);
					String gcmId = emotionMgr.getGcmRegistrationId();
					// Without network or a GCM id the string is queued in EmotionManager, and the
					// connectivity branch resends it later.
					if (!isNetworkAvailable(context) || gcmId==null || gcmId.isEmpty()) {
						emotionMgr.addFailedEmotion(emotionData);
						Logger.log("EP_EmotionReceiver", "send emotions: " + emotionMgr.getFailedEmotionsRaw());
					} else {
						if (CloudEmotionRequest.myFriend != null && CloudEmotionRequest.myFriend.size()==1) {
							// exactly one bound friend: send directly
							CloudGcmRequest.sendEmotion(context, (Integer) CloudEmotionRequest.myFriend.get(0).get("KEY_CURRENT_FRIEND_ID"), emotionData);
						} else {
							CloudEmotionRequest.fetchBindedFriendEmotion(context, emotionData);
						}
					}
				}
			}
		} else if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
			EmotionManager emotionMgr = new EmotionManager(context);
			String gcmId = emotionMgr.getGcmRegistrationId();
			if (isNetworkAvailable(context) && emotionMgr.hasFailedEmotions() && gcmId!=null && !gcmId.isEmpty()) {
				Logger.log("EP_EmotionReceiver", "send emotions");
				String[] emotions = emotionMgr.getFailedEmotions();
				// The queue is emptied before any resend, so the loop works only from the local
				// array.
				emotionMgr.clearFailedEmotions();
				for (int ii=0; ii<emotions.length; ii++) {
					if (CloudEmotionRequest.myFriend != null && CloudEmotionRequest.myFriend.size()==1) {
						// exactly one bound friend: send directly
						CloudGcmRequest.sendEmotion(context, (Integer) CloudEmotionRequest.myFriend.get(0).get("KEY_CURRENT_FRIEND_ID"), emotions[ii]);
					} else {
						CloudEmotionRequest.fetchBindedFriendEmotion(context, emotions[ii]);
					}
				}
			}
		}
    }
	
	/**
	 * Returns false for a null context or no active network, else the active network's
	 * availability flag.
	 */
	private boolean isNetworkAvailable(Context context) {
		if (context != null) {
			ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
	        NetworkInfo activeNetwork = connectivity.getActiveNetworkInfo();
	        if (activeNetwork != null) {
	        	return activeNetwork.isAvailable();
	        } else {
	            return false;
	        }
		} else {
			return false;
		}
    }
}
