/*
 * Plays the help video stored as a raw resource of this package in a VideoView with standard media
 * controls, and closes the screen when playback finishes.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.MediaController;
import android.widget.VideoView;

import com.obdarel.wearable.smartband2.R;

public class VideoActivity extends Activity {
    private VideoView videoView;
    private MediaController mediaController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        videoView = (VideoView) findViewById(R.id.help_video);
        mediaController = new MediaController(this);
        // Any exception while setting the source or starting playback is only logged, and the
        // screen stays open without video.
        try {
            videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/raw/help_video"));
            videoView.setMediaController(mediaController);
            mediaController.setMediaPlayer(videoView);
            videoView.start();
            videoView.requestFocus();
        } catch (Exception e) {
            Log.e("VideoActivity", "start video error!"+e);
        }
        // Finishing here returns the user to the previous screen once the video reaches its end.
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer arg0) {
                VideoActivity.this.finish();
                Log.i("VideoActivity", "video complete!");
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.i("VideoActivity", "video play error!");
                // Returning false tells VideoView the error was not handled here, so its own
                // default error handling still runs after the log line.
                return false;
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }
}
