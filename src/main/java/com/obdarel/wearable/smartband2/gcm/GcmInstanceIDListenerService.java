/*
 * When the instance ID token is refreshed, starts GcmRegistrationService so a new token is fetched
 * and sent to the cloud.
 */
package com.obdarel.wearable.smartband2.gcm;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public class GcmInstanceIDListenerService extends InstanceIDListenerService
{
  @Override
  public void onTokenRefresh()
  {
    super.onTokenRefresh();
    startService(new Intent(this, GcmRegistrationService.class));
  }
}
