/*
 * Shows heart-rate readings for a time window passed in by the starting Intent. onCreate labels
 * the average and maximum rows and queries stored health records between the two timestamps. It
 * then gives the chart panel one time/value point per record and fills in a truncated average and
 * the maximum. If either timestamp is zero or no records come back, the value views and the chart
 * keep whatever the layout defines.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.cloud.health.CloudUserHealthInfo;
import com.obdarel.wearable.smartband2.cloud.health.HealthDataOperations;
import com.obdarel.wearable.smartband2.ui.view.HeartRateChartPanel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HeartRateActivity extends Activity {

    private final String tag = "HeartRateTag";

    /**
     * Filled in onCreate. Each map holds a reading's check time under "time" and its value under
     * "value", and the list is handed to the chart panel.
     */
    private List<Map<String, Long>> dataPoints;

    private long startTime = 0;

    private long endTime = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_heart_rate);

        HeartRateChartPanel chartPanel = (HeartRateChartPanel) findViewById(R.id.heart_rate_chart);

        TextView tv = (TextView) findViewById(R.id.heart_rate_avg_text);
        String avg = this.getString(R.string.average) + ":";
        tv.setText(avg);
        TextView avgValue = (TextView) findViewById(R.id.heart_rate_avg_value);


        tv = (TextView) findViewById(R.id.heart_rate_max_text);
        avg = this.getString(R.string.maximum) + ":";
        tv.setText(avg);
        TextView maxValue = (TextView) findViewById(R.id.heart_rate_max_value);


        Intent i = getIntent();
        this.startTime = i.getLongExtra("startTime", 0);
        this.endTime = i.getLongExtra("endTime", 0);

        // Both extras default to 0, so a missing startTime or endTime skips the query entirely.
        if (this.startTime != 0 && this.endTime != 0) {
            List<CloudUserHealthInfo> dailyInfo = HealthDataOperations.selectHealthInfo(this.getContentResolver(), startTime, endTime);
            this.dataPoints = new ArrayList<Map<String, Long>>();
            // max starts at 0, so it only rises for readings above zero.
            int max = 0;
            int sum = 0;
            // Guards the division below, which would otherwise divide by zero on an empty result.
            if (dailyInfo.size() > 0) {
                for (CloudUserHealthInfo info : dailyInfo) {
                    int value = info.getValue();
                    if (max < value) {
                        max = value;
                    }
                    sum += value;
                    Map<String, Long> point = new HashMap<String, Long>();
                    point.put("time", info.getCheckTime());
                    point.put("value", (long) value);
                    dataPoints.add(point);
                }
                // Integer division truncates: readings 70, 75 and 72 sum to 217, and 217 / 3 shows
                // 72.
                avgValue.setText(String.valueOf(sum / dailyInfo.size()));
                maxValue.setText(String.valueOf(max));
                chartPanel.setValue(dataPoints);
            }
        }
    }

    public void backPressed(View view) {
        finish();
    }

}
