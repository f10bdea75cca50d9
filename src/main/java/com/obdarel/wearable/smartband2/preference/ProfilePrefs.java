/*
 * Reads and writes the user profile (name, gender, height, weight, birth date, unit) in one of two
 * stores chosen on each call by CloudRequest.isLoggedIn(). When logged in it uses a per-serial
 * SharedPreferences file; otherwise every accessor delegates to VisitorProfilePreferences. Most
 * logged-in setters stage a value, stamp MTIME with the current time in seconds, mark the profile
 * dirty, and call broadcastProfileChanged and refreshDependents. Those two methods send a local
 * broadcast, may push the profile to the cloud, and hand personal info to SettingsSyncManager.
 * saveProfile instead writes a whole profile at once and raises ProfilePrefs' four profile flags
 * in CloudLoginPrefs.
 */
package com.obdarel.wearable.smartband2.preference;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.cloud.CloudProfileRequest;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.profile.Gender;
import com.obdarel.wearable.smartband2.profile.UnitSystem;
import com.obdarel.wearable.smartband2.profile.UserProfile;
import com.obdarel.wearable.smartband2.settingssync.SettingsSyncManager;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.ui.activities.GoalsSetActivity;
import com.obdarel.wearable.smartband2.util.BroadcastActions;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.NetworkUtil;

import java.util.Calendar;

public final class ProfilePrefs {
    /**
     * Because login state is checked on each call, a value written while logged out is not read
     * back through the logged-in path, and the reverse also holds.
     */
    private VisitorProfilePreferences profileStore;
    private SharedPreferences.Editor editor;
    /**
     * Field initialisers run before the constructor body, so appContext is already set when the
     * constructor passes it to VisitorProfilePreferences.
     */
    private Context appContext = WearableApplication.getInstance().getApplicationContext();

    private static final String NAME = "name";
    private static final String GENDER = "gender";
    private static final String HEIGHT_CM = "height_cm";
    private static final String FLOAT_WEIGHT_KG = "float_weight_kg";
    private static final String BIRTH_YEAR = "birth_year";
    private static final String BIRTH_MONTH = "birth_month";
    private static final String BIRTH_DAY = "birth_day";
    private static final String UNIT = "unit";
    /**
     * Holds the time of the last edit in seconds; the setters stamp currentTimeMillis()/1000,
     * while saveProfile copies profile.mtime.
     */
    private static final String MTIME = "_mtime";

    private static final String DEVICE_DIRTY = "profile_dirty";
    private static final String PROFILE_SET = "profile_set";

    private static final String PHOTO_LAST_UPDATE_TIME = "photo_last_updatetime";

    private SharedPreferences prefs;



    private ProfilePrefs(Context context) {
        String perfName = "basic_info_" + Tracker.getDeviceSerialId();
        prefs = new NamedPreferences(context, perfName);
        profileStore = VisitorProfilePreferences.getInstance(appContext);
        editor = prefs.edit();
    }

    // Creates a fresh instance on every call, always bound to the application context
    public static synchronized ProfilePrefs getInstance(Context context) {

        return new ProfilePrefs(WearableApplication.getInstance().getApplicationContext());
    }



    public static void init() {
    }

    /**
     * clear().commit() removes every key in the logged-in file, including MTIME, DEVICE_DIRTY and
     * the photo time. PROFILE_SET is then written back as true, so isProfileSet still returns
     * true. The visitor store is not touched.
     */
    public void resetProfile() {
        if (editor != null) {

            editor.clear().commit();
            editor.putBoolean(PROFILE_SET, true).commit();
        }
    }

    /**
     * Returns true whenever logged in, whether or not anything changed; when logged out it returns
     * the visitor store's own result.
     */
    public boolean saveProfile(UserProfile profile) {

        boolean result = false;
        if(CloudRequest.isLoggedIn()){
            result = true;

            boolean sameGender;
            boolean sameHeight;
            boolean sameWeight;
            boolean sameBirthYear;
            boolean sameBirthMonth;
            boolean sameBirthDay;
            boolean sameUnit;

            Gender genderSP = getGender();
            int height = getHeightCm();
            // Weight is read raw with a 0.0F default, not through getWeightKg, so an unset weight
            // is compared against 0 rather than the 70 or 50 fallback.
            float weightSP = prefs.getFloat(FLOAT_WEIGHT_KG, 0.0F);
            int birthYear = getBirthYear();
            int birthMonth = getBirthMonth();
            int birthDay = getBirthDay();
            int unit = getUnitValue();

            // getGender maps a stored value outside 0, 1 and -1 to null, so that value matches
            // only a null profile.gender.
            sameGender = (profile.gender == genderSP);
            sameHeight = (profile.height == height);
            // Exact float equality, so 70.0 and 70.01 count as different.
            sameWeight = (profile.weight == weightSP);
            sameBirthYear = (profile.birthYear == birthYear);
            sameBirthMonth = (profile.birthMonth == birthMonth);
            sameBirthDay = (profile.birthDay == birthDay);
            sameUnit = (profile.unit == unit);


            // One mismatch rewrites every field in a single commit. Example: stored height 170 and
            // profile.height 175 saves height, weight, birth date, unit and mtime together.
            if(!sameGender || !sameHeight || !sameWeight || !sameBirthYear || !sameBirthMonth||
                        !sameBirthDay || !sameUnit){
                // Only female and male are written; NA leaves the stored gender as it was. Name is
                // neither compared nor saved here.
                if (profile.gender == Gender.female) {
                    editor.putInt(GENDER, 1);
                } else if (profile.gender == Gender.male) {
                    editor.putInt(GENDER, 0);
                }
                editor.putInt(HEIGHT_CM, profile.height);
                editor.putFloat(FLOAT_WEIGHT_KG, profile.weight);
                editor.putInt(BIRTH_YEAR, profile.birthYear);
                editor.putInt(BIRTH_MONTH, profile.birthMonth);
                editor.putInt(BIRTH_DAY, profile.birthDay);
                editor.putInt(UNIT, profile.unit);
                editor.putLong(MTIME, profile.mtime);

                // This path marks nothing dirty and sends no broadcast; refreshDependents is its
                // only notification.
                editor.commit();
                refreshDependents();

                // All four flags are set true in both branches; the name flag is left alone.
                CloudLoginPrefs.getInstance(appContext).setProfileGenderFlag(true);
                CloudLoginPrefs.getInstance(appContext).setProfileAgeFlag(true);
                CloudLoginPrefs.getInstance(appContext).setProfileHeightFlag(true);
                CloudLoginPrefs.getInstance(appContext).setProfileWeightFlag(true);

            }
            else{
                CloudLoginPrefs.getInstance(appContext).setProfileGenderFlag(true);
                CloudLoginPrefs.getInstance(appContext).setProfileAgeFlag(true);
                CloudLoginPrefs.getInstance(appContext).setProfileHeightFlag(true);
                CloudLoginPrefs.getInstance(appContext).setProfileWeightFlag(true);
            }

        } else{
            result = profileStore.saveProfile(profile);

        }
        return result;
    }

    public void setGender(Gender gender) {
        if(CloudRequest.isLoggedIn()){

            // Male is stored as 0, NA as -1, and every other value as 1.
            if (gender == Gender.male) {
                editor.putInt(GENDER, 0).commit();
            } else if (gender == Gender.NA) {
                editor.putInt(GENDER, -1).commit();
            } else
                editor.putInt(GENDER, 1).commit();

            //set mtime
            editor.putLong(MTIME, System.currentTimeMillis()/1000);

            // This second commit persists MTIME; dirty marking and the notifications follow
            // whatever it returns, unlike setHeightCm.
            editor.commit();
            setDirty(true);
            //notify sync
            broadcastProfileChanged();
            refreshDependents();

        } else{
            profileStore.setGender(gender);
        }
    }

    public Gender getGender() {
        Gender tmpGender = null;
        if(CloudRequest.isLoggedIn()){
            // A missing key reads as 0, so a fresh logged-in store reports male.
            int gender = prefs.getInt(GENDER, 0);
            Logger.log("ProfilePreference",
                    "get gender value:" + gender);
            tmpGender = null;
            if (gender == 0) {
                tmpGender = Gender.male;

            } else if (gender == 1) {
                tmpGender = Gender.female;

            } else if (gender == -1) {
                tmpGender = Gender.NA;
            }
        } else{
           tmpGender =  profileStore.getGender();
        }

        return tmpGender;
    }

    public void setName(String name) {
        if(CloudRequest.isLoggedIn()){
            editor.putString(NAME, name).commit();
            editor.putLong(MTIME, System.currentTimeMillis()/1000);
            editor.commit();
            setDirty(true);
            //notify sync
            broadcastProfileChanged();
            refreshDependents();
        } else{
            profileStore.setName(name);
        }
    }

    /**
     * Unlike setName, this does not mark the profile dirty, broadcast or refresh dependents. It
     * only stores the name and MTIME and raises the name flag.
     */
    public void updateName(String name) {
        if(CloudRequest.isLoggedIn()){
            editor.putString(NAME, name).commit();
            editor.putLong(MTIME, System.currentTimeMillis() / 1000);
            editor.commit();
        } else {
            profileStore.setName(name);
        }

        // The name flag is raised in both branches.
        CloudLoginPrefs.getInstance(appContext).setProfileNameFlag(true);
    }

    public String getName(String defaultName) {
        return CloudRequest.isLoggedIn()?prefs.getString(NAME, defaultName):profileStore.getName(defaultName);
    }

    public void setHeightCm(int height) {
        if(CloudRequest.isLoggedIn()){
            editor.putInt(HEIGHT_CM, height).commit();
            editor.putLong(MTIME, System.currentTimeMillis()/1000);
            // Height was already committed on the line above; this commit covers MTIME, and its
            // result alone decides whether dirty marking, broadcast and refresh happen.
            if (editor.commit()) {
                Logger.log("ProfilePreference",
                        "save height to preference success");
                setDirty(true);
                //notify sync
                broadcastProfileChanged();
                refreshDependents();
            } else {
                Logger.log("ProfilePreference",
                        "save height to preference failure");
            }
        } else{
            profileStore.setHeight(height);
        }

    }

    public int getHeightCm() {
        int height ;
        if(CloudRequest.isLoggedIn()){
            // The default depends on the raw gender value: 0 or missing gives 170, and any other
            // value (1, or -1 for NA) gives 160. A stored height overrides both.
            int genderValue = prefs.getInt(GENDER, 0);
            if (genderValue == 0)
            {
                height = prefs.getInt(HEIGHT_CM, 170);
            }
            else
            {
                height = prefs.getInt(HEIGHT_CM, 160);
            }

            Logger.log("ProfilePreference",
                    "get height:" + height);
        } else{
            height = profileStore.getHeight();
        }

        return height;
    }

    public void setWeightKg(float weight) {
        if(CloudRequest.isLoggedIn()){
            editor.putFloat(FLOAT_WEIGHT_KG, weight).commit();
            editor.putLong(MTIME, System.currentTimeMillis()/1000);
            if (editor.commit()) {
                Logger.log("ProfilePreference",
                        "save weight to preference success");
                setDirty(true);
                //notify sync
                broadcastProfileChanged();
                refreshDependents();
            } else {
                Logger.log("ProfilePreference",
                        "save weight to preference failure");
            }
        } else{
            profileStore.setWeight(weight);
        }
    }

    public int getWeightKgRounded() {
        if(CloudRequest.isLoggedIn()){
            int genderValue = prefs.getInt(GENDER, 0);
            float weight;
            if (genderValue == 0)
            {
                weight = prefs.getFloat(FLOAT_WEIGHT_KG, 70);
            }
            else
            {
                weight = prefs.getFloat(FLOAT_WEIGHT_KG, 50);
            }
            // Math.round rounds half up: 70.5 gives 71 and 70.4 gives 70.
            int roundedWeight = Math.round(weight);
            Logger.log("ProfilePreference",
                    "get weight:" + roundedWeight);
            return roundedWeight;
        }else {
            return profileStore.getRoundedWeight();
        }

    }

    public float getWeightKg() {
        if(CloudRequest.isLoggedIn()){
            int genderValue = prefs.getInt(GENDER, 0);
            if (genderValue == 0)
            {
                return prefs.getFloat(FLOAT_WEIGHT_KG, 70);
            }
            else
            {
                return prefs.getFloat(FLOAT_WEIGHT_KG, 50);
            }
        }else {
            return profileStore.getWeight();
        }

    }

    public void setBirthDate(int year, int month, int day) {
        if(CloudRequest.isLoggedIn()){
            editor.putInt(BIRTH_YEAR, year);
            editor.putInt(BIRTH_MONTH, month);
            editor.putInt(BIRTH_DAY, day);
            editor.putLong(MTIME, System.currentTimeMillis() / 1000);
            // All three birth fields and MTIME go to disk in one commit, so they are saved
            // together or not at all.
            if (editor.commit()) {
                Logger.log("ProfilePreference",
                        "save birth to preference success");
                setDirty(true);
                //notify sync
                broadcastProfileChanged();
                refreshDependents();

            } else {
                Logger.log("ProfilePreference",
                        "save birth to preference failure");
            }
        } else{
            profileStore.setBirthDate(year, month, day);
        }

    }

    public int getBirthYear() {
        if(CloudRequest.isLoggedIn()){
            return prefs.getInt(BIRTH_YEAR, 1985);

        } else{
            return profileStore.getBirthYear();
        }
    }

    public int getBirthMonth() {
        if(CloudRequest.isLoggedIn()){
            return prefs.getInt(BIRTH_MONTH, 2);

        } else{
            return profileStore.getBirthMonth();
        }
    }

    public int getBirthDay() {
        if(CloudRequest.isLoggedIn()){
            return prefs.getInt(BIRTH_DAY, 12);

        } else{
            return profileStore.getBirthDay();
        }
    }

    /**
     * Uses only the year: a birth year 30 before the current year gives 30, and the current or a
     * later year gives 1. Month and day are not considered.
     */
    public int getAge(int year) {
        Calendar calendar = Calendar.getInstance();
        int c_year = calendar.get(Calendar.YEAR);
        int age = 0;
        if (c_year - year > 0) {
            age = c_year - year;
        } else {
            age = 1;
        }
        return age;
    }

    public long getMtime() {
        // Reads the logged-in store whatever the login state, and reports the current time when no
        // MTIME is stored.
        return prefs.getLong(MTIME, System.currentTimeMillis()/1000);
    }

    public void setMtime(long mtime) {
        // Writes MTIME without marking the profile dirty or sending any notification.
        editor.putLong(MTIME, mtime).commit();
    }

    public void refreshDependents() {
        if (getGender() == Gender.female) {
        }
        // Hands the personal info to SettingsSyncManager with the application context.
        SettingsSyncManager.syncPersonalInfo(appContext);
    }


    public void broadcastProfileChanged() {
        Intent profileChangedIntent = new Intent(BroadcastActions.PROFILE_CHANGE_ACTION);
        appContext.sendBroadcast(profileChangedIntent);
        // The local broadcast is always sent; the cloud update runs only when logged in and a
        // network is connected.
        if(CloudRequest.isLoggedIn() && NetworkUtil.isNetworkConnected(appContext)){
            CloudProfileRequest.updateCloudProfileInfo(appContext, null);
        }
    }

    public void setDirty(boolean value) {
        Logger.log("ProfilePreference", "setDirty:" + value);
        // Only the logged-in setters write true here; resetProfile clears it by wiping the file.
        editor.putBoolean(DEVICE_DIRTY, value).commit();
    }

    public void setProfileSet(boolean value) {
        Logger.log("ProfilePreference", "profile has set :" + value);
        editor.putBoolean(PROFILE_SET, value).commit();
    }

    public boolean isProfileSet() {
        // Reads false until setProfileSet or resetProfile stores true.
        return prefs.getBoolean(PROFILE_SET, false);
    }

    public void setUnit(UnitSystem unit) {
        if(CloudRequest.isLoggedIn()){
            if (unit == UnitSystem.metric) {
                // Metric is stored as 0, and any other value, NA included, as 1; this setter never
                // stores -1.
                editor.putInt(UNIT, 0).commit();
            } else
                editor.putInt(UNIT, 1).commit();

            // Nothing is pending by now, so this commit mainly reports success, and that result
            // decides dirty marking and the broadcast. refreshDependents is not called for unit
            // changes.
            if (editor.commit()) {
                Logger.log("ProfilePreference",
                        "save unit to preference success");
                setDirty(true);
                //notify sync
                broadcastProfileChanged();
            } else {
                Logger.log("ProfilePreference",
                        "save unit to preference failure");
            }
            // Runs on every logged-in unit change, even when the commit failed.
            GoalsSetActivity.onUnitChanged(appContext);
        } else{
            profileStore.setUnit(unit);
        }
    }

    public int getUnitValue() {
        // Reads the logged-in store whatever the login state; saveProfile relies on this raw int
        // for its unit comparison.
        int unitSystemValue = prefs.getInt(UNIT, 0);
        Logger.log("ProfilePreference",
                "get unit :" + unitSystemValue);
        return unitSystemValue;
    }

    public UnitSystem getUnit() {
        UnitSystem tmpUnitSystem = null;
        if(CloudRequest.isLoggedIn()){
            int unitSystem = prefs.getInt(UNIT, 0);
            Logger.log("ProfilePreference",
                    "get unit value:" + unitSystem);
            tmpUnitSystem = null;
            // 0 maps to metric, 1 to british and -1 to NA; any other stored value returns null.
            if (unitSystem == 0) {
                tmpUnitSystem = UnitSystem.metric;
            } else if (unitSystem == 1) {
                tmpUnitSystem = UnitSystem.british;
            } else if (unitSystem == -1) {
                tmpUnitSystem = UnitSystem.NA;
            }
        }
        else{
           tmpUnitSystem =  profileStore.getUnitType();

        }

        return tmpUnitSystem;
    }



    public void setPhotoLastUpdateTime(long value) {
        // Stored without stamping MTIME or notifying anyone.
        editor.putLong(PHOTO_LAST_UPDATE_TIME, value).commit();
    }

    public long getPhotoLastUpdateTime() {
        return prefs.getLong(PHOTO_LAST_UPDATE_TIME, 0);
    }

}
