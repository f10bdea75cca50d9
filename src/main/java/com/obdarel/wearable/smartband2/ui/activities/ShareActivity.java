/*
 * Shows a share screen for a summary picture, then offers a popup of apps that can receive it.
 * onCreate reads the picture path, summary type and text from the intent extras, colours the
 * background by type, sizes the picture to the last snapshot's dimensions, and posts showPopupTask
 * to open the popup. The popup lists at most five targets plus a "more" entry. Tapping "more"
 * refills the same popup with every target. Tapping a target snapshots the picture layout in the
 * background behind a progress dialog, sends a broadcast and hands the saved image to that app.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.ui.view.ShareMenuPopup;
import com.obdarel.wearable.smartband2.util.BroadcastActions;
import com.obdarel.wearable.smartband2.util.DateTimeUtil;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.util.ShareTargets;
import com.obdarel.wearable.smartband2.util.ViewSnapshot;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ShareActivity extends Activity {
    private String picturePath;
    private int summaryType;
    private ViewGroup mainLayout;
    private ImageView sharePicture;
    private TextView titleView;
    private TextView dateView;
    private DisplayMetrics displayMetrics;
    private RelativeLayout pictureLayout;
    private String shareText;

    /**
     * Replaced in onCreate by the query result. Popup positions index straight into it, so its
     * order must match the order used by loadAppItems.
     */
    protected List<ResolveInfo> shareApps = new ArrayList<ResolveInfo>();
    private Handler handler = new Handler();
    private ShareMenuPopup sharePopup;
    private List<String> appLabels;
    /**
     * Number of real targets shown in the popup; capped at 5 in onCreate and raised to the full
     * count when "more" is tapped.
     */
    private int appCount = 0;
    private List<Drawable> appIcons;

    /**
     * True while a sixth "more" entry sits at position 5 after the first five targets.
     */
    private boolean hasMoreItems = false;
    private Runnable showPopupTask = new Runnable() {

        @Override
        public void run() {
            // The popup is told one extra item when the "more" entry is present, matching the
            // extra icon and label that loadAppItems appends.
            if (true == hasMoreItems) {
                sharePopup = new ShareMenuPopup(ShareActivity.this, appLabels, appIcons,
                        new AppItemClickListener(), appCount + 1, displayMetrics);
                sharePopup.setAllowFocus(true);
            } else {
                sharePopup = new ShareMenuPopup(ShareActivity.this, appLabels, appIcons,
                        new AppItemClickListener(), appCount, displayMetrics);
            }

            sharePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Dismissing the popup closes the activity only on releases up to 4.4.2:
                    // the API level rules out newer releases, the release string picks within
                    // KitKat.
                    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT
                            && Build.VERSION.RELEASE.compareTo("4.4.2") <= 0)
                        finish();
                }
            });
            // Anchored to the root view so the popup sits at the bottom centre of the window.
            sharePopup.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
        }
    };
    private ProgressDialog progressDialog = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        shareApps = ShareTargets.queryShareTargets(this);        
        Logger.log("ShareActivityTag", "Oncreate mShareApps size is " + shareApps.size());
        // The activity expects an extras bundle on its intent. "pic_path" may be missing, which is
        // why it is null-checked before loading the image.
        picturePath = getIntent().getExtras().getString("pic_path");
        summaryType = getIntent().getExtras().getInt("summary_type");
        shareText = getIntent().getExtras().getString("text_value");
        Log.i("ShareLog", "mShareTextValue = " + shareText);
        setContentView(R.layout.activity_share_main);
        ImageView blueToothIcon = (ImageView) findViewById(R.id.connect_status_icon);
        // 12 is the connected state of the watch
        if(BleStateManager.getInstance().getBleState() != 12){
            blueToothIcon.setImageResource(R.drawable.watch_disconnected_withe);
        }

        mainLayout = (ViewGroup) findViewById(R.id.main_layout);
        setBackgroundForType(summaryType);

        pictureLayout = (RelativeLayout) findViewById(R.id.share_pic_layout);
        sharePicture = (ImageView) findViewById(R.id.share_pic);
        // The image view takes the width and height recorded for the last ViewSnapshot capture, so
        // the picture is shown at its captured size.
        RelativeLayout.LayoutParams l = (RelativeLayout.LayoutParams) sharePicture.getLayoutParams();
        l.width = ViewSnapshot.getLastWidth();
        l.height = ViewSnapshot.getLastHeight();
        sharePicture.setLayoutParams(l);

        titleView = (TextView) findViewById(R.id.share_content_title);
        dateView = (TextView) findViewById(R.id.share_content_date);

        // Example: 8 share targets give appCount 5 and hasMoreItems true, so the popup gets 6
        // items. With 3 targets it gets 3 items and no "more" entry.
        appCount = shareApps.size();
        if (appCount > 5) {
            appCount = 5;
            hasMoreItems = true;
        }

        appIcons = new ArrayList<Drawable>();
        appLabels = new ArrayList<String>();
        // Must run after appCount and hasMoreItems are settled, since loadAppItems reads both to
        // decide how many entries to add.
        loadAppItems();

        if (picturePath != null) {
        	File f = new File(picturePath);
        	Uri uri = Uri.fromFile(f);
        	sharePicture.setImageURI(uri);
        }

        // Posting defers building and showing the popup until after onCreate returns, when the
        // anchor view is part of the window.
        handler.postDelayed(showPopupTask, 50);
    }

    @Override
    protected void onDestroy() {
        // Keeps a pending popup task from running after the activity is gone.
        handler.removeCallbacks(showPopupTask);
        // Its dismiss listener cancels a snapshot task that is still running.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (sharePopup != null) {
            sharePopup.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Types 1 and 6 share the same orange. Any other value leaves the layout's own background
     * untouched.
     */
    private void setBackgroundForType(int type) {
        switch (type) {
        case 1:
        case 6:
            mainLayout.setBackgroundColor(Color.argb(255, 248, 151, 26));
            break;
        case 2:
            mainLayout.setBackgroundColor(Color.argb(255, 203, 112, 241));
            break;
        case 3:
            mainLayout.setBackgroundColor(Color.argb(255, 70, 189, 101));
            break;
        case 4:
            mainLayout.setBackgroundColor(Color.argb(255, 238, 104, 108));
            break;
        case 5:
            mainLayout.setBackgroundColor(Color.argb(255, 35, 187, 232));
            break;
        }
    }

    /**
     * Appends to the lists without clearing them. onCreate starts with new lists, and the "more"
     * handler clears them before calling this again.
     */
    private void loadAppItems() {
        PackageManager pm = getPackageManager();
        for (int i = 0; i < appCount; i++) {
            appIcons.add(shareApps.get(i).loadIcon(pm));
            appLabels.add(shareApps.get(i).loadLabel(pm).toString());
        }
        if (true == hasMoreItems) {
            appIcons.add(getResources().getDrawable(R.drawable.social_icons_more));
            appLabels.add(getResources().getString(R.string.string_add_more));
        }
    }

    @Override
    protected void onResume() {
        // Runs on every resume, so the date line always shows the start of the current day in the
        // device's locale format.
        updateShareText();
        super.onResume();
    }

    private void updateShareText() {
        String title = getString(R.string.str_share_title_i_took);
        title += " ";
        title += shareText;
        titleView.setText(title);
        
        long current = DateTimeUtil.currentDayStart();
    	String date = DateTimeUtil.formatLocaleDate(current);
        dateView.setText(date);
    }

    /**
     * The broadcast is sent before the target app is launched with the image file.
     */
    private void shareToApp(String packageName, String classNmae, String filetoShare) {
        Intent shareBroadcast_intent = new Intent(BroadcastActions.ACHIEVEMENT_SHARE_SOCIAL_NETWORK_ACTION);
        sendBroadcast(shareBroadcast_intent);
        ShareTargets.shareImage(this, packageName, classNmae, filetoShare);
    }

    private void captureAndShare(final View view, final String packageName, final String classNmae) {
    	// Not cancelable, so the back key cannot dismiss it. It is dismissed when the task
    	// finishes or in onDestroy.
    	progressDialog = new ProgressDialog(this);
    	progressDialog.setCancelable(false);
    	progressDialog.setMessage(getResources().getString(R.string.str_snapshot_waitting));
    	progressDialog.show();
    	
		final AsyncTask task = new AsyncTask<Void, Void, String>() {
			protected String doInBackground(Void... args) {
				// Renders the given view into an image with a fixed drawable and background
				// colour. It returns the saved file's path, or null when capture fails.
				return ViewSnapshot.getInstance(ShareActivity.this).captureViewWithOffset( 
	                    view,
	                    R.drawable.fitness,
	                    R.color.dashboard_bg, 0); 
			}
			
			protected void onPostExecute(String result) {
				onResult(result);
			}
			
			protected void onResult(String result) {
				// A null path means the capture failed, so the user gets a toast instead of a
				// share.
				if(result != null){
                    shareToApp(packageName, classNmae, result); 
				}else{
					Toast.makeText(ShareActivity.this, R.string.str_share_failed, Toast.LENGTH_SHORT).show();
				}
				// Clearing the field after dismissing keeps onDestroy from dismissing the same
				// dialog again.
				if (progressDialog != null && progressDialog.isShowing()) {
					progressDialog.dismiss();
					progressDialog = null;
				}
				super.onPostExecute(result);
			}
			
		}.execute();

		// Attached after execute, but this method runs on the main thread, so the listener is in
		// place before onPostExecute can run there and dismiss the dialog.
		progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			public void onDismiss(DialogInterface dialog) {
				if (task != null) {
					task.cancel(true);
				}
			}
		});
	}

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key, not just back, closes the screen. Returning false reports the event as not
        // handled.
        Log.d("ShareActivityTag", "zlwu onKeyDown, keyCode " + keyCode);
        finish();
        return false;        
    }

    public class AppItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
            // Position 5 means "more" only while hasMoreItems is set. After expanding, every
            // position is a real target, for example positions 0 to 7 for 8 targets.
            if (true == hasMoreItems && position == 5) {
                appCount = shareApps.size();
                hasMoreItems = false;
                appIcons.clear();
                appLabels.clear();
                
                loadAppItems();
                // The same popup is refilled with the full lists, and then re-shown and updated
                // rather than replaced.
                sharePopup.setItems(appLabels, appIcons);
                sharePopup.showAtLocation((View) findViewById(R.id.main), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
                sharePopup.update();
            } else {
                // The clicked position indexes shareApps directly, because loadAppItems adds
                // entries in list order starting at index 0.
                captureAndShare(pictureLayout, shareApps.get(position).activityInfo.packageName,
                        shareApps.get(position).activityInfo.name);
            }
        }
    }
}
