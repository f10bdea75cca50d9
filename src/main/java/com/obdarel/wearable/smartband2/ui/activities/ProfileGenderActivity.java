/*
 * Edits the stored gender with two selectable images. The stored value is highlighted on open, and
 * each tap moves the highlight and sets selectGender. Nothing is written until save, which stores
 * selectGender and marks the gender as set; cancel finishes without writing.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.preference.CloudLoginPrefs;
import com.obdarel.wearable.smartband2.preference.ProfilePrefs;
import com.obdarel.wearable.smartband2.profile.Gender;
import com.obdarel.wearable.smartband2.util.Logger;

public class ProfileGenderActivity extends Activity {

    private ImageView gender_male;
    private ImageView gender_female;
    private ImageView cancelLayout;
    private ImageView saveLayout;
    private ProfilePrefs preferences;
    /**
     * Starts from the stored gender. When that is neither male nor female, no option is
     * highlighted, and saving without a tap writes the stored value back unchanged.
     */
    private Gender selectGender;
    private TextView gender_male_text;
    private TextView gender_female_text;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_profile_gender);
        preferences = ProfilePrefs.getInstance(this);
        selectGender = preferences.getGender();
        gender_male = (ImageView) findViewById(R.id.gender_male);
        gender_female = (ImageView) findViewById(R.id.gender_female);
        cancelLayout = (ImageView) findViewById(R.id.cancel_button);
        saveLayout = (ImageView) findViewById(R.id.set_save);
        gender_male_text = (TextView) findViewById(R.id.gender_male_text);
        gender_female_text = (TextView) findViewById(R.id.gender_female_text);

        // The highlight is spread over four views: the chosen side gets the pressed image and the
        // highlight color, and the other side gets the normal image and color. Female uses its own
        // highlight color.
        if(selectGender == Gender.male){
            gender_male.setImageResource(R.drawable.male_press);
            gender_female.setImageResource(R.drawable.female);
            gender_male_text.setTextColor(getResources().getColor(R.color.color_profile_press));
            gender_female_text.setTextColor(getResources().getColor(R.color.color_profile_normal));
        }else if(selectGender == Gender.female){
            gender_female.setImageResource(R.drawable.female_press);
            gender_male.setImageResource(R.drawable.male);
            gender_male_text.setTextColor(getResources().getColor(R.color.color_profile_normal));
            gender_female_text.setTextColor(getResources().getColor(R.color.color_profile_press_female));
        }
        // The two click handlers mirror each other and repeat the highlighting done in onCreate,
        // so a change to the look has to be made in all three places.
        gender_male.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender_male.setImageResource(R.drawable.male_press);
                gender_female.setImageResource(R.drawable.female);
                gender_male_text.setTextColor(getResources().getColor(R.color.color_profile_press));
                gender_female_text.setTextColor(getResources().getColor(R.color.color_profile_normal));
                selectGender = Gender.male;
            }
        });
        gender_female.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gender_female.setImageResource(R.drawable.female_press);
                gender_male.setImageResource(R.drawable.male);
                gender_male_text.setTextColor(getResources().getColor(R.color.color_profile_normal));
                gender_female_text.setTextColor(getResources().getColor(R.color.color_profile_press_female));
                selectGender = Gender.female;
            }
        });
        saveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Logger.info("ProfileGenderActivity", "click save");
                // Writes whatever is selected, including the unchanged stored value if no option
                // was tapped, then sets the gender flag before closing.
                preferences.setGender(selectGender);
                CloudLoginPrefs.getInstance(ProfileGenderActivity.this).
                setProfileGenderFlag(true);
                ProfileGenderActivity.this.finish();
            }
        });
        cancelLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ProfileGenderActivity.this.finish();
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
