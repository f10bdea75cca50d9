/*
 * Runs a nine-step tutorial on using the watch: each step shows a GIF clip on one GifView while
 * the text below it changes, and at the end an end panel with view-again and done buttons appears.
 * A single Handler drives two timelines that startTips launches together: messages 1 to 9 change
 * the text and 10 to 18 switch the clips. Message 19 freezes the current clip on its last frame,
 * and message 20, posted at the end of the text chain, closes the tutorial. onPause, onStop,
 * onDestroy and the skip and done buttons call resetGif, which cancels every message. So onResume
 * restarts the tutorial from step one, unless tipsFinished shows it was completed, in which case
 * it goes straight to the end panel.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Movie;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.notifications.chooseApplicationActivity;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.ui.view.GifView;

public class UseWatchTipActivity extends Activity {

    private GifView gifView;
    private TextView explainText;
    private Button skipButton;
    private Button viewAgainButton;
    private Button doneButton;

    private LinearLayout explainLayout;
    private LinearLayout endLayout;
    /**
     * The handler uses stepDealy1 to stepDealy8 as how long each clip plays before the next case
     * swaps it, so the clips start at 0, 4320, 8360, 11840, 15080, 18360, 20880, 24280 and 27880
     * ms.
     */
    private int stepDealy1 = 4320;
    private int stepDealy2 = 4040;
    private int stepDealy3 = 3480;
    private int stepDealy4 = 3240;
    private int stepDealy5 = 3280;
    private int stepDealy6 = 2520;
    private int stepDealy7 = 3400;
    private int stepDealy8 = 3600;
    private int stepDealy9 = 3240;

    /**
     * tipDelay1 to tipDelay9 are the gaps between text changes. The texts change at 0, 2820, 6860,
     * 10340, 12540, 16360, 18880, 22280 and 25880 ms, and message 20 ends the tutorial at 29120
     * ms, 1240 ms after the ninth clip starts.
     */
    private int tipDelay1 = 2820;
    private int tipDelay2 = 4040;
    private int tipDelay3 = 3480;
    private int tipDelay4 = 2200;
    private int tipDelay5 = 3820;
    private int tipDelay6 = 2520;
    private int tipDelay7 = 3400;
    private int tipDelay8 = 3600;
    private int tipDelay9 = 3240;
    private int tipDelay10 = 1500;

    /**
     * Shared by all clip cases: each overwrites it with the new clip's length, and message 19
     * seeks to whatever value is current when it fires.
     */
    private int currentDuration = 0;
    /**
     * Kept across pause and resume within one instance, so a completed tutorial is not replayed on
     * return; only message 20 sets it true.
     */
    private boolean tipsFinished = false;

    /**
     * Filled in onCreate in stepRawIds order; case 10 + i plays stepMovies[i].
     */
    private Movie stepMovies[] = new Movie[9];


    private int stepRawIds[] = new int[]{
            R.raw.step1,
            R.raw.step2,
            R.raw.step3,
            R.raw.step4,
            R.raw.step5,
            R.raw.step6,
            R.raw.step7,
            R.raw.step8,
            R.raw.step9,
    };

    /**
     * This table and stepMessageIds only list message ids for cancelMessages: 1 to 9 for the text
     * chain and 10 to 18 for the clip chain.
     */
    private int stepIndices[] = new int[]{
            1,
            2,
            3,
            4,
            5,
            6,
            7,
            8,
            9,
    };

    private int stepMessageIds[] = new int[]{
            10,
            11,
            12,
            13,
            14,
            15,
            16,
            17,
            18,
    };



    @Override
    protected void onResume() {
        super.onResume();
        // onPause has already cancelled everything, so an unfinished tutorial restarts from step
        // one rather than midway. A finished one goes straight to the end panel through message
        // 20, which also rewinds the clip.
        if(tipsFinished){
            handler.sendEmptyMessage(20);
        }else {
            startTips();
        }
        WearableSettings.getInstance(this).setDeviceFirstBind(true);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tip_use_watch);
        // A new instance starts unfinished, even when recreated after the tutorial was completed.
        this.tipsFinished = false;
        this.gifView = (GifView) findViewById(R.id.gif_use_watch);

        this.explainText = (TextView) findViewById(R.id.text_explain);

        this.skipButton = (Button) findViewById(R.id.skip_button);
        // Rewinding and cancelling before leaving keeps queued messages from touching the view of
        // the finishing activity.
        skipButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetGif();
                Intent intent = new Intent(UseWatchTipActivity.this,
                        chooseApplicationActivity.class);
                startActivity(intent);
                finish();
            }
        });

        this.endLayout = (LinearLayout) findViewById(R.id.gif_end_layout);
        this.explainLayout = (LinearLayout) findViewById(R.id.gif_explain_layout);

        this.viewAgainButton = (Button) findViewById(R.id.view_again);
        viewAgainButton.setOnClickListener(new View.OnClickListener() {
            // Replays both timelines from step one. tipsFinished stays true, so a later resume
            // shows the end panel instead of replaying again.
            public void onClick(View v) {
                startTips();
            }
        });

        this.doneButton = (Button) findViewById(R.id.view_Done);
        doneButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                resetGif();
                Intent intent = new Intent(UseWatchTipActivity.this,
                        chooseApplicationActivity.class);
                startActivity(intent);
                finish();
            }
        });

        // The finally block closes each stream even if decoding throws; a failed close is only
        // logged.
        for (int i = 0; i < stepMovies.length; i++) {
            InputStream stream = getResources().openRawResource(stepRawIds[i]);
            try {
                stepMovies[i] = Movie.decodeStream(stream);
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    Log.w("gifdebug", "close failed", e);
                }
            }
        }

        // Shows the first tip before any message runs; it matches what message 1 sets.
        explainText.setText(getResources().getString(R.string.string_watch_tip_open_menu));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pause, stop and destroy all rewind and cancel, so whichever runs first stops the
        // timelines.
        resetGif();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resetGif();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        resetGif();
    }

    private void resetGif() {
        // gifView is null until onCreate reaches findViewById; the messages are cancelled either
        // way.
        if (gifView != null) {
            gifView.setMovieResource(R.raw.step1);
            gifView.setMovieTime(0);
            gifView.setPaused(true);
        }
        cancelMessages();
    }

    private void startTips() {
        // Cancelling first keeps a replay from running alongside an earlier, partly finished run.
        // Message 10 is posted before 1, both without delay, so the first clip and the first text
        // appear together, in that order.
        cancelMessages();
        handler.sendEmptyMessage(10);
        handler.sendEmptyMessage(1);

        explainLayout.setVisibility(View.VISIBLE);
        endLayout.setVisibility(View.GONE);
    }

    private void cancelMessages() {
        // Removes ids 1 to 18 through the two tables, then 19 and 20, which covers every id this
        // handler posts.
        for (int i = 0; i < stepIndices.length; i++) {
            handler.removeMessages(stepIndices[i]);
            handler.removeMessages(stepMessageIds[i]);
        }
        handler.removeMessages(19);
        handler.removeMessages(20);
    }

    /**
     * No-argument Handler, bound to the Looper of the thread that creates the activity; the text
     * and clip chains interleave on it.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Sets the first text again so that a replay does not start on the last tip.
                    explainText.setText(getResources().getString(
                            R.string.string_watch_tip_open_menu));
                    handler.sendEmptyMessageDelayed(2, tipDelay1);
                    break;
                case 2:
                    explainText.setText(getResources().getString(
                            R.string.string_watch_tip_more_functions));
                    handler.sendEmptyMessageDelayed(3, tipDelay2);
                    break;
                case 3:
                    explainText.setText(getResources().getString(
                            R.string.string_watch_tip_open_function));
                    handler.sendEmptyMessageDelayed(4, tipDelay3);
                    break;
                case 4:
                    explainText.setText(getResources().getString(
                            R.string.string_watch_tip_back_return));
                    handler.sendEmptyMessageDelayed(5, tipDelay4);
                    break;
                case 5:
                    explainText.setText(getResources().getString(
                            R.string.string_watch_tip_once_again));
                    handler.sendEmptyMessageDelayed(6, tipDelay5);
                    break;
                case 6:
                    explainText.setText(getResources().getString(
                            R.string.string_watch_tip_get_notifications));
                    handler.sendEmptyMessageDelayed(7, tipDelay6);
                    break;
                case 7:
                    explainText.setText(getResources().getString(
                            R.string.string_watch_tip_check_notifications));
                    handler.sendEmptyMessageDelayed(8, tipDelay7);
                    break;
                case 8:
                    explainText.setText(getResources().getString(
                            R.string.string_watch_tip_see_more));
                    handler.sendEmptyMessageDelayed(9, tipDelay8);
                    break;
                case 9:
                    explainText.setText(getResources().getString(
                            R.string.string_watch_tip_hide_notifications));
                    // The text chain, not the clip chain, ends the tutorial: message 20 follows
                    // the ninth text by tipDelay9.
                    handler.sendEmptyMessageDelayed(20, tipDelay9);
                    break;
                case 10:
                    // Each clip case restarts its clip from frame 0 by pausing, seeking and
                    // unpausing. It queues 19 to freeze the clip 80 ms before its reported end: a
                    // 3000 ms clip is frozen at 2920 ms by seeking to 3000. A duration under 80
                    // gives a negative delay, which Handler treats as zero.
                    gifView.setMovie(stepMovies[0]);
                    currentDuration = stepMovies[0].duration();
                    gifView.setPaused(true);
                    Log.i("gifdebug", "duration = " + currentDuration);
                    handler.sendEmptyMessageDelayed(19, currentDuration - 80);
                    gifView.setMovieTime(0);
                    gifView.setPaused(false);
                    handler.sendEmptyMessageDelayed(11, stepDealy1);
                    break;
                case 11:
                    gifView.setMovie(stepMovies[1]);
                    currentDuration = stepMovies[1].duration();
                    gifView.setPaused(true);
                    Log.i("gifdebug", "duration = " + currentDuration);
                    handler.sendEmptyMessageDelayed(19, currentDuration - 80);
                    gifView.setMovieTime(0);
                    gifView.setPaused(false);
                    handler.sendEmptyMessageDelayed(12, stepDealy2);

                    break;
                case 12:
                    gifView.setMovie(stepMovies[2]);
                    currentDuration = stepMovies[2].duration();
                    gifView.setPaused(true);
                    Log.i("gifdebug", "duration = " + currentDuration);
                    handler.sendEmptyMessageDelayed(19, currentDuration - 80);
                    gifView.setMovieTime(0);
                    gifView.setPaused(false);
                    handler.sendEmptyMessageDelayed(13, stepDealy3);

                    break;
                case 13:
                    gifView.setMovie(stepMovies[3]);
                    currentDuration = stepMovies[3].duration();
                    gifView.setPaused(true);
                    Log.i("gifdebug", "duration = " + currentDuration);
                    handler.sendEmptyMessageDelayed(19, currentDuration - 80);
                    gifView.setMovieTime(0);
                    gifView.setPaused(false);
                    handler.sendEmptyMessageDelayed(14, stepDealy4);
                    break;
                case 14:
                    gifView.setMovie(stepMovies[4]);
                    currentDuration = stepMovies[4].duration();
                    gifView.setPaused(true);
                    Log.i("gifdebug", "duration = " + currentDuration);
                    handler.sendEmptyMessageDelayed(19, currentDuration - 80);
                    gifView.setMovieTime(0);
                    gifView.setPaused(false);
                    handler.sendEmptyMessageDelayed(15, stepDealy5);
                    break;
                case 15:
                    gifView.setMovie(stepMovies[5]);
                    currentDuration = stepMovies[5].duration();
                    gifView.setPaused(true);
                    Log.i("gifdebug", "duration = " + currentDuration);
                    handler.sendEmptyMessageDelayed(19, currentDuration - 80);
                    gifView.setMovieTime(0);
                    gifView.setPaused(false);
                    handler.sendEmptyMessageDelayed(16, stepDealy6);
                    break;
                case 16:
                    gifView.setMovie(stepMovies[6]);
                    currentDuration = stepMovies[6].duration();
                    gifView.setPaused(true);
                    Log.i("gifdebug", "duration = " + currentDuration);
                    handler.sendEmptyMessageDelayed(19, currentDuration - 80);
                    gifView.setMovieTime(0);
                    gifView.setPaused(false);
                    handler.sendEmptyMessageDelayed(17, stepDealy7);
                    break;
                case 17:
                    gifView.setMovie(stepMovies[7]);
                    currentDuration = stepMovies[7].duration();
                    gifView.setPaused(true);
                    Log.i("gifdebug", "duration = " + currentDuration);
                    handler.sendEmptyMessageDelayed(19, currentDuration - 80);
                    gifView.setMovieTime(0);
                    gifView.setPaused(false);
                    handler.sendEmptyMessageDelayed(18, stepDealy8);
                    break;
                case 18:
                    // The ninth clip schedules no next clip; message 20 arrives 1240 ms after it
                    // starts.
                    gifView.setMovie(stepMovies[8]);
                    currentDuration = stepMovies[8].duration();
                    gifView.setPaused(true);
                    Log.i("gifdebug", "duration = " + currentDuration);
                    handler.sendEmptyMessageDelayed(19, currentDuration - 80);
                    gifView.setMovieTime(0);
                    gifView.setPaused(false);
                    break;
                case 19:
                    // If a clip's duration minus 80 exceeds its step delay, this fires after the
                    // next clip has been set and seeks that clip to its own length instead.
                    gifView.setMovieTime(currentDuration);
                    gifView.setPaused(true);
                    break;
                case 20:
                    // resetGif also drops a pending freeze for the ninth clip and rewinds the view
                    // to the first frame of step1.
                    tipsFinished = true;
                    resetGif();
                    explainLayout.setVisibility(View.GONE);
                    endLayout.setVisibility(View.VISIBLE);
                    break;

            }
        }
    };


}
