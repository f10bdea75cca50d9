package com.obdarel.wearable.smartband2.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.util.List;

/**
 * The apps a picture can be shared to, and handing a picture file to one of them. The share
 * screens list the targets in the order given here and pass back the package and activity name
 * of the one picked.
 */
public class ShareTargets {
    private static final String TAG = "ShareTargets";

    /**
     * Every activity that takes ACTION_SEND with an image, in the package manager's order.
     */
    public static List<ResolveInfo> queryShareTargets(Context context) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");
        List<ResolveInfo> targets = context.getPackageManager().queryIntentActivities(intent, 0);
        Logger.d(TAG, "share targets: " + targets.size());
        return targets;
    }

    /**
     * Sends the picture file (a PNG snapshot) to the given activity of the given package. A file
     * not yet written (null path) is not sent.
     */
    public static void shareImage(Activity activity, String packageName, String className, String filePath) {
        if (filePath == null) {
            Logger.w(TAG, "no picture to share");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setComponent(new ComponentName(packageName, className));
        intent.setType("image/png");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.w(TAG, "share target gone: " + packageName + "/" + className, e);
        }
    }
}
