/*
 * Shows an emotion picture with its time and lets the user share a screenshot of that layout with
 * another app. onCreate reads the time and emotion id from the intent, scales the picture to the
 * screen width and lists share targets, showing at most five plus a "more" entry. On the first
 * window focus the layout is captured to an image file by a background task behind a progress
 * dialog; on success a share popup appears 500 ms later. Picking an entry either expands the popup
 * to every target or sends the saved image to the chosen app.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.achievement.SharePopupWindow;
import com.obdarel.wearable.smartband2.emotion.EmotionManager;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.NoOpItemClickListener;
import com.obdarel.wearable.smartband2.util.ShareTargets;
import com.obdarel.wearable.smartband2.util.ViewSnapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * emotion share screen
 * 
 */

public class EmotionShareActivity extends Activity {

    private static final String TAG = "EmotionShareActivity";

    private RelativeLayout shareLayout;
    private ImageView emotionImage;
    private TextView timeText;

    private long shareTime;
    private String emotionId;
    private String emotionName;


    private String snapshotPath;
    /**
     * Lets only the first focus change capture; later changes, such as returning from a share app,
     * do nothing.
     */
    private Boolean initialized = false;
    /**
     * Share targets in display order; popup positions other than the "more" slot index this list
     * directly.
     */
    protected List<ResolveInfo> shareTargets = new ArrayList<ResolveInfo>();

    private List<String> itemNames = new ArrayList<String>();
    private List<Drawable> itemIcons = new ArrayList<Drawable>();
    /**
     * Number of targets shown in the popup, capped at five until "more" is chosen.
     */
    private int shareCount = 0;
    private static int sharePreviewLimit = 0;
    /**
     * True while the list is cut short and a "more" entry sits at position 5.
     */
    private boolean hasMoreItems = false;
    private SharePopupWindow sharePopup;
    private DisplayMetrics displayMetrics;

    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_timeline_emotion);

        shareTime = getIntent().getLongExtra("extra_time", 0);
        emotionId = getIntent().getStringExtra("extra_id");
        emotionName = getIntent().getStringExtra("extra_name");

        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Removes a popup post still pending, so it cannot run on a destroyed activity.
        handler.removeCallbacks(showPopupRunnable);
        // Its dismiss listener cancels a snapshot task that is still running.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (sharePopup != null) {
            sharePopup.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The capture waits for window focus rather than onCreate, because the layout has not been
        // measured yet when onCreate runs.
        shareLayout = (RelativeLayout) findViewById(R.id.emotion_share_layout);

        if (!initialized) {
            initialized = true;
            captureSnapshot(shareLayout);
        }
    }

    private void initViews() {
        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        emotionImage = (ImageView) findViewById(R.id.emotion_img);
        EmotionManager em = new EmotionManager(this);
        Bitmap bit = em.getShareBitmap(emotionId);
        bit = scaleBitmap(bit);
        emotionImage.setImageBitmap(bit);

        timeText = (TextView) findViewById(R.id.emotion_time);

        timeText.setText(DateTimeUtil.formatDateSetting(this, shareTime));

        shareTargets = ShareTargets.queryShareTargets(this);
        shareCount = shareTargets.size();


        // For example, 8 targets give shareCount 5 and hasMoreItems true, so addItems builds five
        // entries plus "more", six in all.
        if(shareCount > 5){
            shareCount = 5;
            hasMoreItems = true;
        }

        addItems();
    }


    private void captureSnapshot(final RelativeLayout layout) {

        progressDialog = new ProgressDialog(this);
        // Not cancelable, so the user cannot close it during the capture; it closes when the task
        // ends or the activity is destroyed.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.str_snapshot_waitting));
        progressDialog.show();

        AsyncTask<Void, Void, String> captureViewsTask = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
              return captureInBackground(params);
            }

            protected String captureInBackground(Void... params) {
                // Runs off the UI thread; a null path means the capture failed.
                return ViewSnapshot.getInstance(EmotionShareActivity.this).captureView(layout, R.drawable.fitness, R.color.white);
            }

            @Override
            protected void onPostExecute(String path) {
                handleSnapshotResult(path);
                super.onPostExecute(path);
            }

            protected void handleSnapshotResult(String path) {
                if (path != null) {
                    snapshotPath = path;
                    // Posted through handler with a delay, so onDestroy can still remove it before
                    // it runs.
                    handler.postDelayed(showPopupRunnable, 500);
                } else {
                    Toast.makeText(EmotionShareActivity.this, R.string.str_share_failed, Toast.LENGTH_SHORT).show();
                }

                if(progressDialog != null){
                    if(progressDialog.isShowing()){
                        progressDialog.dismiss();
                        // Nulled after dismissal, so onDestroy does not try to dismiss it again.
                        progressDialog = null;
                    }
                }

            }

        }.execute();

        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

            @Override
            public void onDismiss(DialogInterface dialog) {
                if(captureViewsTask != null){
                    // Cancelling with true can interrupt the running capture, and a cancelled
                    // AsyncTask skips onPostExecute, so no popup is posted.
                    captureViewsTask.cancel(true);
                }
            }
        });
    }


    private Handler handler = new Handler();

    private Runnable showPopupRunnable = new Runnable(){
        @Override
        public void run(){
            // Both branches build the same popup from the current lists and count; only the
            // cut-short list turns on the overlay.
            if (true == hasMoreItems) {
                Logger.debug(TAG, "[if] item_names = " + itemNames.size() + " item_images = "+itemIcons.size());
                sharePopup = new SharePopupWindow(EmotionShareActivity.this, itemNames, itemIcons,
                        new ShareItemClickListener(), 	shareCount,  displayMetrics);
                sharePopup.setUseOverlay(true);
            } else {
                Logger.debug(TAG, "[else] item_names = " + itemNames.size() + " item_images = "+itemIcons.size());
                sharePopup = new SharePopupWindow(EmotionShareActivity.this, itemNames, itemIcons,
                        new ShareItemClickListener(), 	shareCount,  displayMetrics);
            }

            Logger.debug(TAG, " mJrdPopUpWindow.showAtLocation ");
            // Anchored at the bottom centre of the main layout with no offset.
            sharePopup.showAtLocation((View) findViewById(R.id.emotion_main_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    };


    private void addItems() {
        Logger.debug(TAG, "[addItems] mShowCount = " + shareCount);

        PackageManager pm = this.getPackageManager();

        // Entry i here matches shareTargets index i, which the click listener relies on when it
        // maps a position to a target.
        for (int i = 0; i < shareCount; i++) {
            itemIcons.add(shareTargets.get(i).loadIcon(pm));
            itemNames.add(shareTargets.get(i).loadLabel(pm).toString());
        }

        if (hasMoreItems == true) {
            itemIcons.add(getResources().getDrawable(R.drawable.social_icons_more));
            itemNames.add(getResources().getString(R.string.string_add_more));
        }
    }


   public  class ShareItemClickListener extends NoOpItemClickListener{

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 5 is the "more" entry only while the list is cut short; choosing it
            // rebuilds both lists with every target, refreshes the popup and clears the flag, so
            // later clicks at 5 share normally.
            if((true == hasMoreItems) && (position == 5)){
                shareCount = shareTargets.size();
                hasMoreItems = false;
                itemIcons.clear();
                itemNames.clear();
                addItems();
                sharePopup.updateItems(itemNames, itemIcons);
                sharePopup.showAtLocation((View) findViewById(R.id.emotion_main_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                sharePopup.update();
            }else{
                // Any other position shares the snapshot file with the matching target's package
                // and activity.
                ShareTargets.shareImage(EmotionShareActivity.this, shareTargets.get(position).activityInfo.packageName,
                        shareTargets.get(position).activityInfo.name, snapshotPath);
            }
        }
    }


    /**
     * Widens a bitmap narrower than the screen to full screen width, keeping its aspect ratio; a
     * bitmap as wide as the screen or wider is returned unchanged.
     */
    private Bitmap scaleBitmap(Bitmap mBitmap) {

        int w = mBitmap.getWidth();
        int h = mBitmap.getHeight();

        DisplayMetrics dm = new DisplayMetrics();
        EmotionShareActivity.this.getWindowManager().getDefaultDisplay().getMetrics(dm);
        
        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;
        
        if (screenWidth > w) {
            // Example: w 540 on a 1080-pixel-wide screen gives scaleW 0.5 and scale 2, so h 300
            // gives outH 600 and a 1080 by 600 result.
            float scaleW = (float) w / (float) screenWidth;
            float scale = 1F / scaleW;
            int outH = (int) (scale * h);
            Bitmap newBitmap = Bitmap.createBitmap(screenWidth,outH, Bitmap.Config.ARGB_8888);      
            Canvas canvas = new Canvas(newBitmap);
            Paint paint = new Paint();
            paint.setDither(false);
            // Filtering smooths the enlarged pixels when the whole source rectangle is drawn into
            // the larger one.
            paint.setFilterBitmap(true);
            Rect dstRect = new Rect();
            Rect srcRect = new Rect();
            dstRect.set(0, 0, screenWidth, outH);
            srcRect.set(0, 0, w, h);
            canvas.drawBitmap(mBitmap, srcRect, dstRect, paint);
            return newBitmap;

        }else {
            return mBitmap;
        }
    }

}
