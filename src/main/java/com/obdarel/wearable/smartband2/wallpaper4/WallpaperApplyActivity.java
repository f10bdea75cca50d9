/*
 * Lets the user preview a cropped wallpaper on three watch faces and send it to the band. onCreate
 * builds three pages from the bitmap in the "data" extra, shows them in a Gallery starting at the
 * stored watch-face key, and tracks selectedFace as the 1-based chosen face. Applying sends the
 * precompressed bytes through WallpaperClientManager when the BLE state is 12. Otherwise it shows
 * a disconnect dialog with a 20-second timer whose handler message swaps in the fail dialog. A
 * receiver registered in onCreate and unregistered in onDestroy drives the progress dialog; on
 * success it stores the wallpaper, sends the face number and finishes.
 */
package com.obdarel.wearable.smartband2.wallpaper4;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.ui.view.LoadingDialog2;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WallpaperApplyActivity extends Activity {

    private ImageButton backButton;
    /**
     * Comes from the launching intent; when it is absent, wallpaperBytes stays null and no pages
     * are built.
     */
    private Bitmap cropBitmap;

    private ImageView paperImageView;
    private ImageView bgMask;

    private Gallery gallery;
    /**
     * The three inflated pages, where page i shows face i+1; the selection listener reaches into
     * them to swap masks.
     */
    private List<View> pageViews;
    private View pageView;
    private LayoutInflater inflater;
    int[] whiteIcons = new int[] {
            R.drawable.ic_watchface1_white, R.drawable.ic_watchface2_white,
            R.drawable.ic_watchface3_white
    };
    int[] blackIcons = new int[] {
            R.drawable.ic_watchface1_black, R.drawable.ic_watchface2_black,
            R.drawable.ic_watchface3_black
    };
    /**
     * Face overlays drawn over the circular wallpaper, one per page in gallery order.
     */
    int[] wallpaperIcons = new int[] {
            R.drawable.ic_watchface1_wallpaper, R.drawable.ic_watchface2_wallpaper,
            R.drawable.ic_watchface3_wallpaper
    };
    /**
     * Names shown in tipText, indexed by gallery position after it is reduced modulo 3.
     */
    int[] faceNameIds = new int[] {
            R.string.wallpaper_watchface_name_classic,
            R.string.wallpaper_watchface_name_minimalistic,
            R.string.wallpaper_watchface_name_digital
    };

    private TextView tipText;
    private ImageView highlight;
    private Button cancelButton;
    private Button applyButton;
    private AlertDialog failDialog;
    private AlertDialog disconnectDialog;

    /**
     * 1-based face number, gallery position plus one, sent to the band as a single byte on
     * success.
     */
    private int selectedFace;
    private LoadingDialog2 progressDialog;
    /**
     * The what code that the timeout TimerTask posts to handler.
     */
    private final int timeoutMessage = 5;
    /**
     * Cancelled and cleared when the disconnect dialog is dismissed or the activity is destroyed.
     */
    private Timer timer;
    /**
     * Compressed once in initViews and reused for every send and retry.
     */
    byte[] wallpaperBytes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallpaper4_apply);
        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                WallpaperApplyActivity.this.finish();
            }
        });
        // Defaults to true, so the back button shows unless the caller passes false; INVISIBLE
        // still keeps its space in the layout.
        boolean showBackKey = getIntent().getBooleanExtra("show_back_key", true);
        if (showBackKey) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
        }
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Must run before the adapter is set, because setupPages fills pageViews, which both the
        // adapter and the selection listener read.
        initViews();

        gallery = (Gallery) findViewById(R.id.viewPager);
        gallery.setAdapter(new WallpaperPagerAdapter(this, pageViews));
        int watchFaceKey = WearableSettings.getInstance(this).getWatchFaceKey();
        // The stored key is 1-based, so key 3 selects position 2.
        gallery.setSelection(watchFaceKey - 1);

        tipText = (TextView) findViewById(R.id.face_tip);
        // Matches the stored key until the user scrolls; position 2 gives face 3.
        selectedFace = gallery.getSelectedItemPosition() + 1;
        // Starts with the first face's name; onItemSelected overwrites it with the name for the
        // actual selection.
        tipText.setText(getResources().getString(faceNameIds[0]));

        gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Reduces the position to 0 to 2 so it can index the three pages and names;
                // position 4 becomes 1, which is face 2.
                position %= 3;
                // The highlight is hidden in both branches, so only the selected or unselected
                // mask shows the choice.
                for (int i = 0; i < 3; i++) {
                    highlight = (ImageView) pageViews.get(i).findViewById(R.id.wathface_highlight);
                    bgMask = (ImageView) pageViews.get(i).findViewById(R.id.bg_mask);
                    if (position == i) {
                        highlight.setVisibility(View.GONE);
                        bgMask.setImageResource(R.drawable.bg_mask_sel);
                    } else {
                        highlight.setVisibility(View.GONE);
                        bgMask.setImageResource(R.drawable.bg_mask_unsel);
                    }
                }

                selectedFace = position + 1;
                tipText.setText(getResources().getString(faceNameIds[position]));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Covers progress, success and failure of the wallpaper transfer, the color variants, and
        // BLE connection changes.
        IntentFilter filter = new IntentFilter(
                "action.wearable.smartband2.wallpaper.Progress");
        filter.addAction("action.wearable.smartband2.wallpaper.SetSuccess");
        filter.addAction("action.wearable.smartband2.wallpaper.setFiled");
        filter.addAction("action.wearable.smartband2.wallpaperColor.SetSuccess");
        filter.addAction("action.wearable.smartband2.wallpaperColor.setFiled");
        filter.addAction(BleStateManager.ACTION_BLE_CONNECT_STATUS);
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver in onCreate; the timer is cancelled too, so a pending
        // timeout cannot post to the handler after destruction.
        unregisterReceiver(receiver);
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void initViews() {
        cropBitmap = getIntent().getParcelableExtra("data");
        failDialog = createFailDialog(this);
        disconnectDialog = createDisconnectDialog(this);
        // However the dialog closes (reconnection broadcast, timeout or user cancel), the pending
        // 20-second timeout is stopped.
        disconnectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
            }
        });
        cancelButton = (Button) findViewById(R.id.cancel_wallpaper);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WallpaperApplyActivity.this.finish();
            }
        });
        applyButton = (Button) findViewById(R.id.apply_wallpaper);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Resources resources = getResources();
                // 12: band connected
                if (BleStateManager.getInstance().getBleState() == 12) {
                    // Sends at once; progress then arrives through the Progress broadcast handled
                    // by receiver.
                    WallpaperClientManager.getInstance(WallpaperApplyActivity.this)
                            .sendWallpaper(wallpaperBytes);
                    // The dialog is created once and reused; success and failure set it back to
                    // null, so the next send builds a fresh one with max 100.
                    if (progressDialog == null) {
                        progressDialog = LoadingDialog2.showProgress(
                                WallpaperApplyActivity.this);
                        progressDialog
                                .setMessage(resources
                                        .getString(R.string.smartband_setting_wallpaper_applying_to_watch));
                        progressDialog.setMaxProgress(100);
                    }
                    progressDialog.show();
                } else {
                    // Reconnecting only closes this dialog; the user must press apply again to
                    // send. If no reconnect comes within 20 seconds, the handler replaces it with
                    // the fail dialog.
                    disconnectDialog.show();
                    // A daemon timer, so it does not keep the process alive; its task runs on the
                    // timer thread and only posts a message.
                    timer = new Timer(true);
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(timeoutMessage);
                        }
                    };
                    timer.schedule(task, 20 * 1000);
                }
            }

        });
        Log.d("WallpaperApplyActivity", "mCropWallpaperBitmap:" + cropBitmap);
        if (cropBitmap != null) {
            // Compressed once here; the success branch compresses cropBitmap again for storage.
            wallpaperBytes = WallpaperClientManager.compressBitmap(cropBitmap);
            Log.i("mys", "mWallpaperByte.length:" + wallpaperBytes.length / 1024);
            setupPages(cropBitmap);
        }
    }

    /**
     * Created on the main thread as an activity field, so the timeout is handled on the UI thread,
     * where dialogs may be shown.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Usable as a case label only because timeoutMessage is a final int set from a
                // constant.
                case timeoutMessage:
                    // Dismissing fires the disconnect dialog's dismiss listener, which cancels and
                    // clears the timer.
                    disconnectDialog.dismiss();
                    failDialog.show();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    private void setupPages(Bitmap bitmap) {
        pageViews = new ArrayList<View>();
        // One circular drawable from the crop is shared as the background of all three pages; each
        // page's foreground is its face overlay.
        BitmapDrawable bitmapDrawable = (BitmapDrawable) ResourceBitmapLoader
                .toCircularDrawable(bitmap);
        pageView = inflater.inflate(R.layout.view_pager_layout, null);
        paperImageView = (ImageView) pageView.findViewById(R.id.paper_image);
        // Page 0 starts with the selected mask; the other pages stay as inflated until
        // onItemSelected sets their masks.
        for (int i = 0; i < 3; i++) {
            pageView = inflater.inflate(R.layout.view_pager_layout, null);
            paperImageView = (ImageView) pageView.findViewById(R.id.paper_image);
            if (i == 0) {
                highlight = (ImageView) pageView.findViewById(R.id.wathface_highlight);
                bgMask = (ImageView) pageView.findViewById(R.id.bg_mask);
                highlight.setVisibility(View.GONE);
                bgMask.setImageResource(R.drawable.bg_mask_sel);
            }
            paperImageView.setBackgroundDrawable(bitmapDrawable);
            paperImageView.setImageResource(wallpaperIcons[i]);
            pageViews.add(pageView);
        }
    }

    /**
     * Retry runs the same flow as the apply button, except that a newly created progress dialog
     * gets a differently worded message. Cancel only closes the dialog.
     */
    private AlertDialog createFailDialog(Context context) {
        return new AlertDialog.Builder(context)
                .setMessage(
                        context.getResources().getString(R.string.smartband_setting_wallpaper_apply_filed))
                .setPositiveButton(R.string.smartband_setting_wallpaper_dialog_filed_again,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                Resources resources = getResources();
                                if (BleStateManager.getInstance()
                                        .getBleState() == 12) {
                                    WallpaperClientManager.getInstance(WallpaperApplyActivity.this)
                                            .sendWallpaper(wallpaperBytes);
                                    if (progressDialog == null) {
                                        progressDialog = LoadingDialog2
                                                .showProgress(WallpaperApplyActivity.this);
                                        progressDialog
                                                .setMessage(resources
                                                        .getString(R.string.smartband_setting_wallpaper_apply_to_watch));
                                        progressDialog.setMaxProgress(100);
                                    }
                                    progressDialog.show();
                                } else {
                                    disconnectDialog.show();
                                    timer = new Timer(true);
                                    TimerTask task = new TimerTask() {
                                        @Override
                                        public void run() {
                                            handler.sendEmptyMessage(timeoutMessage);
                                        }
                                    };
                                    timer.schedule(task, 20 * 1000);
                                }
                            }
                        })
                .setNegativeButton(R.string.smartband_setting_wallpaper_dialog_filed_cancle,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        })
                .create();
    }

    /**
     * Has no buttons; the spinner shows waiting. It closes on a status-12 broadcast, on the
     * timeout message or when the user cancels it, and each of these cancels the timer through the
     * dismiss listener.
     */
    private AlertDialog createDisconnectDialog(Context context) {
        ProgressBar progressBar = new ProgressBar(context);
        return new AlertDialog.Builder(context)
                .setTitle(
                        context.getResources().getString(R.string.smartband_setting_wallpaper_discon_title))
                .setMessage(
                        context.getResources().getString(
                                R.string.smartband_setting_wallpaper_discon_context))
                .setView(progressBar)
                .create();
    }

    /**
     * Runs on the main thread and branches on the action string; unmatched actions are ignored.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("WallpaperApplyActivity", "BroadcastReceiver:" + intent);
            if ("action.wearable.smartband2.wallpaper.Progress"
                    .equals(action)) {
                int progress = intent
                        .getIntExtra(
                                "extra.wearable.smartband2.wallpaper.command",
                                0);
                // The progress extra defaults to 0; updates are ignored when no transfer dialog
                // exists.
                if (progressDialog != null) {
                    progressDialog.setProgress(progress);
                }

            } else if ("action.wearable.smartband2.wallpaper.SetSuccess"
                    .equals(action)) {
                // Stores the wallpaper locally through WallpaperClientManager's content-resolver
                // helpers before telling the band which face to use.
                ContentResolver resolver = getContentResolver();
                WallpaperClientManager.clearSelected(resolver);
                WallpaperClientManager.insertWallpaper(resolver, WallpaperClientManager.compressBitmap(cropBitmap), 1, 3);

                // The face number goes as one byte, so selectedFace 3 sends the array {3}.
                byte command = (byte) selectedFace;
                ByteBuffer buffer = ByteBuffer.allocate(1);
                buffer.put(command);
                WallpaperClientManager.getInstance(WallpaperApplyActivity.this).setWatchData(buffer.array());

                if (progressDialog != null)
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                // The progress dialog is dismissed first so it is not left attached to the
                // finishing activity.
                finish();
            } else if ("action.wearable.smartband2.wallpaper.setFiled"
                    .equals(action)) {
                // Cleared so that a retry builds a new progress dialog.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                failDialog.show();
            } else if (BleStateManager.ACTION_BLE_CONNECT_STATUS.equals(action)) {
                // A missing extra gives -1, which matches neither branch.
                int status = intent.getIntExtra("extra.connect.status", -1);
                // 1: disconnected, 12: connected
                if (status == 1) {
                    // A disconnect counts as a failure only while a transfer dialog is showing;
                    // otherwise it is ignored.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                        failDialog.show();
                    }
                } else if (status == 12) {
                    // Dismissing the waiting dialog also cancels the timeout timer through its
                    // dismiss listener; the wallpaper is not resent automatically.
                    disconnectDialog.dismiss();
                }
            }
        }
    };
}
