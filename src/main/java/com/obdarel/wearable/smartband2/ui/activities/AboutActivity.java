/*
 * Builds a list screen of six fixed activities, labelling each row with the label the manifest
 * gives that activity. If the lookup fails, the row falls back to the class's simple name. Tapping
 * a row starts the activity at the same index in PAGES, so the labels and the array must stay
 * parallel.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * The About page of the help menu: a list of the about and help screens (help questions,
 * compatible phones, the fitness app, the phone list, the watch, moving online), each shown under
 * the label its activity declares.
 */
public class AboutActivity extends Activity {

    private static final String TAG = "AboutActivity";

    /**
     * The order here is the row order, and a row's click position indexes straight back into this
     * array.
     */
    private static final Class<?>[] PAGES = {
            HelpAskActivity.class,
            HelpCompatibleActivity.class,
            AboutOnetouchActivity.class,
            AboutPhoneListActivity.class,
            AboutWatchActivity.class,
            OneTouchMoveOnlineActivity.class
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> labels = new ArrayList<String>();
        PackageManager pm = getPackageManager();
        for (Class<?> page : PAGES) {
            // This is the fallback label, kept when the activity is not declared in the manifest.
            String label = page.getSimpleName();
            try {
                // loadLabel returns the activity's own label, or the application's label if the
                // activity has none. Flag 0 asks for no extra metadata.
                ActivityInfo info = pm.getActivityInfo(new ComponentName(this, page), 0);
                label = info.loadLabel(pm).toString();
            } catch (PackageManager.NameNotFoundException e) {
                Log.w(TAG, "not declared: " + page.getName());
            }
            // A label is added even when the lookup failed, so list position i always matches
            // PAGES[i].
            labels.add(label);
        }

        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Starting a page that the manifest does not declare throws
                // ActivityNotFoundException here.
                startActivity(new Intent(AboutActivity.this, PAGES[position]));
            }
        });
        setContentView(list);
    }
}
