/*
 * Shares one photo, given as a Uri or a Bitmap, to Facebook. share() opens the ShareDialog, while
 * shareIt (also reached through run) posts directly with ShareApi. When the token lacks the
 * publish permission, shareIt requests it first. Each constructor calls initialize, which takes
 * the application context, creates a CallbackManager and an AccessTokenTracker. A token change, or
 * a forwarded activity result while awaitingPermission is set, re-checks the permissions and
 * resumes shareIt. The host must forward onActivityResult to handleActivityResult so share and
 * login results reach the CallbackManager. Share outcomes, a missing token and a rejected
 * permission end in finishSharing.
 */
package com.obdarel.wearable.smartband2.ui.activities.emotion.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookGraphResponseException;
import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.DefaultAudience;
import com.facebook.login.LoginManager;
import com.facebook.share.ShareApi;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.NetworkUtil;

import java.util.Arrays;
import java.util.Set;

public class FacebookPhotoSharer implements Runnable{

  private static final String TAG = FacebookPhotoSharer.class.getSimpleName();
  private final boolean enabled = true;
  private Context context;
  private CallbackManager callbackManager;
  private Fragment fragment;
  private Activity activity;
  /**
   * Decides whether finishSharing also finishes the host activity. Only the host constructors
   * change it.
   */
  private boolean finishOnDone = true;
  /**
   * True between a publish-permission request and its answer. checkPermissions acts only while it
   * is set.
   */
  private boolean awaitingPermission = false;
  /**
   * Set once a share has been started. shareIt then does nothing, so the same photo is not shared
   * twice.
   */
  boolean shared = false;

  private Bitmap photoBitmap;
  /**
   * Each constructor sets exactly one of photoUri and photoBitmap. buildShareContent prefers the
   * Uri.
   */
  private Uri photoUri;

  public FacebookPhotoSharer(Fragment fragment, boolean finishOnDone, Uri photoUri) {
    // Chaining runs initialize first. The host fragment or activity is set only afterwards.
    this(photoUri);
    this.fragment = fragment;
    this.finishOnDone = finishOnDone;
  }

  private Fragment getFragment() {
    return fragment;
  }

  private Activity getHostActivity() {
    return activity;
  }

  public FacebookPhotoSharer(Activity activity, boolean finishOnDone, Uri photoUri) {
    this(photoUri);
    this.activity = activity;
    this.finishOnDone = finishOnDone;
  }
  
  public FacebookPhotoSharer(Bitmap photoBitmap) {
    initialize();

    this.photoUri = null;
    this.photoBitmap = photoBitmap;
  }

  public FacebookPhotoSharer(Uri photoUri) {
    initialize();

    this.photoUri = photoUri;
    this.photoBitmap = null;
  }

  public void initialize() {
    // The application context is the fallback for event logging and is used for the install and
    // network checks.
    context = WearableApplication.getInstance().getBaseContext();
     callbackManager = CallbackManager.Factory.create();

     // Any login or logout that changes the current token reaches onTokenChanged. This is how a
     // granted permission resumes sharing.
     tokenTracker
       = new AccessTokenTracker() {
         @Override
         protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
           onTokenChanged(currentAccessToken);
         }
       };
  }

  /**
   * Runs on every share outcome, when shareIt cannot go on, and after a forwarded activity result
   * that leaves no permission request pending. With no host activity, only the application
   * context is deactivated.
   */
  private void finishSharing() {
    // Stopping the tracker keeps later token changes from resuming a share that has already ended.
    tokenTracker.stopTracking();
    // The fragment's activity takes precedence over a directly set activity.
    Activity activity = fragment != null? fragment.getActivity() : this.activity;
    if(activity != null) {
      AppEventsLogger.deactivateApp(activity);
      if (finishOnDone) {
        activity.finish();
      }
    }else if(this.context != null) {
      AppEventsLogger.deactivateApp(context);
    }
  }

  @Override
  public void run() {
    // Lets the sharer be handed to anything that runs a Runnable. It takes the direct ShareApi
    // path.
    shareIt();
  }

    /**
     * Turns a graph error into a title and body for the log only. LOGIN_RECOVERABLE is handed to
     * LoginManager.resolveError and returns without logging. Example: a TRANSIENT error with no
     * user title or message logs "Something Went Wrong:A temporary error occurred, please try
     * again later."
     */
    private void showError(GraphResponse graphResponse) {
      String errorMessage = null;
      FacebookRequestError error = graphResponse.getError();
      if (error == null) {
        errorMessage = "No response from server.";
      } else {
        switch (error.getCategory()) {
          case LOGIN_RECOVERABLE:
            if (fragment != null) {
              LoginManager.getInstance().resolveError(fragment, graphResponse);
            } else if(activity != null){
              LoginManager.getInstance().resolveError(activity, graphResponse);
            }
            return;
          case TRANSIENT:
            errorMessage = "A temporary error occurred, please try again later.";
            break;
          default:
            errorMessage = String.format("An unknown error occurred, please contact the developer with the following message: %1$s", error.toString());
        }
      }
      // The error's own user-facing title and message win when present. The texts built above are
      // only fallbacks.
      String errorTitle = error != null ? error.getErrorUserTitle() : null;
      String errorBody = error != null ? error.getErrorUserMessage() : null;
      if(errorBody == null) {
        errorBody = errorMessage;
      }
      if(errorTitle == null) {
        errorTitle = "Something Went Wrong";
      }
      Logger.info(TAG, errorTitle + ":" + errorBody);
    }

    /**
     * Each outcome ends in finishSharing. Errors are logged, and graph-response errors also go
     * through showError first.
     */
    private FacebookCallback<Sharer.Result> shareCallback = new FacebookCallback<Sharer.Result>() {
      @Override
      public void onCancel() {
        Logger.info(TAG, "shareCallback onCancel");
        finishSharing();
      }

      @Override
      public void onError(FacebookException error) {
        Logger.info(TAG, "shareCallback onError ");
        if(error instanceof FacebookGraphResponseException) {
          FacebookGraphResponseException gre = (FacebookGraphResponseException)error;
          if(gre.getGraphResponse() != null){
            showError(gre.getGraphResponse());
            finishSharing();
            return;
          }
        }

        String errorMessage = error.getLocalizedMessage();
        Logger.info(TAG, "error message :" + errorMessage);

        finishSharing();
      }

      @Override
      public void onSuccess(Sharer.Result result) {
        Logger.info(TAG, "shareCallback onSuccess " + result.getPostId());
        finishSharing();
      }
    };

  public void share() {
    ShareDialog shareDialog = null;
    // The ShareDialog needs a fragment or activity to launch from. The Bitmap and Uri constructors
    // leave both unset, so share() only logs a warning for them.
    if(getFragment() != null){
      AppEventsLogger.activateApp(getFragment().getActivity());
      shareDialog = new ShareDialog(getFragment());
    } else if(getHostActivity() != null) {
      AppEventsLogger.activateApp(getHostActivity());
      shareDialog = new ShareDialog(getHostActivity());
    } else {
      Logger.warn(TAG, "Fragment or Activity is null cant run ShareDialog");
      return;
    }
    // Registered on this sharer's callbackManager, so handleActivityResult delivers the dialog's
    // result to shareCallback.
    shareDialog.registerCallback(callbackManager, shareCallback);

    shareDialog.show(buildShareContent());
    // The flag is set as soon as the dialog opens, before any result. A later shareIt call then
    // does nothing.
    shared = true;
  }

  /**
   * While a publish permission request is pending, the current token is checked; otherwise
   * finishSharing runs, whatever the request code.
   */
  public void handleActivityResult(int requestCode, int resultCode, Intent data){
    // Forwarded first, so the share or login callbacks registered on callbackManager receive the
    // result.
    callbackManager.onActivityResult(requestCode, resultCode, data);
    Logger.info(TAG, "onActivityResult " + requestCode + " " + resultCode + " " + data);
    if (awaitingPermission && AccessToken.getCurrentAccessToken() != null) {
      checkPermissions(AccessToken.getCurrentAccessToken());
    } else {
      finishSharing();
    }
  }

  public void shareIt() {
    Logger.info(TAG, "shareIt " + shared);

    // Does nothing once a share has started, including when checkPermissions calls back into it.
    if(!shared) {

      // Here the directly set activity is checked before the fragment, the reverse of the order in
      // share().
      if(getHostActivity() != null) {
        AppEventsLogger.activateApp(getHostActivity());
      } else if(getFragment() != null) {
        AppEventsLogger.activateApp(getFragment().getActivity());
      } else if (context != null) {
        AppEventsLogger.activateApp(context);
      }
      final boolean loggedIn = AccessToken.getCurrentAccessToken(true)!=null;

      // Without a token nothing is shared or requested, and finishSharing runs at once.
      if(loggedIn) {
        Set<String> permissions = AccessToken.getCurrentAccessToken().getPermissions();
        Logger.debug(TAG, "permissions=" + Arrays.toString(permissions.toArray()));
        // Example: permissions {public_profile} set awaitingPermission and start a request.
        // {public_profile, publish_actions} post the photo directly with ShareApi.
        if(permissions.contains("publish_actions")) {
          awaitingPermission = false;
          ShareApi.share(buildShareContent(), shareCallback);
          shared = true;
        } else {
          // Publishing needs the publish permission first; sharing resumes once the token changes
          awaitingPermission = true;
          requestPublishPermissions();
        }
      } else {
        Logger.warn(TAG, "accessToken is null");
        finishSharing();
      }
    }

  }

  private void onTokenChanged(AccessToken currentAccessToken) {
    // A null token, as after a logout, is ignored, so sharing stays paused until a token arrives.
    if(currentAccessToken != null) {
       checkPermissions(currentAccessToken);
    }
  }

  /**
   * Acts only while a publish request is pending. If the permission was granted, shareIt runs
   * again, finds the permission and shares. Otherwise the flag is cleared and sharing finishes.
   */
  private void checkPermissions(AccessToken currentAccessToken) {
    if(awaitingPermission) {
      AccessToken.getCurrentAccessToken().getPermissions();
      boolean publishAccepted = false;
      if(currentAccessToken !=null && currentAccessToken.getPermissions().contains("publish_actions")) {
        publishAccepted = true;
      }
      if(publishAccepted == true) {
        shareIt();
      } else {
        awaitingPermission = false;
        Logger.warn(TAG, "RejectedPermissionError");
        finishSharing();
      }
    }
  }

  /**
   * Created in initialize and stopped in finishSharing.
   */
  private AccessTokenTracker tokenTracker;
  /**
   * Finishes sharing without a request when the checked package is missing or the network is
   * down. awaitingPermission then stays true from shareIt.
   */
  private void requestPublishPermissions() {

    boolean checked = true;
    // Both the named package and a network connection must be present before a login screen is
    // opened.
    if( !isAppInstalled(context, "com.facebook.katana") || !NetworkUtil.isNetworkConnected(context) ) {
      checked = false;
    }
    if(checked == false) {
      Logger.warn(TAG, "requestPublishPermissions checked false because Facebook is not installed or  Network is not connected");
      finishSharing();
      return;
    }
    Logger.info(TAG, "requestPublishPermissions ...");

    // The fragment is preferred as host, so the login result returns to that fragment's
    // onActivityResult.
    if(fragment != null) {
      LoginManager.getInstance().setDefaultAudience(DefaultAudience.FRIENDS)
             .logInWithPublishPermissions(fragment, Arrays.asList("publish_actions"));
    }else if(activity != null) {
      LoginManager.getInstance().setDefaultAudience(DefaultAudience.FRIENDS)
              .logInWithPublishPermissions(activity, Arrays.asList("publish_actions"));
    } else {
      // With neither host set, no request is made and finishSharing is not called.
      Logger.info(TAG, "requestPublishPermissions return ,no mFragment or mActivity");
    }
  }

  private ShareContent buildShareContent() {
    // Picks the Uri when set, otherwise the bitmap, otherwise null.
    return photoUri != null? buildUriContent(photoUri) : photoBitmap != null? buildBitmapContent(photoBitmap) : null;
  }

  private SharePhotoContent buildUriContent(Uri imagePath) {
    SharePhoto sharePhoto
     = new SharePhoto
       .Builder()
       .setImageUrl(imagePath)
       .build();
     return new SharePhotoContent
       .Builder()
       .addPhoto(sharePhoto)
       .build();
  }

  private SharePhotoContent buildBitmapContent(Bitmap bitmap) {
    SharePhoto sharePhoto
      = new SharePhoto
      .Builder()
      .setBitmap(bitmap)
      .build();
    return new SharePhotoContent
      .Builder()
      .addPhoto(sharePhoto)
      .build();
  }

  /**
   * Returns false for a null or empty name, or when the package manager reports the name as not
   * found. GET_UNINSTALLED_PACKAGES also matches packages that were uninstalled but kept their
   * data.
   */
  public static boolean isAppInstalled(Context context, String packageName) {
    boolean installed = false;
    if (packageName == null || "".equals(packageName)) {
      return installed;
    }
    try {
      context.getPackageManager().getApplicationInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
      installed = true;
    } catch (PackageManager.NameNotFoundException e) {
      installed = false;
    }
    return installed;
  }

}
