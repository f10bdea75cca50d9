/*
 * Lets the user pick a needle, a wallpaper (built-in, solid color or a custom image returned by
 * MoreWallpaperActivity) and a home-time switch for one watch-face type, shows a preview, and
 * sends the choice to the band. onCreate decodes the stored watch-face string into selection
 * indices, builds the views and posts message 1 to uiHandler. That handler builds the paged grids
 * and the preview, and grid clicks post messages 1, 3 or 4 back to it. The apply button calls
 * sendSettings, which packs a byte header plus the wallpaper bytes or color bytes for
 * WallpaperManager. statusReceiver then shows transfer progress, or records sentData and finishes
 * on success, or offers a retry on failure. selectedWallpaperIndex and selectedColorIndex, where
 * -1 means none, decide which wallpaper kind the preview and sendSettings use.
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
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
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

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WatchFaceApplyActivity extends Activity {
    /**
     * Defaults only: onCreate overwrites all three counts for the chosen watch-face type. Because
     * they are static, the last opened type's values are visible to other code.
     */
    public static int needlePageCount = 1, wallpaperPageCount = 6, colorPageCount = 6;
    /**
     * Index into every per-type table in WallpaperResources and into prefKeys, so it must be a
     * valid index. It is read from the launching intent's "watchfaceType" extra.
     */
    private int watchfaceType = -1;

    private LayoutInflater inflater;

    private ImageView dividerLine;
    private TextView watchfaceTypeText;
    private ImageView hometimeImage;

    private ResourceBitmapLoader imageLoader;

    private final int maxItems = 5;
    /**
     * Maps watchfaceType to the key used to read the stored data, and also to the first byte sent
     * to the band. For example, type 3 is read and sent as 7.
     */
    private int prefKeys[] = {0, 3, 1, 7, 2, 4}; // GO watchface application
                                                 // data is saved in system
                                                 // settings.db, look for these
                                                 // keys in WearableSettings

    private Bitmap customWallpaper = null;
    /**
     * Absolute needle index across pages; page number is index / 4 and grid position is index % 4.
     */
    private int selectedNeedleIndex;
    /**
     * At most one of these is meant to be >= 0 at a time; both -1 selects the custom image in
     * customWallpaper, both for the preview and for sendSettings.
     */
    private int selectedWallpaperIndex = -1, selectedColorIndex = -1;
    private boolean showNeedlePager = true;
    /**
     * Values written as byte 2 (wallpaper type) of the settings header; TYPE_DEFAULT is also the
     * starting value in sendSettings.
     */
    public static int TYPE_DEFAULT = 0, TYPE_COLOR = 1, TYPE_WALLPAPER = 2;
    /**
     * Values written as byte 4 of the settings header; sendSettings chooses FLAG_ALT only for
     * specific type/color-index pairs and FLAG_NONE for a custom image.
     */
    public static int FLAG_ALT = 0, FLAG_NORMAL = 1, FLAG_NONE = 2;

    private AlertDialog applyFailedDialog;// setting to watch failed dialog
    private AlertDialog disconnectDialog;// disconnect dialog
    private com.obdarel.wearable.smartband2.ui.view.LoadingDialog2 progressDialog;
    private ScrollView scrollView;
    private Button moreButton;
    private ImageButton backButton, applyButton;
    private TextView needleTitle, faceTip;

    private List<View> needleViews;
    private List<View> wallpaperViews;
    private List<View> colorViews;
    private ViewPagerAdapter needleAdapter, wallpaperAdapter, colorAdapter;

    private CustomViewPager needleViewPager;
    private CustomViewPager wallpaperViewPager;
    private CustomViewPager colorViewPager;

    private RelativeLayout showHometimeLayout;
    private Switch showHometimeSwitch;

    /**
     * Bytes of the current built-in or custom wallpaper, filled when the preview is built (message
     * 2) and sent by sendSettings(1); the preview must have been drawn before applying.
     */
    byte[] previewData;
    /**
     * Encoded color of the selected color swatch, filled by colorDrawable and appended to the
     * header by sendSettings(2).
     */
    byte[] colorData;

    /**
     * Runs a 20 s timeout while the disconnect dialog is shown; cancelled when that dialog is
     * dismissed and in onDestroy, so message 5 is not posted afterwards.
     */
    private Timer timeoutTimer;

    /**
     * Receives transfer progress, success and failure, plus BLE connection changes; registered in
     * onCreate and unregistered in onDestroy.
     */
    private BroadcastReceiver statusReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("WatchFaceApplyActivity", "BroadcastReceiver:" + intent);
            if ("action.wearable.smartband2.wallpaper.Progress".equals(action)) {
            	// The progress value arrives in the ".command" extra and is shown against the
            	// maximum of 100 set when the dialog was created.
            	int progress = intent.getIntExtra("extra.wearable.smartband2.wallpaper.command", 0);
            	if (progressDialog != null) {
            		progressDialog.setProgress(progress);
            	}
            } else if ("action.wearable.smartband2.wallpaper.SetSuccess".equals(action)) {
                // Both indices at -1 at success time means the last send was a custom image, so
                // that image is stored locally before the watch face is recorded.
                if (selectedWallpaperIndex == -1 && selectedColorIndex == -1) {
                	// this is a custom wallpaper
                	String tempPath = WallpaperManager.createTempPath(watchfaceType, WatchFaceApplyActivity.this);
	                try {
						WallpaperManager.saveBitmap(tempPath, customWallpaper);
	                
	                // The last two characters of the temp path are parsed as the number passed to
	                // addWatchFace together with the sent header.
	                String str = tempPath.substring( tempPath.length() - 2 );
    				int number = Integer.valueOf(str);
	                Log.d("WatchFaceApplyActivity", "number = "+number);
					// sentData is the 6-byte header from the sendSettings call that produced this
					// success. If saving throws IOException, this record is skipped but the
					// activity still finishes below.
					WallpaperManager.getInstance(WatchFaceApplyActivity.this).addWatchFace(sentData, number);
					} catch (IOException e) {
						Log.e("WatchFaceApplyActivity", "saving custom wallpaper failed", e);
					}
                } else {
                	// Built-in wallpapers and colors are recorded with number -1, as no local file
                	// belongs to them.
                	WallpaperManager.getInstance(WatchFaceApplyActivity.this).addWatchFace(sentData, -1);
                }
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                finish();
            } else if ("action.wearable.smartband2.wallpaper.setFiled".equals(action)) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // The failure dialog's positive button repeats the whole apply step.
                applyFailedDialog.show();
            } else if (BleStateManager.ACTION_BLE_CONNECT_STATUS.equals(action)) {
                int state = intent.getIntExtra(
                        "extra.connect.status", -1);
                // State 1 while the transfer progress dialog is visible is handled as a failed
                // apply; if no transfer is showing, nothing happens.
                if (state == 1) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                        applyFailedDialog.show();
                    }
                } else if (state == 12) {
                    // State 12 is the same value the apply button treats as connected. Dismissing
                    // the dialog also cancels timeoutTimer through its dismiss listener.
                    disconnectDialog.dismiss();
                }
            }
        }
    };

    /**
     * True only until the first full rebuild: it makes message 1 fall through into the wallpaper
     * and color rebuild and forces both pagers to the saved selection pages.
     */
    private boolean needsReload = false;
    /**
     * Set by message 3 (and by the first-load fall-through), read in the same handler pass to
     * decide which pager keeps its position, then reset.
     */
    private boolean wallpaperChanged = false;
    private boolean colorChanged = false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = this.getIntent().getExtras();
        // getExtras is dereferenced directly, so the activity must be started with a bundle
        // containing this extra.
        watchfaceType = extras.getInt("watchfaceType");

        setContentView(R.layout.activity_watch_face_apply);

        // Page count is ceil(length / 4) with four items per page: 9 needles give (8 / 4) + 1 = 3
        // pages, 4 give 1. Java truncation makes an empty array (-1 / 4 = 0) still give one page.
        needlePageCount = ((WallpaperResources.smallNeedlesByType[watchfaceType].length - 1) / 4) + 1;
        wallpaperPageCount = ((getResources().getIntArray(
                    WallpaperResources.wallpaperArrayIds[watchfaceType]).length - 1) / 4) + 1;
        colorPageCount = ((WallpaperResources.wallpaperColorsByType[watchfaceType].length - 1) / 4) + 1;

        WearableSettings settings = WearableSettings.getInstance(this);
        String watchfaceData = settings.getGoWatchfaceData(prefKeys[watchfaceType]);
        Log.i("WatchFaceApplyActivity", "watchFaceData:"+watchfaceData);
        // The stored string drives the initial state: needle index, home-time switch, wallpaper
        // type and wallpaper/color index are all decoded from it.
        selectedNeedleIndex = WallpaperResources.decodeWatchfaceNeedle(watchfaceData);
        int homeTimeState = WallpaperResources.decodeHomeTimeState(watchfaceData);
        // The settings value is synced to the stored data here because sendSettings later reads
        // the home-time flag from settings, not from the switch.
        settings.setHomeTimeSwitcher((homeTimeState == 1));

        int wallType = WallpaperResources.decodeWallpaperType(watchfaceData);
        if (wallType == TYPE_WALLPAPER) {
            selectedWallpaperIndex = WallpaperResources.decodeWallpaperIndex(watchfaceData);
            selectedColorIndex = -1;
            // A wallpaper type with index -1 denotes a saved custom image, reloaded from the
            // per-type temp path.
            if (selectedWallpaperIndex == -1) { // this is a custom wallpaper
            	customWallpaper = WallpaperResources.loadExternalWallpaper(WallpaperManager.getTempPath(watchfaceType, this));
                if (customWallpaper == null) {
                    // If the saved image can't be loaded, built-in wallpaper 0 is selected instead
                    // so the preview has something to draw.
                    selectedWallpaperIndex = 0; // back to default settings
                    selectedColorIndex = -1;
                }
            }
        } else if (wallType == TYPE_COLOR) {
            selectedWallpaperIndex = -1;
            selectedColorIndex = WallpaperResources.decodeWallpaperIndex(watchfaceData);
        } else if (wallType == TYPE_DEFAULT) {
            selectedWallpaperIndex = -1;
            selectedColorIndex = WallpaperResources.decodeWallpaperIndex(watchfaceData);
        }
		Log.i("WatchFaceApplyActivity", "wallType:" + wallType + "mWallpaperSelectedPosition:" + selectedWallpaperIndex
				+ "mColorSelectedPosition:" + selectedColorIndex);
        scrollView = (ScrollView) this.findViewById(R.id.scroll_view);
        backButton = (ImageButton) this.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        inflater = (LayoutInflater) this
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // setupViews must run before the switch and hometime image are used below, since it looks
        // them up.
        setupViews();
        showHometimeSwitch.setChecked((homeTimeState == 1));
        hometimeImage
                .setVisibility(showHometimeSwitch.isChecked() ? View.VISIBLE
                        : View.GONE);

        // The loader is created after setupViews but before message 1, which passes it to every
        // grid adapter.
        imageLoader = new ResourceBitmapLoader(this);

        // set IntentFilters
        IntentFilter intentFilter = new IntentFilter("action.wearable.smartband2.wallpaper.Progress");
        intentFilter.addAction("action.wearable.smartband2.wallpaper.SetSuccess");
        intentFilter.addAction("action.wearable.smartband2.wallpaper.setFiled");
        // These two color actions are registered but onReceive has no branch for them, so they are
        // ignored there.
        intentFilter.addAction("action.wearable.smartband2.wallpaperColor.SetSuccess");
        intentFilter.addAction("action.wearable.smartband2.wallpaperColor.setFiled");
        intentFilter.addAction(BleStateManager.ACTION_BLE_CONNECT_STATUS);
		this.registerReceiver(statusReceiver, intentFilter);
        // needsReload must be set before posting message 1 so the first pass also builds the
        // wallpaper and color pages and the preview.
        needsReload = true;
        uiHandler.sendEmptyMessage(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        WearableApplication.setCurrentActivity(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Bundle extras = null;
        if (data != null) {
            extras = data.getExtras();
            // Request code 1 is the one used by the "more" button; the chosen image arrives as the
            // "data" bitmap extra.
            if (1 == requestCode && extras != null) {
                customWallpaper = (Bitmap) data.getParcelableExtra("data");
                if (customWallpaper != null) {
                    // Clearing both indices makes the preview and sendSettings treat
                    // customWallpaper as the active wallpaper.
                    selectedWallpaperIndex = -1;
                    selectedColorIndex = -1;
                    scrollView.fullScroll(ScrollView.FOCUS_UP);
                    // Message 3 rebuilds both pagers; the wallpaper pager goes to page -1 / 4 = 0,
                    // and then the preview is redrawn from the custom image.
                    uiHandler.sendEmptyMessage(3);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (imageLoader != null) {
            imageLoader.clearCache();
        }
        // Matches the registerReceiver call in onCreate.
        this.unregisterReceiver(statusReceiver);
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }
    }

    /**
     * setup views.
     */
    private void setupViews() {
        applyFailedDialog = createApplyFailedDialog(this); // apply wallpaper
                                                           // failed dialog.
        disconnectDialog = createDisconnectDialog(this); // disconnected
                                                         // dialog.
        disconnectDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (timeoutTimer != null) {
                    timeoutTimer.cancel();
                    timeoutTimer = null;
                }
            }
        });
        applyButton = (ImageButton) this.findViewById(R.id.apply_button);

        // set listener for the apply button.
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	Resources resource = getResources();
                // 12 is treated as the connected BLE state; any other state shows the disconnect
                // dialog and starts the 20 s timeout instead of sending.
                if (BleStateManager.getInstance().getBleState() == 12) {

                    Intent intent = new Intent(BroadcastActions.ACHIEVEMENT_CHANGE_WATCH_FACE_ACTION);
                    sendBroadcast(intent);
        			// No color selected means a built-in or custom image is sent with command 1
        			// and a progress dialog; a color is sent with command 2 and no progress
        			// dialog.
        			if (selectedColorIndex == -1) {
                        sendSettings(1);
                        // create progress dialog
                        if (progressDialog == null) {
                            // The dialog is created once and reused by later applies until a
                            // success, failure or state-1 broadcast clears it.
                            progressDialog = com.obdarel.wearable.smartband2.ui.view.LoadingDialog2.showProgress(WatchFaceApplyActivity.this);
							progressDialog.setMessage(resource.getString(R.string.smartband_setting_wallpaper_apply_to_watch));
                            progressDialog.setMaxProgress(100);
                        }
                        progressDialog.show();
                    } else { //set from color
		                sendSettings(2);
        			}
                } else {
                    disconnectDialog.show();
                    timeoutTimer = new Timer(true);
                    TimerTask timeoutTask = new TimerTask() {
                        @Override
                        public void run() {
                            // TimerTask runs on the timer's thread, so it posts message 5 to have
                            // the dialogs changed on the UI thread.
                            uiHandler.sendEmptyMessage(5);
                        }
                    };
                    timeoutTimer.schedule(timeoutTask, 20 * 1000);
                }
            }
        });

        needleTitle = (TextView) this.findViewById(R.id.needle_title);
        faceTip = (TextView) this.findViewById(R.id.face_tip);
        dividerLine = (ImageView) this.findViewById(R.id.dividline);
        watchfaceTypeText = (TextView) this
                .findViewById(R.id.watchface_type_text);
        hometimeImage = (ImageView) this.findViewById(R.id.hometime_image);
        needleViewPager = (CustomViewPager) this.findViewById(R.id.needle_viewPagerSource);
        wallpaperViewPager = (CustomViewPager) this.findViewById(R.id.wallpaper_viewPagerSource);
        colorViewPager = (CustomViewPager) this.findViewById(R.id.color_viewPagerSource);
        showHometimeLayout = (RelativeLayout) this
                .findViewById(R.id.showhometime_layout);
        showHometimeSwitch = (Switch) this
                .findViewById(R.id.showhometime_switch);
        showHometimeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView,
                    boolean isChecked) {
                WearableSettings settings = WearableSettings.getInstance(WatchFaceApplyActivity.this);
                // Saved immediately so the next sendSettings call sends the new home-time flag
                // even without reopening the screen.
                settings.setHomeTimeSwitcher(isChecked);
                hometimeImage.setVisibility(isChecked ? View.VISIBLE
                        : View.GONE);
            }
        });

        if (watchfaceType != 3) { // hometime is only shown for watch face type 3
            hometimeImage.setVisibility(View.GONE);
            showHometimeLayout.setVisibility(View.GONE);
            dividerLine.setVisibility(View.GONE);
        } else {
            hometimeImage.setVisibility(View.VISIBLE);
            showHometimeLayout.setVisibility(View.VISIBLE);
            dividerLine.setVisibility(View.VISIBLE);
        }

        moreButton = (Button) this.findViewById(R.id.more_button);
        moreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(WatchFaceApplyActivity.this,
                        MoreWallpaperActivity.class);
                // The result comes back to onActivityResult with request code 1.
                startActivityForResult(intent,
                        1);
            }
        });
        int styleNameId = WallpaperResources.styleNameIds[watchfaceType];
        faceTip.setText(this.getResources().getString(styleNameId));
        watchfaceTypeText.setText(this.getResources().getString(styleNameId));
    }

    // 0 = built-in wallpaper; 1 = color; 2 = custom image
    private void updatePreview(Drawable needleBitmap, Drawable paperBitmap, int type) {
        ImageView paperImage = (ImageView) this.findViewById(R.id.paper_image);
        ImageView needleImage = (ImageView) this.findViewById(R.id.needle_image);
        ImageView paperOtherImage = (ImageView) this
                .findViewById(R.id.paper_other_image);
        paperOtherImage.setImageDrawable(paperBitmap);
        paperImage.setImageDrawable(paperBitmap);
        needleImage.setImageDrawable(needleBitmap);
        hometimeImage.setImageDrawable(this.getResources().getDrawable(R.drawable.bg_hometime));
        if (0 == type) {
            paperImage.setVisibility(View.VISIBLE);
            paperOtherImage.setVisibility(View.GONE);
        } else if (1 == type || 2 == type) {
            paperImage.setVisibility(View.GONE);
            paperOtherImage.setVisibility(View.VISIBLE);
        } else {
            paperImage.setVisibility(View.GONE);
            paperOtherImage.setVisibility(View.GONE);
        }
    }

    /**
     * this function builds the pages.
     * 
     * @param c
     *            - context.
     * @return page list.
     */
    private ArrayList<View> buildNeedlePages(final Context c) {

        ArrayList<View> viewPages = new ArrayList<>();

        for (int i = 0; i < needlePageCount; i++) {
            View needleLayout = inflater.inflate(R.layout.view_pager_source_layout, null);
            GridView gridView = (GridView) needleLayout.findViewById(R.id.view_pager_pictureView);
            // Flags the page that holds the current needle so its adapter can mark it: index 9 is
            // on page 9 / 4 = 2.
            boolean iscurrentPage = (selectedNeedleIndex / 4) == i;
            WallpaperGalleryAdapter gridAdapter = new WallpaperGalleryAdapter(c,
                    imageLoader, buildItems(i, 0), selectedNeedleIndex, iscurrentPage);
            gridView.setAdapter(gridAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                    // The absolute index is rebuilt from the visible page: page 2, grid position 1
                    // gives 4 * 2 + 1 = 9. The modulo keeps the page within 0..needlePageCount-1.
                    int pos = needleViewPager.getCurrentItem() % needlePageCount;
                    selectedNeedleIndex = (4 * pos) + position;
                    faceTip.setText(c.getResources().getString(WallpaperResources.styleNameIds[watchfaceType]));
					// Message 1 rebuilds the needle pages to move the highlight and, after the
					// first load, posts message 2 to redraw the preview.
					uiHandler.sendEmptyMessageDelayed(1, 100);
                }
            });
            viewPages.add(needleLayout);
        }
        return viewPages;
    }

    private ArrayList<View> buildWallpaperPages(final Context c) {

        ArrayList<View> viewPages = new ArrayList<View>();

        for (int i = 0; i < wallpaperPageCount; i++) {
            View wallpaperLayout = inflater.inflate(R.layout.view_pager_source_layout, null);
            GridView gridView = (GridView) wallpaperLayout.findViewById(R.id.view_pager_pictureView);
            // For a color or custom selection the index is -1 and -1 / 4 truncates to 0, so page 0
            // is flagged.
            boolean iscurrentPage = (selectedWallpaperIndex / 4) == i;
            WallpaperGalleryAdapter gridAdapter = new WallpaperGalleryAdapter(
                    c, imageLoader, buildItems(i, 1), selectedWallpaperIndex, iscurrentPage);
            gridView.setAdapter(gridAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v,
                        int position, long id) {
                    int pos = wallpaperViewPager.getCurrentItem() % wallpaperPageCount;
                    selectedWallpaperIndex = (4 * pos) + position;
                    // Picking a built-in wallpaper clears the color choice so the preview and
                    // sendSettings use the wallpaper.
                    selectedColorIndex = -1;
					// Message 3 marks the wallpaper list as changed so its pager jumps to the
					// selected page while the color pager keeps its page.
					uiHandler.sendEmptyMessageDelayed(3, 100);
                }
            });

            viewPages.add(wallpaperLayout);
        }
        return viewPages;
    }

    private ArrayList<View> buildColorPages(final Context c) {

        ArrayList<View> viewPages = new ArrayList<View>();

        for (int i = 0; i < colorPageCount; i++) {
            View colorLayout = inflater.inflate(R.layout.view_pager_source_layout, null);
            GridView gridView = (GridView) colorLayout
                    .findViewById(R.id.view_pager_pictureView);
            boolean iscurrentPage = (selectedColorIndex / 4) == i;
            WallpaperGalleryAdapter gridAdapter = new WallpaperGalleryAdapter(
                    c, imageLoader, buildItems(i, 2), selectedColorIndex, iscurrentPage);
            gridView.setAdapter(gridAdapter);
            gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v,
                        int position, long id) {
                    int pos = colorViewPager.getCurrentItem() % colorPageCount;
                    // Picking a color clears the wallpaper choice, including a custom image, so
                    // the color branch is used.
                    selectedWallpaperIndex = -1;
                    selectedColorIndex = (4 * pos) + position;
					// Message 4 keeps the wallpaper pager where it was and moves the color pager
					// to the selected page.
					uiHandler.sendEmptyMessageDelayed(4, 100);
                }
            });
            viewPages.add(colorLayout);
        }
        return viewPages;
    }

    /**
     * Returns the up to four entries of one page of the list chosen by slot (0 needles, 1
     * wallpapers, 2 colors), each tagged with its slot. Page 2 of a 10-item list gives indices 8
     * and 9.
     */
    private List<IntPair> buildItems(int page, int slot) {
        List<IntPair> items = new ArrayList<IntPair>();
        IntPair pair;
        if (slot == 0) {
            int[] lib = WallpaperResources.smallNeedlesByType[watchfaceType];
            // Side effect read by message 1: with a single needle there is nothing to choose, so
            // the needle pager and its title are hidden.
            showNeedlePager = lib.length == 1 ? false : true;
            for (int i = page * 4; i < (page * 4) + 4
                    && i < lib.length; i++) {
                pair = new IntPair();
                pair.first = lib[i];
                pair.second = 0; // slot id
                items.add(pair);
            }
        } else if (slot == 1) {
			int[] lib = getResources().getIntArray(WallpaperResources.wallpaperArrayIds[watchfaceType]);
            for (int i = page * 4; i < (page * 4) + 4
                    && i < lib.length; i++) {
                pair = new IntPair();
                pair.first = lib[i];
                pair.second = 1; // slot id
                items.add(pair);
            }
        } else if (slot == 2) {
            int[] lib = WallpaperResources.wallpaperColorsByType[watchfaceType];
            for (int i = page * 4; i < (page * 4) + 4
                    && i < lib.length; i++) {
                pair = new IntPair();
                pair.first = lib[i];
                pair.second = 2; // slot id
                items.add(pair);
            }
        }
        return items;
    }

    private Drawable needleDrawable(int index) {
        // Uses the large needle image at the same index as the small one shown in the grid.
        int id = WallpaperResources.bigNeedlesByType[watchfaceType][index];
        return this.getResources().getDrawable(id);
    }

    private Drawable wallpaperDrawable(int index) {
        int id = WallpaperResources.wallpaperBigByType[watchfaceType][index];
        Drawable drawable = this.getResources().getDrawable(id);
        int[] wallpapers = getResources().getIntArray(
                                    WallpaperResources.wallpaperArrayIds[watchfaceType]);
        // Also loads the bytes that sendSettings(1) transmits, so previewData always matches the
        // wallpaper last previewed.
        previewData = WallpaperManager.loadWallpaperBytes(this.getResources(), wallpapers[index]);
        return drawable;
    }

    private Drawable colorDrawable(int index) {
        int id = WallpaperResources.wallpaperColorsByType[watchfaceType][index];
        // colorData is refreshed each time a color preview is built, keeping it in step with
        // selectedColorIndex.
        colorData = WallpaperManager.intToBytes(getResources().getColor(id));
        Bitmap bm = WallpaperResources.createColorBitmap(getResources().getColor(id), false);
        return new BitmapDrawable(getResources(), bm);
    }

    private Drawable customDrawable(Bitmap bm) {
        // The cast assumes toRoundedDrawable returns a BitmapDrawable; previewData is then set to
        // the compressed custom image for sending.
        BitmapDrawable drawable = (BitmapDrawable) WallpaperResources.toRoundedDrawable(bm);
        previewData = WallpaperManager.compressBitmap(bm);
        return drawable;
    }

    /**
     * create disconnect dialog used to show warning dialog.
     * 
     * @param dialogContext
     *            - current context.
     * @return dialog object.
     */
    private AlertDialog createDisconnectDialog(Context dialogContext) {
        // The spinner is the dialog's content view while waiting for the band to reconnect.
        ProgressBar pb = new ProgressBar(dialogContext);
        return new AlertDialog.Builder(dialogContext)
                .setTitle(dialogContext
						.getResources()
						.getString(
								R.string.smartband_setting_wallpaper_discon_title))
                .setMessage(
                        dialogContext
								.getResources()
								.getString(
										R.string.smartband_setting_wallpaper_discon_context))
                .setView(pb).create();
    }

    private AlertDialog createApplyFailedDialog(Context dialogContext) {

        return new AlertDialog.Builder(dialogContext)
                .setMessage(
                        dialogContext
                                .getResources()
                                .getString(
										R.string.gowatch_setting_watchface_apply_filed))
                .setPositiveButton(
                        dialogContext
								.getResources()
										.getString(R.string.smartband_setting_wallpaper_dialog_filed_again),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // When sending failure, send again.
                                Resources resource = getResources();
                                // Same connected/disconnected handling as the apply button, so a
                                // retry resends the current selection with freshly packed
                                // settings.
                                if (BleStateManager.getInstance().getBleState() == 12) {

                    				if (selectedColorIndex == -1) {
                                        sendSettings(1);
 
                                        // create progress dialog
                                        if (progressDialog == null) {
                                            progressDialog = com.obdarel.wearable.smartband2.ui.view.LoadingDialog2.showProgress(WatchFaceApplyActivity.this);
                                            progressDialog
    												.setMessage(resource
					        										.getString(R.string.smartband_setting_wallpaper_apply_to_watch));
                                            progressDialog.setMaxProgress(100);
                                        }
                                        progressDialog.show();
                                    } else {
    									sendSettings(2);
                    				}
                                } else {
                                    disconnectDialog.show();
                                    timeoutTimer = new Timer(true);
                                    TimerTask timeoutTask = new TimerTask() {
                                        @Override
                                        public void run() {
                                            uiHandler.sendEmptyMessage(5);
                                        }
                                    };
                                    timeoutTimer.schedule(timeoutTask,
                                            20 * 1000);
                                }

                            }
                        })
                .setNegativeButton(
                        dialogContext
								.getResources()
								.getString(
										R.string.smartband_setting_wallpaper_dialog_filed_cancle),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which) {

                            }
                        }).create();
    }

	private byte[] sentData = null;

    /**
     * cmd 1 sends previewData with its length; cmd 2 sends the color bytes. Both start with the
     * same header, so previewData or colorData must already be filled by the preview code.
     */
    private void sendSettings(int cmd) {
        int wallType = TYPE_DEFAULT;
        boolean hometimeOn = WearableSettings.getInstance(this).isHomeTimeSwitcher();
        
        int wallIndex = -1, flag = FLAG_NORMAL;
        // The wallpaper index is checked first, so a built-in wallpaper wins even if a color index
        // were also set.
        if (selectedWallpaperIndex != -1) {
            wallType = TYPE_WALLPAPER;
            wallIndex = selectedWallpaperIndex;
        } else if (selectedColorIndex != -1) {
            wallType = TYPE_COLOR;
            wallIndex = selectedColorIndex;
            // Only these type/index pairs get FLAG_ALT, for example type 3 with color index 9; any
            // other color gets FLAG_NORMAL.
            if (watchfaceType == 1 && wallIndex == 0) {
                flag = FLAG_ALT;
            } else if (watchfaceType == 2 && wallIndex == 0) {
                flag = FLAG_ALT;
            } else if (watchfaceType == 3 && wallIndex == 9) {
                flag = FLAG_ALT;
            } else if (watchfaceType == 4 && wallIndex == 0) {
                flag = FLAG_ALT;
            } else {
                flag = FLAG_NORMAL;
            }
        } else {
            // Both indices -1 means a custom image: it is sent as wallpaper type with index -1 and
            // FLAG_NONE.
            wallType = TYPE_WALLPAPER;
            flag = FLAG_NONE; // custom wallpaper
        }

		// Each value is truncated to one byte; an index of -1 is sent as 0xFF.
		byte watchType = (byte) prefKeys[watchfaceType];
		byte hand = (byte) selectedNeedleIndex;
		byte wallpaperType = (byte) wallType;
		byte wallpaperIndex = (byte) wallIndex;
		byte wallFlag = (byte) flag;
		byte hometime = (byte) (hometimeOn ? 1 : 0); //0 or 1

		// Kept as the 6-byte record that the SetSuccess branch of statusReceiver passes to
		// addWatchFace.
		sentData = new byte[6];
		sentData[0] = watchType;
		sentData[1] = hand;
		sentData[2] = wallpaperType;
		sentData[3] = wallpaperIndex;
		sentData[4] = wallFlag;
		sentData[5] = hometime;
		// 12-byte layout: 6 header bytes, 2 zero bytes, then the tail. The tail must fit in the
		// remaining 4 bytes, or put throws BufferOverflowException.
		ByteBuffer buffer = ByteBuffer.allocate(12);
		buffer.put(watchType);
		buffer.put(hand);
		buffer.put(wallpaperType);
		buffer.put(wallpaperIndex);
		buffer.put(wallFlag);
		buffer.put(hometime);
		buffer.put((byte) 0); // padding
		buffer.put((byte) 0); // padding
		if (cmd == 2) {
	        buffer.put(colorData);
	        WallpaperManager.getInstance(this).sendWatchFace(buffer.array(), cmd);
		} else if (cmd == 1){
	        // For images the tail is the encoded length of previewData, and the image bytes go
	        // separately to sendWallpaperData.
	        buffer.put(WallpaperManager.longToBytes((long) previewData.length));
	        WallpaperManager.getInstance(this).sendWallpaperData(buffer.array(), previewData);
		}
    }

    /**
     * Message codes: 1 rebuilds needle pages, 3 (wallpaper picked) and 4 (color picked) rebuild
     * the wallpaper and color pages, 2 redraws the preview, and 5 is the reconnect timeout. Cases
     * 3, 4 and 2 fall through in that order, so each rebuild ends with a preview redraw.
     */
    Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1: //reload needle
		            if (needleViews != null) {
		                needleViews.clear();
		            }
		            
		            needleViews = buildNeedlePages(WatchFaceApplyActivity.this);
		            needleAdapter = new ViewPagerAdapter(needleViews);
		            needleViewPager.setAdapter(needleAdapter);
		            // The pager opens on the page holding the selected needle, for example index 5
		            // gives page 1.
		            needleViewPager.setCurrentItem(selectedNeedleIndex / 4);
		            needleAdapter.refresh();

		            if (!showNeedlePager) {
		                needleViewPager.setVisibility(View.GONE);
		                needleTitle.setVisibility(View.GONE);
		            } else {
		                needleViewPager.setVisibility(View.VISIBLE);
		                needleTitle.setVisibility(View.VISIBLE);
		            }
		           // After the first load only the preview needs refreshing, so message 2 is
		           // posted; on first load control falls into case 3 and rebuilds the other pagers
		           // too.
		           if (!needsReload) { // on first load fall through and rebuild the wallpaper and color pages
                		uiHandler.sendEmptyMessage(2);
                		break;
	      		     }
                case 3: //wallpaper selected
                    // This also runs on the first-load fall-through from case 1, where needsReload
                    // makes both pagers go to their selected pages anyway.
                    wallpaperChanged = true;
                case 4: //color is selected
                    // rebuild the wallpaper and color pages, keeping the page of the list that was not changed
                    colorChanged = !wallpaperChanged;
                    // viewpager handlers
                    if (wallpaperViews != null) {
                        wallpaperViews.clear();
                    }
                    if (colorViews != null) {
                        colorViews.clear();
                    }
                    // save previous index
                    int wallPos = wallpaperViewPager.getCurrentItem();
                    int colorPos = colorViewPager.getCurrentItem();
                    // rebuild views
                    wallpaperViews = buildWallpaperPages(WatchFaceApplyActivity.this);
                    wallpaperAdapter = new ViewPagerAdapter(wallpaperViews);
                    wallpaperViewPager.setAdapter(wallpaperAdapter);
                    colorViews = buildColorPages(WatchFaceApplyActivity.this);
                    colorAdapter = new ViewPagerAdapter(colorViews);
                    colorViewPager.setAdapter(colorAdapter);

                    // set the current item. 
                    int wallpaperPos = (selectedWallpaperIndex / 4);
                    int colorIndex = selectedColorIndex / 4;
                    // On first load both blocks run and the second wins, so the wallpaper pager
                    // shows page selectedWallpaperIndex / 4 and the color pager selectedColorIndex
                    // / 4; an index of -1 gives page 0.
                    if (wallpaperChanged || needsReload) { // from selected wallpaper
                        wallpaperViewPager.setCurrentItem(wallpaperPos);
                        colorViewPager.setCurrentItem(colorPos);
                    } if (colorChanged || needsReload) {
                        wallpaperViewPager.setCurrentItem(needsReload ? wallpaperPos : wallPos);
                        colorViewPager.setCurrentItem(colorIndex);
                    }
                    // Cleared so the next message starts from a clean state and later rebuilds
                    // keep the unchanged pager's position.
                    wallpaperChanged = false;
                    needsReload = false;
                    colorChanged = false;

                    wallpaperAdapter.refresh();
                    colorAdapter.refresh();
                case 2: //show
                    // set the preview
                    Drawable needleDrawable = needleDrawable(selectedNeedleIndex);
                    Drawable wallDrawable;
                    int type = 0; //normal wallpaper - fullscreen image

                    // Picks the preview source from the two indices: wallpaper >= 0 with no color
                    // gives type 0, color >= 0 with no wallpaper gives type 1, and anything else
                    // uses customWallpaper as type 2.
                    if (0 <= selectedWallpaperIndex && -1 == selectedColorIndex) {
                        wallDrawable = wallpaperDrawable(selectedWallpaperIndex);
                    } else if (-1 == selectedWallpaperIndex && 0 <= selectedColorIndex) {
                        wallDrawable = colorDrawable(selectedColorIndex);
                        type = 1; //angel background - color
                    } else {
                        wallDrawable = customDrawable(customWallpaper);
                        type = 2; //custom image
                    }
                    updatePreview(needleDrawable, wallDrawable, type);

                    break;
                case 5:// onDisconnect
                    // Reached 20 s after an apply while disconnected: the wait dialog closes (its
                    // listener clears the timer) and the failure dialog offers a retry.
                    disconnectDialog.dismiss();
                    applyFailedDialog.show();
                    break;
            }
            super.handleMessage(msg);
        }
    };
}
