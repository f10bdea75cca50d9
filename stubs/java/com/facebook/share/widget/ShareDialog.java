/*
 * Stand-in for com.facebook.share.widget.ShareDialog of the Facebook Android SDK (not served as a
 * usable jar). Written from its callers in this app: a share dialog made from a fragment or an
 * activity, registerCallback(callbackManager, callback) and show(content). The stand-in shows no
 * dialog: the signed-in user posts the content at once through the same local photo folder as
 * ShareApi, and the result reaches the callback through its CallbackManager on the main thread.
 * Without a signed-in user the share fails.
 */
package com.facebook.share.widget;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;

public final class ShareDialog {
    private final Activity activity;
    private CallbackManager callbackManager;
    private FacebookCallback<Sharer.Result> callback;

    public ShareDialog(Fragment fragment) {
        this(fragment.getActivity());
    }

    public ShareDialog(Activity activity) {
        this.activity = activity;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Sharer.Result> callback) {
        this.callbackManager = callbackManager;
        this.callback = callback;
    }

    public void show(ShareContent content) {
        final FacebookCallback<Sharer.Result> target = callback;
        final CallbackManager manager = callbackManager;
        FacebookCallback<Sharer.Result> relay = new FacebookCallback<Sharer.Result>() {
            @Override
            public void onSuccess(final Sharer.Result result) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        target.onSuccess(result);
                    }
                });
            }

            @Override
            public void onCancel() {
                post(new Runnable() {
                    @Override
                    public void run() {
                        target.onCancel();
                    }
                });
            }

            @Override
            public void onError(final FacebookException error) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        target.onError(error);
                    }
                });
            }

            private void post(Runnable delivery) {
                if (target == null) {
                    return;
                }
                if (manager instanceof CallbackManager.Impl) {
                    ((CallbackManager.Impl) manager).post(delivery);
                } else {
                    delivery.run();
                }
            }
        };
        AccessToken token = AccessToken.getCurrentAccessToken();
        if (token == null) {
            relay.onError(new FacebookException("Nobody is signed in"));
            return;
        }
        ShareApi.publish(token, content, relay);
    }
}
