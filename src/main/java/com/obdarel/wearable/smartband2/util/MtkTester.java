package com.obdarel.wearable.smartband2.util;

import android.content.Context;
import android.content.Intent;

import com.obdarel.wearable.test.MTKTestActivity;

/**
 * Entry of the band command test from the debug screen: opens MTKTestActivity, where any command
 * can be sent to the band and its answer is shown.
 */
public class MtkTester {

    private static final String TAG = "MtkTester";

    public static void startTest(Context context) {
        Logger.i(TAG, "startTest");
        Intent intent = new Intent(context, MTKTestActivity.class);
        // started from the application context, so it needs its own task
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
