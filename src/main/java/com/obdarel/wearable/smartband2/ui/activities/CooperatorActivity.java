/*
 * Shows a static screen with a back button that closes it and an underlined website link. The link
 * opens a fixed web address through an ACTION_VIEW intent, and the system chooses the app that
 * handles it.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;

public class CooperatorActivity extends Activity {

    private ImageView backButton;
    private TextView websiteLink;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i("CooperatorActivity","---onCreate---");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cooperator);
        initViews();
    }

    private void initViews(){
        backButton = (ImageView)findViewById(R.id.cooperator_back);
        backButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        
        websiteLink = (TextView)findViewById(R.id.cooperator_website);
        // setFlags replaces the paint's existing flags with the underline flag alone.
        websiteLink.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        
        websiteLink.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Uri uri = Uri.parse("http://www.AccuWeather.com");
                Intent it = new Intent(Intent.ACTION_VIEW, uri);
                // startActivity throws ActivityNotFoundException when no installed app can handle
                // the address.
                startActivity(it);
            }
        });
        
    }
    
    @Override
    protected void onResume() {
        // Only forwards to the superclass.
        super.onResume();
    }

}
