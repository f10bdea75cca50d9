/*
 * Shows an earned medal with its large image, name, detail text and the formatted time it was
 * earned, then hands off to AchievementShareActivity. All three values come from the intent: a
 * Medal ordinal, an earn time and a boolean. The boolean picks the title and is passed on when
 * sharing.
 */
package com.obdarel.wearable.smartband2.achievement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;

public class AchievementPopupActivity extends Activity {
    private int badgePosition;
    private long badgeGetTime;
    private boolean showMyAchievement;
    private TextView titleText;
    private TextView shareButton;
    private ImageView medalImage;
    private TextView medalNameText;
    private TextView medalDetailText;
    private TextView medalGotTimeText;
    private RelativeLayout achievementLayout;
    private RelativeLayout backgroundLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_achievement_pop_up);
        Intent mIntent = getIntent();
        // The caller must supply a valid Medal ordinal; the default of -1 would index outside
        // Medal.values().
        badgePosition = mIntent.getIntExtra("badges_position", -1);
        badgeGetTime = mIntent.getLongExtra("badges_get_time", 0);
        showMyAchievement = mIntent.getBooleanExtra("badges_string_control",false);
        bindViews();
    }

    private void bindViews() {
        titleText = (TextView) findViewById(R.id.title);
        medalImage = (ImageView) findViewById(R.id.medal_imageView);
        medalNameText = (TextView) findViewById(R.id.medal_name);
        medalDetailText = (TextView) findViewById(R.id.medal_detail);
        medalGotTimeText = (TextView) findViewById(R.id.medal_gotTime);
        shareButton = (TextView) findViewById(R.id.achievement_share);
        achievementLayout = (RelativeLayout) findViewById(R.id.achievement_layout);
        backgroundLayout = (RelativeLayout) findViewById(R.id.background);
        backgroundLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        achievementLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Both branches open AchievementShareActivity with the same ordinal and earn time. Only
        // the true branch adds badges_string_control, so when it is false the share screen
        // receives no value for that key.
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(showMyAchievement == false) {
                    Intent mIntent = new Intent(AchievementPopupActivity.this, AchievementShareActivity.class);
                    mIntent.putExtra("badges_position", badgePosition);
                    mIntent.putExtra("badges_get_time", badgeGetTime);
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mIntent);
                }else{
                    Intent mIntent = new Intent(AchievementPopupActivity.this, AchievementShareActivity.class);
                    mIntent.putExtra("badges_position", badgePosition);
                    mIntent.putExtra("badges_get_time", badgeGetTime);
                    mIntent.putExtra("badges_string_control",showMyAchievement);
                    mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(mIntent);
                }
                // Closes the popup after starting the share screen, so returning from sharing does
                // not land back on it.
                finish();
            }
        });
        // false shows the unlock-medal title, and true shows the my-achievement title.
        if(showMyAchievement == false){
            titleText.setText(getResources().getString(R.string.ahieve_unlock_medal));
        }else{
            titleText.setText(getResources().getString(R.string.string_my_achievement_menu));
        }
        medalImage.setImageResource(Achievements.Medal.values()[badgePosition].getBigImageRes());
        medalNameText.setText(Achievements.Medal.values()[badgePosition].getNameRes());
        medalDetailText.setText(Achievements.Medal.values()[badgePosition].getDetailRes());
        // A missing badges_get_time reads as 0, which is what gets formatted.
        medalGotTimeText.setText(DateTimeUtil.formatDateSetting(this,badgeGetTime));
    }
}
