/*
 * Shows one saved watch face from the history list and applies it to the band again over BLE.
 * onCreate picks the entry and decodes its name into style fields, then setupViews draws the
 * preview and fills previewData or colorData as a side effect. The apply button and the failure
 * dialog's retry both call sendWallpaper, which builds a six-byte setting record and a 12-byte
 * header and passes them to WallpaperManager. Results come back as broadcasts: progress moves the
 * loading dialog, success stores the settings and closes the screen, and failure offers a retry.
 * When the band is not connected, a connect dialog waits up to 20 seconds before reporting failure
 * through the handler.
 */
package com.obdarel.wearable.smartband2.wallpaper5;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.ui.view.LoadingDialog2;
import com.obdarel.wearable.smartband2.util.BroadcastActions;
import com.obdarel.wearable.smartband2.util.Logger;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class HistoryWatchFaceActivity extends Activity {
    private ImageButton backButton = null;
    private TextView watchFaceTypeText = null;
    private TextView watchFaceNameText = null;
    private ImageView paperImage = null;
    private ImageView needleImage = null;
    private ImageView homeTimeImage = null;
    private ImageView paperOtherImage = null;
    private ImageButton applyButton = null;

    private AlertDialog connectDialog = null;
    private AlertDialog failedDialog = null;
    private LoadingDialog2 progressDialog = null;

    /**
     * Index into every WallpaperResources table used here; it stays -1 until onCreate decodes an
     * entry.
     */
    private int resourceIndex = -1;
    private int subType;
    private int styleIndex;
    private int displayMode;
    private int homeTimeFlag;

    private final int initialFlag = 1;

    /**
     * Maps resourceIndex to the title byte sent to the band, e.g. resourceIndex 3 gives 7 and
     * resourceIndex 2 gives 1.
     */
    private int[] protocolCodes = new int[]{0, 3, 1, 7, 2, 4};
    private Timer timer;
    private Bitmap previewBitmap = null;
    /**
     * Picture bytes sent for displayMode 2; filled by toDrawable or loadPaperDrawable during
     * setupViews.
     */
    byte[] previewData;
    /**
     * Color bytes sent in the header for type 2 sends; filled only by loadOtherDrawable.
     */
    byte[] colorData;

    /**
     * The six setting bytes of the latest send, kept so the success broadcast can record them.
     */
    private byte[] payloadBytes = null;

    private List<WatchFaceInfo> wallpaperList = null;
    /**
     * Static, so it is shared by every instance; set in onCreate and read when a success broadcast
     * arrives.
     */
    private static int currentWallpaperId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_wallpaper5);

        Intent intent = getIntent();
        // When the extra is missing, no entry is decoded and setupViews is not called, so only the
        // back button and the receiver are set up.
        int listNum = intent.getIntExtra("EXTRA_WALLPAPER_LIST_NUMBER", -1);
        Logger.log("HistoryWatchFaceActivity", "listNum = " + listNum);
        if (listNum != -1) {
            wallpaperList = WallpaperManager.getInstance(this).loadWatchFaces();
            if (wallpaperList != null && wallpaperList.size() != 0) {
                int mlistSize = wallpaperList.size();
                // The list number counts from the end of the stored list: with five entries,
                // listNum 0 gives position 4 and listNum 4 gives position 0.
                int position = mlistSize - listNum - 1;
                WatchFaceInfo watchFaceInfo = wallpaperList.get(position);
                if (watchFaceInfo != null) {
                    String currentWatchface = watchFaceInfo.getName();
                    currentWallpaperId = watchFaceInfo.getWallpaperNumber();
                    Logger.log("HistoryWatchFaceActivity", " mID = " + currentWallpaperId);
                    int watchfaceType = WallpaperResources.decodeWatchfaceType(currentWatchface);
                    styleIndex = WallpaperResources.decodeWatchfaceNeedle(currentWatchface);
                    subType = WallpaperResources.decodeWallpaperIndex(currentWatchface);
                    displayMode = WallpaperResources.decodeWallpaperType(currentWatchface);
                    homeTimeFlag = WallpaperResources.decodeHomeTimeState(currentWatchface);
                    // resourceIndex has to be set before setupViews, because every drawable, color
                    // and name lookup there is indexed by it.
                    resourceIndex = WallpaperResources.indexOfWatchfaceNeedle(watchfaceType);
                    setupViews(currentWallpaperId);
                }
            }
        }

        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                HistoryWatchFaceActivity.this.finish();
            }
        });
        // Registered here and unregistered in onDestroy, so transfer and connection results reach
        // the screen for its whole lifetime.
        IntentFilter filter = new IntentFilter("action.wearable.smartband2.wallpaper.Progress");
        filter.addAction("action.wearable.smartband2.wallpaper.SetSuccess");
        filter.addAction("action.wearable.smartband2.wallpaper.setFiled");
        filter.addAction("action.wearable.smartband2.wallpaperColor.SetSuccess");
        filter.addAction("action.wearable.smartband2.wallpaperColor.setFiled");
        filter.addAction(BleStateManager.ACTION_BLE_CONNECT_STATUS);
        registerReceiver(wallpaperReceiver, filter);

    }

    @Override
    protected void onResume() {
        super.onResume();
        WearableApplication.sendAppBroadcast(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        HistoryWatchFaceActivity.this.unregisterReceiver(wallpaperReceiver);
        // Cancelling the pending timeout stops it from posting a failure message after the screen
        // is gone.
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    private void setupViews(int wallpaperId) {
        failedDialog = createFailedDialog(this);
        connectDialog = createConnectDialog(this);
        // Closing the connect dialog for any reason, including a connection arriving, cancels the
        // 20-second timeout so the failure dialog does not follow.
        connectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (timer != null) {
                    timer.cancel();
                    timer = null;
                }
            }
        });
        paperImage = (ImageView) findViewById(R.id.paper_image);
        paperOtherImage = (ImageView) findViewById(R.id.paper_other_image);
        needleImage = (ImageView) findViewById(R.id.needle_image);
        homeTimeImage = (ImageView) findViewById(R.id.home_time_image);

        // Three preview cases: a user picture (mode 2 with no bundled wallpaper, subType -1)
        // loaded from the temp path, a solid color (mode 1), and a bundled wallpaper for any other
        // combination, including mode 2 with a subType.
        if (displayMode == 2
                && subType == -1) {

            paperOtherImage.setVisibility(View.VISIBLE);
            paperImage.setVisibility(View.GONE);
            if (wallpaperId != -1) {
                // The picture path is built from the style index and the stored wallpaper number.
                Bitmap bitmap = WallpaperResources.loadExternalWallpaper(WallpaperManager.formatTempPath(
                        resourceIndex, wallpaperId));
                if (bitmap != null) {
                    paperOtherImage.setImageDrawable(toDrawable(bitmap));
                }
            }
            needleImage.setImageDrawable(loadNeedleDrawable(styleIndex));
            homeTimeImage.setVisibility(homeTimeFlag == 1 ? View.VISIBLE : View.GONE);
        } else if (displayMode == 1) {
            paperOtherImage.setVisibility(View.VISIBLE);
            paperImage.setVisibility(View.GONE);
            paperOtherImage.setImageDrawable(loadOtherDrawable(subType));
            needleImage.setImageDrawable(loadNeedleDrawable(styleIndex));
            homeTimeImage.setVisibility(homeTimeFlag == 1 ? View.VISIBLE : View.GONE);
        } else {
            paperOtherImage.setVisibility(View.GONE);
            paperImage.setVisibility(View.VISIBLE);
            paperImage.setImageDrawable(loadPaperDrawable(subType));
            needleImage.setImageDrawable(loadNeedleDrawable(styleIndex));
            homeTimeImage.setVisibility(homeTimeFlag == 1 ? View.VISIBLE : View.GONE);
        }
        applyButton = (ImageButton) findViewById(R.id.apply_button);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Resources res = getResources();
                // The apply path treats BLE state 12 as connected, the same value at which the
                // receiver closes the connect dialog.
                if (BleStateManager.getInstance().getBleState() == 12) {

                    // Sent before the transfer starts, whatever its result turns out to be.
                    Intent intent = new Intent(BroadcastActions.ACHIEVEMENT_CHANGE_WATCH_FACE_ACTION);
                    sendBroadcast(intent);

                    // Mode 2 sends picture data with a progress dialog that the Progress broadcast
                    // advances up to 100; every other mode goes through type 2, which sends
                    // colorData inside the header.
                    if (displayMode == 2) {
                        sendWallpaper(1);
                        // The dialog is created once and reused until a success, failure or
                        // disconnect sets it back to null.
                        if (progressDialog == null) {
                            progressDialog = LoadingDialog2.showProgress(HistoryWatchFaceActivity.this);
                            progressDialog.setMessage(res.getString(R.string.smartband_setting_wallpaper_apply_to_watch));
                            progressDialog.setMaxProgress(100);
                        }
                        progressDialog.show();

                    }else {
                        sendWallpaper(2);
                    }
                } else {
                    connectDialog.show();

                    // A daemon timer, so its thread does not keep the process alive; the task only
                    // posts to the handler because dialogs must be changed on the main thread.
                    timer = new Timer(true);

                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(1);
                        }
                    };

                    timer.schedule(task, 20 * 1000);
                }
            }
        });

        watchFaceTypeText = (TextView) findViewById(R.id.watchface_type_text);
        watchFaceNameText = (TextView) findViewById(R.id.watch_face_name);
        // The type text and the name text both show the style name string for resourceIndex.
        int nameId = WallpaperResources.styleNameIds[resourceIndex];
        watchFaceTypeText.setText(getResources().getString(nameId));
        watchFaceNameText.setText(getResources().getString(nameId));
    }

    private Drawable loadNeedleDrawable(int index) {
        // Needle images are a two-level table: first by style index, then by the needle chosen in
        // the entry's name.
        int drawableId = WallpaperResources.bigNeedlesByType[resourceIndex][index];
        return getResources().getDrawable(drawableId);
    }

    private Drawable loadPaperDrawable(int index) {
        Drawable drawable = null;
        int drawableId = WallpaperResources.wallpaperBigByType[resourceIndex][index];
        drawable = getResources().getDrawable(drawableId);
        // Besides the picture, looks up the raw wallpaper resource listed at the same index in the
        // style's integer array and loads its bytes into previewData for a later mode 2 send.
        int arrayId = WallpaperResources.wallpaperArrayIds[resourceIndex];
        int[] array = getResources().getIntArray(arrayId);
        previewData = WallpaperManager.loadWallpaperBytes(getResources(), array[index]);
        return drawable;
    }

    private Drawable loadOtherDrawable(int index) {
        Bitmap bitmap = null;
        // Reads the color once into colorData for the header and once more to draw the square
        // preview bitmap.
        int colorId = WallpaperResources.wallpaperColorsByType[resourceIndex][index];
        int colorValue = getResources().getColor(colorId);
        colorData = WallpaperManager.intToBytes(colorValue);
        bitmap = WallpaperResources.createColorBitmap(getResources().getColor(colorId), false);
        return new BitmapDrawable(getResources(), bitmap);
    }

    private Drawable toDrawable(Bitmap bitmap) {
        Drawable drawable = null;
        drawable = WallpaperResources.toRoundedDrawable(bitmap);
        // The rounded drawable is only for display; the bytes sent to the band are the compressed
        // bitmap itself.
        previewData = WallpaperManager.compressBitmap(bitmap);
        return drawable;
    }

    private AlertDialog createConnectDialog(Context context) {
        // A bare ProgressBar is the dialog's view, so it shows a spinner under the disconnected
        // message while waiting.
        ProgressBar progress = new ProgressBar(context);
        return new AlertDialog.Builder(context)
                .setTitle(context.getResources().getString(R.string.smartband_setting_wallpaper_discon_title))
                .setMessage(context.getResources().getString(R.string.smartband_setting_wallpaper_discon_context))
                .setView(progress).create();
    }

    private AlertDialog createFailedDialog(Context context) {
        return new AlertDialog.Builder(context)
                .setMessage(context.getResources().getString(R.string.gowatch_setting_watchface_apply_filed))
                .setPositiveButton(context.getResources().getString(R.string.smartband_setting_wallpaper_dialog_filed_again),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Retry repeats the apply button's logic: send at once when
                                // connected, otherwise show the connect dialog and start a new
                                // 20-second timeout.
                                Resources res = getResources();
                                if (BleStateManager.getInstance().getBleState() == 12) {
                                    if (displayMode == 2) {
                                        sendWallpaper(1);
                                        if (progressDialog == null) {
                                            progressDialog = LoadingDialog2.showProgress(HistoryWatchFaceActivity.this);
                                            progressDialog.setMessage(res.getString(R.string.smartband_setting_wallpaper_apply_to_watch));
                                            progressDialog.setMaxProgress(100);
                                        }
                                        progressDialog.show();

                                    }else {
                                        sendWallpaper(2);
                                    }
                                } else {
                                    connectDialog.show();

                                    timer = new Timer(true);

                                    TimerTask task = new TimerTask() {
                                        @Override
                                        public void run() {
                                            handler.sendEmptyMessage(1);
                                        }
                                    };

                                    timer.schedule(task, 20 * 1000);
                                }
                            }
                        })
                .setNegativeButton(context.getResources().getString(R.string.smartband_setting_wallpaper_dialog_filed_cancle),
                        new DialogInterface.OnClickListener() {
                            // Nothing else is needed here; the dialog closes itself when a button
                            // is pressed.
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).create();
    }

    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1 is the connect timeout posted by a TimerTask: it swaps the waiting dialog
            // for the failure dialog.
            switch (msg.what) {
                case 1:
                    connectDialog.dismiss();
                    failedDialog.show();
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };

    private BroadcastReceiver wallpaperReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.log("HistoryWatchFaceActivity", "BroadcastReceiver:" + intent);

            if ("action.wearable.smartband2.wallpaper.Progress".equals(action)) {
                int progress = intent.getIntExtra("extra.wearable.smartband2.wallpaper.command", 0);
                if (progressDialog != null) progressDialog.setProgress(progress);
            } else if ("action.wearable.smartband2.wallpaper.SetSuccess".equals(action)) {
                // A user picture (subType -1) is recorded under its existing wallpaper number;
                // bundled faces are recorded with -1.
                if(subType == -1){
                    WallpaperManager.getInstance(HistoryWatchFaceActivity.this).addWatchFace(payloadBytes, currentWallpaperId);
                }else{
                    WallpaperManager.getInstance(HistoryWatchFaceActivity.this).addWatchFace(payloadBytes, -1);
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                WearableSettings settings = WearableSettings.getInstance(HistoryWatchFaceActivity.this);
                // The first payload byte, the protocol title, is stored as the current type, and
                // the whole record is stored encoded under that type.
                settings.setGoCurrentWatchfaceType(payloadBytes[0]);
                String encodedState = WallpaperResources.encodeWatchfaceState(payloadBytes);
                settings.setGoWatchfaceData(payloadBytes[0], encodedState);
                HistoryWatchFaceActivity.this.finish();
            } else if ("action.wearable.smartband2.wallpaper.setFiled".equals(action)) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                failedDialog.show();
            } else if (BleStateManager.ACTION_BLE_CONNECT_STATUS.equals(action)) {
                int connectStatus = intent.getIntExtra("extra.connect.status", -1);
                // Status 1 aborts a transfer that is showing progress and offers a retry; it does
                // nothing when no transfer is running.
                if (connectStatus == 1) {
                    if(progressDialog!= null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                        failedDialog.show();
                    }
                }else if (connectStatus == 12) {
                    // Dismissing here also cancels the timeout through the dismiss listener set in
                    // setupViews.
                    connectDialog.dismiss();

                }
            }
        }
    };

    private void sendWallpaper(int type) {
        byte title;
        byte style;
        byte display;
        byte setting;
        byte hometimeSeleected;
        byte hometimeFlag;
        byte reserved1 = 0x0;
        byte reserved2 = 0x0;
        int timeFlag = 1;

        // The home time byte is 2 for a user picture, 0 for four color cases (style 1 or 2 or 4
        // with subType 0, style 3 with subType 9), and 1 otherwise; e.g. resourceIndex 3,
        // displayMode 1, subType 9 gives 0.
        if (subType == -1) {
            timeFlag = 2;
        } else {
            if (resourceIndex == 1 && displayMode == 1) {
                if(subType == 0){
                    timeFlag = 0;
                }
            } else if (resourceIndex == 2
                    && displayMode == 1 && subType == 0) {
                timeFlag = 0;
            } else if (resourceIndex == 3
                    && displayMode == 1 && subType == 9) {
                timeFlag = 0;
            } else if (resourceIndex == 4
                    && displayMode == 1 && subType == 0) {
                timeFlag = 0;
            }
        }

        title = (byte) protocolCodes[resourceIndex];
        style = (byte) styleIndex;
        display = (byte) displayMode;
        // A subType of -1 narrows to the byte 0xFF.
        setting = (byte) subType;
        hometimeSeleected = (byte) timeFlag;
        hometimeFlag = (byte) homeTimeFlag;
        // Rebuilt on every send, so the success handler always records the latest attempt.
        payloadBytes = new byte[6];
        payloadBytes[0] = title;
        payloadBytes[1] = style;
        payloadBytes[2] = display;
        payloadBytes[3] = setting;
        payloadBytes[4] = hometimeSeleected;
        payloadBytes[5] = hometimeFlag;

        // 12-byte header: six setting bytes, two reserved bytes, then the color or the data length
        ByteBuffer bb_header = ByteBuffer.allocate(12);
        bb_header.put(title);
        bb_header.put(style);
        bb_header.put(display);
        bb_header.put(setting);
        bb_header.put(hometimeSeleected);
        bb_header.put(hometimeFlag);
        bb_header.put(reserved1);
        bb_header.put(reserved2);
        // Eight bytes are already written, so only four remain; ByteBuffer.put throws
        // BufferOverflowException if the color bytes or the length bytes are longer than that.
        if (type == 2) {
            bb_header.put(colorData);
            WallpaperManager.getInstance(this).sendWatchFace(bb_header.array(), type);
        } else if (type == 1) {
            // For picture sends the last header bytes hold the data length, and the picture bytes
            // travel separately as the second argument.
            int byteLength = previewData.length;
            byte[] length = WallpaperManager.longToBytes((long) byteLength);
            bb_header.put(length);
            WallpaperManager.getInstance(this).sendWallpaperData(bb_header.array(), previewData);
        }

    }

}
