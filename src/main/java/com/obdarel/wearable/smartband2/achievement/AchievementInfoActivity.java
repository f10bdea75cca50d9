/*
 * Shows one medal's name, detail text and progress as a dialog-like screen that closes on any tap.
 * The medal comes from the Medal ordinal in badges_position, and the progress from badges_value,
 * using the same clamped percentage as the medal grid.
 */
package com.obdarel.wearable.smartband2.achievement;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.util.Logger;

public class AchievementInfoActivity extends Activity {
    private int badgePosition;
    private int badgeValue;
    private TextView titleText;
    private TextView detailText;
    private ProgressBar progressBar;
    private RelativeLayout achievementLayout;
    private RelativeLayout backgroundLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The no-title feature must be requested before setContentView; Android rejects window
        // features requested after content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_achievement_info);
        Intent mIntent = getIntent();
        // The caller must supply a valid Medal ordinal, because the default of -1 would index
        // outside Medal.values() in bindViews.
        badgePosition = mIntent.getIntExtra("badges_position", -1);
        badgeValue = mIntent.getIntExtra("badges_value", 0);
        bindViews();
    }

    private void bindViews() {
        titleText = (TextView) findViewById(R.id.title);
        detailText = (TextView) findViewById(R.id.medal_detail);
        progressBar = (ProgressBar) findViewById(R.id.medal_progressbar);
        achievementLayout = (RelativeLayout) findViewById(R.id.achievement_layout);
        backgroundLayout = (RelativeLayout) findViewById(R.id.background);
        // Both the outer background and the achievement panel close the screen, so a tap anywhere
        // dismisses it.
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

        titleText.setText(Achievements.Medal.values()[badgePosition].getNameRes());
        detailText.setText(Achievements.Medal.values()[badgePosition].getDetailRes());
        progressBar.setProgressDrawable(getResources().getDrawable(Achievements.Medal.values()[badgePosition].getProgressBarRes()));
        Logger.verbose("AchievementInfoActivity", "value = " + badgeValue);
        Logger.verbose("AchievementInfoActivity", "percent = " + badgeValue/Achievements.Medal.values()[badgePosition].getRequiredDays());
        // For example, value 5 with 10 required days gives 5/10 = 0 and then 500/10 = 50; at 10 or
        // more the bar is full at 100.
        progressBar.setProgress((badgeValue/Achievements.Medal.values()[badgePosition].getRequiredDays())>=1?100:(badgeValue*100/Achievements.Medal.values()[badgePosition].getRequiredDays()));


    }
}
