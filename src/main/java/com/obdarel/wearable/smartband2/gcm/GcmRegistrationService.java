/*
 * Fetches a push registration token on the IntentService worker thread, saves it through
 * EmotionManager and sends it to the cloud with CloudGcmRequest.bindUser. onStartCommand tags each
 * intent with its start id before the base class queues it, and onHandleIntent reads that id back
 * to stop the service once its work is done.
 */
package com.obdarel.wearable.smartband2.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.iid.InstanceID;
import com.obdarel.wearable.smartband2.cloud.CloudGcmRequest;
import com.obdarel.wearable.smartband2.emotion.EmotionManager;
import com.obdarel.wearable.smartband2.util.Logger;

import java.io.IOException;

public class GcmRegistrationService
  extends IntentService
{
  private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";
  private static final String TAG = "EP_GcmRegistrationService";
  /**
   * Extra key under which onStartCommand stores the start id for onHandleIntent.
   */
  private static final String EXTRA_START_ID = "EP_GcmRegistrationService.startId";
  private String mGcmRegisterId;
  private int mServiceId;
  
  public GcmRegistrationService()
  {
    super("GcmRegistrationService");
  }
  
  private void sendTokenToCloud()
  {
    // Reads mGcmRegisterId, so it must run after the token is fetched.
    CloudGcmRequest.bindUser(this.mGcmRegisterId, getApplicationContext());
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    try
    {
      // Locking on a string literal uses the one interned instance, so overlapping runs fetch,
      // save and upload one at a time.
      synchronized ("EP_GcmRegistrationService")
      {
        Log.w("EP_GcmRegistrationService", "Get GCM Registration ID Start!");
        this.mGcmRegisterId = InstanceID.getInstance(this).getToken("YOUR_GCM_SENDER_ID", "GCM", null);
        // Logs only whether a token came back, not the token itself.
        Logger.log("EP_GcmRegistrationService", "GCM Registration ID obtained: " + (this.mGcmRegisterId != null));
        new EmotionManager(getApplicationContext()).setGcmRegistrationId(this.mGcmRegisterId);
        sendTokenToCloud();
      }
    }
    catch (IOException e)
    {
      // On failure nothing is saved or sent here.
      Log.w("EP_GcmRegistrationService", "GCM registration service failed, due to message: " + e.getMessage());
    }
    if (intent != null) {
      // stopSelf with an id stops the service only if no newer start has arrived; -1 is used when
      // the extra is missing.
      stopSelf(intent.getIntExtra(EXTRA_START_ID, -1));
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    this.mServiceId = startId;
    if (intent != null) {
      // Tagged before super queues the intent, so onHandleIntent sees the id.
      intent.putExtra(EXTRA_START_ID, startId);
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
