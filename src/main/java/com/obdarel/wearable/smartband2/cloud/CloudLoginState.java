/*
 * Manages the app's cloud login session. It picks the icon file for the current login state and
 * tears a session down locally in logout. revokeToken asks the server to revoke the token and
 * calls logout only after the server confirms. The login flag, user name and upload times live as
 * static fields on CloudRequest and are copied into CloudLoginPrefs during logout.
 */
package com.obdarel.wearable.smartband2.cloud;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.obdarel.wearable.smartband2.preference.CloudLoginPrefs;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.settingssync.SettingsSyncManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class CloudLoginState {
    /**
     * Reads the static login flag, so the same call returns a different name before and after
     * logout.
     */
    public static String getIconFileName() {
        return CloudRequest.isLoggedIn() ? "icon.png" : "visitor_icon.png";
    }

    public static File getIconFile(Context context) {
        return new File(context.getFilesDir(), getIconFileName());
    }
    
    public static void logout(Context context) {
    CloudLoginPrefs loginPref = CloudLoginPrefs.getInstance(context);
    
    // Cleared first so that the isLoggedIn() value saved to preferences below is false.
    CloudRequest.setLoggedIn(false);

    // delete the logged-in user's icon
    File iconFile = new File(context.getFilesDir(), "icon.png");
    if (iconFile.exists()) {
        iconFile.delete();
    }

    // delete user info
    CloudRequest.setUserId(-1);
    CloudRequest.setUserName("");

    // save info to preference
    loginPref.setLoggedIn(CloudRequest.isLoggedIn());
    // The last upload times stay in the CloudRequest statics. They are not reset here, only copied
    // into preferences as they stand.
    loginPref.setHeartrateLastTime(CloudRequest.lastHeartRateUploadTime);
    loginPref.setDashboardLastTime(CloudRequest.lastDashboardUploadTime);
    loginPref.setTimelineLastTime(CloudRequest.lastTimelineUploadTime);
    loginPref.setThirdPartyLogin(false);
    
    ProfilePrefs prefs=ProfilePrefs.getInstance(context);
    prefs.resetProfile();
    
    // Runs after resetProfile, so the reset profile is what gets synced.
    SettingsSyncManager.syncPersonalInfo(context);
    
    // reset the profile settings synced flag
    CloudLoginPrefs.getInstance(context).setProfileSettingsSynced(false);
}

public static void revokeToken(final Handler handler,final Context context) {
    Log.d("CloudLoginStateActivity", "sendRemoveToken");

    final CloudRequest request = new CloudRequest(CloudRequest.HttpMethod.HTTPSPOST, CloudRequest.logoutUrl);
    List<NameValuePair> formParams = new ArrayList<NameValuePair>();
    // The username and token are read when the request is built, before any logout clears the user
    // name.
    formParams.add(new BasicNameValuePair("username", CloudRequest.getUserName()));
    formParams.add(new BasicNameValuePair("token", CloudRequest.getToken()));
    request.setFormParams(formParams);
    new HttpRequestTask(null) {

        protected void onPostExecute(Object result) {
            deliverResult((String) result);
        }

        protected void deliverResult(String result) {
            try {
                // Only status 1 logs out, and logout finishes before message 65424 is sent. Any
                // other status, or a null-pointer failure while reading it, keeps the session, and
                // super.deliverResult still runs in every case.
                if (request.getJsonInt("status") == 1) {
                    logout(context);

                    if (handler != null) {
                        handler.sendEmptyMessage(65424);
                    }
                    Log.d("CloudLoginStateActivity", "revoke token successed");

                } else {
                    Log.d("CloudLoginStateActivity", "revoke token fail");
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
            super.deliverResult(result);
        }
    }.execute(new CloudRequest[]{request});
}
}
