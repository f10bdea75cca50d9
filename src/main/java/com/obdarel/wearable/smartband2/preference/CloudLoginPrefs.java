/*
 * Persists cloud account state, sync progress markers and profile-sync flags in a
 * SharedPreferences file whose name includes the value of Tracker.getDeviceSerialId(), so each
 * device serial has its own set of keys. Every setter stages one key on the instance's editor and
 * commits it at once, and every getter reads straight from prefs. Account getters fall back to the
 * matching CloudRequest value when nothing is stored. Sync markers fall back to 0, the login,
 * third-party and activation booleans to false, and the profile flags to true. ProfilePrefs sets
 * the gender, age, height, weight and name flags to true after profile saves.
 */
package com.obdarel.wearable.smartband2.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.tracker.Tracker;

import java.util.HashSet;
import java.util.Set;

public final class CloudLoginPrefs {
    /**
     * Each instance holds one editor taken from prefs, and every setter commits right after
     * staging its value, so no edit stays pending between calls.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor editor;

    /**
     * These strings are the keys on disk; changing one leaves values already saved under the old
     * string unread.
     */
    private static final String SYNC_DATA_IS_LOGIN = "sync_data_is_login";
    private static final String SYNC_DATA_ACCESS_TOKEN = "sync_data_acess_token";
    private static final String SYNC_DATA_REFLASH_TOKEN = "sync_data_reflash_token";
    private static final String SYNC_DATA_USER_NAME = "sync_data_user_name";
    private static final String SYNC_DATA_USER_ID = "sync_data_user_id";
    private static final String LAST_SYNC_DATA_USER_ID = "last_sync_data_user_id";
    private static final String SYNC_DATA_HEARTRATE_LASTTIME = "sync_data_heartrate_lasttime";
    private static final String SYNC_DATA_DASHBOARD_LASTTIME = "sync_data_dashboard_lasttime";
    private static final String SYNC_DATA_TIMELINE_LASTTIME = "sync_data_timeline_lasttime";
    private static final String SYNC_DATA_WORKOUT_LAST_ID = "sync_data_workout_last_id";
    private static final String SYNC_DATA_IS_THIRD_PARTY_LOGIN = "sync_dat_is_3rd_login";
    private static final String SYNC_DATA_USER_ID_SET = "sync_data_user_id_set";

    //variable for activate new user state
    private static final String NEW_USER_ACTIVATION_STATE = "new_user_activation_state";
    private static final String NEW_USER_ACTIVATION_TAG = "new_user_activation_tag";
    private static final String NEW_USER_ACTIVATION_USERNAME = "new_user_activation_username";

    private static final String PROFILE_SETTINGS_STATE_IS_SYNC = "profile_settings_state_is_sync";
    private static final String PROFILE_NAME_FLAG = "profile_name_flag";
    private static final String PROFILE_GENDER_FLAG = "profile_gender_flag";
    private static final String PROFILE_HEIGHT_FLAG = "profile_height_flag";
    private static final String PROFILE_WEIGHT_FLAG = "profile_weight_flag";
    private static final String PROFILE_AGE_FLAG = "profile_age_flag";

    private static final String LAST_LOGIN_USER_NAME = "last_login_user_name";


    private CloudLoginPrefs(Context context) {
        // The file name is fixed when the instance is built; since getInstance builds a new
        // instance per call, a changed serial takes effect on the next getInstance.
        String perfName = "cloud_login_sync_" + Tracker.getDeviceSerialId();
        prefs = new NamedPreferences(context, perfName);
        editor = prefs.edit();
    }

    // Creates a fresh instance on every call, always bound to the application context
    public static synchronized CloudLoginPrefs getInstance(Context context) {
        return new CloudLoginPrefs(WearableApplication.getInstance().getApplicationContext());
    }

    public static void init() {
    }

    public void setLoggedIn(boolean value){
        // commit() writes synchronously and returns whether the write succeeded; this setter and
        // every other one here drop that result.
        editor.putBoolean(SYNC_DATA_IS_LOGIN, value).commit();
    }
    public boolean isLoggedIn() {
        return prefs.getBoolean(SYNC_DATA_IS_LOGIN, false);
    }
    public void setAccessToken(String accessToken) {
        editor.putString(SYNC_DATA_ACCESS_TOKEN, accessToken).commit();
    }
    public String getAccessToken() {
        // The fallback argument is evaluated on every call, even when a token is stored, because
        // Java evaluates arguments before getString runs; a stored value always wins over
        // CloudRequest's.
        return prefs.getString(SYNC_DATA_ACCESS_TOKEN, CloudRequest.getToken());
    }

    public void setRefreshToken(String refreshToken) {
        editor.putString(SYNC_DATA_REFLASH_TOKEN, refreshToken).commit();
    }
    public String getRefreshToken() {
        return prefs.getString(SYNC_DATA_REFLASH_TOKEN, CloudRequest.getRefreshToken());
    }

    public void setUserName(String userName) {
        editor.putString(SYNC_DATA_USER_NAME, userName).commit();
    }
    public String getUserName() {
        return prefs.getString(SYNC_DATA_USER_NAME, CloudRequest.getUserName());
    }

    public void setUserId(int userId) {
        editor.putInt(SYNC_DATA_USER_ID, userId).commit();
    }
    public int getUserId() {
        return prefs.getInt(SYNC_DATA_USER_ID, CloudRequest.getUserId());
    }

    public void setLastUserId(int userId) {
        editor.putInt(LAST_SYNC_DATA_USER_ID, userId).commit();
    }
    public int getLastUserId() {
        // Falls back to the current CloudRequest user id rather than a separate value, so before
        // any setLastUserId it returns the same fallback as getUserId.
        return prefs.getInt(LAST_SYNC_DATA_USER_ID, CloudRequest.getUserId());
    }

    public void setHeartrateLastTime(long lastTime) {
        editor.putLong(SYNC_DATA_HEARTRATE_LASTTIME, lastTime).commit();
    }

    public long getHeartrateLastTime() {
        // This marker and the dashboard, timeline and workout markers below all read 0 until a
        // value has been stored.
        return prefs.getLong(SYNC_DATA_HEARTRATE_LASTTIME, 0);
    }

    public void setDashboardLastTime(long lastTime) {
        editor.putLong(SYNC_DATA_DASHBOARD_LASTTIME, lastTime).commit();
    }

    public long getDashboardLastTime() {
        return prefs.getLong(SYNC_DATA_DASHBOARD_LASTTIME, 0);
    }

    public void setTimelineLastTime(long lastTime) {
        editor.putLong(SYNC_DATA_TIMELINE_LASTTIME, lastTime).commit();
    }

    public long getTimelineLastTime() {
        return prefs.getLong(SYNC_DATA_TIMELINE_LASTTIME, 0);
    }

    public void setWorkoutLastId(long id) {
        editor.putLong(SYNC_DATA_WORKOUT_LAST_ID, id).commit();
    }

    public long getWorkoutLastId() {
        return prefs.getLong(SYNC_DATA_WORKOUT_LAST_ID, 0);
    }

    public void setThirdPartyLogin(boolean state) {
        editor.putBoolean(SYNC_DATA_IS_THIRD_PARTY_LOGIN, state).commit();
    }

    public boolean isThirdPartyLogin() {
        return prefs.getBoolean(SYNC_DATA_IS_THIRD_PARTY_LOGIN, false);
    }

    /**
     * Starts from the stored set, or from an empty HashSet when the key is absent and getUserIdSet
     * returns null, adds the value and writes the whole set back. Example: stored {"7"} plus "9"
     * saves {"7","9"}; adding "7" again leaves the contents unchanged.
     */
    public void addUserIdToSet(String value){
        Set<String> userIdSet;
        if(getUserIdSet()!=null){
            userIdSet = getUserIdSet();
        } else {
            userIdSet = new HashSet<>();
        }
        userIdSet.add(value);
        editor.putStringSet(SYNC_DATA_USER_ID_SET, userIdSet).commit();
    }
    public Set<String> getUserIdSet(){
        // A null default lets callers tell a set that was never written from an empty one.
        return prefs.getStringSet(SYNC_DATA_USER_ID_SET, null);
    }

    public void  setNewUserActivated(boolean value){
        editor.putBoolean(NEW_USER_ACTIVATION_STATE, value).commit();
    }

    public boolean isNewUserActivated(){
        return prefs.getBoolean(NEW_USER_ACTIVATION_STATE, false);
    }

    public String getNewUserActivationTag(){
        // Returns an empty string, not null, when no tag is stored; the activation username getter
        // below does the same.
        return prefs.getString(NEW_USER_ACTIVATION_TAG,"");
    }

    public String getNewUserActivationUsername(){
        return prefs.getString(NEW_USER_ACTIVATION_USERNAME, "");
    }

    public void setNewUserActivationTag(String tag){
        editor.putString(NEW_USER_ACTIVATION_TAG, tag).commit();
    }

    public void setNewUserActivationUsername(String username){
        editor.putString(NEW_USER_ACTIVATION_USERNAME, username).commit();
    }

    public void setProfileSettingsSynced(boolean value) {
        editor.putBoolean(PROFILE_SETTINGS_STATE_IS_SYNC, value).commit();
    }

    public boolean isProfileSettingsSynced() {
        return prefs.getBoolean(PROFILE_SETTINGS_STATE_IS_SYNC, false);
    }

    public void setProfileNameFlag(boolean value) {
        editor.putBoolean(PROFILE_NAME_FLAG, value).commit();
    }

    public boolean isProfileNameFlag() {
        // Profile flags default to true, unlike the other booleans here, so a fresh file reports
        // every profile flag as set.
        return prefs.getBoolean(PROFILE_NAME_FLAG, true);
    }

    public void setProfileGenderFlag(boolean value) {
        editor.putBoolean(PROFILE_GENDER_FLAG, value).commit();
    }

    public boolean isProfileGenderFlag() {
        return prefs.getBoolean(PROFILE_GENDER_FLAG, true);
    }

    public void setProfileAgeFlag(boolean value) {
        editor.putBoolean(PROFILE_AGE_FLAG, value).commit();
    }

    public boolean isProfileAgeFlag() {
        return prefs.getBoolean(PROFILE_AGE_FLAG, true);
    }

    public void setProfileHeightFlag(boolean value) {
        editor.putBoolean(PROFILE_HEIGHT_FLAG, value).commit();
    }

    public boolean isProfileHeightFlag() {
        return prefs.getBoolean(PROFILE_HEIGHT_FLAG, true);
    }

    public void setProfileWeightFlag(boolean value) {
        editor.putBoolean(PROFILE_WEIGHT_FLAG, value).commit();
    }

    public boolean isProfileWeightFlag() {
        return prefs.getBoolean(PROFILE_WEIGHT_FLAG, true);
    }

    public void setLastLoginUserName(String userName) {
        editor.putString(LAST_LOGIN_USER_NAME, userName).commit();
    }

    public String getLastLoginUserName() {
        // Returns an empty string when no name has been stored.
        return prefs.getString(LAST_LOGIN_USER_NAME, "");
    }

}
