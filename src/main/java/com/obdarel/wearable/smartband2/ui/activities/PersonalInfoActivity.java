/*
 * Shows the user's profile (avatar, name, gender, age, height, weight) and decides how the user
 * may leave it during setup. Each row opens a separate editor activity, and this screen re-reads
 * the stored values from ProfilePrefs and the completion flags from CloudLoginPrefs on every
 * onResume, so edits appear on return. The "parent_tag" extra, read in onCreate and replaced in
 * onNewIntent, selects which of the back, login and save controls show and whether saving is gated
 * on a complete profile. A new avatar arrives as a cropped temp file; a background thread decodes
 * it, stores it in the app's files directory, posts it to the UI through the handler, and uploads
 * it when logged in and online.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.AvatarSync;
import com.obdarel.wearable.smartband2.cloud.CloudLoginState;
import com.obdarel.wearable.smartband2.cloud.CloudRequest;
import com.obdarel.wearable.smartband2.preference.CloudLoginPrefs;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.profile.Gender;
import com.obdarel.wearable.smartband2.profile.UnitSystem;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.NetworkUtil;
import com.obdarel.wearable.smartband2.wallpaper4.PersonalAvatarChangeActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;

public class PersonalInfoActivity extends Activity {
    private ImageView userPhoto;
    private ImageView backButton;
    private RelativeLayout usernameLayout;
    private TextView usernameView;
    private TextView genderValue;
    private TextView birthValue;
    private TextView heightValue;
    private TextView weightValue;
    private LinearLayout saveArea;

    private TextView loginButton;
    private TextView titleView;
    private ProfilePrefs preferences;
    private DatePickerDialog datePicker;
    /**
     * Written by the background thread in saveCroppedAvatar and read on the main thread by the
     * handler to show the new avatar.
     */
    private Bitmap avatarBitmap;
    /**
     * Tag of the screen that launched this one; compared against "CloudLoginActivityTag",
     * "WelcomeActivityTag" and "CropActivity" to choose the visible controls, the save behaviour
     * and whether onResume uploads an avatar.
     */
    private String parentTag = null;
    private Gender gender;
    private ProfilePrefs profileSettings;
    /**
     * Message code the background save sends to the handler so the image view is updated on the
     * thread that owns it.
     */
    private final int MSG_UPDATE_AVATAR = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("PersonalInfoActivityTag", "----onCreate()----");
        Log.i("PersonalTagLOg", "---onCreate()----");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_personal_info);

        // Null when the launcher supplied no tag, which leads to the branches where the save area
        // is hidden.
        parentTag = getIntent().getStringExtra("parent_tag");
        avatarBitmap = null;
        Log.i("robintest", "parent_tag = " + parentTag);

        // Login state has to be loaded before isLoggedIn is queried here and later in
        // updateVisibility and the click handlers.
        CloudRequest.loadLoginState(this);
        if (CloudRequest.isLoggedIn()) {
            String account = CloudLoginPrefs.getInstance(this)
                    .getUserName();
            // When logged in, the stored account name is pushed into CloudRequest for its later
            // requests.
            CloudRequest.setUserName(account);
        }

        preferences = ProfilePrefs.getInstance(this);
        profileSettings = ProfilePrefs.getInstance(this);
        // Only finds views and wires listeners; the displayed values are filled in by
        // refreshViews, which onResume calls after onCreate.
        initViews();
    }



    /**
     * Binds the profile views and gives each row a listener that starts its own editor activity;
     * none of them wait for a result, because the refresh in onResume picks up whatever the editor
     * stored.
     */
    private void initViews() {
        birthValue = (TextView) findViewById(R.id.setting_birth_value);
        heightValue = (TextView) findViewById(R.id.setting_height_value);
        weightValue = (TextView) findViewById(R.id.setting_weight_value);
        userPhoto = (ImageView) findViewById(R.id.profile_userphoto);
        usernameView = (TextView) findViewById(R.id.profile_username);
        genderValue = (TextView) findViewById(R.id.setting_gender_value);

        // Tapping the photo opens the avatar picker; its result comes back through
        // onActivityResult or a relaunch tagged "CropActivity".
        userPhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openAvatarChange();
            }
        });

        usernameLayout = (RelativeLayout) findViewById(R.id.setting_username_layout);
        usernameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The name, gender, birthday, height and weight rows below all follow this pattern
                // of launching one editor per field.
                Intent intent = new Intent(PersonalInfoActivity.this, ProfileNameActivity.class);
                PersonalInfoActivity.this.startActivity(intent);
            }
        });
        RelativeLayout genderLayout = (RelativeLayout) findViewById(R.id.setting_gender_layout);
        genderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonalInfoActivity.this, ProfileGenderActivity.class);
                PersonalInfoActivity.this.startActivity(intent);
            }
        });
        RelativeLayout birthLayout = (RelativeLayout) findViewById(R.id.setting_birth_layout);
        birthLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonalInfoActivity.this, ProfileBirthdayActivity.class);
                PersonalInfoActivity.this.startActivity(intent);
            }
        });
        RelativeLayout heightLayout = (RelativeLayout) findViewById(R.id.setting_height_layout);
        heightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonalInfoActivity.this, ProfileHeightActivity.class);
                PersonalInfoActivity.this.startActivity(intent);
            }
        });
        RelativeLayout weightLayout = (RelativeLayout) findViewById(R.id.setting_weight_layout);
        weightLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PersonalInfoActivity.this, ProfileWeightActivity.class);
                PersonalInfoActivity.this.startActivity(intent);
            }
        });

        backButton = (ImageView) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In the isGif mode, leaving this screen also routes the user to the cloud login
                // screen, marked as coming from the welcome flow, before this screen finishes.
                if(WearableSettings.getInstance(PersonalInfoActivity.this).isGif()) {
                    Intent intent = new Intent(PersonalInfoActivity.this, CloudLoginActivity.class);
                    intent.putExtra("previous_tag", "WelcomeSmartband");
                    PersonalInfoActivity.this.startActivity(intent);
                }
                PersonalInfoActivity.this.finish();
            }
        });
        titleView = (TextView) findViewById(R.id.my_profile);
        saveArea = (LinearLayout) findViewById(R.id.save_area);
        saveArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saving only acts during setup, that is when launched from cloud login or
                // welcome, or from the crop screen in isGif mode; in any other case the click does
                // nothing, and updateVisibility hides the save area there.
                if("CloudLoginActivityTag".equals(parentTag) || "WelcomeActivityTag".equals(parentTag) ||
                        (("CropActivity".equals(parentTag) && WearableSettings.getInstance(PersonalInfoActivity.this).isGif()))) {
                    // Flags are checked in the order name, gender, age, height, weight; the first
                    // one unset shows the same prompt and stops, so the profile is marked set only
                    // when all five are present.
                    if (!CloudLoginPrefs.getInstance(PersonalInfoActivity.this).isProfileNameFlag()) {
                        Toast.makeText(PersonalInfoActivity.this, R.string.profile_input_info, Toast.LENGTH_SHORT).show();
                    } else if (!CloudLoginPrefs.getInstance(PersonalInfoActivity.this).isProfileGenderFlag()) {
                        Toast.makeText(PersonalInfoActivity.this, R.string.profile_input_info, Toast.LENGTH_SHORT).show();
                    } else if (!CloudLoginPrefs.getInstance(PersonalInfoActivity.this).isProfileAgeFlag()) {
                        Toast.makeText(PersonalInfoActivity.this, R.string.profile_input_info, Toast.LENGTH_SHORT).show();
                    } else if (!CloudLoginPrefs.getInstance(PersonalInfoActivity.this).isProfileHeightFlag()) {
                        Toast.makeText(PersonalInfoActivity.this, R.string.profile_input_info, Toast.LENGTH_SHORT).show();
                    } else if (!CloudLoginPrefs.getInstance(PersonalInfoActivity.this).isProfileWeightFlag()) {
                        Toast.makeText(PersonalInfoActivity.this, R.string.profile_input_info, Toast.LENGTH_SHORT).show();
                    } else {
                        // Complete profile: outside isGif mode the user returns to the welcome
                        // screen only if it launched this one; in isGif mode the watch screen
                        // opens next; both paths record the profile as set and finish.
                        if(!WearableSettings.getInstance(PersonalInfoActivity.this).isGif()){
                            if("WelcomeActivityTag".equals(parentTag)) {
                                openWelcomeActivity();
                            }
                            preferences.setProfileSet(true);
                            PersonalInfoActivity.this.finish();
                        }else {
                            preferences.setProfileSet(true);
                            openWatchActivity();
                            PersonalInfoActivity.this.finish();
                        }
                    }
                }

            }
        });

        loginButton = (TextView) findViewById(R.id.down_or_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Not logged in opens the login screen without a transition animation; if already
                // logged in the button is simply hidden.
                if(!CloudRequest.isLoggedIn()) {
                    Intent intent = new Intent(PersonalInfoActivity.this, CloudLoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    PersonalInfoActivity.this.startActivity(intent);
                } else {
                    loginButton.setVisibility(View.GONE);
                }
            }
        });

    }

    /**
     * Sets the controls from two inputs, the launching tag and the login state. During setup the
     * save area always shows and back hides once logged in; otherwise the save area is hidden,
     * back always shows, and the login button shows "login" text when logged out or is hidden and
     * the title switches to Profile when logged in.
     */
    private void updateVisibility() {

        // Same setup condition as the save click handler; the two must stay in step, or the save
        // area could show while its click does nothing.
        if("CloudLoginActivityTag".equals(parentTag) || "WelcomeActivityTag".equals(parentTag) ||
                (("CropActivity".equals(parentTag) && WearableSettings.getInstance(PersonalInfoActivity.this).isGif()))) {
            if(!CloudRequest.isLoggedIn()) {
                backButton.setVisibility(View.VISIBLE);
                loginButton.setVisibility(View.GONE);
                saveArea.setVisibility(View.VISIBLE);
            } else {
                backButton.setVisibility(View.GONE);
                loginButton.setVisibility(View.GONE);
                saveArea.setVisibility(View.VISIBLE);
            }
        } else {
            if(!CloudRequest.isLoggedIn()) {
                backButton.setVisibility(View.VISIBLE);
                loginButton.setText(R.string.menu_str_login);
                saveArea.setVisibility(View.GONE);
            } else {
                backButton.setVisibility(View.VISIBLE);
                loginButton.setText("");
                titleView.setText(R.string.Profile);
                loginButton.setVisibility(View.GONE);
                saveArea.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Only female and male are mapped to text; any other value leaves the gender text as it was.
     */
    private void updateGender() {
        gender = preferences.getGender();
        Log.d("PersonalInfoActivityTag", "evmGender= " + gender);
        if (gender == Gender.female)
            genderValue.setText(getString(R.string.female));
        else if (gender == Gender.male)
            genderValue.setText(getString(R.string.male));
    }

    private void updateUsername() {
        // The visitor label is handed to getName as the fallback shown when no name is stored.
        String nameInfo = preferences.getName(getResources().getString(R.string.str_username_vistor));
        usernameView.setText(nameInfo);
    }

    // Shows the age in days, months or years, depending on how long ago the birthday was
    private void updateAge() {
        int year_value;
        int month_value;
        int day_value;
        int nowYear;
        int nowMonth;
        int nowDate;

        year_value = this.preferences.getBirthYear();
        // Subtracting one turns the stored month into Calendar's zero-based month so it can be
        // compared with Calendar.MONTH below.
        month_value = this.preferences.getBirthMonth() - 1;
        day_value = this.preferences.getBirthDay();


        // The branches below choose a unit: days within the birth month, months within the birth
        // year or the first year, and years after that, with one subtracted whenever the birthday
        // in the current period has not yet been reached.
        final Calendar calendar = Calendar.getInstance();
        nowYear = calendar.get(Calendar.YEAR);
        nowMonth = calendar.get(Calendar.MONTH);
        nowDate = calendar.get(Calendar.DATE);
        int ageCount = 0;
        Log.d("PersonalInfoActivityTag", "year_value= " + year_value);
        Log.d("PersonalInfoActivityTag", "month_value= " + month_value);
        Log.d("PersonalInfoActivityTag", "day_value= " + day_value);
        Log.d("PersonalInfoActivityTag", "nowYear= " + nowYear);
        Log.d("PersonalInfoActivityTag", "nowMonth= " + nowMonth);
        Log.d("PersonalInfoActivityTag", "nowDate= " + nowDate);
        if (nowYear == year_value && nowMonth == month_value && nowDate != day_value) {
            // Same month and year: the difference in days, clamped to at least 1; born on the 3rd
            // and today the 10th gives 7 days.
            ageCount = (0 < nowDate - day_value ? (nowDate - day_value) : 1);
            if (1 == ageCount) {
                this.birthValue.setText(ageCount + " " + getResources().getString(R.string.smartband_my_profile_age_day));
                Log.d("PersonalInfoActivityTag", "ertest1 " + ageCount);
            } else {
                this.birthValue.setText(ageCount + " " + getResources().getString(R.string.smartband_my_profile_age_days));
                Log.d("PersonalInfoActivityTag", "ertest2 " + ageCount);
            }
        } else if (nowYear == year_value && nowMonth == month_value && nowDate == day_value) {
            ageCount = 1;
            this.birthValue.setText((ageCount) + " " + getResources().getString(R.string.smartband_my_profile_age_day));
            Log.d("PersonalInfoActivityTag", "ertest" + "3" + ageCount);
        } else if (nowYear == year_value && nowMonth != month_value) {
            // Same year, different month: starts from the month difference, clamped to at least 1,
            // and adjusts it by the day of month below.
            ageCount = (0 < nowMonth - month_value ? (nowMonth - month_value) : 1);
            if (1 == ageCount && nowDate >= day_value) {
                this.birthValue.setText(ageCount + " " + getResources().getString(R.string.smartband_my_profile_age_month));
                Log.d("PersonalInfoActivityTag", "ertest4 " + ageCount);
            } else if (1 == ageCount && nowDate < day_value) {
                // One month apart but the day not yet reached counts days across the month
                // boundary: born on the 20th of a 31-day month, today the 10th of the next gives
                // 31 + 10 - 20 = 21 days.
                Calendar birthMonthCalendar = Calendar.getInstance();
                birthMonthCalendar.set(Calendar.YEAR, nowYear);
                birthMonthCalendar.set(Calendar.MONTH, month_value);
                int maxDaysOfBirthMonth = birthMonthCalendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                ageCount = maxDaysOfBirthMonth + nowDate - day_value;
                this.birthValue.setText(ageCount + " " + getResources().getString(R.string.smartband_my_profile_age_days));
                Log.d("PersonalInfoActivityTag", "ertest5 " + ageCount);
            } else if (1 != ageCount && nowDate >= day_value) {
                this.birthValue.setText(ageCount + " " + getResources().getString(R.string.smartband_my_profile_age_months));
                Log.d("PersonalInfoActivityTag", "ertest10 " + ageCount);
            } else if (1 != ageCount && nowDate < day_value) {
                ageCount = ageCount - 1;
                this.birthValue.setText(ageCount + " " + getResources().getString(R.string.smartband_my_profile_age_months));
                Log.d("PersonalInfoActivityTag", "ertest11 " + ageCount);
            }
        } else if (nowYear != year_value) {
            // Different year: starts from the year difference, clamped to at least 1, then checks
            // whether this year's birthday has passed.
            ageCount = (0 < nowYear - year_value ? (nowYear - year_value) : 1);
            // Exactly one year apart and the birthday reached, by month or by day in the same
            // month, gives 1 year.
            if (1 == ageCount && nowMonth == month_value && nowDate >= day_value || 1 == ageCount && nowMonth > month_value) {
                this.birthValue.setText(ageCount + " " + getResources().getString(R.string.smartband_my_profile_age_year));
                Log.d("PersonalInfoActivityTag", "ertest" + "18" + ageCount);
            } else if (1 == ageCount && nowMonth <= month_value && nowDate >= day_value) {
                // One year apart but the birthday month still ahead counts months across the year
                // end: born in November (10), now February (1) with the day reached gives 1 + 12 -
                // 10 = 3 months.
                ageCount = (nowMonth + 12) - month_value;
                this.birthValue.setText(ageCount + " " + getResources().getString(R.string.smartband_my_profile_age_months));
                Log.d("PersonalInfoActivityTag", "ertest7 " + ageCount);
            } else if (1 == ageCount && nowMonth <= month_value && nowDate < day_value) {
                // As above with the day not reached, one month less: the November example gives 2;
                // same month with the day not reached gives 12 - 1 = 11 months.
                ageCount = ((nowMonth + 12) - month_value) - 1;
                if (ageCount == 1) {
                    this.birthValue.setText(ageCount + " " + getResources().getString(R.string.smartband_my_profile_age_month));
                    Log.d("PersonalInfoActivityTag", "ertest17 " + ageCount);
                } else {
                    this.birthValue.setText(ageCount + " " + getResources().getString(R.string.smartband_my_profile_age_months));
                }
            } else if (1 != ageCount && nowMonth == month_value && nowDate >= day_value || 1 != ageCount && nowMonth > month_value) {
                this.birthValue.setText(ageCount + " " + getResources().getString(R.string.smartband_my_profile_age_years));
                Log.d("PersonalInfoActivityTag", "ertest8 " + ageCount);
            } else if (1 != ageCount && nowMonth == month_value && nowDate < day_value || 1 != ageCount && nowMonth < month_value) {
                ageCount = ageCount - 1;
                if (1 == ageCount) {
                    this.birthValue.setText(ageCount + " " + getResources().getString(R.string.smartband_my_profile_age_year));
                    Log.d("PersonalInfoActivityTag", "ertest19 " + ageCount);
                } else {
                    this.birthValue.setText(ageCount + " " + getResources().getString(R.string.smartband_my_profile_age_years));
                    Log.d("PersonalInfoActivityTag", "ertest9 " + ageCount);
                }
            }

        }
    }

    private void updateHeight() {
        int heightCm = profileSettings.getHeightCm();
        // A stored height of 0 is treated as unset and replaced by a default of 170 cm for male
        // and 160 cm otherwise.
        if (heightCm == 0)
            heightCm = (profileSettings.getGender() == Gender.male) ? 170 : 160;

        Logger.log("PersonalInfoActivityTag", "integerheight:" + heightCm);

        // Units other than metric and british leave the height text unchanged.
        if (profileSettings.getUnit() == UnitSystem.metric) {
            this.heightValue.setText(heightCm + " " + getResources().getString(R.string.smartband_my_profile_metirc_unit));
        } else if (profileSettings.getUnit() == UnitSystem.british) {
            // Imperial display rounds to whole inches first: 170 cm / 2.54 = 66.93, which becomes
            // 67 inches.
            int height_in_inch = (int) Math.round(heightCm / 2.54);
            // Integer division already yields whole feet, so 67 inches gives 5 ft and the
            // remainder 7 in; with 183 cm, 72 inches gives 6 ft and a zero remainder, so only feet
            // are shown.
            int foot = Math.round(height_in_inch / 12);
            int inch = Math.round(height_in_inch % 12);
            if (inch > 0)
                this.heightValue.setText(foot + " " + getResources().getString(R.string.str_foot) + " " + inch + " " + getResources().getString(R.string.str_inch));
            else
                this.heightValue.setText(foot + " " + getResources().getString(R.string.str_foot));
        }
    }

    private void updateWeight() {
        int weightKg = profileSettings.getWeightKgRounded();
        // A rounded weight of 0 is treated as unset and replaced by a default of 70 kg for male
        // and 50 kg otherwise.
        if (weightKg == 0)
            weightKg = (profileSettings.getGender() == Gender.male) ? 70 : 50;
        Logger.log("PersonalInfoActivityTag", "integerweight:" + weightKg);
        if (profileSettings.getUnit() == UnitSystem.metric) {
            this.weightValue.setText(weightKg + " " + getResources().getString(R.string.smartband_my_profile_weight));
        } else if (profileSettings.getUnit() == UnitSystem.british) {
            // The pound figure is computed from getWeightKg, not from the rounded or defaulted
            // weightKg above: 70 kg × 2.20462 = 154.32, shown as 154.
            int value_in_pound = (int) Math.round(this.preferences.getWeightKg() * 2.20462);
            this.weightValue.setText(value_in_pound + " " + getResources().getString(R.string.smartband_my_profile_weight_unit));
        }
    }

    private void refreshProfileFields() {
        // Each field shows its value only when its completion flag is set and otherwise shows the
        // null placeholder text, so values that are stored but not yet confirmed do not appear.
        if(CloudLoginPrefs.getInstance(this).isProfileAgeFlag()) {
            updateAge();
        } else {
            birthValue.setText(getString(R.string.str_null));
        }

        if(CloudLoginPrefs.getInstance(this).isProfileGenderFlag()) {
            updateGender();
        } else {
            genderValue.setText(getString(R.string.str_null));
        }

        if(CloudLoginPrefs.getInstance(this).isProfileHeightFlag()) {
            updateHeight();
        } else {
            heightValue.setText(getString(R.string.str_null));
        }

        if(CloudLoginPrefs.getInstance(this).isProfileWeightFlag()) {
            updateWeight();
        } else {
            weightValue.setText(getString(R.string.str_null));
        }

        if(CloudLoginPrefs.getInstance(this).isProfileNameFlag()) {
            updateUsername();
        } else {
            usernameView.setText(getString(R.string.str_null));
        }
    }

    private void refreshViews() {
        if (userPhoto != null) {

            // Reads the same file name in the files directory that getAvatarFile writes, so a
            // saved avatar is shown on the next refresh.
            String avatarPathName = getFilesDir() + File.separator + CloudLoginState.getIconFileName();
            // decodeFile returns null when the file is missing or cannot be decoded, which falls
            // back to the default picture.
            Bitmap oldIcon = BitmapFactory.decodeFile(avatarPathName);

            if(oldIcon != null) {
                userPhoto.setImageBitmap(oldIcon);
            } else {
                userPhoto.setImageResource(R.drawable.user_pic);
            }
        }

        // Fields first, then controls; updateVisibility can also change the title text.
        refreshProfileFields();
        updateVisibility();

    }

    private void openAvatarChange() {
        Intent intent = new Intent(PersonalInfoActivity.this, PersonalAvatarChangeActivity.class);
        // setFlags replaces any flags on the intent, leaving only no-animation.
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        PersonalInfoActivity.this.startActivity(intent);
    }


    @Override
    protected void onResume() {
        Log.i("PersonalTagLOg", "---onResume()----");
        Log.i("robintest", "---onResume----");
        // Refreshing on every resume is what shows values changed in the editor activities started
        // from this screen.
        refreshViews();

        // Launched or relaunched from the crop screen means a new cropped image is waiting; this
        // runs on each resume while the tag is unchanged.
        if("CropActivity".equals(parentTag)) {
            uploadAvatar();
        }

        Log.d("PersonalInfoActivityTag", "mtest1= " + String.valueOf(12));

        super.onResume();
    }


    @Override
    protected void onDestroy() {
        Log.i("PersonalTagLOg", "---onDestroy()----");
        super.onDestroy();

        // Cancels a date picker if one is held, and drops the reference.
        if (datePicker != null) {
            datePicker.cancel();
            datePicker = null;
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.i("PersonalTagLOg", "---onConfigurationChanged()----");
        super.onConfigurationChanged(newConfig);
        if (datePicker != null && datePicker.isShowing()) {
            datePicker.cancel();
        }

        // Only logs the new orientation and a stack trace; an open date picker is cancelled above.
        if(newConfig.orientation == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
            Log.i("PersonalTagLOg", "orientation = " + newConfig.orientation);
            Log.i("PersonalTagLOg", "---SCREEN_ORIENTATION_LANDSCAPE----");
            Log.i("PersonalTagLOg", Log.getStackTraceString(new Throwable()));
        } else if (newConfig.orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            Log.i("PersonalTagLOg", "orientation = " + newConfig.orientation);
            Log.i("PersonalTagLOg", "---SCREEN_ORIENTATION_PORTRAIT----");
            Log.i("PersonalTagLOg", Log.getStackTraceString(new Throwable()));
        } else {
            Log.i("PersonalTagLOg", "orientation = " + newConfig.orientation);
            Log.i("PersonalTagLOg", Log.getStackTraceString(new Throwable()));
        }
    }

    /**
     * Opens the watch screen, used as the next step after saving the profile in isGif mode.
     */
    private void openWatchActivity() {
        Intent intent = new Intent(PersonalInfoActivity.this, WatchActivity.class);
        PersonalInfoActivity.this.startActivity(intent);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("PersonalTagLOg", "---onActivityResult()---- requestCode = " + requestCode + " resultCode = " + resultCode + " data = " + data);
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK)
            if (0xf0f0 == requestCode) {
                Log.d("PersonalInfoActivityTag", "RESULT_CODE_FORM_CAMERA");
                uploadAvatar();
            }
    }

    public void uploadAvatar() {
        Log.i("PersonalTagLOg", "---saveFile()----");
        // Decoding, writing and uploading run on a new thread to keep file and network work off
        // the main thread; the UI update goes back through the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                saveCroppedAvatar();

                // The local copy is always saved first; the upload happens only when logged in and
                // connected, otherwise the avatar stays local.
                if(CloudRequest.isLoggedIn() && NetworkUtil.isNetworkConnected(PersonalInfoActivity.this)) {
                    File iconFile = CloudLoginState.getIconFile(PersonalInfoActivity.this);
                    AvatarSync.uploadAvatar(PersonalInfoActivity.this, iconFile);
                }

            }
        }).start();
    }

    /**
     * Returns the avatar file in the app's files directory, deleting any existing file first so
     * the caller writes a fresh one; the returned File may not exist yet.
     */
    public static File getAvatarFile(Context context) {
        String avatarFileName = CloudLoginState.getIconFileName();
        File avatarFile = new File(context.getFilesDir(), avatarFileName);
        if(avatarFile.exists())
        {
            avatarFile.delete();
            avatarFile = new File(context.getFilesDir(), avatarFileName);
        }
        return avatarFile;
    }

    private void saveCroppedAvatar() {
        try {
            // Reads the crop result from the temp file that PersonalAvatarChangeActivity writes.
            File theFile = PersonalAvatarChangeActivity.getTempFile("crop_temp.png");
            Uri uri = Uri.fromFile(theFile);
            avatarBitmap = MediaStore.Images.Media.getBitmap(this.getContentResolver(), uri);

            if (avatarBitmap != null) {
                // The message is sent before the file is written, so the picture can update while
                // the copy is still being saved.
                handler.sendEmptyMessage(MSG_UPDATE_AVATAR);
                // Written to the path refreshViews and the upload read from, replacing the
                // previous avatar.
                File file = getAvatarFile(this);
                FileOutputStream out = new FileOutputStream(file);
                // PNG is lossless, so the quality argument of 50 has no effect on the output.
                avatarBitmap.compress(Bitmap.CompressFormat.PNG, 50, out);
                out.close();
                // update the last update time of photo
                ProfilePrefs.getInstance(this).setPhotoLastUpdateTime(System.currentTimeMillis() / 1000);
            }

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Both temp files are removed whether or not the decode and write succeeded, so a failed
        // crop is not reused.
        PersonalAvatarChangeActivity.deleteTempFile("_avator_temp.png");
        PersonalAvatarChangeActivity.deleteTempFile("crop_temp.png");

    }

    /**
     * Created while the activity is constructed on the main thread, so it handles messages there
     * and may touch views.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_UPDATE_AVATAR:
                    if (userPhoto != null && avatarBitmap != null) {
                        userPhoto.setImageBitmap(avatarBitmap);
                    }
                    break;
            }
        }
    };

    @Override
    public void onBackPressed() {

        Log.i("robintest", "onBackPressed");
        Log.i("PersonalTagLOg", "---onBackPressed()----");
        // In isGif mode back opens the cloud login screen and then finishes normally without
        // checking the profile.
        if (WearableSettings.getInstance(this).isGif()) {
            Intent intent = new Intent(this, CloudLoginActivity.class);
            intent.putExtra("previous_tag", "WelcomeSmartband");
            startActivity(intent);
            super.onBackPressed();
        } else {
            // Otherwise back is blocked with a dialog until all five profile flags are set.
            if(!isProfileComplete()) {
                showCompleteProfileDialog();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * The dialog cannot be dismissed by back or an outside touch; only OK closes it, leaving the
     * user on this screen.
     */
    private void showCompleteProfileDialog() {

        Log.i("robintest", "toCompleteProfileInfoDialog");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(R.string.alert_title_for_profile_info);
        builder.setMessage(R.string.profile_input_info_ext);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        final AlertDialog dialog = builder.create();
        dialog.setCancelable(false);
        dialog.show();
    }

    private boolean isProfileComplete() {
        boolean ret = false;

        Log.i("robintest", "mGenderFlag = " + CloudLoginPrefs.getInstance(this).isProfileGenderFlag());
        Log.i("robintest", "mAgeFlag = " + CloudLoginPrefs.getInstance(this).isProfileAgeFlag());
        Log.i("robintest", "mHeightFlag = " + CloudLoginPrefs.getInstance(this).isProfileHeightFlag());
        Log.i("robintest", "mWeightFlag = " + CloudLoginPrefs.getInstance(this).isProfileWeightFlag());
        Log.i("robintest", "mNameFlag = " +  CloudLoginPrefs.getInstance(this).isProfileNameFlag());

        // True only when all five completion flags, name, gender, age, height and weight, are set.
        if(CloudLoginPrefs.getInstance(this).isProfileNameFlag() && CloudLoginPrefs.getInstance(this).isProfileGenderFlag() &&
                CloudLoginPrefs.getInstance(this).isProfileAgeFlag() && CloudLoginPrefs.getInstance(this).isProfileHeightFlag() &&
                CloudLoginPrefs.getInstance(this).isProfileWeightFlag()) {
            ret = true;
        } else {
            ret = false;
        }

        Log.i("robintest", "checkProfileInfoIsCompleted ret = " + ret);

        return ret;
    }

    /**
     * Delegates to WelcomeActivity's own starter, used when setup began from the welcome screen.
     */
    private void openWelcomeActivity() {
        WelcomeActivity.startMoveActivity(this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.i("PersonalTagLOg", "---onNewIntent()----");
        Log.i("robintest", "onNewIntent");
        // Replaces the tag used by onResume and the click handlers; the intent returned by
        // getIntent is not updated here.
        parentTag = intent.getStringExtra("parent_tag");
        Log.i("robintest", "parent_tag = " + parentTag);
        super.onNewIntent(intent);
    }
}
