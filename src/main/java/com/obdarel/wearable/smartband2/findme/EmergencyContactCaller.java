/*
 * Writes a debug log line under the SosCallTag tag when an emergency-contact call is requested.
 */
package com.obdarel.wearable.smartband2.findme;

import android.content.Context;
import android.util.Log;

public class EmergencyContactCaller {
    public static void callEmergencyContact(Context context) {
        Log.d("SosCallTag", "callEmergencyContact start");
    }
}
