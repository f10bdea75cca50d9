package com.obdarel.wearable.smartband2.preference;

import android.content.Context;
import android.content.SharedPreferences;

import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.profile.Gender;
import com.obdarel.wearable.smartband2.profile.UnitSystem;
import com.obdarel.wearable.smartband2.profile.UserProfile;
import com.obdarel.wearable.smartband2.settingssync.SettingsSyncManager;
import com.obdarel.wearable.smartband2.tracker.Tracker;
import com.obdarel.wearable.smartband2.ui.activities.GoalsSetActivity;
import com.obdarel.wearable.smartband2.util.Logger;

import java.util.Calendar;

/**
 * Visitor profile preferences, stored in a NamedPreferences file whose name
 * contains the {@link com.obdarel.wearable.smartband2.tracker.Tracker} id.
 */
public final class VisitorProfilePreferences {

    /**
     * Keys for preferences.
     */
    public static final class Keys {
        /**
         * String, first Name.
         */
        public static final String NAME = "name";

        /**
         * Gender.
         */
        public static final String GENDER = "gender";

        /**
         * Height.
         */
        public static final String HEIGHT = "height_cm";

        /**
         * Weight.
         */
        public static final String WEIGHT = "float_weight_kg";

        /**
         * Birth year.
         */
        public static final String BIRTH_YEAR = "birth_year";

        /**
         * Birth month.
         */
        public static final String BIRTH_MONTH = "birth_month";

        /**
         * Birth day.
         */
        public static final String BIRTH_DAY = "birth_day";

        /**
         * Unit. 0 : metric 1 : british.
         */
        public static final String UNIT = "unit";

        /**
         * personal profile dirty flag, boolean.
         */
        public static final String PROFILE_DIRTY = "profile_dirty";
    }

    /**
     * this is used for gender field.
     */
    public static final int GENDER_MALE = 0;

    public static final int GENDER_FEMALE = 1;

    /**
     * Visitor info file name prefix.
     */
    public static final String VISITOR_INFO_FILENAME = "basic_visitor__info_"; // + TRACKER ID

    /**
     * Default value for birth year.
     */
    public static final int BIRTH_YEAR_DEFAULT = 1985;

    /**
     * Default value for birth month.
     */
    public static final int BIRTH_MONTH_DEFAULT = 2;

    /**
     * Default value for birth day.
     */
    public static final int BIRTH_DAY_DEFAULT = 12;

    /*
     * internal fields.
     */

    private SharedPreferences preferences;

    /**
     * Every write below goes through this one editor, which is shared by all methods of the
     * instance. Each commit() also writes any puts still pending from earlier calls.
     */
    private SharedPreferences.Editor editor;

    /**
     * Always the application context, so holding it in a field does not tie this object to an
     * Activity.
     */
    private Context context = WearableApplication.getInstance().getApplicationContext();

    private static final String TAG = "ProfileVisitorPreference";

    /**
     * Creates an instance bound to the application context.
     * @param c
     * @return VisitorProfilePreferences
     */
    public synchronized static VisitorProfilePreferences getInstance(Context c) {
        // The argument c is ignored. Every call builds a new instance on the application context,
        // so instances share only the file, not the object.
        return new VisitorProfilePreferences(
                WearableApplication.getInstance().getApplicationContext());
    }

    /**
     * private constructor.
     * 
     * @param c
     */
    private VisitorProfilePreferences(Context c) {
        // The file is named per device serial id, so each tracker keeps its own visitor profile.
        // If the serial id changes, a different file is read.
        preferences = new NamedPreferences(c, VISITOR_INFO_FILENAME + Tracker.getDeviceSerialId());
        editor = preferences.edit();
    }

    /**
     * Saves the given profile unless it equals the stored one.
     * 
     * @param profile
     * @return boolean
     */
    public boolean saveProfile(UserProfile profile) {
        // check profile if need update
        Gender tempGender = getGender();
        int tempHeight = getHeight();
        // Weight is read with a 0.0f default here, unlike getWeight, so an unset weight compares
        // as 0 while height and birth date compare against their defaults.
        float tempWeight = preferences.getFloat(Keys.WEIGHT, 0.0f);
        int tempBirthYear = getBirthYear();
        int tempBirthMonth = getBirthMonth();
        int tempBirthDay = getBirthDay();
        int tempUnit = getUnit();
        // If nothing differs, nothing is written and no sync starts. Only the cloud flags are set.
        // Name and mtime are not compared.
        if (profile.gender == tempGender && profile.height == tempHeight && profile.weight == tempWeight &&
                profile.birthYear == tempBirthYear && profile.birthMonth == tempBirthMonth && 
                profile.birthDay == tempBirthDay && profile.unit == tempUnit) {
            CloudLoginPrefs.getInstance(context).setProfileGenderFlag(true);
            CloudLoginPrefs.getInstance(context).setProfileAgeFlag(true);
            CloudLoginPrefs.getInstance(context).setProfileHeightFlag(true);
            CloudLoginPrefs.getInstance(context).setProfileWeightFlag(true);
        } else {
            // A gender of NA or null writes no gender key, so the stored value stays.
            if (profile.gender == Gender.female) {
                editor.putInt(Keys.GENDER, GENDER_FEMALE); // female is 1
            } else if (profile.gender == Gender.male) {
                editor.putInt(Keys.GENDER, GENDER_MALE); // male is 0
            }

            editor.putInt(Keys.HEIGHT, profile.height);
            editor.putFloat(Keys.WEIGHT, profile.weight);
            editor.putInt(Keys.BIRTH_YEAR, profile.birthYear);
            editor.putInt(Keys.BIRTH_MONTH, profile.birthMonth);
            editor.putInt(Keys.BIRTH_DAY, profile.birthDay);
            editor.putInt(Keys.UNIT, profile.unit);
            
            // The mtime is taken from the profile as given. The setters instead store seconds
            // since the epoch.
            editor.putLong("_mtime", profile.mtime);
            // All the puts above land in a single commit. Its result is not checked, so the sync
            // and flags below run even if the write fails.
            editor.commit();
            
            this.notifyProfileChanged();
            
            CloudLoginPrefs.getInstance(context).setProfileGenderFlag(true);
            CloudLoginPrefs.getInstance(context).setProfileAgeFlag(true);
            CloudLoginPrefs.getInstance(context).setProfileHeightFlag(true);
            CloudLoginPrefs.getInstance(context).setProfileWeightFlag(true);
        }
        
        // Always true, whether or not anything was written.
        return true;
    }
    /**
     * User Gender setter.
     * 
     * @param gender
     *            {@link Gender}
     */
    public void setGender(Gender gender) {
        if (gender == Gender.male) {
            // Anything other than male, including NA and null, is stored as female (1). This
            // commit writes gender alone; the mtime follows in a second commit.
            editor.putInt(Keys.GENDER, GENDER_MALE).commit();
        } else {
            editor.putInt(Keys.GENDER, GENDER_FEMALE).commit();
        }
        // Milliseconds to seconds, e.g. 1,700,000,000,123 ms gives 1,700,000,000 s.
        editor.putLong("_mtime", (System.currentTimeMillis()) / 1000);
        editor.commit();
        this.setProfileDirty(true);
        this.notifyProfileChanged();
    }

    /**
     * User Gender getter.
     * 
     * @return gender
     */
    public Gender getGender() {
        // A missing key reads as male. -1 maps to NA, and any other stored value returns null.
        int key = preferences.getInt(Keys.GENDER, GENDER_MALE);
        
        Logger.log(TAG, "get visitor gender value:" + key);

        if (key == GENDER_MALE) {
            return Gender.male;
        } else if (key == GENDER_FEMALE) {
            return Gender.female;
        } else if (key == -1) {
            return Gender.NA;
        }

        return null;
    }

    /**
     * User name setter.
     * 
     * @param name
     */
    public void setName(String name) {
        // As in setGender, the name and the mtime are committed separately. The dirty flag and
        // sync run whatever either commit returns.
        editor.putString(Keys.NAME, name).commit();
        editor.putLong("_mtime", (System.currentTimeMillis()) / 1000);
        editor.commit();
        this.setProfileDirty(true);
        this.notifyProfileChanged();
    }

    /**
     * User name getter.
     * 
     * @param text
     *            default value if failed to retrieve from preferences file
     * @return String
     */
    public String getName(String text) {
        // Returns text only when no name was ever stored.
        return preferences.getString(Keys.NAME, text);
    }

    /**
     * User height setter.
     * 
     * @param height
     *            - user height
     */
    public void setHeight(int height) {
        editor.putInt(Keys.HEIGHT, height).commit();
        editor.putLong("_mtime", (System.currentTimeMillis()) / 1000);
        // The dirty flag and sync happen only if this second commit succeeds. The height itself
        // was already committed above.
        boolean result = editor.commit();
        if (result) {
            Logger.log(TAG, "save visitor height to preference success");
            this.setProfileDirty(true);
            this.notifyProfileChanged();
        } else {
            Logger.log(TAG, "save visitor height to preference failure");
        }
    }

    /**
     * User height getter.
     * 
     * @return int
     */
    public int getHeight() {
        // The default height depends on the stored gender: 170 for male or unset, 160 for any
        // other value, including -1.
        int gender = preferences.getInt(Keys.GENDER, GENDER_MALE);
        int height;
        if (gender == GENDER_MALE){
            height = preferences.getInt(Keys.HEIGHT, 170);
        } else {
            height = preferences.getInt(Keys.HEIGHT, 160);
        }
        
        Logger.log(TAG, "get height:" + height);
        return height;
    }

    /**
     * User weight setter.
     * 
     * @param weight
     */
    public void setWeight(float weight) {
        editor.putFloat(Keys.WEIGHT, weight).commit();
        editor.putLong("_mtime", (System.currentTimeMillis()) / 1000);
        boolean result = editor.commit();
        if (result) {
            Logger.log(TAG, "save visitor weight to preference success");
            this.setProfileDirty(true);
            this.notifyProfileChanged();
        } else {
            Logger.log(TAG, "save visitor weight to preference failure");
        }
    }

    /**
     * User weight getter.
     * 
     * @return int
     */
    public int getRoundedWeight() {
        // The same gender-based default as getWeight: 70.0 for male or unset, otherwise 50.0.
        int gender = preferences.getInt(Keys.GENDER, GENDER_MALE);
        float weightF;
        int weight;
        if (gender == GENDER_MALE) {
            weightF = (preferences.getFloat(Keys.WEIGHT, 70.0f));
        } else {
            weightF = (preferences.getFloat(Keys.WEIGHT, 50.0f));
        }
        // Rounds half up, e.g. 70.5 gives 71 and 70.4 gives 70.
        weight = Math.round(weightF);
        
        Logger.log(TAG, "get weight:" + weight);
        return weight;
    }

    /**
     * User weight getter.
     * 
     * @return float
     */
    public float getWeight() {
        int gender = preferences.getInt(Keys.GENDER, GENDER_MALE);
        float weight;
        if (gender == GENDER_MALE) {
            weight = (preferences.getFloat(Keys.WEIGHT, 70.0f));
        } else {
            weight = (preferences.getFloat(Keys.WEIGHT, 50.0f));
        }
        return weight;
    }

    /**
     * User birth date setter.
     * 
     * @param year
     * @param month
     * @param day
     */
    public void setBirthDate(int year, int month, int day) {
        editor.putInt(Keys.BIRTH_YEAR, year);
        editor.putInt(Keys.BIRTH_MONTH, month);
        editor.putInt(Keys.BIRTH_DAY, day);
        editor.putLong("_mtime", (System.currentTimeMillis()) / 1000);
        // Year, month, day and mtime are committed together in one write. Values are stored
        // without range checks.
        boolean result = editor.commit();
        if (result) {
            Logger.log(TAG, "save visitor birth to preference success");
            this.setProfileDirty(true);
            this.notifyProfileChanged();
        } else {
            Logger.log(TAG, "save visitor birth to preference failure");
        }
    }

    /**
     * User birth year getter.
     * 
     * @return int
     */
    public int getBirthYear() {
        return preferences.getInt(Keys.BIRTH_YEAR, BIRTH_YEAR_DEFAULT);
    }

    /**
     * User birth month getter.
     * 
     * @return int
     */
    public int getBirthMonth() {
        return preferences.getInt(Keys.BIRTH_MONTH, BIRTH_MONTH_DEFAULT);
    }

    /**
     * User birth day getter.
     * 
     * @return int
     */
    public int getBirthDay() {
        return preferences.getInt(Keys.BIRTH_DAY, BIRTH_DAY_DEFAULT);
    }

    /**
     * User age getter.
     * 
     * @param year
     * @return age
     */
    public int getAge(int year) {
        // Counts whole calendar years only; month and day are ignored. A birth year equal to or
        // after the current year gives 1, so the result is never below 1.
        int age = 0;
        int currentYear = Calendar.getInstance().get(Calendar.YEAR);

        if (currentYear - year > 0) {
            age = currentYear - year;
        } else {
            age = 1;
        }

        return age;
    }

    /**
     * Profile dirty flag setter.
     * 
     * @param dirty
     *            boolean
     */
    public void setProfileDirty(boolean dirty) {
        Logger.log(TAG, "setDirty:" + dirty);
        // Commits at once, and with it any puts still pending on the shared editor.
        editor.putBoolean(Keys.PROFILE_DIRTY, dirty).commit();
    }

    /**
     * User distance unit system setter.
     * 
     * @param input
     *            distance unit The unit system. Use {@link UnitSystem#metric} or
     *            {@link UnitSystem#british}.
     */
    public void setUnit(UnitSystem input) {
        if (input == UnitSystem.metric) {
            // NA and null are stored as 1, the same as british. This setter does not touch mtime,
            // the dirty flag or the sync.
            editor.putInt(Keys.UNIT, 0).commit();
        } else {
            editor.putInt(Keys.UNIT, 1).commit();
        }
        GoalsSetActivity.onUnitChanged(context);
    }

    /**
     * User distance unit system getter.
     * 
     * @return unit
     */
    public int getUnit() {
        // Missing key means metric (0). The value is returned raw, so -1 or any other int passes
        // through unchanged.
        int unit = preferences.getInt(Keys.UNIT, 0);
        Logger.log(TAG, "get unit :" + unit);
        return unit; // default metric
    }
    
    /**
     * User distance unit system getter.
     * 
     * @return UnitSystem
     */
    public UnitSystem getUnitType() {
        int unit = preferences.getInt(Keys.UNIT, 0);
        Logger.log(TAG, "visitor get unit value:" + unit);

        // -1 maps to NA, and any other value returns null.
        if (unit == 0) {
            return UnitSystem.metric;
        } else if (unit == 1) {
            return UnitSystem.british;
        } else if (unit == -1) {
            return UnitSystem.NA;
        }

        return null;
    }
    
    /**
     * Starts syncing the personal info after a profile change.
     */
    public void notifyProfileChanged() {
        if (this.getGender() == Gender.female) {
        }
        // Runs after each successful change through this class, and from saveProfile when values
        // differ.
        SettingsSyncManager.syncPersonalInfo(context);
    }
}
