/*
 * Shows a find-me alert that can appear over the lock screen and wake the display, plays the
 * find-me alarm while it is in the foreground, and cycles a watch picture every 200 ms. Resume
 * starts the animation, takes a screen-dim wake lock and starts the alarm; pause releases the
 * lock, stops the alarm and drops pending frames. The alert closes on a tap on the picture, which
 * also sends a find-me result command, or on the cancel broadcast.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.common.CommandManager;
import com.obdarel.wearable.common.CommandProtocol;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.ble.BleCmdManager;
import com.obdarel.wearable.smartband2.findme.FindMeAlarm;
import com.obdarel.wearable.smartband2.util.BroadcastActions;
import com.obdarel.wearable.smartband2.util.Logger;

public class PopFindMeNoticeActivity extends Activity {

    private PowerManager.WakeLock wakeLock;
    /**
     * Registered in onCreate and unregistered in onDestroy, so this action is heard for the whole
     * activity lifetime, not only while resumed.
     */
    public static final String cancelFindMeAction = BroadcastActions.ACTION_PREFIX + "ACTION_CANCEL_FINDME";
    private ImageView watchImage;
    /**
     * Frames for watch type 1; goWatchImages holds the four for type 2, shown in order and
     * wrapping to the first.
     */
    final int[] watchImages = new int[] {
            R.drawable.findmy_watch_1,
            R.drawable.findmy_watch_2,
            R.drawable.findmy_watch_3,
            R.drawable.findmy_watch_4 };
    final int[] goWatchImages = new int[] {
            R.drawable.findmy_go_watch_1,
            R.drawable.findmy_go_watch_2,
            R.drawable.findmy_go_watch_3,
            R.drawable.findmy_go_watch_4 };
    /**
     * Static, so shared by every instance of this activity; startDrawAnimation resets it to 0.
     */
    public static int mAnimationIndex = 0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("PopFindMeNoticeActivity", "onCreate");
        Window window = getWindow();
        WindowManager.LayoutParams lp =window.getAttributes();
        lp.flags |= (WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        window.setAttributes(lp);
        window.setGravity(Gravity.CENTER);
        setContentView(R.layout.activity_find_my_phone);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(cancelFindMeAction);
        registerReceiver(cancelReceiver, intentFilter);
        watchImage = (ImageView) findViewById(R.id.find_my_phone_img);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(cancelReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        startDrawAnimation();
        acquireWakeLock();
    }

    private void acquireWakeLock(){
        // The alarm starts only together with a new lock; releaseWakeLock clears the field only
        // while the lock is held.
        if (wakeLock == null){
            Logger.info("PopFindMeNoticeActivity", "Activity begin start ");
            wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
                    .newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, getClass().getCanonicalName());
            wakeLock.acquire();
            FindMeAlarm.startFindMe(PopFindMeNoticeActivity.this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        releaseWakeLock();
        FindMeAlarm.stopFindMe();
        // Removes the queued next frame so the loop stops while paused; onResume restarts it from
        // frame 0.
        animationHandler.removeMessages(0);
    }

    private void releaseWakeLock(){
        Logger.info("PopFindMeNoticeActivity", "Activity release start ");
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Left empty, so the back key does not close the alert.
     */
    @Override
    public void onBackPressed() {
    }

    /**
     * Sends SEND_FINE_ME_RESULT with no payload and a callback that ignores the
     * outcome, then stops the alarm and closes without waiting for a reply.
     */
    public void onImageClick(View v) {
        CommandManager.getInstance().sendCommand(CommandProtocol.Command.SEND_FINE_ME_RESULT,null,new CommandManager.ResultCallback() {
            @Override
            public void onResult(long requestId) {
            }
            @Override
            public void onResultCode(long requestId, int resultCode) {
            }

        });
        // Silences the alarm at the tap itself; onPause calls stopFindMe again as the activity
        // closes.
        FindMeAlarm.stopFindMe();
        finish();
    }
    private BroadcastReceiver cancelReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(cancelFindMeAction.equals(action)){
                FindMeAlarm.stopFindMe();
                finish();
            }
        }
    };
    private void startDrawAnimation () {
        Log.i("animationdebug", "---startDrawAnimation---");
        animationHandler.removeMessages(0);
        mAnimationIndex = 0;
        drawAnimationFrame();
    }

    /**
     * Built without a Looper argument, so it runs on the thread that creates the activity; only
     * what 0 draws a frame.
     */
    private Handler animationHandler = new Handler () {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    drawAnimationFrame ();
                    break;
                default:
                    break;
            }
        }
    };

    private void drawAnimationFrame () {
        Log.i("animationdebug", "mAnimationIndex = " + mAnimationIndex);
        // Type 2 uses goWatchImages and type 1 watchImages; for any other type, or a missing image
        // view, nothing is drawn or queued and the loop ends. Example: after the fourth frame the
        // index is 4, so it resets to 0, the first frame shows and the index becomes 1.
        if(2 == BleStateManager.getInstance().getCurrentWatchType()) {
            if (mAnimationIndex >= goWatchImages.length) {
                mAnimationIndex = 0;
            }
            if (watchImage != null) {
                watchImage.setImageResource(goWatchImages[mAnimationIndex]);
                mAnimationIndex++;
                animationHandler.sendEmptyMessageDelayed(0,200);
            }
        }else if(1 == BleStateManager.getInstance().getCurrentWatchType()) {
            if (mAnimationIndex >= watchImages.length) {
                mAnimationIndex = 0;
            }
            if (watchImage != null) {
                watchImage.setImageResource(watchImages[mAnimationIndex]);
                mAnimationIndex++;
                animationHandler.sendEmptyMessageDelayed(0,200);
            }
        }
    }
}
