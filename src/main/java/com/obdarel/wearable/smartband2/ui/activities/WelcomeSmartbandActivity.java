/*
 * Introductory screen that cycles pictures in a ViewFlipper and offers three actions. Two image
 * buttons open help pages in AboutWebAcitity, passing an address in the "url" extra. The start
 * button opens CloudLoginActivity with previous_tag "WelcomeSmartband" and closes this screen. The
 * screen also closes itself on any resume where Tracker reports a stored address. It closes as
 * well when a new intent carrying FLAG_ACTIVITY_CLEAR_TOP is delivered to it.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.tracker.Tracker;

public class WelcomeSmartbandActivity extends Activity{
    private Button startPairButton;
    private ImageView aboutAppView;
    private ImageView aboutWatchView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome_band);
        startPairButton = (Button) findViewById(R.id.start_pair);
        startPairButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i =new Intent(WelcomeSmartbandActivity.this,CloudLoginActivity.class);
                // The tag lets the login screen know where it was started from. Finishing here
                // means back does not return to this screen.
                i.putExtra("previous_tag","WelcomeSmartband");
                startActivity(i);
                finish();
            }
        });

        aboutAppView = (ImageView) findViewById(R.id.about_app);
        aboutAppView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i =new Intent(WelcomeSmartbandActivity.this, AboutWebAcitity.class);
                i.putExtra("url","https://help.vendor.example/about_app");
                startActivity(i);
            }
        });

        aboutWatchView = (ImageView) findViewById(R.id.about_watch);
        aboutWatchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i =new Intent(WelcomeSmartbandActivity.this, AboutWebAcitity.class);
                i.putExtra("url","https://help.vendor.example/about_watch");
                startActivity(i);
            }
        });

        ViewFlipper viewFlipper = (ViewFlipper) this.findViewById(R.id.view_flipper);
        viewFlipper.setInAnimation(AnimationUtils.loadAnimation(this, R.anim.flip_in));
        viewFlipper.setOutAnimation(AnimationUtils.loadAnimation(this, R.anim.flip_out));
        // Flipping starts at once and uses the flip_in and flip_out animations set just above.
        viewFlipper.startFlipping();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume(){
        super.onResume();
        // Checked on every resume, so coming back here after an address has been stored closes the
        // screen.
        if(Tracker.hasAddress(this)){
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.d("WelcomeSmartband","Intent.FLAG_ACTIVITY_CLEAR_TOP: " + Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Log.d("WelcomeSmartband","intent.getFlags(): " + intent.getFlags());
        // Only a re-delivered intent with the CLEAR_TOP bit set closes the screen; any other new
        // intent leaves it open.
        if((Intent.FLAG_ACTIVITY_CLEAR_TOP & intent.getFlags()) != 0){
            finish();
        }
    }
}
