/*
 * Stand-in for com.facebook.share.ShareApi of the Facebook Android SDK (not served as a usable
 * jar). Written from its callers in this app: ShareApi.share(content, callback), which publishes
 * photos as the signed-in user without a dialog. The stand-in has no server: a share hands the
 * photos on to the signed-in user's local photo folder (FacebookSdk.getSharedPhotoFolder), one
 * JPEG per photo named "<postId>_<n>.jpg", and reports the post id. It needs a current token
 * holding "publish_actions". The work runs off the main thread; the callback is called on it.
 */
package com.facebook.share;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

public final class ShareApi {
    private static final AtomicInteger sequence = new AtomicInteger();

    private ShareApi() {
    }

    public static void share(ShareContent content, FacebookCallback<Sharer.Result> callback) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null || !token.getPermissions().contains("publish_actions")) {
            deliver(callback, null, new FacebookException("publish_actions permission is missing"));
            return;
        }
        publish(token, content, callback);
    }

    /**
     * Publishes content as token's user and calls callback on the main thread.
     */
    public static void publish(final AccessToken token, final ShareContent content,
            final FacebookCallback<Sharer.Result> callback) {
        final Context context = FacebookSdk.getApplicationContext();
        if (context == null) {
            deliver(callback, null, new FacebookException("The SDK has not been initialized"));
            return;
        }
        if (!(content instanceof SharePhotoContent) || ((SharePhotoContent) content).getPhotos().isEmpty()) {
            deliver(callback, null, new FacebookException("Nothing to share"));
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                String postId = token.getUserId() + "_" + System.currentTimeMillis() + sequence.incrementAndGet();
                File folder = FacebookSdk.getSharedPhotoFolder(context);
                try {
                    if (!folder.isDirectory() && !folder.mkdirs()) {
                        throw new IOException("can't make " + folder);
                    }
                    int n = 0;
                    for (SharePhoto photo : ((SharePhotoContent) content).getPhotos()) {
                        save(context, photo, new File(folder, postId + "_" + n++ + ".jpg"));
                    }
                    deliver(callback, new Sharer.Result(postId), null);
                } catch (IOException e) {
                    deliver(callback, null, new FacebookException("Share failed: " + e.getMessage(), e));
                }
            }
        }, "ShareApi").start();
    }

    private static void save(Context context, SharePhoto photo, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            if (photo.getBitmap() != null) {
                if (!photo.getBitmap().compress(Bitmap.CompressFormat.JPEG, 90, out)) {
                    throw new IOException("can't encode the bitmap");
                }
            } else if (photo.getImageUrl() != null) {
                InputStream in = context.getContentResolver().openInputStream(photo.getImageUrl());
                if (in == null) {
                    throw new IOException("can't open " + photo.getImageUrl());
                }
                try {
                    byte[] buffer = new byte[8192];
                    int count;
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                    }
                } finally {
                    in.close();
                }
            } else {
                throw new IOException("the photo has neither a bitmap nor an address");
            }
        } catch (IOException e) {
            out.close();
            file.delete();
            throw e;
        }
        out.close();
    }

    private static void deliver(final FacebookCallback<Sharer.Result> callback, final Sharer.Result result,
            final FacebookException error) {
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    callback.onError(error);
                } else {
                    callback.onSuccess(result);
                }
            }
        });
    }
}
