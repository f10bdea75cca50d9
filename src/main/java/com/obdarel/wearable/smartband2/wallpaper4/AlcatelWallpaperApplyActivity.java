/*
 * Lets the user pick a band wallpaper from three sources: predefined images, solid colours, or
 * device photos (camera or album). It previews the choice on three watch-face styles and sends it
 * to the band. The flags predefinedMode and colorMode select the source. Handler message 1
 * rebuilds the paged source grid and its dot indicators, then falls into message 2, which rebuilds
 * the watch-face previews and prepares the bytes to send. Message 3 fills the album grid once a
 * background load finishes, and message 5 ends a 20-second wait for reconnection. The apply button
 * hands bytes to WallpaperClientManager, and actionReceiver follows the progress, success, failure
 * and connection broadcasts that come back.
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
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.obdarel.wearable.common.BleStateManager;
import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.ui.view.LoadingDialog2;
import com.obdarel.wearable.smartband2.util.BroadcastActions;
import com.obdarel.wearable.smartband2.wallpaper.crop.CropActivity4;
import com.obdarel.wearable.smartband2.wallpaper5.CustomViewPager;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Activity state lives in fields shared by the click listeners, the broadcast receivers and the
 * handler. All of these run on the main thread, except the album loader thread and the timeout
 * TimerTask, which both only post handler messages.
 */
public class AlcatelWallpaperApplyActivity extends Activity {
    

    /**
     * Shown when a transfer fails or the wait for reconnection times out; its positive button
     * retries the send for the current mode.
     */
    private AlertDialog applyFailedDialog;
    /**
     * Shown with a spinner while waiting for the band to reconnect; dismissing it cancels
     * timeoutTimer.
     */
    private AlertDialog disconnectedDialog;
    /**
     * Created lazily on the first send and set back to null on success, failure or disconnect, so
     * the next send builds a fresh dialog.
     */
    private LoadingDialog2 progressDialog;
    /**
     * Armed only when apply is pressed while the band is not connected; after 20000 ms it posts
     * message 5. It is cancelled when the disconnect dialog is dismissed and in onDestroy.
     */
    private Timer timeoutTimer;
    
    private ImageButton backButton;
    private Button applyButton;
    private LayoutInflater inflater;
    
    /**
     * Index across all source pages, computed as page * itemsPerPage + position in page; for
     * example, page 2, item 3 gives 11. The value -1 means nothing is chosen yet, and handler
     * message 1 turns it into 0.
     */
    private int selectedPosition = -1;
    /**
     * One-based watch-face number (1 to 3); it indexes watchfaceNameIds with selectedWatchface-1
     * and is sent to the band as a single byte on success.
     */
    private int selectedWatchface;

    private GridView customGrid;
    private RadioGroup indicatorGroup;
    private CustomViewPager sourceViewPager;
    private Gallery watchfaceGallery;
    private LinearLayout defaultItemsArea;
    private WallpaperPagerAdapter watchfaceGalleryAdapter;
    private ViewPagerAdapter sourcePagerAdapter;
    private TextView faceTipView;
    
    private Button predefinedButton;
    private Button colorButton;
    private Button customButton;
    
    private List<View> sourceViews;
    private List<View> watchfaceViews;
    
    /**
     * Camera output file; after a successful capture it is handed to the crop screen.
     */
    private Uri tempFileUri; 
    /**
     * Static, so it is shared by every instance. It is set to 6 pages in predefined mode and 4 in
     * colour mode, and it drives createSourcePages, createIndicators and the modulo in
     * currentSourcePage.
     */
    public static   int pageCount=6;
    private final int watchfaceTypeCount=3;
    private final int itemsPerPage=4; //numbers of source items in one page
    private final int maxPageIndex=5; 
    
    /**
     * Bytes sent by sendWallpaper in predefined mode; filled by prepareWallpaperData from the
     * wallpapers array.
     */
    byte[] predefinedBytes;
    /**
     * Bytes sent in custom mode; set only in the custom button handler, from the stored wallpaper
     * whose type is 3.
     */
    byte[] customBytes;
    /**
     * Rendered from the colour preview drawable and stored through insertWallpaper with type 2 on
     * success, while colorWallpaperBytes is what goes to the band.
     */
    byte[] colorPreviewBytes;
    byte[] colorWallpaperBytes;
    
    private ResourceBitmapLoader wallpaperLoader;
    /**
     * Reloads the album list when storage is mounted or ejected or a media scan finishes, so the
     * photo grid follows the storage contents.
     */
    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadAlbums();
        }
    };
    
    
    
 
    /**
     * The mode pairs are predefined (true, false), colour (false, true) and custom (false, false).
     * The button handlers and initViews never set both flags to true.
     */
    private boolean predefinedMode=false;
    private boolean colorMode=false;
    /**
     * Each icon array is indexed by watch-face position 0 to 2. createWatchfaceViews chooses black
     * or white icons for black or white colour backgrounds, and the wallpaper set otherwise.
     */
    int[] whiteWatchfaceIcons = {R.drawable.ic_watchface1_white,R.drawable.ic_watchface2_white,R.drawable.ic_watchface3_white};
    int[] blackWatchfaceIcons = {R.drawable.ic_watchface1_black,R.drawable.ic_watchface2_black,R.drawable.ic_watchface3_black};
    int[] wallpaperWatchfaceIcons = {R.drawable.ic_watchface1_wallpaper,R.drawable.ic_watchface2_wallpaper,R.drawable.ic_watchface3_wallpaper};
    
    /**
     * Name strings for the tip text, in the same order as the gallery pages.
     */
    int[] watchfaceNameIds={R.string.wallpaper_watchface_name_classic
            ,R.string.wallpaper_watchface_name_minimalistic,R.string.wallpaper_watchface_name_digital};
    
    /**
     * Replaced wholesale by the loader thread, then copied into gridItems on the main thread by
     * message 3.
     */
    List<AlbumInfo> albumList=new ArrayList<AlbumInfo>();
    /**
     * Index 0 is a null placeholder for the camera tile, and albums follow from index 1;
     * SourceItemClickListener relies on this layout.
     */
    List<AlbumInfo> gridItems=new ArrayList<AlbumInfo>();
    AlbumListAdapter gridAdapter=null;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Views must be bound by initViews before message 1 runs, because the handler touches the
        // grids, pager and gallery.
        setContentView(R.layout.activity_alcatel_wallpaper_apply4);

       backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                finish();
            }
        });
        this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.indicatorGroup = (RadioGroup) findViewById(R.id.groupPoint);
        initViews();
        IntentFilter actionFilter = new IntentFilter(
                "action.wearable.smartband2.wallpaper.Progress");
        actionFilter.addAction("action.wearable.smartband2.wallpaper.SetSuccess");
        // Action strings must match the sender's spelling exactly, including "setFiled", or the
        // failure broadcasts are never received.
        actionFilter.addAction("action.wearable.smartband2.wallpaper.setFiled");
        actionFilter.addAction("action.wearable.smartband2.wallpaperColor.SetSuccess");
        actionFilter.addAction("action.wearable.smartband2.wallpaperColor.setFiled");
        actionFilter.addAction(BleStateManager.ACTION_BLE_CONNECT_STATUS);
        registerReceiver(actionReceiver, actionFilter);
        wallpaperLoader=new ResourceBitmapLoader(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.MEDIA_EJECT");
        filter.addAction("android.intent.action.MEDIA_MOUNTED");
        filter.addAction("android.intent.action.MEDIA_SCANNER_FINISHED");
        // Media broadcasts carry file: URIs, and an IntentFilter without a data scheme does not
        // match intents that have data, so this line is needed for mediaReceiver to fire.
        filter.addDataScheme("file");
        registerReceiver(mediaReceiver, filter);
        tempFileUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath()+"/.temp.jpg"));
        // Read before the first message 1 is handled, so the gallery opens on the face saved in
        // settings.
        selectedWatchface = WearableSettings.getInstance(this).getWatchFaceKey();
        Log.d("WallpaperApplyActivity", "onCreate tempAvatorFile = " + tempFileUri);
        // Queued rather than run inline, so the first build happens after onCreate returns.
        handler.sendEmptyMessage(1);
    }

    @Override
    protected void onResume() {
        super.onResume();
        WearableApplication.setCurrentActivity(this);
        // Runs on every resume, including returns from the camera and PhotoPickActivity, so new
        // photos appear in the grid.
        loadAlbums();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 2 is the camera capture started by SourceItemClickListener, and -1 is
        // Activity.RESULT_OK. The crop screen takes over and this screen closes.
        if(2 == requestCode && resultCode == -1) {
            cropImage(tempFileUri);
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    
    @Override
    protected void onDestroy() { 
        // Thumbnails are recycled and both receivers unregistered here. The timer is cancelled so
        // message 5 cannot arrive after the activity is gone.
        recycleBitmaps();
        super.onDestroy();
        unregisterReceiver(actionReceiver);
        unregisterReceiver(mediaReceiver);
        if(wallpaperLoader!=null){
           wallpaperLoader.clearCache();
        }
        if(timeoutTimer!=null){
            timeoutTimer.cancel();
            timeoutTimer=null;
        }
    }
    
    private void initViews() {
        defaultItemsArea = (LinearLayout) findViewById(R.id.default_wallpaper_items_in_the_area);
        customGrid = (GridView) findViewById(R.id.custom_wallpaper_layout);
        // The album grid is used only in custom mode; its first cell opens the camera.
        customGrid.setOnItemClickListener(new SourceItemClickListener());
        applyFailedDialog =createApplyFailedDialog(this);
        disconnectedDialog =createDisconnectedDialog(this);
        disconnectedDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // Reconnection (status 12) dismisses the dialog, so cancelling here stops the
                // timeout from showing the failure dialog afterwards.
                if(timeoutTimer!=null){
                    timeoutTimer.cancel();
                    timeoutTimer=null;
                }
            }
        });
        applyButton = (Button) findViewById(R.id.alcatel_apply_to_watch);
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                // Only band state 12 counts as connected; any other state takes the
                // reconnection-wait branch.
                Resources res = getResources();
                // 12: band connected
                if (BleStateManager.getInstance().getBleState() == 12) {
                    
                    
                    Intent intent = new Intent(
                            BroadcastActions.ACHIEVEMENT_CHANGE_WATCH_FACE_ACTION);
                    
                    // Sent before every connected apply attempt, whatever the mode; the retry
                    // button in applyFailedDialog does not send it.
                    sendBroadcast(intent);
                    
                    // The progress dialog is created once and reused until the receiver clears it.
                    // Its progress comes from the Progress broadcasts, scaled against a maximum of
                    // 100.
                    if(predefinedMode&&!colorMode){
                        WallpaperClientManager.getInstance(AlcatelWallpaperApplyActivity.this).sendWallpaper(predefinedBytes);
                        if (progressDialog == null) {
                            progressDialog = LoadingDialog2.showProgress(AlcatelWallpaperApplyActivity.this);
                            progressDialog.setMessage(res.getString(R.string.smartband_setting_wallpaper_applying_to_watch));
                            progressDialog.setMaxProgress(100);
                        }
                        progressDialog.show();
                    }
                   
                    
                    if(!predefinedMode && !colorMode){
                        // customBytes is filled only when the custom button found a stored type-3
                        // wallpaper.
                        WallpaperClientManager.getInstance(AlcatelWallpaperApplyActivity.this).sendWallpaper(customBytes);
                        if (progressDialog == null) {
                            progressDialog = LoadingDialog2.showProgress(AlcatelWallpaperApplyActivity.this);
                            progressDialog.setMessage(res.getString(R.string.smartband_setting_wallpaper_applying_to_watch));
                            progressDialog.setMaxProgress(100);
                        }
                        progressDialog.show();
                    }
                    if(!predefinedMode && colorMode){
                        // Colour data is sent with no progress dialog; success or failure still
                        // arrives through actionReceiver.
                        WallpaperClientManager.getInstance(AlcatelWallpaperApplyActivity.this).sendColorData(colorWallpaperBytes);
                       
                    }
                    
                } else {
                    // The timer is a daemon Timer. Its task runs on the timer thread, so it only
                    // posts message 5 and leaves the dialogs to the main thread.
                    disconnectedDialog.show();
                    timeoutTimer = new Timer(true);
                    TimerTask task = new TimerTask() {
                        @Override
                        public void run() {
                            handler.sendEmptyMessage(5);
                        }
                    };
                    timeoutTimer.schedule(task, 20000);
                }
            }
        });
        predefinedButton=(Button)findViewById(R.id.predefinedButton);
        predefinedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                // Clicking the mode that is already selected does nothing, which avoids rebuilding
                // the pages.
                if(!predefinedButton.isSelected()){
                    predefinedButton.setSelected(true);
                    colorButton.setSelected(false);
                    customButton.setSelected(false);
                    predefinedMode=true;
                    colorMode=false;
                    // A reset to -1 makes message 1 select item 0 of the new source; pageCount
                    // must be set before the rebuild because createSourcePages and
                    // createIndicators read it.
                    selectedPosition=-1;
                    pageCount = 6;
                    handler.sendEmptyMessage(1);
                }
            }
        });
        
        colorButton=(Button)findViewById(R.id.colorButton);
        colorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                if(!colorButton.isSelected()){
                   
                    predefinedButton.setSelected(false);
                    colorButton.setSelected(true);
                    customButton.setSelected(false);
                    predefinedMode=false;
                    colorMode=true;
                    selectedPosition=-1;
                    // Colour mode uses four pages of up to four swatches each.
                    pageCount=4;
                    handler.sendEmptyMessage(1);
                }
            }
        });
        customButton=(Button)findViewById(R.id.customButton);
        customButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                if(!customButton.isSelected()){
                    
                    predefinedButton.setSelected(false);
                    colorButton.setSelected(false);
                    customButton.setSelected(true);
                    predefinedMode=false;
                    colorMode=false;
                    // No message 1 is posted here, because message 1 returns early in custom mode.
                    // Visibility is switched to the album grid directly.
                    selectedPosition=-1;
                    // A custom apply re-sends the custom wallpaper now on the band (type 3).
                    long currentId = WallpaperClientManager.getSelectedId(getContentResolver());
                    if (WallpaperClientManager.getWallpaperType(getContentResolver(), currentId) == 3) {
                        customBytes = WallpaperClientManager.compressBitmap(WallpaperClientManager.loadBitmap(getContentResolver(), currentId));
                    }
                    // Resets the hidden source pager to its first page.
                    sourceViewPager.setCurrentItem(0);
                    defaultItemsArea.setVisibility(View.GONE);
                    customGrid.setVisibility(View.VISIBLE);
                }
            }
        });
        // The screen starts in predefined mode with six pages, matching the message 1 posted at
        // the end of onCreate.
        predefinedButton.setSelected(true);
        pageCount=6;
        predefinedMode=true;
        colorMode=false;
        watchfaceGallery = (Gallery) findViewById(R.id.viewPagerWatch);
        faceTipView=(TextView)findViewById(R.id.face_tip);
        // The gallery is moved by swiping, and selection drives the logic below, not clicks.
        watchfaceGallery.setClickable(false);
        watchfaceGallery.setLongClickable(false);
        watchfaceGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected( AdapterView<?> parent, View view, int position,
                    final long id) {
                /*
                 * mark the selected item with the mask and show its name as tip text
                 */
                int pos = position % watchfaceTypeCount;
                // Only the mask image differs between the selected and unselected faces; the
                // highlight view stays hidden in both cases.
                for (int i = 0; i < watchfaceTypeCount; i++) {
                    ImageView faceHighlightView = (ImageView) (watchfaceViews.get(i).findViewById(R.id.wathface_highlight));
                    ImageView faceMaskView=(ImageView) (watchfaceViews.get(i).findViewById(R.id.bg_mask));
                    if (pos == i) {
                        faceHighlightView.setVisibility(View.GONE);
                        faceMaskView.setImageResource(R.drawable.bg_mask_sel);
                    } else {
                        faceHighlightView.setVisibility(View.GONE);
                        faceMaskView.setImageResource(R.drawable.bg_mask_unsel);
                    }
                }

                // The position is taken modulo the face count and converted to one-based; for
                // example, position 4 gives pos 1 and selectedWatchface 2.
                selectedWatchface=pos+1;
                faceTipView.setText(getResources().getString(watchfaceNameIds[selectedWatchface-1]));
            }

            @Override
            public void onNothingSelected( AdapterView<?> parent) {
                 
            }
        });
        sourceViewPager = (CustomViewPager) findViewById(R.id.viewPagerSource);
        // Keeps the dot indicators in step with the page the user swipes to.
        sourceViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            
                // getChildAt returns null for an index with no dot; the instanceof test is false
                // for null, so nothing is checked then.
                View button=indicatorGroup.getChildAt(position);
                if (button instanceof RadioButton) {
                    ((RadioButton)button).setChecked(true);
                }
            }
            @Override
            public void onPageScrolled(int position, float offset, int offsetPixels) {
              
            }

            @Override
            public void onPageScrollStateChanged( int state) {
                
            }
        });
    }
    
    
    
    /**
     * Follows one apply attempt from progress through success or failure, and reacts to band
     * connection changes while the screen is open.
     */
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive( Context context,  Intent intent) {
            String action = intent.getAction();
            Log.d("WallpaperApplyActivity","BroadcastReceiver:"+intent);
            if ("action.wearable.smartband2.wallpaper.Progress".equals(action)) {
                // update dialog
                int progress = intent.getIntExtra(
                        "extra.wearable.smartband2.wallpaper.command", 0);
                if (null != progressDialog) {
                    // Progress updates are dropped when no send dialog exists, for example in
                    // colour mode.
                    progressDialog.setProgress(progress);
                }
            } else if ("action.wearable.smartband2.wallpaper.SetSuccess".equals(action)) {
                
                ContentResolver resolver = getContentResolver();
                // The previously selected record is cleared before the new wallpaper is stored.
                // The last insertWallpaper argument is the wallpaper type: 1 for predefined, 2 for
                // colour, 3 for custom, the same type that the custom button reads back.
                WallpaperClientManager.clearSelected(resolver);
                if(predefinedMode && !colorMode){
                    WallpaperClientManager.clearSelected(resolver);
                    WallpaperClientManager.insertWallpaper(getContentResolver(), predefinedBytes, 1, 1);
                }
                else if(!predefinedMode && colorMode){
                  WallpaperClientManager.insertWallpaper(getContentResolver(),colorPreviewBytes, 1, 2);
                }
                else if(!predefinedMode && !colorMode){
                    WallpaperClientManager.clearSelected(resolver);
                    WallpaperClientManager.insertWallpaper(getContentResolver(), customBytes, 1, 3);
                }
                int curWatchType = (selectedWatchface); 
                
                // The watch-face number is sent as one byte, so face 2 becomes the array {2}.
                byte type = (byte) curWatchType;
                ByteBuffer buffer = ByteBuffer.allocate(1);
                buffer.put(type);
                WallpaperClientManager.getInstance(
                        AlcatelWallpaperApplyActivity.this).setWatchData(buffer.array());
                if (null != progressDialog) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // The screen closes only after a success broadcast; a failure keeps it open for a
                // retry.
                finish();
            } else if ("action.wearable.smartband2.wallpaper.setFiled"
                    .equals(action)) {
                
                if (null != progressDialog) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
                // The failure dialog offers a retry that repeats the send for the current mode.
                applyFailedDialog.show();
            } else if (BleStateManager.ACTION_BLE_CONNECT_STATUS.equals(action)) {
                int status = intent.getIntExtra("extra.connect.status", -1);
                // 1: disconnected, 12: connected
                if (status==1){
                    // A disconnect counts as a failure only while a transfer dialog is showing.
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                        progressDialog = null;
                        applyFailedDialog.show();
                    }
                } else if (status==12) {
                    // Reconnection closes the wait dialog, and its dismiss listener cancels the
                    // timeout.
                    disconnectedDialog.dismiss();
                }
            }
        }
    };
    /**
     * Builds one preview page per watch face; every page gets the same preview drawable as
     * background and a face icon over it. The first page starts with the selected mask.
     */
    private ArrayList<View> createWatchfaceViews(Drawable previewDrawable){
        ArrayList<View> watchfaceViews = new ArrayList<View>();
        WearableSettings.getInstance(AlcatelWallpaperApplyActivity.this)
                .getWatchFaceTypeKey();
        for (int i = 0; i < watchfaceTypeCount; i++) {
            View view = inflater.inflate(
                    R.layout.view_pager_layout, null);
            ImageView watchfaceImageView = (ImageView) view
                    .findViewById(R.id.paper_image);
            if (i == 0) {
                ImageView faceHighlightView = (ImageView)view.findViewById(R.id.wathface_highlight);
                ImageView faceMaskView=(ImageView)view.findViewById(R.id.bg_mask);
                faceHighlightView.setVisibility(View.GONE);
                faceMaskView.setImageResource(R.drawable.bg_mask_sel);
            }
            watchfaceImageView.setBackground(previewDrawable);
            int indexTemp;
            // In colour mode, the chosen colour picks the icon set: Color.parseColor("#000000")
            // equals Color.BLACK and gives index 0 (black icons), pure white gives 1, and any
            // other colour gives 2 (wallpaper icons).
            if(!predefinedMode&&colorMode){
                String[] colors = getResources().getStringArray(
                        R.array.wallpapers_colors);
                indexTemp = AlcatelWallpaperApplyActivity.this.selectedPosition;
                int selectedColor = Color.parseColor(colors[indexTemp]);
                if(selectedColor==Color.BLACK){
                    indexTemp = 0;
                }else if(selectedColor==Color.WHITE){
                    indexTemp = 1;
                }else {
                    indexTemp = 2;
                }
            }else {
                // Predefined images always use the wallpaper icon set.
                indexTemp = 2;
            }

            if (indexTemp == 0) { // black
                watchfaceImageView.setImageResource(blackWatchfaceIcons[i]);
            } else if (indexTemp == 1) { // white
                watchfaceImageView.setImageResource(whiteWatchfaceIcons[i]);
            } else {
                watchfaceImageView.setImageResource(wallpaperWatchfaceIcons[i]);
            }
            watchfaceViews.add(view);
        } 
        return watchfaceViews;
    }
    
    /**
     * Builds pageCount grid pages, each showing up to itemsPerPage items.
     */
    private ArrayList<View> createSourcePages(final Context context){
        ArrayList<View> sourceViews = new ArrayList<View>();
      
        for (int i = 0; i < AlcatelWallpaperApplyActivity.pageCount; i++) {
            View view = inflater.inflate(
                    R.layout.view_pager_source_layout, null);
            GridView grid = (GridView) view.findViewById(R.id.view_pager_pictureView);
            // Only the page holding the selection gets focus=true; for example, selectedPosition 5
            // puts the focus on page 1 with four items per page.
            boolean focus=selectedPosition/itemsPerPage==i;
            grid.setAdapter(new WallpaperAdapter(context, wallpaperLoader,
                  loadWallpaperItems(i), AlcatelWallpaperApplyActivity.this.selectedPosition,
                    focus));
            grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent,  View view,
                        int position, long id) {
                    int currentPageIndex=currentSourcePage();
                    // Converts the tapped cell into the global index and rebuilds everything
                    // through message 1.
                    AlcatelWallpaperApplyActivity.this.selectedPosition=currentPageIndex*itemsPerPage+position;
                    handler.sendEmptyMessage(1);
                }
            });
            sourceViews.add(view);
        }
        
        return sourceViews;
    }
    
    /**
     * Returns the slice [pageNo*4, pageNo*4+4) of the active string array, cut short at the array
     * end. For example, with 22 entries page 5 holds only items 20 and 21. Custom mode returns an
     * empty list.
     */
    private List<ItemInfo> loadWallpaperItems(int pageNo){
        List<ItemInfo> items = new ArrayList<ItemInfo>();
        if(predefinedMode&&!colorMode){
            String[] assets = getResources().getStringArray(R.array.wallpapers_480);
            for (int i = pageNo * itemsPerPage; i < pageNo * itemsPerPage + itemsPerPage
                    && i < assets.length; i++) {
                ItemInfo info = new ItemInfo();
                info.label = assets[i];
                // count is 0 for image items and 1 for colour items; WallpaperAdapter receives it
                // with each item.
                info.count = 0;
                items.add(info);
            }
        }else if(!predefinedMode&&colorMode){
            String[] colors = getResources().getStringArray(
                    R.array.wallpapers_colors);
            for (int i = pageNo * itemsPerPage; i < pageNo * itemsPerPage + itemsPerPage
                    && i < colors.length; i++) {
                ItemInfo info = new ItemInfo();
                info.label = colors[i];
                info.count = 1;
                items.add(info);
            }
        }
        return items;
    }
  
    
    
    private int currentSourcePage(){
        // The modulo keeps the index within 0 to pageCount-1.
        return sourceViewPager.getCurrentItem()%AlcatelWallpaperApplyActivity.pageCount;
    }
    /**
     * Preview images come from wallpapers_480, while the bytes sent come from wallpapers by the
     * same index, so the two arrays must stay in the same order. Custom mode yields null.
     */
    private Drawable loadPreviewDrawable(int position){
        Drawable previewDrawable = null;
        if(predefinedMode&&!colorMode){
           
            String[] assets = getResources().getStringArray(R.array.wallpapers_480);
            previewDrawable = ResourceBitmapLoader.loadAssetDrawable(getResources(), assets[position], false);
        }else if(!predefinedMode&&colorMode){
            String[] colors = getResources().getStringArray(
                    R.array.wallpapers_colors);
            int selectedColor = Color.parseColor(colors[position]);
            previewDrawable = ResourceBitmapLoader.createColorDrawable(getResources(), selectedColor);
        }
        
        return previewDrawable;
    }
    /**
     * Fills the byte arrays for the current selection so the apply button can send them without
     * further loading.
     */
    private void prepareWallpaperData(int position){
        if(predefinedMode&&!colorMode){
           
            String[] assets = getResources().getStringArray(R.array.wallpapers);
            predefinedBytes=WallpaperClientManager.loadAssetBytes(getResources(), assets[position]);
        }else if(!predefinedMode&&colorMode){
            String[] colors = getResources().getStringArray(
                    R.array.wallpapers_colors);
            int selectedColor = Color.parseColor(colors[position]);
            // The band receives the colour value converted by intToBytes, while the stored preview
            // is the rendered drawable.
            colorWallpaperBytes=WallpaperClientManager.intToBytes(getResources(), selectedColor);
            
            colorPreviewBytes=WallpaperClientManager.drawableToBytes(getResources(), loadPreviewDrawable(AlcatelWallpaperApplyActivity.this.selectedPosition));
        }
    }
    

    /**
     * Rebuilds one non-clickable dot per page and checks the first dot; message 1 then moves the
     * check to the selected page.
     */
    private void createIndicators(int numbers) {
        indicatorGroup.removeAllViews();
        if (numbers > 0) {
            for (int i = 0; i < numbers; i++) {
                RadioButton button = new RadioButton(this);
                button.setClickable(false);
                RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(
                        RadioGroup.LayoutParams.WRAP_CONTENT,
                        RadioGroup.LayoutParams.WRAP_CONTENT);
                button.setButtonDrawable(R.drawable.page_control_sel);
                button.setMinWidth(25);
                indicatorGroup.addView(button, params);
            }
        }
        RadioButton radioButton = (RadioButton) AlcatelWallpaperApplyActivity.this.indicatorGroup
                .getChildAt(0);
        radioButton.setChecked(true);
    }
    /**
     * The handler is created during construction on the main thread, so every message is handled
     * there. This lets the loader thread and the TimerTask safely hand UI work back to the main
     * thread.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage( Message msg) {
            switch (msg.what) {
                case 1:
                    // Custom mode has no paged source; returning here also skips the preview
                    // rebuild in case 2.
                    if (!predefinedMode&&!colorMode) {
                        return;
                    }
                    if(sourceViews!=null){
                        sourceViews.clear();
                    }
                    // With no prior choice, the first item of the source is selected and
                    // previewed.
                    if(AlcatelWallpaperApplyActivity.this.selectedPosition==-1){
                        AlcatelWallpaperApplyActivity.this.selectedPosition = 0;
                    }
                    createIndicators(AlcatelWallpaperApplyActivity.pageCount);
                    sourceViews = AlcatelWallpaperApplyActivity.this.createSourcePages(AlcatelWallpaperApplyActivity.this);
                    if(sourceViews == null || sourceViews.size() == 0){
                        return;
                    }
                    customGrid.setVisibility(View.GONE);
                    defaultItemsArea.setVisibility(View.VISIBLE);
                    sourcePagerAdapter = new ViewPagerAdapter(sourceViews);
                    // A new adapter is set each time because pageCount and the page contents
                    // change with the mode.
                    sourceViewPager.setAdapter(sourcePagerAdapter);
                 
                    
                    // The pager opens on the page holding the selection; for example,
                    // selectedPosition 9 gives page 2.
                    int indexPage=AlcatelWallpaperApplyActivity.this.selectedPosition/itemsPerPage;
                    
                    View button=indicatorGroup.getChildAt(indexPage);
                    if (button instanceof RadioButton) {
                        ((RadioButton)button).setChecked(true);
                    }
                    sourceViewPager.setCurrentItem(indexPage);
                    sourcePagerAdapter.notifyDataSetChanged();
                    // falls through to rebuild the watch face previews

                case 2:
                    if(watchfaceViews!=null){
                        watchfaceViews.clear();
                    }
                    // Each selection change reaches this case, so the previews and the bytes to
                    // send always match the highlighted item.
                    Drawable previewDrawable = loadPreviewDrawable(AlcatelWallpaperApplyActivity.this.selectedPosition);
                    AlcatelWallpaperApplyActivity.this.watchfaceViews = AlcatelWallpaperApplyActivity.this
                            .createWatchfaceViews(previewDrawable);
                    prepareWallpaperData(AlcatelWallpaperApplyActivity.this.selectedPosition);
                    watchfaceGalleryAdapter = new WallpaperPagerAdapter(
                            AlcatelWallpaperApplyActivity.this, watchfaceViews);
                    watchfaceGallery.setAdapter(watchfaceGalleryAdapter);
                    // Restores the gallery to the current watch face after the new adapter resets
                    // it.
                    watchfaceGallery.setSelection(selectedWatchface-1);
                    faceTipView.setText(getResources().getString(watchfaceNameIds[selectedWatchface-1]));
                    watchfaceGalleryAdapter.notifyDataSetChanged();
                     break;
                case 3:
                    if(gridItems!=null){
                        gridItems.clear();
                    }
                    // The null first entry is the camera tile that AlbumListAdapter and
                    // SourceItemClickListener expect at position 0.
                    gridItems.add(0, null);
                    gridItems.addAll(albumList);
                    gridAdapter=new AlbumListAdapter(AlcatelWallpaperApplyActivity.this,gridItems);
                    customGrid.setAdapter(gridAdapter);
                    break;
                case 5:
                    // The 20-second wait ended without reconnection; the wait dialog is replaced
                    // by the failure dialog.
                    disconnectedDialog.dismiss();
                    applyFailedDialog.show();
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };
    /**
     * A dialog with a spinner and no buttons; it closes on reconnection or after the timeout.
     */
    private AlertDialog createDisconnectedDialog(Context context) {
        ProgressBar bar = new ProgressBar(context);
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(
                        context.getResources()
                                .getString(
                                        R.string.smartband_setting_wallpaper_discon_title))
                .setMessage(
                        context.getResources()
                                .getString(
                                        R.string.smartband_setting_wallpaper_discon_context))
                .setView(bar);
        return builder.create();
    }

    /**
     * The positive button repeats the connected or disconnected apply path for the current mode.
     * The negative button has an empty handler, so AlertDialog's default dismissal is its only
     * effect.
     */
    private AlertDialog createApplyFailedDialog(Context context) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context)
                .setMessage(
                        context.getResources()
                                .getString(
                                        R.string.smartband_setting_wallpaper_apply_filed))
                .setPositiveButton(
                        context.getResources()
                                .getString(
                                        R.string.smartband_setting_wallpaper_dialog_filed_again),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog,
                                    int which) {
                                Resources res = getResources();
                                if (BleStateManager.getInstance().getBleState() == 12) {
                                    if(predefinedMode&&!colorMode){
                                        WallpaperClientManager.getInstance(AlcatelWallpaperApplyActivity.this).sendWallpaper(predefinedBytes);
                                        if (progressDialog == null) {
                                            progressDialog = LoadingDialog2.showProgress(AlcatelWallpaperApplyActivity.this);
                                            progressDialog.setMessage(res.getString(R.string.smartband_setting_wallpaper_apply_to_watch));
                                            progressDialog.setMaxProgress(100);
                                        }
                                        progressDialog.show();
                                    }
                                    
                                    if (!predefinedMode && !colorMode) {
                                        WallpaperClientManager.getInstance(AlcatelWallpaperApplyActivity.this).sendWallpaper(customBytes);
                                        if (progressDialog == null) {
                                            progressDialog = LoadingDialog2.showProgress(AlcatelWallpaperApplyActivity.this);
                                            progressDialog.setMessage(res.getString(R.string.smartband_setting_wallpaper_apply_to_watch));
                                            progressDialog.setMaxProgress(100);
                                        }
                                        progressDialog.show();
                                    }
                                    if(!predefinedMode&&colorMode){
                                        WallpaperClientManager.getInstance(AlcatelWallpaperApplyActivity.this).sendColorData(colorWallpaperBytes);
                                       
                                    }
                                   
                                } else {
                                    disconnectedDialog.show();
                                    timeoutTimer = new Timer(true);
                                    TimerTask task = new TimerTask() {
                                        @Override
                                        public void run() {
                                            handler.sendEmptyMessage(5);
                                        }
                                    };
                                    timeoutTimer.schedule(task, 20000);
                                }
                            }
                        })
                .setNegativeButton(
                        context.getResources()
                                .getString(
                                        R.string.smartband_setting_wallpaper_dialog_filed_cancle),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick( DialogInterface dialog,
                                    int which) {
                              
                            }
                        });
        return dialogBuilder.create();
    }

    
    /**
     * Queries albums off the main thread, then posts message 3 so the grid adapter is built on the
     * main thread. It is called from onResume and from mediaReceiver.
     */
    public void loadAlbums() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AlbumLoader loader = new AlbumLoader(AlcatelWallpaperApplyActivity.this);
                albumList = loader.loadAlbums();
                handler.sendEmptyMessage(3);
            }
        }).start();
    }
    /**
     * Frees album thumbnail bitmaps and nulls them so they are not drawn after recycling.
     */
    public void recycleBitmaps() {
        if (albumList == null) {
            return;
        }
        for (AlbumInfo model : albumList) {
            if (model.getThumbnail() != null
                    && !model.getThumbnail().isRecycled()) {
                model.getThumbnail().recycle();
                model.setThumbnail(null);
            }
        }
    }
    private void cropImage(Uri uri) {
        if (uri == null) {
            return;
        }
        // Starts the crop screen with a square 240 by 240 output; it is not started for a result,
        // and the caller then finishes this activity.
        Intent intent = new Intent(this, CropActivity4.class);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 240);
        intent.putExtra("outputY", 240);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", true);
        startActivity(intent);
    }
    /**
     * Position 0 captures a new photo into tempFileUri with request code 2, which onActivityResult
     * handles. Any other position opens PhotoPickActivity for that album's bucket id and name.
     */
    private class SourceItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position == 0) {
                Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
                intent.putExtra(MediaStore.EXTRA_OUTPUT, tempFileUri);
                startActivityForResult(intent, 2);
            } else {
                AlbumInfo model = gridItems.get(position);
                Intent intent = new Intent(AlcatelWallpaperApplyActivity.this, PhotoPickActivity.class);
                intent.putExtra("extra.wearable.smartband2.click.albumbuketiD", model.getBucketId());
                intent.putExtra("extra.wearable.smartband2.click.albumname", model.getBucketName());
                startActivity(intent);
            }
        }
    }
}
