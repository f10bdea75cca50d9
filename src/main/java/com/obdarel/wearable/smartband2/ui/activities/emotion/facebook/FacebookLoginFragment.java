/*
 * Starts a Facebook login as soon as its view exists and finishes the host activity on success,
 * cancel or error. onCreateView builds a LoginClickListener set up for the publish permission,
 * creates a CallbackManager and registers the outcome callback through the LoginManager singleton.
 * onViewCreated then calls triggerLogin, which runs onClick with no view. The login screen's
 * result comes back through onActivityResult into the CallbackManager, which dispatches it to the
 * callback. If a token already exists, onClick shows a logout confirmation dialog instead of
 * logging in. LoginConfig holds the audience, login behavior and permissions used.
 */
package com.obdarel.wearable.smartband2.ui.activities.emotion.facebook;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.internal.LoginAuthorizationType;
import com.facebook.internal.Utility;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginBehavior;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.util.Logger;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FacebookLoginFragment extends Fragment {

    private static final String TAG = FacebookLoginFragment.class.getSimpleName();
    
    /**
     * Created in onCreateView. onActivityResult passes every result to it, so the callback
     * registered below can see the login outcome.
     */
    private CallbackManager callbackManager;
    private LoginClickListener loginHelper;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The framework calls onCreateView first, so loginHelper and callbackManager are already
        // set when the login is triggered here.
        triggerLogin();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.facebook_fragment, container, false);
        
        loginHelper = new LoginClickListener(this);
        // Sets the authorization type to PUBLISH, so onClick calls logInWithPublishPermissions
        // with ["publish_actions"].
        loginHelper.setPublishPermissions("publish_actions");

        callbackManager = CallbackManager.Factory.create();
   
        // The callback is registered on the LoginManager singleton. The login started by onClick
        // therefore reports to it through this fragment's callbackManager.
        loginHelper.registerCallback(callbackManager
                , new FacebookCallback<LoginResult>() {
                    // handleSuccess is a plain helper, not an override. onSuccess delegates to it.
                    public void handleSuccess(LoginResult loginResult) {
                        Logger.info(TAG, "Login successful " + loginResult);
                        // Each outcome finishes the host activity, which needs the fragment to
                        // still be attached.
                        getActivity().finish();
                    }
                    
            @Override
            public void onSuccess(LoginResult result) {
                handleSuccess(result);
            }

            @Override
            public void onCancel() {
                Logger.info(TAG, "Login canceled");
                getActivity().finish();
            }

            @Override
            public void onError(FacebookException exception) {
                // On error a toast is shown before the activity finishes. The exception text is
                // only logged.
                Toast.makeText(getActivity(), R.string.facebook_login_error,
                                Toast.LENGTH_SHORT).show();
                Logger.info(TAG, "Login error " + exception.getLocalizedMessage());
                getActivity().finish();
            }
        });
        
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.info(TAG, "onActivityResult" + requestCode + " " + resultCode + " " + data);

        // The CallbackManager matches the request code to the login it started and calls
        // onSuccess, onCancel or onError.
        callbackManager.onActivityResult(requestCode, resultCode, data);
      }
    
    public void triggerLogin() {
        
        // Passing null is fine, because onClick never reads its view argument.
        loginHelper.onClick(null);
    }
    
    /**
     * Starts a login or offers a logout, on behalf of either a fragment or an activity. The only
     * constructor sets the fragment, so activity stays null and the fragment branches are taken.
     */
    public static class LoginClickListener implements View.OnClickListener {
        private Fragment fragment;
        private Activity activity;
        /**
         * Holds the audience, behavior and permission list that onClick applies to the
         * LoginManager.
         */
        private LoginConfig loginConfig = new LoginConfig();
        private LoginManager loginManager;
        /**
         * Event name passed to logSdkEvent at the end of each onClick.
         */
        private String logEventName = "fb_login_view_usage";
        
        /**
         * Nothing in this class changes this flag. With it true, a present token leads to the
         * logout dialog.
         */
        private boolean logInWithReadOrPublish = true;
        
        public LoginClickListener(Fragment fragment) {
            this.fragment = fragment;
        }
        
        private Fragment getFragment() {
            return fragment;
        }
        
        private Activity getHostActivity() {
            return activity;
        }

        /**
         * A set fragment must be attached: with no activity, getActivity() returns null and this
         * throws. getHostResources needs a non-null context for the same reason.
         */
        private Context getContext() {
            return fragment != null ?
                    fragment.getActivity().getBaseContext() :
                    activity != null? 
                    activity.getBaseContext() : null;
        }
        
        private Resources getHostResources() {
            return getContext().getResources();
        }
        
        
        
        public void setPublishPermissions(String... permissions) {
            // Turns the varargs into a list. LoginConfig rejects an empty list, so at least one
            // permission is required.
            loginConfig.setPublishPermissions(Arrays.asList(permissions));
        }
        
        /**
         * Registers a login callback with the LoginManager.
         *
         * @param callbackManager The CallbackManager to manage the results
         * @param callback Callback for handling the login
         */
        public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
            // The callback is registered on the LoginManager singleton, which reports through the
            // given CallbackManager.
            getLoginManager().registerCallback(callbackManager, callback);
        }

        @Override
        public void onClick(View v) {
            // With a token present, the user is offered a logout. Without one, a login starts with
            // the configured permissions.
            AccessToken accessToken = AccessToken.getCurrentAccessToken();

            Logger.info(TAG, "facebook login onClick " + logInWithReadOrPublish + " " + accessToken);

            if (accessToken != null) {
                if (logInWithReadOrPublish) {
                    // Prefers the fragment's activity. It is null when the fragment is detached.
                    Activity tempActivity = getFragment() != null ? getFragment().getActivity() : getHostActivity();
                    final Activity hostActivity = tempActivity;

                    // Without a host activity no dialog can be shown, so the user is logged out
                    // directly and no event is logged.
                    if(tempActivity == null){
                         getLoginManager().logOut();
                         return;
                    }

                    final String logoutMessageString =
                            getHostResources().getString(R.string.menu_list_login_out);
                    final String cancelMsgString =
                            getHostResources().getString(R.string.menu_list_login_out_cancel);
                    Profile profile = Profile.getCurrentProfile();
                    // If there is no profile or it has no name, the dialog message is empty.
                    String name = "";
                    if(profile  != null && profile .getName() != null) {
                        name = profile.getName();
                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(tempActivity);
                    // All three exits (logout, cancel button, dismiss) finish the host activity.
                    // Only the positive button also logs out.
                    builder.setMessage(name)
                           .setCancelable(true)
                           .setPositiveButton(logoutMessageString
                                   , new DialogInterface.OnClickListener() {
                                       public void onClick(DialogInterface dialog, int id) {
                                           getLoginManager().logOut();
                                           hostActivity.finish();
                                       }
                                   })
                           .setNegativeButton(cancelMsgString, new DialogInterface.OnClickListener() {
                               public void onClick(DialogInterface dialog, int id) {
                                   hostActivity.finish();
                               }
                           }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                               @Override
                               public void onCancel(DialogInterface dialog) {
                                   hostActivity.finish();
                               }
                   });

                   AlertDialog alert = builder.create();
                   alert.show();
               } else {
                   getLoginManager().logOut();
               }

            } else {
               LoginManager loginManager = getLoginManager();
               // The audience and login behavior come from LoginConfig, by default FRIENDS and
               // NATIVE_WITH_FALLBACK.
               loginManager.setDefaultAudience(getDefaultAudience());
               loginManager.setLoginBehavior(getLoginBehavior());

               // setPublishPermissions in onCreateView set the type to PUBLISH, so this branch
               // runs with ["publish_actions"]. If the type is not PUBLISH, the read branch runs
               // with the default empty permission list.
               if (LoginAuthorizationType.PUBLISH.equals(loginConfig.authorizationType)) {
                   // Passing the fragment lets the login result come back to the fragment's
                   // onActivityResult.
                   if (getFragment() != null) {
                       loginManager.logInWithPublishPermissions(getFragment(), loginConfig.permissions);
                   } else {
                       loginManager.logInWithPublishPermissions(getHostActivity(), loginConfig.permissions);
                   }
               } else {
                   if (getFragment() != null) {
                       loginManager.logInWithReadPermissions(getFragment(), loginConfig.permissions);
                   } else {
                       loginManager.logInWithReadPermissions(getHostActivity(), loginConfig.permissions);
                   }
               }
           }
            AppEventsLogger logger = AppEventsLogger.newLogger(getContext());
            Bundle parameters = new Bundle();
            // logging_in is 1 when no token existed and a login was started, and 0 when the logout
            // path was taken. For example, a first launch with no token logs 1.
            parameters.putInt("logging_in", (accessToken != null) ? 0 : 1);
            logger.logSdkEvent(logEventName, null, parameters);
        }
        
        private LoginManager getLoginManager() {
            // Fetched once, so registerCallback and the later login calls use the same instance.
            if (loginManager == null) {
                loginManager = LoginManager.getInstance();
            }
            return loginManager;
        }
        
        private  LoginBehavior getLoginBehavior() {
            return loginConfig.getLoginBehavior();
        }

        private DefaultAudience getDefaultAudience() {
            return loginConfig.getDefaultAudience();
        }
    }
    
    /**
     * Defaults: FRIENDS audience, NATIVE_WITH_FALLBACK behavior and an empty permission list. The
     * authorization type stays null until setPublishPermissions sets PUBLISH.
     */
    static class LoginConfig {
        private LoginAuthorizationType authorizationType = null;
        private DefaultAudience defaultAudience = DefaultAudience.FRIENDS;
        private LoginBehavior loginBehavior = LoginBehavior.NATIVE_WITH_FALLBACK;
        private List<String> permissions = Collections.emptyList();

        public DefaultAudience getDefaultAudience() {
            return defaultAudience;
        }

        public LoginBehavior getLoginBehavior() {
            return loginBehavior;
        }

        public void setPublishPermissions(List<String> permissions) {
            // Read and publish permissions cannot be mixed. Once the type is READ, asking for
            // publish permissions throws.
            if (LoginAuthorizationType.READ.equals(authorizationType)) {
                throw new UnsupportedOperationException(
                        "Cannot call setPublishPermissions after " +
                                "setReadPermissions has been called.");
            }
            // An empty list throws. For example, setPublishPermissions() with no arguments reaches
            // this check with an empty list.
            if (Utility.isNullOrEmpty(permissions)) {
                throw new IllegalArgumentException(
                        "Permissions for publish actions cannot be null or empty.");
            }
            this.permissions = permissions;
            // The type is set only after both checks pass, so a failed call leaves the config
            // unchanged.
            authorizationType = LoginAuthorizationType.PUBLISH;
        }
    }
}
