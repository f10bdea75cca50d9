/*
 * Lets the user build one watch face from a needle style and one of three backgrounds: a stock
 * wallpaper, a solid color, or a picture returned by a second screen. It shows a live preview and
 * sends the result to the device through WallpaperManager. onCreate decodes the saved state for
 * the face, builds three horizontal item rows, and posts message 1 to mainHandler, which
 * highlights the current selections and redraws the preview. Item clicks change the selected
 * positions and post messages 1, 3 or 4. The preview step also fills wallpaperData or colorData,
 * which sendApplyData appends after a 12-byte header. statusReceiver turns progress, success,
 * failure and connection broadcasts into dialog changes, and on success it stores the applied
 * state and finishes.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.ui.view.LoadingDialog2;
import com.obdarel.wearable.smartband2.util.BroadcastActions;
import com.obdarel.wearable.smartband2.util.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Lets the user pick needles plus a wallpaper, color or custom picture for one watch face, shows a
 * preview, and sends the choice through WallpaperManager. The result comes back as broadcasts
 * handled by statusReceiver.
 */
public class WatchFaceApplyActivityNew extends Activity {

    /**
     * Written as the wallpaper-type byte (applyData[2]) and compared with the type decoded from
     * saved settings in onCreate, where a saved TYPE_NEEDLE value is handled the same way as
     * TYPE_COLOR.
     */
    public static int TYPE_NEEDLE = 0;
    public static int TYPE_COLOR = 1;
    public static int TYPE_WALLPAPER = 2;

    /**
     * Written as the state byte (applyData[4]): STATE_SELECTED for an ordinary stock choice,
     * STATE_DEFAULT for the specific face/color pairs listed in sendApplyData, and STATE_EXTRA
     * when a custom picture is applied.
     */
    public static int STATE_DEFAULT = 0;
    public static int STATE_SELECTED = 1;
    public static int STATE_EXTRA = 2;

    /**
     * Pixel width of one row item (95 dp), used as the scroll step by scrollToSelected and the
     * snap tasks; with density 2.0 it is 190.
     */
    private static int viewPixelWidth;
    /**
     * Screen width in dp minus 32 dp, the width left for items; it only feeds the maxViewLength
     * calculation.
     */
    private static int displayDipWidth;
    /**
     * How many 95 dp items fit across the row, rounded up when more than 2 dp of a further item
     * would show; every scroll target is computed from it.
     */
    private static int maxViewLength;

    // view
    private ScrollView scrollView;
    private ImageButton backButton;
    private ImageButton applyButton;
    private ImageView dividerImage, homeTimeImage;
    private TextView needleTitle, watchFaceTypeText, faceTip;
    private WatchFaceHorizontalScrollView needleScrollView, wallpaperScrollView, colorScrollView;
    private LinearLayout needleLayout, wallpaperLayout, colorLayout;

    private RelativeLayout showHomeTimeLayout;
    private Switch showHomeTimeSwitch;

    //dialog
    private AlertDialog failDialog;
    private AlertDialog connectingDialog;
    private LoadingDialog2 loadingDialog;
    private Timer timeoutTimer;
    private Button moreButton;

    /**
     * The item currently highlighted in each row, first recorded by addItemView for the initially
     * selected position, so updateSelection can clear its overlays before highlighting the new
     * one.
     */
    private View selectedNeedleView;
    private View selectedWallpaperView;
    private View selectedColorView;

    private LayoutInflater inflater;
    /**
     * Bytes of the chosen stock or custom wallpaper, filled as a side effect of
     * getWallpaperDrawable or getCustomDrawable during the preview step; sendApplyData(1) sends
     * them and their length.
     */
    byte[] wallpaperData;
    /**
     * Color bytes filled by getColorDrawable during the preview step and appended to the header by
     * sendApplyData(2).
     */
    byte[] colorData;
    /**
     * Set by buildItemList to false when the face has only one needle; message 1 then hides the
     * needle row and its title.
     */
    private boolean needleVisible = true;
    private int needleCount, wallpaperCount, colorCount;
    private ResourceBitmapLoader imageLoader;
    /**
     * Last horizontal offsets read by the snap tasks; each task reads and uses only its own row's
     * value.
     */
    private int needleScrollX, wallpaperScrollX, colorScrollX;
    /**
     * Selection model: -1 means nothing chosen in that row, and the wallpaper and color positions
     * are never both set at once by a click; both at -1 means the custom picture is in use.
     */
    private int selectedNeedlePosition = 0;
    private int selectedWallpaperPosition = -1;
    private int selectedColorPosition = -1;
    /**
     * Picture chosen on the more-wallpaper screen or reloaded from the temp path; used for the
     * preview, then saved to disk on success.
     */
    private Bitmap customBitmap = null;
    /**
     * Index of the face being edited, from the launch Intent; it selects an entry in
     * watchFaceIdMap and in every WallpaperResources table.
     */
    private int watchFaceType = -1;
    /**
     * Translates the face index into the id that keys the stored settings and is sent as the first
     * data byte, so index 3 is stored and sent as 7.
     */
    private int[] watchFaceIdMap = {0, 3, 1, 7, 2, 4};
    /**
     * The six selection bytes built by the last sendApplyData call; the success branch of
     * statusReceiver reads them, so they must be set before a success broadcast arrives.
     */
    private byte[] applyData = null;

    /**
     * Scroll snap tasks are posted here with a 200 ms delay after the matching touch-up message
     * reaches mainHandler.
     */
    private Handler scrollHandler = new Handler();
    private Handler idleHandler = new Handler();
    private NeedleScrollTask needleScrollTask = new NeedleScrollTask();
    private WallpaperScrollTask wallpaperScrollTask = new WallpaperScrollTask();
    private ColorScrollTask colorScrollTask = new ColorScrollTask();

    /**
     * Registered in onCreate and unregistered in onDestroy; all dialog changes driven by the
     * transfer result and by the connection state happen in this receiver.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("WatchFaceApplyActivityNew", "BroadcastReceiver:" + intent);
            // The integer extra is passed straight to the progress dialog, whose maximum is set to
            // 100 when it is created.
            if ("action.wearable.smartband2.wallpaper.Progress".equals(action)) {
                int curPosition = intent.getIntExtra("extra.wearable.smartband2.wallpaper.command", 0);
                if (loadingDialog != null) {
                    loadingDialog.setProgress(curPosition);
                }
            } else if ("action.wearable.smartband2.wallpaper.SetSuccess".equals(action)) {
                // Both positions at -1 means a custom picture was applied. The bitmap is saved to
                // the temp path for this face, and the path's last two characters are parsed as a
                // decimal number; a path ending in "07" gives 7, which addWatchFace receives
                // alongside applyData.
                if (selectedWallpaperPosition == -1 && selectedColorPosition == -1) {

                    String picDir = WallpaperManager
                            .createTempPath(watchFaceType, WatchFaceApplyActivityNew.this);
                    try {
                        WallpaperManager.saveBitmap(picDir, customBitmap);
                    final String dirSuffix = picDir.substring(picDir.length() - 2);
                    final int number = Integer.valueOf(dirSuffix);
                    Log.d("WatchFaceApplyActivityNew", "number = " + number);
                    WallpaperManager.getInstance(WatchFaceApplyActivityNew.this)
                            .addWatchFace(applyData, number);
                    } catch (IOException e) {
                        Log.e("WatchFaceApplyActivityNew", "saving custom wallpaper failed", e);
                    }
                } else {
                    // Stock wallpaper or color choices store no picture, so -1 is passed in place
                    // of a picture number.
                    WallpaperManager.getInstance(WatchFaceApplyActivityNew.this)
                            .addWatchFace(applyData, -1);
                }
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                // Stores the applied face id and the encoded six bytes under that id; onCreate
                // reads the same key through watchFaceIdMap, so reopening this face restores this
                // selection.
                final WearableSettings pf = WearableSettings.getInstance(WatchFaceApplyActivityNew.this);
                pf.setGoCurrentWatchfaceType(applyData[0]);
                final String data = WallpaperResources.encodeWatchfaceState(applyData);
                pf.setGoWatchfaceData(applyData[0], data);
                finish();
            } else if ("action.wearable.smartband2.wallpaper.setFiled".equals(action)) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }

                failDialog.show();

            } else if (BleStateManager.ACTION_BLE_CONNECT_STATUS.equals(action)) {
                // For state 1, the failure dialog is shown only when a transfer's progress dialog
                // is open; for state 12, the connecting dialog is dismissed, and its dismiss
                // listener cancels the 20-second timeout.
                int status = intent.getIntExtra("extra.connect.status", -1);
                if (status == 1) {
                    if ((loadingDialog != null) && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                        failDialog.show();
                    }
                } else if (status == 12) {
                    connectingDialog.dismiss();
                }
            }
        }

    };

    /**
     * pendingRefresh makes the first message 1 refresh all three rows; the Changed flags select
     * which row case 4 refreshes; the SelectionPending flags ask for a scroll to the clicked item
     * once.
     */
    private boolean pendingRefresh = false;
    private boolean wallpaperChanged = false;
    private boolean colorChanged = false;
    private boolean needleSelectionPending = false;
    private boolean wallpaperSelectionPending = false;
    private boolean colorSelectionPending = false;

    /**
     * Message map: 1 needle refresh, 3 wallpaper click, 4 color click, 2 preview redraw, 5 connect
     * timeout, 7 to 9 row snapping. Cases 1, 3 and 4 fall through so that each refresh ends with a
     * preview redraw.
     */
    Handler mainHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            int type = 0;
            Drawable wallpaper;
            switch (msg.what) {
                // Moves the needle highlight to selectedNeedlePosition; this needs
                // selectedNeedleView to have been set by addItemView for the initial position.
                case 1:
                    updateSelection(0);
                    if (needleSelectionPending) {
                        needleSelectionPending = false;
                        scrollToSelected(selectedNeedlePosition, needleCount, needleScrollView);
                    }
                    if (!needleVisible) {
                        needleScrollView.setVisibility(View.GONE);
                        needleTitle.setVisibility(View.GONE);
                    } else {
                        needleScrollView.setVisibility(View.VISIBLE);
                        needleTitle.setVisibility(View.VISIBLE);
                    }

                    // After a needle click, pendingRefresh is false, so only the preview redraw is
                    // queued as message 2. During the onCreate refresh it is true, and control
                    // continues through the wallpaper and color cases.
                    if (!pendingRefresh) {
                        mainHandler.sendEmptyMessage(2);
                        break;
                    }
                    // on the first refresh, fall through and refresh the other lists as well

                case 3:
                    // wallpaper select

                    wallpaperChanged = true;
                // Message 3 (wallpaper changed, which also sets wallpaperChanged) and message 4
                // (color changed) arrive here. wallpaperChanged is the flag for refreshing the
                // wallpaper row, and colorChanged is set only when entering at case 4.
                case 4:
                    // color select

                    colorChanged = !wallpaperChanged;

                    // updateSelection(1) and updateSelection(2) run the same branch, which clears
                    // both old highlights and marks whichever of the wallpaper or color position
                    // is not -1. Message 3 enters through wallpaperChanged and message 4 through
                    // colorChanged.
                    if (wallpaperChanged || pendingRefresh) {
                        updateSelection(1);
                        if (wallpaperSelectionPending) {
                            wallpaperSelectionPending = false;
                            scrollToSelected(selectedWallpaperPosition, wallpaperCount,
                                    wallpaperScrollView);
                        }

                    }
                    if (colorChanged || pendingRefresh) {
                        updateSelection(2);
                        if (colorSelectionPending) {
                            colorSelectionPending = false;
                            scrollToSelected(selectedColorPosition, colorCount, colorScrollView);
                        }
                    }
                    // Resetting all three flags makes later messages 3 and 4 behave alike no
                    // matter which message came before.
                    wallpaperChanged = false;
                    pendingRefresh = false;
                    colorChanged = false;
                    // fall through to update the preview

                case 2:
                    // Picks the preview background: wallpaper position 2 with color -1 shows
                    // wallpaper 2 (type 0); wallpaper -1 with color 5 shows color 5 (type 1); both
                    // -1 shows the custom bitmap (type 2). These calls also fill the byte fields
                    // that sendApplyData sends.
                    Drawable needle = getNeedleDrawable(selectedNeedlePosition);
                    if (selectedWallpaperPosition > -1 && selectedColorPosition == -1) {
                        wallpaper = getWallpaperDrawable(selectedWallpaperPosition);
                    } else if (selectedWallpaperPosition == -1 && selectedColorPosition > -1) {
                        wallpaper = getColorDrawable(selectedColorPosition);
                        type = 1;
                    } else {
                        if (customBitmap != null) {
                            wallpaper = getCustomDrawable(customBitmap);
                            type = 2;
                        } else {
                            // Used when both positions are -1 but no custom bitmap exists; it
                            // shows the first stock wallpaper and loads its bytes, while the
                            // selected positions are left unchanged.
                            wallpaper = getWallpaperDrawable(0);
                        }
                    }
                    updatePreview(needle, wallpaper, type);
                    break;

                // Posted by the 20-second timer from its own thread, so the dialogs are changed on
                // the handler's thread.
                case 5:
                    connectingDialog.dismiss();
                    failDialog.show();
                    break;
                // Each touch-up reaches here 300 ms later, and the snap task then runs after
                // another 200 ms, giving the fling time to settle.
                case 7:
                    // needle
                    scrollHandler.postDelayed(needleScrollTask, 200);
                    break;
                case 8:
                    // wallpaper
                    scrollHandler.postDelayed(wallpaperScrollTask, 200);
                    break;
                case 9:
                    // color
                    scrollHandler.postDelayed(colorScrollTask, 200);
                    break;

                default:
                    break;
            }
            super.handleMessage(msg);
        }

    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Example: at density 2.0, 95 dp gives 190 px. On a 1080 px screen at density 3.0, the
        // width is 360 dp minus 32, which is 328 dp.
        viewPixelWidth = dpToPx(95);
        Logger.debug("WatchFaceApplyActivityNew", "viewPiexValue = " + viewPixelWidth);
        displayDipWidth = pxToDp(getResources().getDisplayMetrics().widthPixels) - 32;
        Logger.debug("WatchFaceApplyActivityNew", "displayDipValue = " + displayDipWidth);
        // Continuing the example: 328 / 95 = 3, and 328 - 285 = 43 dp is left over; that is more
        // than 2, so maxViewLength becomes 4.
        maxViewLength = displayDipWidth / 95;
        if (displayDipWidth - maxViewLength * 95 > 2) {
            maxViewLength += 1;
            Logger.info("WatchFaceApplyActivityNew", "MAX_VIEW_LENGTH = " + maxViewLength);
        }
        // The launch Intent must carry extras, because getExtras is dereferenced directly; a
        // missing "watchfaceType" key reads as 0.
        final Bundle extras = getIntent().getExtras();
        // watchFaceType indexes watchFaceIdMap and the WallpaperResources tables, so it must be
        // within watchFaceIdMap's six entries.
        watchFaceType = extras.getInt("watchfaceType");

        setContentView(R.layout.activity_wallpaper5_new);

        final WearableSettings pfs = WearableSettings.getInstance(this);
        // Settings are keyed by the mapped id rather than the index, matching what the success
        // branch of statusReceiver stores from applyData[0].
        final String data = pfs.getGoWatchfaceData(watchFaceIdMap[watchFaceType]);
        Log.i("WatchFaceApplyActivityNew", "watchFaceData:" + data);
        selectedNeedlePosition = WallpaperResources.decodeWatchfaceNeedle(data);
        int isShowHomeTime = WallpaperResources.decodeHomeTimeState(data);
        // Copies the stored home-time flag into settings before any selection changes, because
        // sendApplyData reads the flag from settings and not from the switch.
        pfs.setHomeTimeSwitcher(isShowHomeTime == 1);
        int wallType = WallpaperResources.decodeWallpaperType(data);
        // Turns the saved wallpaper type into the selection model: a wallpaper index, a color
        // index, or -1/-1 for a custom picture.
        if (wallType == TYPE_WALLPAPER) {
            selectedWallpaperPosition = WallpaperResources.decodeWallpaperIndex(data);
            selectedColorPosition = -1;
            // A saved wallpaper index of -1 means a custom picture was applied earlier; it is
            // reloaded from this face's temp path.
            if (selectedWallpaperPosition == -1) {
                final String picPath = WallpaperManager.getTempPath(watchFaceType, this);
                customBitmap = WallpaperResources.loadExternalWallpaper(picPath);

                // If the picture cannot be loaded, the first stock wallpaper is selected instead,
                // so the preview and apply paths always have a source.
                if (customBitmap == null) {
                    selectedWallpaperPosition = 0;
                    selectedColorPosition = -1;
                }
            }
        } else if (wallType == TYPE_COLOR) {
            selectedWallpaperPosition = -1;
            selectedColorPosition = WallpaperResources.decodeWallpaperIndex(data);
        } else if (wallType == TYPE_NEEDLE) {
            selectedWallpaperPosition = -1;
            selectedColorPosition = WallpaperResources.decodeWallpaperIndex(data);
        }
        Log.i("WatchFaceApplyActivityNew",
                "wallType:" + wallType + "mWallpaperSelectedPosition:"
                        + selectedWallpaperPosition + "mColorSelectedPosition:"
                        + selectedColorPosition);

        scrollView = (ScrollView) findViewById(R.id.scroll_view);

        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // initViews must run before the next lines, because it finds the switch and home-time
        // image they use and creates the dialogs the receiver relies on.
        initViews();

        // The switch listener is already attached, so a change of state here also writes the same
        // flag back to settings.
        showHomeTimeSwitch.setChecked(isShowHomeTime == 1);
        homeTimeImage.setVisibility(showHomeTimeSwitch.isChecked() ? View.VISIBLE : View.GONE);
        imageLoader = new ResourceBitmapLoader(this);

        // Only the Progress, SetSuccess, setFiled and connection actions have branches in
        // statusReceiver; other actions in the filter reach onReceive and are only logged.
        IntentFilter filter = new IntentFilter("action.wearable.smartband2.wallpaper.Progress");
        filter.addAction("action.wearable.smartband2.wallpaper.SetSuccess");
        filter.addAction("action.wearable.smartband2.wallpaper.setFiled");
        filter.addAction("action.wearable.smartband2.wallpaperColor.SetSuccess");
        filter.addAction("action.wearable.smartband2.wallpaperColor.setFiled");
        filter.addAction(BleStateManager.ACTION_BLE_CONNECT_STATUS);
        registerReceiver(statusReceiver, filter);

        // Must be set before message 1 is handled so that the first refresh also highlights the
        // wallpaper and color rows.
        pendingRefresh = true;

        needleScrollView = (WatchFaceHorizontalScrollView) findViewById(R.id.scrollViewNeedle);
        wallpaperScrollView = (WatchFaceHorizontalScrollView) findViewById(R.id.scrollViewWatchWallpaper);
        colorScrollView = (WatchFaceHorizontalScrollView) findViewById(R.id.scrollViewWatchColor);

        // Returning false leaves scrolling to the scroll view; only the finger lift is watched, to
        // start a delayed snap to the item grid.
        needleScrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Logger.debug("WatchFaceApplyActivityNew", "mNeedleHoriScrollView MotionEvent.ACTION_UP");
                    mainHandler.sendEmptyMessageDelayed(7, 300);
                }
                return false;
            }
        });

        wallpaperScrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Logger.debug("WatchFaceApplyActivityNew",
                            "mWallpaperHoriScrollView MotionEvent.ACTION_UP");
                    mainHandler.sendEmptyMessageDelayed(8, 300);
                }
                return false;
            }
        });
        colorScrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    Logger.debug("WatchFaceApplyActivityNew",
                            "mColorHoriScrollView MotionEvent.ACTION_UP");
                    mainHandler.sendEmptyMessageDelayed(9, 300);
                }
                return false;
            }
        });

        // The rows are built after the scroll views and imageLoader exist; addItemView records the
        // initially selected view in each row, which updateSelection later clears.
        setupNeedleList();

        // init the list
        setupWallpaperList();
        setupColorList();
        // Queued rather than run directly, so the first highlight and preview pass happens after
        // onCreate returns.
        mainHandler.sendEmptyMessage(1);
        mainHandler.sendEmptyMessage(6);
    }

    @Override
    protected void onResume() {
        super.onResume();
        WearableApplication.onActivityResumed(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 comes from the more button. A returned bitmap switches to custom-picture
        // mode, scrolls to the top so the preview is visible, and redraws through message 3.
        if (data != null) {
            Bundle extras = data.getExtras();
            if (1 == requestCode && extras != null) {
                customBitmap = (Bitmap) data.getParcelableExtra("data");
                if (customBitmap != null) {
                    selectedWallpaperPosition = -1;
                    selectedColorPosition = -1;
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                    mainHandler.sendEmptyMessage(3);
                } else {
                    // Without a bitmap, the first stock wallpaper is selected, but no message is
                    // posted, so the highlight and preview stay as they were until the next
                    // refresh.
                    selectedWallpaperPosition = 0;
                    selectedColorPosition = -1;
                }

            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases cached thumbnails, stops the status broadcasts, and cancels a pending timeout
        // so message 5 is not posted after the activity has gone.
        if (imageLoader != null) {
            imageLoader.clearCache();
        }
        unregisterReceiver(statusReceiver);
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    private void initViews() {
        failDialog = createFailDialog(this);
        connectingDialog = createConnectingDialog(this);
        // Dismissing the connecting dialog, whether by state 12 in the receiver, by message 5 or
        // by the user, cancels the timeout so it cannot fire later.
        connectingDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {

                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }
            }
        });
        applyButton = (ImageButton) findViewById(R.id.apply_button);
        applyButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Resources res = getResources();
                // With any BLE state other than 12, nothing is sent: the connecting dialog opens
                // and a daemon timer posts message 5 after 20 seconds unless the dialog is
                // dismissed first.
                final int connectedStatus = BleStateManager.getInstance().getBleState();
                if (connectedStatus != 12) {
                    connectingDialog.show();
                    timeoutTimer = new Timer(true);
                    TimerTask task = new TimerTask() {

                        @Override
                        public void run() {
                            mainHandler.sendEmptyMessage(5);

                        }
                    };
                    timeoutTimer.schedule(task, 20000);
                } else {
                    // Broadcast only from the apply button; a retry from the failure dialog sends
                    // the data again without this broadcast.
                    Intent intent = new Intent(BroadcastActions.ACHIEVEMENT_CHANGE_WATCH_FACE_ACTION);
                    sendBroadcast(intent);

                    // With no color selected, wallpaper bytes are sent (stock or custom) and a 0
                    // to 100 progress dialog is shown; a color is sent without a progress dialog.
                    // The loading dialog is created once and reused until a result clears it.
                    if (selectedColorPosition == -1) {
                        sendApplyData(1);

                        if (loadingDialog == null) {
                            loadingDialog = LoadingDialog2.showProgress(WatchFaceApplyActivityNew.this);
                            loadingDialog.setMessage(res
                                    .getString(R.string.smartband_setting_wallpaper_apply_to_watch));
                            loadingDialog.setMaxProgress(100);
                        }
                        loadingDialog.show();
                    } else {
                        sendApplyData(2);

                    }
                }

            }
        });

        needleTitle = (TextView) findViewById(R.id.needle_title);
        faceTip = (TextView) findViewById(R.id.face_tip);
        dividerImage = (ImageView) findViewById(R.id.dividline);
        watchFaceTypeText = (TextView) findViewById(R.id.watchface_type_text);
        homeTimeImage = (ImageView) findViewById(R.id.hometime_image);
        showHomeTimeLayout = (RelativeLayout) findViewById(R.id.showhometime_layout);
        showHomeTimeSwitch = (Switch) findViewById(R.id.showhometime_switch);
        // The flag goes to settings immediately, so it is part of the next sendApplyData even if
        // the user never changes the selection.
        showHomeTimeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {

                final WearableSettings pf = WearableSettings.getInstance(WatchFaceApplyActivityNew.this);
                pf.setHomeTimeSwitcher(isChecked);
                homeTimeImage.setVisibility(isChecked ? View.VISIBLE : View.GONE);

            }
        });
        // The home-time row, its preview overlay and the divider appear only for face index 3.
        if (watchFaceType != 3) {
            homeTimeImage.setVisibility(View.GONE);
            showHomeTimeLayout.setVisibility(View.GONE);
            dividerImage.setVisibility(View.GONE);
        } else {
            homeTimeImage.setVisibility(View.VISIBLE);
            showHomeTimeLayout.setVisibility(View.VISIBLE);
            dividerImage.setVisibility(View.VISIBLE);
        }

        // Request code 1 must match the check in onActivityResult for the returned picture to be
        // used.
        moreButton = (Button) findViewById(R.id.more_button);
        moreButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                Intent intet = new Intent(WatchFaceApplyActivityNew.this,
                        MoreWallpaperActivity.class);
                startActivityForResult(intet, 1);
            }
        });

        // The same string resource is used for the tip and for the title.
        final int watchFaceName = WallpaperResources.styleNameIds[watchFaceType];
        faceTip.setText(getResources().getString(watchFaceName));
        watchFaceTypeText.setText(getResources().getString(watchFaceName));
    }


    /**
     * Both background views receive the drawable, and type decides which one is shown: 0 shows the
     * stock-wallpaper view, 1 or 2 (color or custom) shows the other view, and any other value
     * hides both.
     */
    private void updatePreview(Drawable needle, Drawable wallpaper, int type) {

        final ImageView paper = (ImageView) findViewById(R.id.paper_image);
        final ImageView needleImage = (ImageView) findViewById(R.id.needle_image);
        final ImageView otherPaper = (ImageView) findViewById(R.id.paper_other_image);
        otherPaper.setImageDrawable(wallpaper);
        paper.setImageDrawable(wallpaper);
        needleImage.setImageDrawable(needle);
        // The home-time overlay is reset on every redraw; its visibility is controlled only by the
        // switch and the face index.
        homeTimeImage.setImageDrawable(getResources().getDrawable(R.drawable.bg_hometime));

        if (type == 0) {
            paper.setVisibility(View.VISIBLE);
            otherPaper.setVisibility(View.GONE);
        } else if (1 == type || 2 == type) {
            paper.setVisibility(View.GONE);
            otherPaper.setVisibility(View.VISIBLE);
        } else {
            paper.setVisibility(View.GONE);
            otherPaper.setVisibility(View.GONE);
        }

    }

    /**
     * Each item is a FrameLayout whose children are mask (0), frame (1), picture (2) and highlight
     * (3), matching the layout used by addItemView. Type 0 moves the needle highlight, and types 1
     * and 2 share one branch for wallpaper and color.
     */
    private void updateSelection(int type) {
        if (type == 0) {
            // selectedNeedleView

            ((FrameLayout) selectedNeedleView).getChildAt(0).setVisibility(View.INVISIBLE);
            ((FrameLayout) selectedNeedleView).getChildAt(1).setVisibility(View.INVISIBLE);
            ((FrameLayout) selectedNeedleView).getChildAt(2).setSelected(false);
            ((FrameLayout) selectedNeedleView).getChildAt(3).setVisibility(View.GONE);

            // Row items are found by position in the scroll view's first child, so a position must
            // be below the item count or getChildAt returns null.
            final LinearLayout linear = (LinearLayout) needleScrollView.getChildAt(0);

            FrameLayout frameLayout = (FrameLayout) linear.getChildAt(selectedNeedlePosition);
            frameLayout.getChildAt(0).setVisibility(View.INVISIBLE);
            frameLayout.getChildAt(1).setVisibility(View.INVISIBLE);
            frameLayout.getChildAt(2).setSelected(true);
            frameLayout.getChildAt(3).setVisibility(View.GONE);
            selectedNeedleView = frameLayout;

        } else if (type == 1 || type == 2) {

            //wallpaper

            if (selectedWallpaperView != null) {
                ((FrameLayout) selectedWallpaperView).getChildAt(0).setVisibility(View.INVISIBLE);
                ((FrameLayout) selectedWallpaperView).getChildAt(1).setVisibility(View.INVISIBLE);
                ((FrameLayout) selectedWallpaperView).getChildAt(3).setVisibility(View.GONE);
            }

            // A negative wallpaper position only clears the old highlight, which is what happens
            // when a color or custom picture is chosen.
            if (selectedWallpaperPosition >= 0) {
                final LinearLayout linear = (LinearLayout) wallpaperScrollView.getChildAt(0);
                FrameLayout frameLayout = (FrameLayout) linear.getChildAt(selectedWallpaperPosition);

                ((ImageView) frameLayout.getChildAt(0)).setImageResource(R.drawable.bg_mask_sel2);
                frameLayout.getChildAt(0).setVisibility(View.VISIBLE);
                ((ImageView) frameLayout.getChildAt(1)).setImageResource(R.drawable.bg_watchface2);
                frameLayout.getChildAt(1).setVisibility(View.VISIBLE);
                frameLayout.getChildAt(3).setVisibility(View.GONE);
                selectedWallpaperView = frameLayout;

            }

            //color
            if (selectedColorView != null) {
                ((FrameLayout) selectedColorView).getChildAt(0).setVisibility(View.INVISIBLE);
                ((FrameLayout) selectedColorView).getChildAt(1).setVisibility(View.INVISIBLE);
                ((FrameLayout) selectedColorView).getChildAt(3).setVisibility(View.GONE);
            }

            // Same rule as for wallpapers: a color position of -1 leaves the color row with no
            // highlight.
            if (selectedColorPosition >= 0) {
                final LinearLayout linear = (LinearLayout) colorScrollView.getChildAt(0);
                FrameLayout curFrameLayout = (FrameLayout) linear.getChildAt(selectedColorPosition);

                ImageView img4 = (ImageView) curFrameLayout.getChildAt(0);
                img4.setImageResource(R.drawable.bg_mask_sel2);
                img4.setVisibility(View.VISIBLE);

                ImageView img5 = (ImageView) curFrameLayout.getChildAt(1);
                img5.setImageResource(R.drawable.bg_watchface2);
                img5.setVisibility(View.VISIBLE);
                curFrameLayout.getChildAt(3).setVisibility(View.GONE);
                selectedColorView = curFrameLayout;
            }
        }
    }

    /**
     * intPair.first is the item kind (0 needle, 1 wallpaper, 2 color) and intPair.second is its
     * resource or value. For example, a wallpaper pair (1, id) at the selected position gets the
     * selected mask and frame and becomes selectedWallpaperView.
     */
    private void addItemView(LinearLayout layout, IntPair intPair, final int curPosition,
                             final int selectedPosition, int type) {
        View scrollViewItem = inflater.inflate(R.layout.source_view_pager_layout_new, null);

        ImageView image = (ImageView) scrollViewItem.findViewById(R.id.paper_image);
        ImageView highlightImage = (ImageView) scrollViewItem
                .findViewById(R.id.wathface_highlight);
        ImageView maskImage = (ImageView) scrollViewItem.findViewById(R.id.bg_mask);
        ImageView watchFaceImage = (ImageView) scrollViewItem.findViewById(R.id.bg_watchface);
        // Needle thumbnails are plain resource ids set directly; wallpaper and color values go
        // through the cached loader together with their kind.
        if (intPair.first != 0) {
            imageLoader.display(image, intPair.second, intPair.first);
        } else {
            image.setImageResource(intPair.second);
        }
        // A selected needle is shown through the picture's selected state with the mask and frame
        // hidden, while selected wallpaper and color items show the mask and frame.
        if (curPosition == selectedPosition) {
            highlightImage.setVisibility(View.GONE);
            maskImage.setImageResource(R.drawable.bg_mask_sel2);
            maskImage.setVisibility(View.VISIBLE);
            watchFaceImage.setVisibility(View.VISIBLE);
            watchFaceImage.setImageResource(R.drawable.bg_watchface2);
            if (intPair.first == 0) {
                image.setSelected(true);
                maskImage.setVisibility(View.INVISIBLE);
                watchFaceImage.setVisibility(View.INVISIBLE);
                selectedNeedleView = scrollViewItem;
            } else if (intPair.first == 1) {
                selectedWallpaperView = scrollViewItem;
            } else if (intPair.first == 2) {
                selectedColorView = scrollViewItem;
            }
        } else {
            highlightImage.setVisibility(View.GONE);
            maskImage.setImageResource(R.drawable.bg_mask_unsel);
            maskImage.setVisibility(View.INVISIBLE);
            watchFaceImage.setVisibility(View.INVISIBLE);
            if (intPair.first == 0) {
                image.setSelected(false);
            }
        }

        // The tag carries the row type and index, so one listener shape serves all three rows and
        // reads the clicked position back at click time.
        final Bundle bodyArgs = new Bundle();
        bodyArgs.putInt("type", type);
        bodyArgs.putInt("curPosition", curPosition);
        scrollViewItem.setTag(bodyArgs);
        scrollViewItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                final Bundle taged = (Bundle) v.getTag();
                int mDataType = taged.getInt("type", -1);
                // A wallpaper click clears the color position and a color click clears the
                // wallpaper position, keeping only one background active. Messages are delayed 100
                // ms and set the pending flag so the row scrolls to the clicked item once.
                if (mDataType == 0) {
                    selectedNeedlePosition = taged.getInt("curPosition", -1);
                    Logger.info("WatchFaceApplyActivityNew", "Now mNeedleSelectedPosition = "
                            + selectedNeedlePosition);
                    needleSelectionPending = true;
                    mainHandler.sendEmptyMessageDelayed(1, 100);

                } else if (mDataType == 1) {

                    selectedWallpaperPosition = taged.getInt("curPosition", -1);
                    selectedColorPosition = -1;
                    Logger.info("WatchFaceApplyActivityNew", "Now mWallpaperSelectedPosition = "
                            + selectedWallpaperPosition);
                    wallpaperSelectionPending = true;
                    mainHandler.sendEmptyMessageDelayed(3, 100);

                } else if (mDataType == 2) {
                    selectedWallpaperPosition = -1;
                    selectedColorPosition = taged.getInt("curPosition", -1);
                    Logger.info("WatchFaceApplyActivityNew", "Now mColorSelectedPosition = "
                            + selectedColorPosition);
                    colorSelectionPending = true;
                    mainHandler.sendEmptyMessageDelayed(4, 100);
                }

            }
        });
        layout.addView(scrollViewItem);
    }

    /**
     * Rounds to the nearest pixel, half away from zero: 95 dp at density 1.5 is 142.5 + 0.5 = 143;
     * -3 dp at 1.5 is -4.5 - 0.5 = -5.
     */
    public int dpToPx(int dp) {
        return (int) ((dp >= 0 ? 1 : -1) * 0.5f + dp
                * getResources().getDisplayMetrics().density);
    }

    /**
     * Same rounding in the other direction: 1080 px at density 3.0 gives 360 + 0.5, which
     * truncates to 360.
     */
    public int pxToDp(int px) {
        return (int) ((px >= 0 ? 1 : -1) * 0.5f + px
                / getResources().getDisplayMetrics().density);
    }

    /**
     * With width 190, maxViewLength 4 and count 10: selected 3 scrolls to 380, so the item before
     * it stays at the left edge; selected 7 scrolls to 1140; selected 9 (the last) scrolls to
     * 1330. Position 0, -1, or a row shorter than maxViewLength does not scroll.
     */
    private void scrollToSelected(int selected, int count, WatchFaceHorizontalScrollView scrollView) {
        if (selected != -1) {
            if (count >= maxViewLength && selected > 0) {
                if (count - selected < maxViewLength) {
                    if (count - selected == 1) {
                        scrollView.smoothScrollTo(
                                viewPixelWidth
                                        * (count - maxViewLength + 1), 0);
                    } else {
                        scrollView.smoothScrollTo(
                                viewPixelWidth * (count - maxViewLength),
                                0);
                    }
                } else {
                    scrollView.smoothScrollTo(viewPixelWidth * (selected - 1),
                            0);
                }

            }

        }

    }

    /**
     * Uses the same target arithmetic as scrollToSelected but passes it to setPendingScroll with
     * the row kind (0, 1 or 2) instead of scrolling; the setup methods call it from onCreate.
     */
    private void smoothScrollToSelected(int selected, int count, WatchFaceHorizontalScrollView scrollView, int moveType) {
        if (selected != -1) {
            if (count >= maxViewLength && selected > 0) {
                if (count - selected < maxViewLength) {
                    if (count - selected == 1) {
                        scrollView.setPendingScroll(
                                viewPixelWidth
                                        * (count - maxViewLength + 1), moveType);

                    } else {
                        scrollView.setPendingScroll(
                                viewPixelWidth * (count - maxViewLength),
                                moveType);
                    }
                } else {
                    scrollView.setPendingScroll(viewPixelWidth * (selected - 1),
                            moveType);
                }

            }

        }

    }

    /**
     * A blank, unselected item with no click listener; the setup methods add one after the last
     * real item of each row.
     */
    private View createPlaceholderView() {
        View scrollViewItem = inflater.inflate(R.layout.source_view_pager_layout_new, null);

        ImageView image = (ImageView) scrollViewItem.findViewById(R.id.paper_image);
        ImageView highlightImage = (ImageView) scrollViewItem
                .findViewById(R.id.wathface_highlight);
        ImageView maskImage = (ImageView) scrollViewItem.findViewById(R.id.bg_mask);
        ImageView watchFaceImage = (ImageView) scrollViewItem.findViewById(R.id.bg_watchface);

        highlightImage.setVisibility(View.GONE);
        maskImage.setImageResource(R.drawable.bg_mask_unsel);
        maskImage.setVisibility(View.INVISIBLE);
        watchFaceImage.setVisibility(View.INVISIBLE);
        image.setSelected(false);

        return scrollViewItem;
    }

    // list item types: 0 needle, 1 wallpaper, 2 color
    private void setupNeedleList() {
        // Positions equal child indexes because items are added in list order before the
        // placeholder.
        needleLayout = (LinearLayout) findViewById(R.id.linearLayout_Needle);
        final List<IntPair> list = buildItemList(0);
        // The count excludes the trailing placeholder; the scroll and snap arithmetic relies on
        // this.
        needleCount = list.size();
        for (int i = 0; i < list.size(); i++) {
            addItemView(needleLayout, list.get(i), i, selectedNeedlePosition, 0);
        }
        needleLayout.addView(createPlaceholderView());
        Logger.info("WatchFaceApplyActivityNew", "getGeneralNeedleSourcelistviews 1 ----> ");

        // Brings the initially selected needle into view using the rule worked through in
        // scrollToSelected.
        smoothScrollToSelected(selectedNeedlePosition, needleCount, needleScrollView,
                0);
    }

    /**
     * Selected position -1 (color or custom mode) leaves every item unhighlighted and skips the
     * initial scroll.
     */
    private void setupWallpaperList() {
        wallpaperLayout = (LinearLayout) findViewById(R.id.linearLayout_WatchWallpaper);
        List<IntPair> list = buildItemList(1);
        wallpaperCount = list.size();
        for (int i = 0; i < list.size(); i++) {
            addItemView(wallpaperLayout, list.get(i), i, selectedWallpaperPosition, 1);
        }
        wallpaperLayout.addView(createPlaceholderView());
        Logger.info("WatchFaceApplyActivityNew", "getGeneralNeedleSourcelistviews 2 ----> ");

        smoothScrollToSelected(selectedWallpaperPosition, wallpaperCount, wallpaperScrollView,
                1);
    }

    private void setupColorList() {

        colorLayout = (LinearLayout) findViewById(R.id.linearLayout_WatchColor);
        List<IntPair> list = buildItemList(2);
        colorCount = list.size();
        for (int i = 0; i < list.size(); i++) {
            addItemView(colorLayout, list.get(i), i, selectedColorPosition, 2);
        }
        colorLayout.addView(createPlaceholderView());
        Logger.info("WatchFaceApplyActivityNew", "getGeneralNeedleSourcelistviews 3 ----> ");
        smoothScrollToSelected(selectedColorPosition, colorCount, colorScrollView, 2);
    }


    /**
     * Builds (kind, value) pairs in source order, so list index, child index and the position
     * later sent to the device all match.
     */
    private List<IntPair> buildItemList(final int type) {
        final List<IntPair> items = new ArrayList<IntPair>();
        if (type == 0) {
            final int[] res = WallpaperResources.smallNeedlesByType[watchFaceType];
            // A face with a single needle has nothing to choose, so message 1 hides that row.
            needleVisible = res.length == 1 ? false : true;
            for (int i = 0; i < res.length; i++) {
                IntPair intPair = new IntPair();
                intPair.second = res[i];
                intPair.first = 0;
                items.add(intPair);
            }

        } else if (type == 1) {
            // Wallpaper thumbnails come from an integer array resource per face, and the same
            // array is read again by getWallpaperDrawable to load the full wallpaper bytes.
            final int[] intPictures = getResources().getIntArray(WallpaperResources.wallpaperArrayIds[watchFaceType]);
            for (int i = 0; i < intPictures.length; i++) {
                IntPair intPair = new IntPair();
                intPair.second = intPictures[i];
                intPair.first = 1;
                items.add(intPair);
            }
        } else if (type == 2) {
            final int[] intColor = WallpaperResources.wallpaperColorsByType[watchFaceType];
            for (int i = 0; i < intColor.length; i++) {
                IntPair intPair = new IntPair();
                intPair.second = intColor[i];
                intPair.first = 2;
                items.add(intPair);
            }
        }
        return items;
    }

    /**
     * Uses the large needle table, so it must have at least as many entries per face as the small
     * thumbnail table.
     */
    private Drawable getNeedleDrawable(int position) {
        final int id = WallpaperResources.bigNeedlesByType[watchFaceType][position];
        return getResources().getDrawable(id);
    }

    /**
     * Besides returning the preview, this replaces wallpaperData with the bytes for the same
     * position; sendApplyData(1) then sends whatever the last preview loaded.
     */
    private Drawable getWallpaperDrawable(int position) {
        final int resId = WallpaperResources.wallpaperBigByType[watchFaceType][position];
        final Drawable drawable = getResources().getDrawable(resId);
        final int[] intPic = getResources().getIntArray(WallpaperResources.wallpaperArrayIds[watchFaceType]);
        wallpaperData = WallpaperManager.loadWallpaperBytes(getResources(), intPic[position]);
        return drawable;
    }

    /**
     * The color resource is resolved twice: once into colorData for sending and once into a
     * generated bitmap for the preview.
     */
    private Drawable getColorDrawable(int position) {
        final int intColor = WallpaperResources.wallpaperColorsByType[watchFaceType][position];
        colorData = WallpaperManager.intToBytes(getResources().getColor(intColor));
        final Bitmap bitmap = WallpaperResources.createColorBitmap(getResources().getColor(intColor), false);
        return new BitmapDrawable(getResources(), bitmap);
    }

    /**
     * Compresses the custom bitmap into wallpaperData during the preview, so the apply button
     * sends the picture currently shown.
     */
    private Drawable getCustomDrawable(final Bitmap bitmap) {

        final BitmapDrawable drawable = (BitmapDrawable) WallpaperResources.toRoundedDrawable(bitmap);
        wallpaperData = WallpaperManager.compressBitmap(bitmap);
        return drawable;
    }

    /**
     * An indeterminate spinner shown while waiting for the BLE state to become 12; it closes on
     * state 12, on the timeout, or when the user dismisses it.
     */
    private AlertDialog createConnectingDialog(final Context context) {

        final ProgressBar view = new ProgressBar(context);
        return new AlertDialog.Builder(context)
                .setTitle(
                        context.getResources().getString(
                                R.string.smartband_setting_wallpaper_discon_title))
                .setMessage(
                        context.getResources().getString(
                                R.string.smartband_setting_wallpaper_discon_context))
                .setView(view).create();

    }

    /**
     * The retry button repeats the apply logic: it waits for BLE state 12 with the same timeout,
     * then sends wallpaper bytes with progress or color bytes without progress. The cancel button
     * only closes the dialog.
     */
    private AlertDialog createFailDialog(final Context context) {

        return new AlertDialog.Builder(context)
                .setMessage(
                        context.getResources().getString(
                                R.string.gowatch_setting_watchface_apply_filed))
                .setPositiveButton(
                        context.getResources().getString(
                                R.string.smartband_setting_wallpaper_dialog_filed_again),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                final Resources res = getResources();
                                final int connectedStatus = BleStateManager.getInstance().getBleState();
                                if (connectedStatus != 12) {
                                    connectingDialog.show();
                                    timeoutTimer = new Timer(true);
                                    TimerTask task = new TimerTask() {

                                        @Override
                                        public void run() {
                                            mainHandler.sendEmptyMessage(5);
                                        }
                                    };
                                    timeoutTimer.schedule(task, 20000);
                                } else {

                                    if (selectedColorPosition == -1) {
                                        sendApplyData(1);

                                        if (loadingDialog == null) {
                                            loadingDialog = LoadingDialog2.showProgress(WatchFaceApplyActivityNew.this);
                                            loadingDialog.setMessage(res
                                                    .getString(R.string.smartband_setting_wallpaper_apply_to_watch));
                                            loadingDialog.setMaxProgress(100);
                                        }
                                        loadingDialog.show();
                                    } else {
                                        sendApplyData(2);

                                    }
                                }
                            }
                        }

                )
                .setNegativeButton(
                        context.getResources().getString(
                                R.string.smartband_setting_wallpaper_dialog_filed_cancle),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        }).create();
    }

    /**
     * Priority is wallpaper position, then color position, then custom picture. The type argument
     * only chooses the transport, so the caller must pass 1 for wallpaper or custom and 2 for
     * color, matching the bytes filled by the last preview.
     */
    private void sendApplyData(int type) {

        int wallType = TYPE_WALLPAPER;
        int curPosition = -1;
        int state = STATE_SELECTED;

        boolean isShowHomeTime = WearableSettings.getInstance(this).isHomeTimeSwitcher();

        if (selectedWallpaperPosition > -1) {
            wallType = TYPE_WALLPAPER;
            curPosition = selectedWallpaperPosition;
            state = STATE_SELECTED;
        } else {
            if (selectedColorPosition != -1) {

                wallType = TYPE_COLOR;
                curPosition = selectedColorPosition;
                state = STATE_SELECTED;
                // These face/color pairs are sent as STATE_DEFAULT instead of STATE_SELECTED; for
                // example face 3 with color 9, or face 1 with color 0.
                if (watchFaceType == 1 && curPosition == 0) {
                    state = STATE_DEFAULT;
                } else if (watchFaceType == 2 && curPosition == 0) {
                    state = STATE_DEFAULT;
                } else if (watchFaceType == 3 && curPosition == 9) {
                    state = STATE_DEFAULT;
                } else if (watchFaceType == 4 && curPosition == 0) {
                    state = STATE_DEFAULT;
                }
            } else {
                // The custom-picture case keeps position -1 and marks the state as STATE_EXTRA.
                wallType = TYPE_WALLPAPER;
                state = STATE_EXTRA;
            }
        }

        // Narrowing casts keep the low 8 bits, so position -1 is sent as 0xFF; applyData keeps the
        // same six values for the success handler.
        final byte faceId = (byte) watchFaceIdMap[watchFaceType];
        final byte needleId = (byte) selectedNeedlePosition;
        final byte wallId = (byte) wallType;
        final byte pId = (byte) curPosition;
        final byte stateId = (byte) state;
        final byte isShow = (byte) (isShowHomeTime ? 1 : 0);
        applyData = new byte[6];
        applyData[0] = faceId;
        applyData[1] = needleId;
        applyData[2] = wallId;
        applyData[3] = pId;
        applyData[4] = stateId;
        applyData[5] = isShow;

        // Header layout: face id, needle, wallpaper type, position, state, home-time flag, two
        // zero bytes, then 4 more bytes. The 12-byte buffer throws BufferOverflowException if the
        // appended array is longer than 4 bytes, and array() always returns all 12 bytes.
        final ByteBuffer buffer = ByteBuffer.allocate(12);
        buffer.put(faceId);
        buffer.put(needleId);
        buffer.put(wallId);
        buffer.put(pId);
        buffer.put(stateId);
        buffer.put(isShow);
        buffer.put((byte) 0);
        buffer.put((byte) 0);
        // A color is sent as one packet with the color bytes inside it; a wallpaper sends the
        // header with its data length in the last 4 bytes, followed by the wallpaper bytes
        // themselves.
        if (type == 2) {
            buffer.put(colorData);
            WallpaperManager.getInstance(this).sendWatchFace(buffer.array(), type);
        } else if (type == 1) {
            buffer.put(WallpaperManager.longToBytes(wallpaperData.length));
            WallpaperManager.getInstance(WatchFaceApplyActivityNew.this).sendWallpaperData(buffer.array(),
                    wallpaperData);
        }

    }

    /**
     * Snaps the needle row to the nearest whole item after a fling. If the offset read differs
     * from a fresh read, message 7 is requeued to try again later.
     */
    private class NeedleScrollTask implements Runnable {

        @Override
        public void run() {

            needleScrollX = needleScrollView.getScrollX();
            if (needleScrollX != needleScrollView.getScrollX()) {
                Logger.info("WatchFaceApplyActivityNew", "UpdateNeedleRunable different ----------->");
                mainHandler.sendEmptyMessage(7);
            } else {
                needleScrollX = needleScrollView.getScrollX();
                // Example with width 190 and offset 500: itemIndex 2 and remainder 120; since 120
                // is more than 95, the row snaps forward to 570, otherwise it would snap back to
                // 380.
                int itemIndex = needleScrollX / viewPixelWidth;

                int remainder = needleScrollX % viewPixelWidth;

                Logger.info("WatchFaceApplyActivityNew", "UpdateNeedleRunable stop -----------> needle pos = "
                        + itemIndex);
                // The forward snap is skipped at index count - (maxViewLength - 1); with count 10
                // and maxViewLength 4 that is index 7, which stays at 1330 so the row does not
                // move a further item past the end.
                if (remainder > viewPixelWidth / 2 && itemIndex != needleCount - (maxViewLength - 1)){
                    needleScrollView.smoothScrollTo(
                            viewPixelWidth * (itemIndex + 1), 0);
                } else {
                    needleScrollView.smoothScrollTo(viewPixelWidth * itemIndex,
                            0);
                }
            }
        }

    }

    /**
     * Same snapping rule as the needle task, applied to the wallpaper row with its own count and
     * requeue message 8.
     */
    private class WallpaperScrollTask implements Runnable {

        @Override
        public void run() {

            wallpaperScrollX = wallpaperScrollView.getScrollX();
            if (wallpaperScrollX != wallpaperScrollView.getScrollX()) {
                Logger.info("WatchFaceApplyActivityNew", "UpdateWallpaperRunable different ----------->");
                mainHandler.sendEmptyMessage(8);
            } else {
                wallpaperScrollX = wallpaperScrollView.getScrollX();
                int itemIndex = wallpaperScrollX / viewPixelWidth;
                int remainder = wallpaperScrollX % viewPixelWidth;

                Logger.info("WatchFaceApplyActivityNew", "UpdateWallpaperRunable stop -----------> wallpaper pos = "
                        + itemIndex);
                if (remainder > viewPixelWidth / 2 && itemIndex != wallpaperCount - (maxViewLength - 1)){
                    wallpaperScrollView.smoothScrollTo(
                            viewPixelWidth * (itemIndex + 1), 0);
                } else {
                    wallpaperScrollView.smoothScrollTo(
                            viewPixelWidth * itemIndex, 0);
                }
            }
        }

    }

    /**
     * Same snapping rule again for the color row, using colorCount and requeue message 9.
     */
    private class ColorScrollTask implements Runnable {

        @Override
        public void run() {

            colorScrollX = colorScrollView.getScrollX();
            if (colorScrollX != colorScrollView.getScrollX()) {
                Logger.info("WatchFaceApplyActivityNew", "UpdateColorRunable different ----------->");
                mainHandler.sendEmptyMessage(9);
            } else {
                colorScrollX = colorScrollView.getScrollX();
                int itemIndex = colorScrollX / viewPixelWidth;
                int remainder = colorScrollX % viewPixelWidth;

                Logger.info("WatchFaceApplyActivityNew", "UpdateColorRunable stop -----------> color pos = "
                        + itemIndex);
                if (remainder > viewPixelWidth / 2 && itemIndex != colorCount - (maxViewLength - 1)){
                    colorScrollView.smoothScrollTo(
                            viewPixelWidth * (itemIndex + 1), 0);
                } else {
                    colorScrollView.smoothScrollTo(viewPixelWidth * itemIndex,
                            0);
                }
            }
        }

    }

}
