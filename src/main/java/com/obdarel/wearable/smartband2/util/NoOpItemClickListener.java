/*
 * Item click listener that does nothing when an adapter item is clicked.
 */
package com.obdarel.wearable.smartband2.util;

import android.view.View;
import android.widget.AdapterView;

public class NoOpItemClickListener implements AdapterView.OnItemClickListener {
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        //no op
    }
}
