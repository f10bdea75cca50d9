/*
 * Shows one earned medal with its title, image, name, detail and earned date, captures the share
 * layout to an image once, and then offers a bottom grid of share targets. onCreate reads the
 * intent extras and fills the views and the target lists. The capture runs on an AsyncTask behind
 * a non-cancelable progress dialog, and its path is stored in sharePath before showPopupTask is
 * posted. The grid starts with at most five targets plus a "more" entry, and a click either
 * expands the list in place or shares the stored image with the chosen target. onDestroy cancels
 * the task, the pending popup post and any open dialog or popup.
 */
package com.obdarel.wearable.smartband2.achievement;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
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
import com.obdarel.wearable.smartband2.achievement.Achievements.Medal;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.NoOpItemClickListener;
import com.obdarel.wearable.smartband2.util.ShareTargets;
import com.obdarel.wearable.smartband2.util.ViewSnapshot;

import java.util.ArrayList;
import java.util.List;

public class AchievementShareActivity extends Activity{

    private TextView titleView;
    private ImageView medalImage;
    private TextView medalNameView;
    private TextView medalDetailView;
    private TextView gotTimeView;

    /**
     * Index into Medal.values(); it is 0 when the extra is missing and must be a valid ordinal, or
     * initViews throws.
     */
    private int badgePosition;
    /**
     * Earned time handed to DateTimeUtil for display; 0 when the extra is absent.
     */
    private long badgeTime;
    /**
     * Set on the first focus change so that only one capture starts for each activity instance.
     */
    private Boolean snapshotStarted = false;
    private RelativeLayout shareLayout;
    /**
     * True only when more than five targets exist; it then decides whether grid position 5 is the
     * "more" entry. showCount is how many real targets addItems copies.
     */
    private boolean hasMoreItems = false;
    private int showCount = 0;
    private boolean myAchievement = false;
    private static int sShareCount = 0;

    /**
     * Parallel lists fed to the popup adapter: entry i of each describes shareTargets entry i,
     * apart from a trailing "more" entry.
     */
    private List<String> itemNames = new ArrayList<String>();
    private List<Drawable> itemIcons = new ArrayList<Drawable>();
    protected List<ResolveInfo> shareTargets = new ArrayList<ResolveInfo>();
    
    private SharePopupWindow sharePopup;
    
    private DisplayMetrics displayMetrics;
    private Handler handler = new Handler();
    
    private ProgressDialog progressDialog = null;
    private AsyncTask<Void, Void, String> snapshotTask = null;
    /**
     * Path returned by the capture; it stays null until a capture succeeds, and it is what every
     * share click sends.
     */
    private String sharePath;
    
    /**
     * Builds the popup from the current lists, and only the branch with extra targets sets the
     * overlay flag; it runs 500 ms after a successful capture.
     */
    private Runnable showPopupTask = new Runnable() {
        @Override
        public void run() {
            if(true == hasMoreItems){
                Logger.debug("AchievementShareActivity", "[if] item_names = " + itemNames.size() + " item_images = " + itemIcons.size());
                sharePopup = new SharePopupWindow(AchievementShareActivity.this, itemNames,
                        itemIcons, new ShareTargetClickListener(), showCount, displayMetrics);
                sharePopup.setUseOverlay(true);
            }else{
                Logger.debug("AchievementShareActivity", "[else] item_names = "+ itemNames.size() + " item_images = " + itemIcons.size());
                sharePopup = new SharePopupWindow(AchievementShareActivity.this, itemNames,
                        itemIcons, new ShareTargetClickListener(), showCount, displayMetrics);
            }
            Logger.debug("AchievementShareActivity", " mJrdPopUpWindow.showAtLocation ");
            sharePopup.showAtLocation((View) findViewById(R.id.achievement_share_main_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }

    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_achievements_share);
        
        badgePosition = getIntent().getIntExtra("badges_position", 0);
        badgeTime = getIntent().getLongExtra("badges_get_time", 0);
        myAchievement = getIntent().getBooleanExtra("badges_string_control", false);
        initViews();
    }

    @Override
    protected void onResume() {
       super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (snapshotTask != null) {
            snapshotTask.cancel(true);
            snapshotTask = null;
        }
        // Drops a popup post that has not run yet, so it cannot show on a destroyed activity.
        handler.removeCallbacks(showPopupTask);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
        if (sharePopup != null) {
            sharePopup.dismiss();
            sharePopup = null;
        }
        super.onDestroy();
    }
    
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The capture starts here rather than in onCreate, once the window is attached and laid
        // out; the flag stops later focus changes from starting another capture.
        shareLayout = (RelativeLayout) findViewById(R.id.achievement_share_layout);
        if (!snapshotStarted) {
            snapshotStarted = true;
            startSnapshot(shareLayout);
        }
    }

    private void initViews(){
        
        displayMetrics = new DisplayMetrics();  
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics); 
        
        titleView = (TextView) findViewById(R.id.achievement_share_title);
        if(myAchievement){
            titleView.setText(getResources().getString(R.string.string_my_achievement_menu));
        }else{
            titleView.setText(getResources().getString(R.string.ahieve_share_string));
        }
        medalImage = (ImageView) findViewById(R.id.achievement_share_medal_imageView);
        medalImage.setImageResource(Medal.values()[badgePosition].getBigImageRes());
        medalNameView = (TextView) findViewById(R.id.achievement_share_medal_name);
        medalNameView.setText(Medal.values()[badgePosition].getNameRes());
        medalDetailView = (TextView) findViewById(R.id.achievement_share_medal_detail);
        medalDetailView.setText(Medal.values()[badgePosition].getDetailRes());
        gotTimeView = (TextView) findViewById(R.id.achievement_share_medal_gotTime);
        gotTimeView.setText(DateTimeUtil.formatDateSetting(this,badgeTime));
        
        shareTargets = ShareTargets.queryShareTargets(this);
        showCount = shareTargets.size();
        // Example: with 8 targets, showCount becomes 5 and hasMoreItems becomes true, so addItems
        // lists five targets and then "more" at index 5; with exactly 5 targets there is no "more"
        // entry.
        if(showCount>5){
            showCount=5;
            hasMoreItems = true;
        }
        addItems();
        
    }
    
    private void startSnapshot(final RelativeLayout view) {
        progressDialog = new ProgressDialog(this);
        // The dialog is not cancelable, so Back cannot dismiss it and cancel the capture through
        // the listener below.
        progressDialog.setCancelable(false);
        progressDialog.setMessage(getResources().getString(R.string.str_snapshot_waitting));
        progressDialog.show();
        final AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

            @Override
            protected String doInBackground(Void... params) {
                return renderSnapshot(params);
            }

            protected String renderSnapshot(Void... params) {
                // The result is a file path, or null when the capture fails.
                return ViewSnapshot.getInstance(AchievementShareActivity.this).captureView(view,R.drawable.fitness, R.color.white);
            }

            @Override
            protected void onPostExecute(String result) {
                onSnapshotReady(result);
            }

            protected void onSnapshotReady(String result) {
                if (result != null) {
                    sharePath = result;
                    // The popup is posted 500 ms later instead of being shown at once, and
                    // onDestroy removes the post if the activity goes away first.
                    handler.postDelayed(showPopupTask, 500L);
                } else {
                    Toast.makeText(AchievementShareActivity.this, R.string.str_share_failed, Toast.LENGTH_SHORT).show();
                }
                // Dismissing the dialog here fires the dismiss listener; cancelling a task that
                // has already finished has no effect.
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                super.onPostExecute(result);
            }
        }.execute();
        final AsyncTask<Void, Void, String> task2 = task;
        snapshotTask = task;
        // Any dismissal of the dialog, including the one in onDestroy, cancels the capture task.
        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (task2 != null) {
                    task2.cancel(true);
                }
            }
        });
    }
    
    private void addItems() {
        Logger.debug("AchievementShareActivity","[addItems] mShowCount = " + showCount);
        PackageManager pm = getPackageManager();
        // Copies the first showCount targets in order, so grid position i matches shareTargets
        // index i.
        for (int i = 0; i < showCount; i++) {
            itemIcons.add(shareTargets.get(i).loadIcon(pm));
            itemNames.add(shareTargets.get(i).loadLabel(pm).toString());
        }
        // add more item
        if(true == hasMoreItems){
            itemIcons.add(getResources().getDrawable(R.drawable.social_icons_more));
            itemNames.add(getResources().getString(R.string.string_add_more));
        }
    }
    
    public class ShareTargetClickListener extends NoOpItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Position 5 is the "more" entry only while hasMoreItems is true; after the list
            // expands, every position is a real target.
            if(true == hasMoreItems && position == 5){
                // To expand, the flag is cleared so addItems leaves out "more", and the same lists
                // are refilled with every target. The popup then gets a new adapter and is shown
                // and updated.
                showCount = shareTargets.size();
                // show more items
                hasMoreItems = false;
                itemIcons.clear();
                itemNames.clear(); 
                addItems();
                sharePopup.updateItems(itemNames, itemIcons);
                sharePopup.showAtLocation((View) findViewById(R.id.achievement_share_main_layout), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                sharePopup.update();
            }else{
                // Sends sharePath to the exact activity, by package and class, that was resolved
                // for this position.
                ShareTargets.shareImage(AchievementShareActivity.this, shareTargets.get(position).activityInfo.packageName,
                        shareTargets.get(position).activityInfo.name,sharePath);  
            }   
        }

    }
}
