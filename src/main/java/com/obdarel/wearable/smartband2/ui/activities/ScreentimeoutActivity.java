/*
 * Shows the screen timeout choices as a single-choice list and marks the stored value. A tap saves
 * the new value and syncs it to the watch, but only while the watch is connected; otherwise the
 * screen offers to open WatchActivity.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.settingssync.SettingsSyncManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScreentimeoutActivity extends Activity{
    private ImageButton backButton;
    private ListView optionList;
    private WearableSettings displaySettings;
    private SettingsSyncManager watchManager;
    private CheckListAdapter timeoutAdapter;
    /**
     * Timeout options in list order; a tapped list position indexes this array directly.
     */
    private int[] timeoutValues = {
            5, 10, 15
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        displaySettings = WearableSettings.getInstance(this);
        watchManager = SettingsSyncManager.getInstance(this);
        setContentView(R.layout.activity_screen_timeout);
        // Sized to match the three entries of timeoutValues; adding an option means growing both.
        String[]sleepTypes= new String[3] ;
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
        for(int i=0;i<timeoutValues.length;i++){
            // Each label is the resource string formatted with its number, e.g. 10 in the second
            // row.
            sleepTypes[i] = getResources().getString(R.string.smartband_settings_sleep_time,timeoutValues[i]);
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("item_text",sleepTypes[i].toString());
            list.add(map);
        }
        int timeout = displaySettings.getScreenTimeout();
        optionList = (ListView) findViewById(R.id.black_light_value);

        timeoutAdapter = new CheckListAdapter(this, list);
        optionList.setAdapter(timeoutAdapter);
        // A stored timeout that is not among the options selects the first row (5).
        timeoutAdapter.setSelectedPosition(indexOfTimeout(timeout));

        optionList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // 12 is the connected state of the watch
                if(BleStateManager.getInstance().getBleState() == 12){
                    timeoutAdapter.setSelectedPosition(position);
                    // Redraws the list so the check mark moves, then the value is saved and
                    // synced.
                    timeoutAdapter.notifyDataSetChanged();
                    displaySettings.setScreenTimeout(timeoutValues[position]);
                    watchManager.syncBlackLight();
                }else{
                    showConnectDialog(ScreentimeoutActivity.this);
                }
            }
        });
        
        backButton = (ImageButton)findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View arg0) {
                finish();
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onResume(){
        super.onResume();
    }

    /**
     * Linear search for the position of timeout; returns 0 both for a match in the first slot and
     * for no match.
     */
    private int indexOfTimeout(int timeout) {
        int i;
        for (i = 0; i < timeoutValues.length; i++) {
            if (timeoutValues[i] == timeout)
                return i;
        }
        return 0;
    }
    private void showConnectDialog(Context mContext){
        new AlertDialog.Builder(mContext)
        .setTitle(mContext.getResources().getString(R.string.smartband_setting_wallpaper_connect_title))
        .setMessage(mContext.getResources().getString(R.string.smartband_setting_wallpaper_connect_context, mContext.getResources().getString(R.string.smartband_settings_black_light).toLowerCase()))
        .setPositiveButton(R.string.smartband_setting_wallpaper_now, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Choosing "now" opens WatchActivity; the "later" button just closes the dialog.
                Intent intent = new Intent(ScreentimeoutActivity.this,WatchActivity.class);
                startActivity(intent);
            }
        })
        .setNegativeButton(R.string.smartband_setting_wallpaper_later, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {

            }
        }).create().show();
    }
}
