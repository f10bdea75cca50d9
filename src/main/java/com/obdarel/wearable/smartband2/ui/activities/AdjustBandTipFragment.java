/*
 * Shows a three-step band adjustment guide. onCreateView sets three numbered labels and decodes
 * four GIF clips once, and a message-driven Handler then plays them one after another on a single
 * GifView. Playback starts each time the fragment becomes visible to the user. stopAnimation tears
 * it down when the fragment is hidden, paused, stopped or destroyed: it returns the view to the
 * first clip's first frame and clears the queued messages. startAnimation clears the queue before
 * posting, so a repeated visible call restarts the timeline rather than adding a second one.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Fragment;
import android.graphics.Movie;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.ui.view.GifView;

import java.io.IOException;
import java.io.InputStream;

public class AdjustBandTipFragment extends Fragment {

    private GifView gifView;
    private TextView explainText1;
    private TextView explainText2;
    private TextView explainText3;

    /**
     * Fixed timings in milliseconds. gif1_delay to gif3_delay set how long clips 1 to 3 play
     * before the next is swapped in, so clip 2 starts at 3000, clip 3 at 5360 and clip 4 at 8480
     * after the fragment becomes visible. gif3_start_delay, gif3_step_delay and gif4_step_delay
     * space the chain of messages 1, 2 and 3.
     */
    private int gif1_delay = 3000;
    private int gif2_delay = 2360;
    private int gif3_delay = 3120;
    private int show1_delay = 700;
    private int gif3_start_delay = 1500;
    private int gif3_step_delay = 2360;
    private int gif4_step_delay = 3120;
    private int show1_step_delay = 2200;

    /**
     * Decoded in onCreateView and reused each time the sequence restarts, so replaying does not
     * read the raw resources again.
     */
    private Movie adjustMovie1;
    private Movie adjustMovie2;
    private Movie adjustMovie3;
    private Movie adjustMovie4;
    /**
     * Each is read from its clip when that clip starts, and the matching freeze message later
     * seeks to it to land on the clip's end.
     */
    private int gif1_duration;
    private int gif2_duration;
    private int gif3_duration;
    private int gif4_duration;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Keeps an IOException from a failed close from escaping, so view creation carries on and only
     * a warning is logged.
     */
    private static void closeQuietly(InputStream is) {
        try {
            is.close();
        } catch (IOException e) {
            Log.w("TipsBandFragment", "close failed", e);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_tip_adjust_band, container, false);

        gifView = (GifView) rootView.findViewById(R.id.gif1);

        explainText1 = (TextView) rootView.findViewById(R.id.text_explain1);
        // The step numbers are prefixed here in code, not taken from the string resources.
        explainText1.setText("1. " + getResources().getString(R.string.string_band_tip_unbuckle));
        explainText2 = (TextView) rootView.findViewById(R.id.text_explain2);
        explainText2.setText("2. " + getResources().getString(R.string.string_band_tip_move_clasp));
        explainText3 = (TextView) rootView.findViewById(R.id.text_explain3);
        explainText3.setText("3. " + getResources().getString(R.string.string_band_tip_close_clasp));

        InputStream is1 = getResources().openRawResource(R.raw.adjust01);
        this.adjustMovie1 = Movie.decodeStream(is1);
        closeQuietly(is1);
        InputStream is2 = getResources().openRawResource(R.raw.adjust02);
        this.adjustMovie2 = Movie.decodeStream(is2);
        closeQuietly(is2);

        InputStream is3 = getResources().openRawResource(R.raw.adjust03);
        this.adjustMovie3 = Movie.decodeStream(is3);
        closeQuietly(is3);
        InputStream is4 = getResources().openRawResource(R.raw.adjust04);
        this.adjustMovie4 = Movie.decodeStream(is4);
        closeQuietly(is4);
        // Until the sequence is started, the view sits on the first clip, paused.
        gifView.setMovieResource(R.raw.adjust01);
        gifView.setPaused(true);

        return rootView;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        Log.d("TipsBandFragment", "isVisibleToUser:" + isVisibleToUser);
        // gifView is still null if the hint arrives before onCreateView, so the log guards against
        // it.
        Log.d("TipsBandFragment", "gif1.:" + (gifView == null ? null : gifView.isPaused()));
        // Becoming visible restarts the whole sequence from clip 1; becoming hidden rewinds the
        // view and clears the queue.
        if (isVisibleToUser) {
            startAnimation();
        } else {
            stopAnimation();
        }
    }

    private void startAnimation() {
        // Clearing first means a second visible call restarts the timeline instead of running two
        // interleaved ones. Both messages are posted with no delay and are handled in the order
        // posted, 5 before 1.
        cancelPendingMessages();
        handler.sendEmptyMessage(5);
        handler.sendEmptyMessage(1);
    }

    private void stopAnimation() {
        // The null check covers calls made before onCreateView has assigned the view; the queue is
        // cleared either way.
        if (gifView != null) {
            gifView.setPaused(true);
            gifView.setMovieResource(R.raw.adjust01);
            gifView.setMovieTime(0);
        }
        // Clearing after rewinding stops any pending switch or freeze from restarting playback on
        // the hidden view.
        cancelPendingMessages();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pause, stop and destroy each rewind and clear; whichever runs first stops the timeline.
        stopAnimation();
    }

    @Override
    public void onPause() {
        super.onPause();
        stopAnimation();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopAnimation();
    }

    /**
     * Removes every id from 1 to 12, which covers all ids posted by startAnimation and by the
     * handler, so no step of either chain survives.
     */
    private void cancelPendingMessages() {
        handler.removeMessages(1);
        handler.removeMessages(2);
        handler.removeMessages(3);
        handler.removeMessages(4);
        handler.removeMessages(5);
        handler.removeMessages(6);
        handler.removeMessages(7);
        handler.removeMessages(8);
        handler.removeMessages(9);
        handler.removeMessages(10);
        handler.removeMessages(11);
        handler.removeMessages(12);
    }

    // Messages 5-8 play the four clips in turn; 10-12 freeze a clip on its last frame.
    Handler handler = new Handler() {
        // Created with the no-argument constructor, so messages are delivered on the Looper of the
        // thread that constructs the fragment.
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Messages 1, 2 and 3 post each other at 1500, 2360 and 3120 ms intervals,
                // reaching 4 at 6980 ms, which falls to the default case.
                case 1:
                    handler.sendEmptyMessageDelayed(2, gif3_start_delay);
                    break;
                case 2:
                    handler.sendEmptyMessageDelayed(3, gif3_step_delay);
                    break;
                case 3:
                    handler.sendEmptyMessageDelayed(4, gif4_step_delay);
                    break;
                case 5:
                    // Clip 1 is restarted from frame 0 by pausing, seeking and unpausing. Unlike
                    // the later clips, no freeze message is queued for it; clip 2 replaces it
                    // after gif1_delay.
                    gifView.setMovie(adjustMovie1);
                    gif1_duration = adjustMovie1.duration();
                    gifView.setPaused(true);

                    Log.i("gifdebug", "gif1_duration = " + gif1_duration);
                    gifView.setMovieTime(0);
                    gifView.setPaused(false);

                    handler.sendEmptyMessageDelayed(6, gif1_delay);
                    break;
                case 6:
                    gifView.setMovie(adjustMovie2);
                    gif2_duration = adjustMovie2.duration();

                    Log.i("gifdebug", "gif2_duration = " + gif2_duration);
                    // The freeze is posted 80 ms before the clip's reported end: a 2000 ms clip is
                    // frozen at 1920 ms by seeking to 2000. It lands on clip 2 only while
                    // gif2_duration - 80 is less than gif2_delay; otherwise message 7 has already
                    // set clip 3 and the seek applies to that clip. A duration under 80 gives a
                    // negative delay, which Handler treats as zero.
                    handler.sendEmptyMessageDelayed(10, gif2_duration - 80);

                    gifView.setMovieTime(0);
                    gifView.setPaused(false);

                    handler.sendEmptyMessageDelayed(7, gif2_delay);
                    break;
                case 7:
                    gifView.setMovie(adjustMovie3);
                    gif3_duration = adjustMovie3.duration();
                    Log.i("gifdebug", "gif3_duration = " + gif3_duration);
                    handler.sendEmptyMessageDelayed(11, gif3_duration - 80);
                    gifView.setMovieTime(0);
                    gifView.setPaused(false);
                    handler.sendEmptyMessageDelayed(8, gif3_delay);
                    break;
                case 8:
                    gifView.setMovie(adjustMovie4);
                    gif4_duration = adjustMovie4.duration();
                    Log.i("gifdebug", "gif4_duration = " + gif4_duration);
                    // The last clip's freeze uses a 60 ms margin, and no further clip is scheduled
                    // after it.
                    handler.sendEmptyMessageDelayed(12, gif4_duration - 60);
                    gifView.setMovieTime(0);
                    gifView.setPaused(false);
                    break;
                case 10:
                    gifView.setMovieTime(gif2_duration);
                    gifView.setPaused(true);
                    break;
                case 11:
                    gifView.setMovieTime(gif3_duration);
                    gifView.setPaused(true);
                    break;
                case 12:
                    gifView.setMovieTime(gif4_duration);
                    gifView.setPaused(true);
                    // Freezing the last clip ends the run by clearing whatever is still queued, so
                    // the view stays on clip 4's last frame until the next restart.
                    cancelPendingMessages();
                    break;
                default:
                    break;
            }
        }

    };
}
