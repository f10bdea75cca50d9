/*
 * Shows a looping animation while a find-my-watch start command is active, and sends the matching
 * cancel command when the screen leaves the foreground. onResume sends the start command and
 * begins the animation. onPause and a tap on the image send the cancel and stop it.
 * animationHandler posts message 0 every 200 ms, and each message is handled by showNextFrame,
 * which picks a frame set from the current watch type. A broadcast carrying
 * findMyWatchResultAction stops the animation and closes the screen; back presses are ignored.
 */
package com.obdarel.wearable.smartband2.ui.activities.gowatch;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.common.CommandManager;
import com.obdarel.wearable.common.CommandProtocol;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.util.BroadcastActions;
import com.obdarel.wearable.smartband2.util.Logger;

public class FindMyWatchActivity extends Activity {
    private ImageView watchImage;
    public static final String findMyWatchResultAction = BroadcastActions.ACTION_PREFIX
            + "ACTION_FIND_MY_WATCH_RESULT";
    /**
     * Static, so the frame position is shared by every instance of the activity;
     * startDrawAnimation resets it to 0 before each run.
     */
    public static int frameIndex = 0;

    /**
     * Frames for watch type 1; type 2 uses goWatchFrameIds. Both hold four frames, so a full cycle
     * at 200 ms per frame takes 800 ms.
     */
    final int watchFrameIds[] = { R.drawable.findmy_watch_1,
            R.drawable.findmy_watch_2, R.drawable.findmy_watch_3,
            R.drawable.findmy_watch_4 };
    final int goWatchFrameIds[] = { R.drawable.findmy_go_watch_1,
            R.drawable.findmy_go_watch_2, R.drawable.findmy_go_watch_3,
            R.drawable.findmy_go_watch_4 };

    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (findMyWatchResultAction.equals(action)) {
                // Pending frames are removed before finish so a queued message cannot draw
                // afterwards; finishing then runs onPause, which sends the cancel command.
                animationHandler.removeMessages(0);
                finish();
            }
        }

    };

    private void sendFindMyWatchCommandCancel() {
        CommandManager.getInstance().sendCommand(
                CommandProtocol.Command.SEND_FINE_MY_WATCH_CANCEL, null,
                new CommandManager.ResultCallback() {

                    @Override
                    public void onResultCode(long commandId, int resultCode) {
                    }

                    @Override
                    public void onResult(long commandId) {
                    }
                });

    }

    /**
     * Created on the activity's main thread, so showNextFrame can touch watchImage directly. Only
     * what 0 is used, and each message draws one frame and queues the next.
     */
    private Handler animationHandler = new Handler() {

        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {

            case 0:
                showNextFrame();
                break;

            default:
                break;
            }
        };
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find_my_watch);

        // Set up intent filter and register receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(findMyWatchResultAction);
        registerReceiver(resultReceiver, intentFilter);

        watchImage = (ImageView) findViewById(R.id.find_my_watch_img);
    }

    @Override
    protected void onDestroy() {
        // Stops the frame loop before teardown so no queued message reaches a destroyed view, and
        // releases the receiver registered in onCreate.
        animationHandler.removeMessages(0);
        unregisterReceiver(resultReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Logger.i("FindMyWatchActivityTag", "onResume");
        CommandManager.getInstance().sendCommand(
                CommandProtocol.Command.SEND_FINE_MY_WATCH_START, null,
                new CommandManager.ResultCallback() {

                    @Override
                    public void onResult(long commandId) {
                    }

                    @Override
                    public void onResultCode(long commandId, int resultCode) {
                    }
                });
        startDrawAnimation();
        super.onResume();
    }

    @Override
    protected void onPause() {
        // Each time the screen leaves the foreground the search is cancelled, and onResume starts
        // it again on return.
        sendFindMyWatchCommandCancel();
        animationHandler.removeMessages(0);
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        // Disable Back Button

    }

    public void onImageClick(View view) {
        sendFindMyWatchCommandCancel();
        animationHandler.removeMessages(0);
        finish();
    }

    private void startDrawAnimation() {
        Logger.i("FindMyWatchActivityTag", "---startDrawAnimation---");

        // Clearing queued frames first keeps two 200 ms loops from running at once if this is
        // called while one is already active.
        animationHandler.removeMessages(0);
        frameIndex = 0;
        showNextFrame();
    }

    private void showNextFrame() {
        Logger.i("FindMyWatchActivityTag","watch = " + BleStateManager.getInstance().getCurrentWatchType());
        // Watch types other than 1 and 2 draw nothing and queue no message, so the loop ends at
        // once. Trace for type 2: index 3 shows the fourth frame and becomes 4, and the next call
        // resets it to 0 before drawing.
        if (2 == BleStateManager.getInstance().getCurrentWatchType()) {
            if (frameIndex >= goWatchFrameIds.length) {
                frameIndex = 0;
            }
            // With no image view the loop also stops, because the next message is queued only
            // after a frame is drawn.
            if (watchImage != null) {
                watchImage.setImageResource(goWatchFrameIds[frameIndex]);
                frameIndex++;
                animationHandler.sendEmptyMessageDelayed(0, 200);
            }
        } else if (1 == BleStateManager.getInstance().getCurrentWatchType()) {
            if (frameIndex >= watchFrameIds.length) {
                frameIndex = 0;
            }
            if (watchImage != null) {
                watchImage.setImageResource(watchFrameIds[frameIndex]);
                frameIndex++;
                animationHandler.sendEmptyMessageDelayed(0, 200);
            }
        }
    }

}
