/*
 * Inflates a watch-usage layout and declares a table of nine pairs, each a tip-text resource and a
 * clip resource, one per step. Beyond inflation, its only behaviour is logging visibility changes
 * and a Handler whose message 0 seeks gifView to gifTime and pauses it, freezing the view on that
 * frame. The lifecycle overrides only defer to the superclass.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.ui.view.GifView;

public class UseWatchFragment extends Fragment {

    /**
     * Rows are in step order; column 0 is the string resource for the tip text and column 1 the
     * raw clip shown with it.
     */
    private static int[][] tipResourcePairs = {{
            R.string.string_watch_tip_open_menu,
            R.raw.step1,
    }, {
            R.string.string_watch_tip_for_more_functions,
            R.raw.step2,
    }, {
            R.string.string_watch_tip_open_function,
            R.raw.step3,
    }, {
            R.string.string_watch_swipe_horizontally,
            R.raw.step4,
    }, {
            R.string.string_watch_check_time,
            R.raw.step5,
    }, {
            R.string.string_watch_tip_back_return,
            R.raw.step6,
    }, {
            R.string.string_go_watch_tip_check_notifications,
            R.raw.step7,
    }, {
            R.string.string_go_watch_tip_see_more,
            R.raw.step8,
    }, {
            R.string.string_watch_to_dashboard,
            R.raw.step9,
    }};

    private GifView gifView;
    private int gifTime;
    private int position = 0;

    public static UseWatchFragment newInstance(int position) {
        return new UseWatchFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d("UseWatchFragment", "onCreateView: ");
        return inflater.inflate(R.layout.activity_use_watch_fragment, container, false);
    }

    /**
     * Only logs the change; no playback is started or stopped here.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d("UseWatchFragment", "isVisibleToUser: " + isVisibleToUser);
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    gifView.setMovieTime(gifTime);
                    gifView.setPaused(true);
                    break;
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

}
