/*
 * Binds or unbinds the GCM registration with the cloud as the band connection and the login state
 * change. Three static flags record whether watch type 2 is connected, whether the user is logged
 * in, and whether the registration is unbound; they are shared by every instance for the life of
 * the process. Binding starts the GCM services when the band connects while the user is logged in
 * and unbound, or when the user logs in while the band is connected. Unbinding calls
 * CloudGcmRequest.unbindUser on logout, or on disconnect when no tracker address remains.
 * getIntentFilter returns the three actions that onReceive handles.
 */
package com.obdarel.wearable.smartband2.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.cloud.CloudEmotionRequest;
import com.obdarel.wearable.smartband2.cloud.CloudGcmRequest;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.emotion.EmotionManager;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.util.Logger;

public class GcmRegistrationReceiver
  extends BroadcastReceiver
{
  /**
   * Only watch type 2 events set this. Login checks it to decide whether to bind immediately.
   */
  private static Boolean bleConnected = Boolean.valueOf(false);
  private static Boolean gcmServiceStarted = Boolean.valueOf(false);
  /**
   * Starts true so that the first qualifying connection or login performs a bind.
   */
  private static Boolean unbound = Boolean.valueOf(true);
  /**
   * Read once when the class loads and then kept up to date by the login and logout broadcasts.
   */
  private static Boolean userLoggedIn = Boolean.valueOf(CloudRequest.isLoggedIn());
  /**
   * Used to start services. Inside onReceive, the method's own context parameter shadows it.
   */
  private Context context;
  private IntentFilter intentFilter;
  private final String tag = "EP_GcmRegistrationReceiver";
  
  public GcmRegistrationReceiver(Context context)
  {
    this.intentFilter = new IntentFilter();
    this.intentFilter.addAction(BleStateManager.ACTION_BLE_CONNECT_STATUS);
    this.intentFilter.addAction("GcmRegistrationReceiver.SuccessLogInToGcmRegistration");
    this.intentFilter.addAction("GcmRegistrationReceiver.SuccessLogOutToGcmRegistration");
    this.context = context;
  }
  
  private void clearCloudRequests()
  {
    // Each static list is cleared only if it has been created.
    if (CloudEmotionRequest.myFriend != null)
    {
      CloudEmotionRequest.myFriend.clear();
      Logger.log("EP_GcmRegistrationReceiver", "CloudEmotionRequest.mMyFriend:" + CloudEmotionRequest.myFriend.size());
    }
    if (CloudEmotionRequest.currentRequests != null)
    {
      CloudEmotionRequest.currentRequests.clear();
      Logger.log("EP_GcmRegistrationReceiver", "CloudEmotionRequest.mCurrentRequests:" + CloudEmotionRequest.currentRequests.size());
    }
  }
  
  /**
   * Starts the token listener service at most once per process, but starts the registration
   * service on every call, so each bind requests a token again.
   */
  private void startGcmService()
  {
    Logger.log("EP_GcmRegistrationReceiver", "-----startGcmService-----");
    if (!gcmServiceStarted.booleanValue())
    {
      Logger.log("EP_GcmRegistrationReceiver", "Start GCM Backgroudn Service!");
      Intent listenerIntent = new Intent(this.context, GcmInstanceIDListenerService.class);
      this.context.startService(listenerIntent);
      gcmServiceStarted = Boolean.valueOf(true);
    }
    Logger.log("EP_GcmRegistrationReceiver", "Start GCM Registration Service");
    Intent registrationIntent = new Intent(this.context, GcmRegistrationService.class);
    this.context.startService(registrationIntent);
  }
  
  private void updateEmotionBindFlag(boolean bound)
  {
    Logger.log("EP_GcmRegistrationReceiver", "Emotion Bind Flag is: " + bound);
    new EmotionManager(this.context).setEmotionBound(bound);
  }
  
  public IntentFilter getIntentFilter()
  {
    return this.intentFilter;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    String action = intent.getAction();
    Logger.log("EP_GcmRegistrationReceiver", "onReceive: " + action);
    if (BleStateManager.ACTION_BLE_CONNECT_STATUS.equals(action))
    {
      // A missing status gives -1, which matches neither case and does nothing.
      int status = intent.getIntExtra("extra.connect.status", -1);
      int watchType = intent.getIntExtra("extra.connect.watch_type", 0);
      Logger.log("EP_GcmRegistrationReceiver", "Bluetooth state is: " + status);
      Logger.log("EP_GcmRegistrationReceiver", "Watch type is: " + watchType + " mIsUnBind=" + unbound + " mIsUserAccountLogin=" + userLoggedIn);
      switch (status)
      {
      // For status 1, the band is marked disconnected. An unbind follows only if the user is
      // logged in, no tracker address is saved, and the registration is currently bound. The break
      // inside the if leaves the switch.
      case 1:
        if (watchType == 2)
        {
          bleConnected = Boolean.valueOf(false);
          if (userLoggedIn.booleanValue())
          {
            if ((!Tracker.hasAddress(context)) && (!unbound.booleanValue()))
            {
              unbound = Boolean.valueOf(true);
              CloudGcmRequest.unbindUser(context);
              Logger.log("EP_GcmRegistrationReceiver", "unBind Gcm Register Id");
              break;
            }
            Logger.log("EP_GcmRegistrationReceiver", "Do not unbind since BLE is disconnected automatically by itself!");
          }
        }
        break;
      // For status 12, the band is marked connected. A bind starts only if the user is logged in
      // and the registration is unbound, so a reconnect while already bound does nothing more.
      case 12:
        if (watchType == 2)
        {
          bleConnected = Boolean.valueOf(true);
          if (userLoggedIn.booleanValue())
          {
            if (unbound.booleanValue())
            {
              Logger.log("EP_GcmRegistrationReceiver", "BLE is connected & User has logged in, Start GCM Service to bind!");
              unbound = Boolean.valueOf(false);
              startGcmService();
              break;
            }
            Logger.log("EP_GcmRegistrationReceiver", "Not Bind when BLE is reconnected after disconnected automatically!");
          }
        }
        break;
      default:
        break;
      }
    }
    else if ("GcmRegistrationReceiver.SuccessLogInToGcmRegistration".equals(action))
    {
      Logger.log("EP_GcmRegistrationReceiver", "User Login successfully!");
      // Sets the flag even when the band is not connected; the later status-12 event then performs
      // the bind.
      userLoggedIn = Boolean.valueOf(true);
      if (bleConnected.booleanValue())
      {
        Logger.log("EP_GcmRegistrationReceiver", "Start GCM Service to bind, Since BLE has been connected!");
        unbound = Boolean.valueOf(false);
        startGcmService();
      }
    }
    else if ("GcmRegistrationReceiver.SuccessLogOutToGcmRegistration".equals(action))
    {
      Logger.log("EP_GcmRegistrationReceiver", "User Logout successfully!");
      // Friend and request lists are cleared on every logout, whether or not an unbind follows.
      clearCloudRequests();
      // Unlike the disconnect path, this path also clears the emotion-bound flag.
      if ((userLoggedIn.booleanValue()) && (!unbound.booleanValue()))
      {
        unbound = Boolean.valueOf(true);
        CloudGcmRequest.unbindUser(context);
        updateEmotionBindFlag(false);
        Logger.log("EP_GcmRegistrationReceiver", "unBind Gcm Register Id");
      }
      // Cleared only after the check above, because that check needs the value from before logout.
      userLoggedIn = Boolean.valueOf(false);
    }
  }
}
