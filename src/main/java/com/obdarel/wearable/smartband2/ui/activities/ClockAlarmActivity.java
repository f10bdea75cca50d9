/*
 * Shows the clock alarm layout and wires its back image to close the activity.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.obdarel.wearable.smartband2.R;

public class ClockAlarmActivity extends Activity {

    private ImageView backButton;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_clock_alarm);
        setupBackButton();
    }

    private void setupBackButton() {
        // The cast needs the layout's back_button to be an ImageView or a subclass of it;
        // otherwise it throws.
        this.backButton = (ImageView) findViewById(R.id.back_button);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
