/*
 * Handles each incoming push message about friends and shared emotions. onMessageReceived splits
 * the collapse_key into a friend id and an action word. A sendEmotion message is either broadcast
 * at once or queued in preferences. Any other action is first reported to CloudEmotionRequest and
 * then shown either as a notification or, when the emotional pulse screen is on top, as a
 * broadcast plus a toast, using the friend name that getFriendNameFromAction cuts from the text.
 * Each message with both fields set ends with an emotion data sync.
 */
package com.obdarel.wearable.smartband2.gcm;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import java.util.List;

import com.google.android.gms.gcm.GcmListenerService;
import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.CloudEmotionRequest;
import com.obdarel.wearable.smartband2.emotion.EmotionManager;
import com.obdarel.wearable.smartband2.preference.NamedPreferences;
import com.obdarel.wearable.smartband2.ui.activities.emotion.EmotionalPulseActivity;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.NotificationUtil;

public class GcmMessageProcess extends GcmListenerService
{
  private static final String ACTION_CANCEL_KEY_WORD = "Cancel";
  private static final String ACTION_SEND_EMOTION = "sendEmotion";
  private static final String KEY_START = " Share ";
  private static final String TAG = "EP_GCMDownloadMessageProc";
  /**
   * Set to the service itself at the start of each message; getFriendNameFromAction and the toast
   * read it, so it must be assigned before either runs.
   */
  private Context mContext;
  /**
   * Created on the first toast and reused by later messages.
   */
  private Handler mHandler;
  
  /**
   * Returns the text before the action word, dropping the one character (the space) just ahead of
   * it: "Ann accept you" finds "accept" at 4 and yields "Ann". The word must appear after at least
   * one character, or substring gets a negative end and throws.
   */
  private String getFriendNameFromAction(String message, String action)
  {
    int index;
    switch (action)
    {
    case "cancel":
      // The cancel action looks for the capitalised word "Cancel", so a message with only
      // lowercase "cancel" is not matched.
      index = message.indexOf("Cancel");
      break;
    case "add":
    case "delete":
    case "reject":
    case "accept":
      index = message.indexOf(action);
      break;
    default:
      // An unrecognised action throws here with a message taken from resources, on both the
      // notification and the toast path.
      throw new RuntimeException(this.mContext.getString(R.string.ep_input_action_error));
    }
    Logger.log("EP_GCMDownloadMessageProc", "Index Of Action Word " + action + " is: " + index);
    return message.substring(0, index - 1);
  }
  
  private boolean isInEmotionalPulse()
  {
    // Asks for only the single most recent task and checks the class name of its top activity.
    List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager)getSystemService("activity")).getRunningTasks(1);
    return !tasks.isEmpty() && tasks.get(0).topActivity.getClassName().equals("com.obdarel.wearable.smartband2.ui.activities.emotion.EmotionalPulseActivity");
  }
  
  /**
   * Appends one entry to a '#'-terminated list kept in preferences, each entry being five digits
   * and then the friend name, e.g. "31204Ann#".
   */
  private void StoreEmotionDataFromFriend(String emotionData)
  {
    SharedPreferences preferences = new NamedPreferences(this.mContext, "STORE_EMOTION_DATA_FROM_FRIEND");
    SharedPreferences.Editor editor = preferences.edit();
    String stored = preferences.getString("KEY_EMOTION_FROM_FRIEND", "");
    // split drops the trailing empty piece, so "a#b#" gives 2, but an empty string gives one empty
    // piece; an empty store and a one-entry store both count 1, and appending goes on until ten
    // entries.
    String[] entries = stored.split("#");
    Logger.log("EP_GCMDownloadMessageProc", "The current selected index of emotion for store is: " + entries.length);
    Logger.log("EP_GCMDownloadMessageProc", "Stored Emotion Data is: " + emotionData);
    // with ten entries stored, the oldest one is dropped
    if (entries.length == 10) {
      // Cutting through the first '#' turns "A#B#...J#" into "B#...J#K#", so the count stays at
      // ten.
      stored = stored.substring(stored.indexOf("#") + 1) + emotionData + "#";
    } else if (entries.length < 10) {
      stored = stored + emotionData + "#";
    }
    Logger.log("EP_GCMDownloadMessageProc", stored);
    editor.putString("KEY_EMOTION_FROM_FRIEND", stored);
    // commit writes synchronously, so the entry is saved before the method returns.
    editor.commit();
  }
  
  /**
   * Runs once per push; only a missing data text or collapse_key returns early and skips the final
   * sync.
   */
  @Override
  public void onMessageReceived(String from, Bundle data)
  {
    // Starts at 2, the delete case, which the action switch below leaves unchanged.
    int actionType = 2;
    super.onMessageReceived(from, data);
    this.mContext = this;
    String message = data.getString("data", "");
    String collapseKey = data.getString("collapse_key", "");
    Logger.log("EP_GCMDownloadMessageProc", "onMessage: Data:" + data);
    Logger.log("EP_GCMDownloadMessageProc", "onMessage: Message:" + message);
    Logger.log("EP_GCMDownloadMessageProc", "onMessage: collapse_key:" + collapseKey);
    if (message.isEmpty() || collapseKey.isEmpty()) {
      return;
    }
    // collapse_key has the form <friendId>:<action>
    String action = collapseKey.substring(collapseKey.lastIndexOf(':') + 1);
    // friendId is the text up to the first ':' and action the text after the last, so "17:add"
    // yields "17" and "add"; outside the sendEmotion branch friendId must parse as an int.
    String friendId = collapseKey.substring(0, collapseKey.indexOf(':'));
    Logger.log("EP_GCMDownloadMessageProc", "onMessage: action:" + action);
    Logger.log("EP_GCMDownloadMessageProc", "onMessage: friendId:" + friendId);
    if (action.equals("sendEmotion"))
    {
      // The sender's name is everything before the first " Share ", so "Ann Share 31204" gives
      // "Ann" and the emotion "31204".
      String name = message.substring(0, message.indexOf(" Share "));
      Logger.log("EP_GCMDownloadMessageProc", "onMessage: name:" + name);
      // the five digits after " Share " are the emotion image indexes
      String emotion = message.substring(message.indexOf(" Share ") + " Share ".length(), message.indexOf(" Share ") + " Share ".length() + 5);
      Logger.log("EP_GCMDownloadMessageProc", "onMessage: emotion:" + emotion);
      // When the BLE state reads 12 the emotion is broadcast at once; otherwise it goes to the
      // preference queue with the name appended.
      if (BleStateManager.getInstance().getBleState() == 12)
      {
        Intent intent = new Intent("EmotionContract.EmotionFromFriend");
        // Each single digit becomes one int extra, so "31204" sends 3, 1, 2, 0 and 4 in this
        // order.
        intent.putExtra("EmotionSubjectIndex", Integer.parseInt(emotion.subSequence(0, 1).toString()));
        intent.putExtra("EmotionSubjectIconIndex", Integer.parseInt(emotion.subSequence(1, 2).toString()));
        intent.putExtra("LightOnFrequencyImageIndex", Integer.parseInt(emotion.subSequence(2, 3).toString()));
        intent.putExtra("tepImageIndex", Integer.parseInt(emotion.subSequence(3, 4).toString()));
        intent.putExtra("HeartImageIndex", Integer.parseInt(emotion.subSequence(4, 5).toString()));
        intent.putExtra("FriendName", name);
        this.mContext.sendBroadcast(intent);
      }
      else
      {
        StoreEmotionDataFromFriend(emotion + name);
      }
    }
    else
    {
      // Every non-emotion action is passed to CloudEmotionRequest with the numeric friend id,
      // whichever way it is shown afterward.
      CloudEmotionRequest.selectFriendForAction(Integer.parseInt(friendId), action);
      if (action.equals("unbind")) {
        // An unbind also clears the registration id held by EmotionManager.
        new EmotionManager(getApplicationContext()).clearGcmRegistrationId();
      }
      // Outside the pulse screen the user gets a notification that opens it; inside it the screen
      // is told by broadcast and a toast shows the same text.
      if (!isInEmotionalPulse())
      {
        Logger.log("EP_GCMDownloadMessageProc", "EmotionalPulseActivity not exist");
        Intent intent = new Intent(this.mContext, EmotionalPulseActivity.class);
        intent.putExtra("FROM_NOTIFICATION", true);
        PendingIntent pendingIntent = PendingIntent.getActivity(this.mContext, 0, intent, 1207959552);
        Logger.log("EP_GCMDownloadMessageProc", "Message is: " + message);
        String friendName = "";
        // Maps the action word to a text selector; add (5) and unknown words (-1) both fall to the
        // default below, the send request text.
        switch (action)
        {
        case "accept":
          actionType = 0;
          break;
        case "cancel":
          actionType = 3;
          break;
        case "delete":
          break;
        case "reject":
          actionType = 1;
          break;
        case "unbind":
          actionType = 4;
          break;
        case "add":
          actionType = 5;
          break;
        default:
          actionType = -1;
          break;
        }
        String notificationText;
        switch (actionType)
        {
        case 0:
          friendName = getFriendNameFromAction(message, action);
          notificationText = String.format(this.mContext.getString(R.string.ep_notification_accept_request), new Object[] { friendName });
          break;
        case 1:
          friendName = getFriendNameFromAction(message, action);
          notificationText = String.format(this.mContext.getString(R.string.ep_notification_decline_request), new Object[] { friendName });
          break;
        case 2:
          friendName = getFriendNameFromAction(message, action);
          notificationText = String.format(this.mContext.getString(R.string.ep_notification_delete_friend), new Object[] { friendName });
          break;
        case 3:
          friendName = getFriendNameFromAction(message, action);
          notificationText = String.format(this.mContext.getString(R.string.ep_notification_cancel_request), new Object[] { friendName });
          break;
        case 4:
          // The unbind text takes no name, so the message is not parsed for one.
          notificationText = String.format(this.mContext.getString(R.string.ep_notification_logout_unbind), new Object[0]);
          break;
        default:
          friendName = getFriendNameFromAction(message, action);
          notificationText = String.format(this.mContext.getString(R.string.ep_notification_send_request), new Object[] { friendName });
          break;
        }
        Logger.log("EP_GCMDownloadMessageProc", "Name in message is: " + friendName);
        // Posted under the fixed id 102, so each new message replaces the previous notification
        // from here.
        NotificationUtil.getNotificationManager(this.mContext).notify(102, 
          NotificationUtil.createNotificationBuilder(this.mContext).setSmallIcon(R.drawable.fitness).setContentTitle("Fitness Band").setContentText(notificationText).setContentIntent(pendingIntent).build());
      }
      else
      {
        Logger.log("EP_GCMDownloadMessageProc", "EmotionalPulseActivity exist");
        // The friend id and action go along so the open screen can react without a notification.
        Intent intent = new Intent("com.obdarel.wearable.smartband2.ON_MESSAGE");
        intent.putExtra("FROM_NOTIFICATION_ID", Integer.parseInt(friendId));
        intent.putExtra("FROM_NOTIFICATION_ACTION", action);
        sendBroadcast(intent);
        String toastText;
        switch (action)
        {
        case "accept":
          toastText = String.format(this.mContext.getString(R.string.ep_notification_accept_request), new Object[] { getFriendNameFromAction(message, action) });
          break;
        case "reject":
          toastText = String.format(this.mContext.getString(R.string.ep_notification_decline_request), new Object[] { getFriendNameFromAction(message, action) });
          break;
        case "delete":
          toastText = String.format(this.mContext.getString(R.string.ep_notification_delete_friend), new Object[] { getFriendNameFromAction(message, action) });
          break;
        case "cancel":
          toastText = String.format(this.mContext.getString(R.string.ep_notification_cancel_request), new Object[] { getFriendNameFromAction(message, action) });
          break;
        case "unbind":
          toastText = String.format(this.mContext.getString(R.string.ep_notification_logout_unbind), new Object[0]);
          break;
        case "add":
        default:
          toastText = String.format(this.mContext.getString(R.string.ep_notification_send_request), new Object[] { getFriendNameFromAction(message, action) });
          break;
        }
        // A Toast needs a looper thread and this method is called off the main one, so the text is
        // posted to the main looper.
        if (this.mHandler == null) {
          this.mHandler = new Handler(getMainLooper());
        }
        // Copied to a final local so the anonymous Runnable can capture it.
        final String messageTo = toastText;
        this.mHandler.post(new Runnable()
        {
          @Override
          public void run()
          {
            Toast.makeText(GcmMessageProcess.this.mContext, messageTo, 0).show();
          }
        });
      }
    }
    // Syncs from thirty days before the start of today up to the start of tomorrow (86400000 ms is
    // one day).
    CloudEmotionRequest.syncEmotionInfo(this.mContext, null, getContentResolver(), DateTimeUtil.currentDayStart() - 2592000000L, DateTimeUtil.currentDayStart() + 86400000L, null);
  }
}
