/*
 * Stand-in for com.facebook.login.LoginManager of the Facebook Android SDK (not served as a usable
 * jar). Written from its callers in this app: getInstance(), the audience and behaviour setters,
 * logInWithReadPermissions / logInWithPublishPermissions from a fragment or an activity,
 * registerCallback, resolveError and logOut. A login signs in this install's local user through
 * LocalSignIn at once (no login screen); its LoginResult reaches the registered callback through
 * the callback's CallbackManager on the main thread.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphResponse;
import com.facebook.LocalSignIn;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {
    private static final String TAG = "LoginManager";
    private static LoginManager instance;

    private DefaultAudience defaultAudience = DefaultAudience.FRIENDS;
    private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
    private CallbackManager callbackManager;
    private FacebookCallback<LoginResult> callback;

    LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (instance == null) {
            instance = new LoginManager();
        }
        return instance;
    }

    public LoginManager setDefaultAudience(DefaultAudience defaultAudience) {
        this.defaultAudience = defaultAudience;
        return this;
    }

    public LoginManager setLoginBehavior(LoginBehavior loginBehavior) {
        this.loginBehavior = loginBehavior;
        return this;
    }

    /**
     * The callback that hears the next login's result, through callbackManager.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callbackManager = callbackManager;
        this.callback = callback;
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        logIn(fragment.getActivity(), permissions);
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    public void logInWithPublishPermissions(Fragment fragment, Collection<String> permissions) {
        logIn(fragment.getActivity(), permissions);
    }

    public void logInWithPublishPermissions(Activity activity, Collection<String> permissions) {
        logIn(activity, permissions);
    }

    /**
     * A request that needs the user to log in again: the local user is signed in again with the
     * permissions the current token holds.
     */
    public void resolveError(Fragment fragment, GraphResponse response) {
        resolveError(fragment.getActivity(), response);
    }

    public void resolveError(Activity activity, GraphResponse response) {
        AccessToken current = AccessToken.getCurrentAccessToken();
        logIn(activity, current != null ? current.getPermissions() : null);
    }

    public void logOut() {
        LocalSignIn.signOut();
    }

    private void logIn(Context context, Collection<String> permissions) {
        Log.d(TAG, "logIn " + permissions + " audience=" + defaultAudience + " behavior=" + loginBehavior);
        final FacebookCallback<LoginResult> target = callback;
        AccessToken before = AccessToken.getCurrentAccessToken();
        LoginResult result = null;
        FacebookException failure = null;
        try {
            if (context == null) {
                throw new FacebookException("No activity to log in from");
            }
            AccessToken token = LocalSignIn.signIn(context, permissions);
            Set<String> granted = new HashSet<String>(token.getPermissions());
            if (before != null && before.getUserId().equals(token.getUserId())) {
                granted.removeAll(before.getPermissions());
            }
            result = new LoginResult(token, granted);
        } catch (FacebookException e) {
            failure = e;
        }
        if (target == null) {
            return;
        }
        final LoginResult success = result;
        final FacebookException error = failure;
        Runnable delivery = new Runnable() {
            @Override
            public void run() {
                if (error != null) {
                    target.onError(error);
                } else {
                    target.onSuccess(success);
                }
            }
        };
        if (callbackManager instanceof CallbackManager.Impl) {
            ((CallbackManager.Impl) callbackManager).post(delivery);
        } else {
            delivery.run();
        }
    }
}
