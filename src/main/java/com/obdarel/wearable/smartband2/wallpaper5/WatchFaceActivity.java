/*
 * Shows a grid of watch face styles and a horizontal strip of previously applied faces, and opens
 * the matching screen when an entry is tapped. onResume rebuilds both parts from WearableSettings
 * and WallpaperManager. A registered receiver rebuilds the grid and scrolls the strip back to its
 * start when the watch-face-changed broadcast arrives. The emotion status setting decides whether
 * grid entry 0 (the simulation style) is shown, and the click listener installed with it maps grid
 * positions back to watch face types. After a touch on the strip ends, two delayed handler steps
 * snap it to the nearest item, using itemWidth and historyCount, which are set while the strip is
 * built.
 */
package com.obdarel.wearable.smartband2.wallpaper5;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.permission.BasePermissionActivity;
import com.obdarel.wearable.smartband2.preference.WearableSettings;
import com.obdarel.wearable.smartband2.util.Logger;

import java.util.ArrayList;
import java.util.List;

public class WatchFaceActivity extends BasePermissionActivity {
    private static final String TAG = "WallpaperActivity";
    /**
     * The receiver is registered in onCreate for this one action only.
     */
    private static final String ACTION_WATCHFACE_CHANGED = "action.wearable.smartband2.watchface.changed";

    private LayoutInflater inflater;
    private ImageButton backButton;
    private GridView gridView;
    /**
     * Holds the selection as a needle-group index from indexOfWatchfaceNeedle, not the raw
     * setting, and is passed to the adapter as the highlighted position.
     */
    private int currentWatchFace = 0;
    private WatchFaceAdapter adapter;
    /**
     * Registered in onCreate and unregistered in onDestroy, so it keeps receiving while the
     * activity is paused or stopped.
     */
    private BroadcastReceiver watchFaceReceiver = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d(TAG, "BroadcastReceiver:" + intent);
            if (ACTION_WATCHFACE_CHANGED.equals(action)) {
                updateWatchFaceGrid();
                // Returns the history strip to its first item 200 ms later through
                // MSG_POP_SCROLL_VIEW; the handler skips this if scrollView is null.
                messageHandler.sendEmptyMessageDelayed(MSG_POP_SCROLL_VIEW, 200);
            }
        }
    };

    /**
     * Installed only when the grid includes the simulation style, so the grid position equals the
     * watch face type. Position 0 opens the emotional screen, and every other position opens the
     * apply screen.
     */
    public  AdapterView.OnItemClickListener watchFaceClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (position == 0) { //simulation mode
                Intent intent = new Intent(WatchFaceActivity.this, WatchFaceEmotionalActivity.class);
                intent.putExtra("watchfaceType", position);
                startActivity(intent);
            } else { //style mode
                Intent intent = new Intent(WatchFaceActivity.this, WatchFaceApplyActivityNew.class);
                intent.putExtra("watchfaceType", position);
                startActivity(intent);
            }
        }
    };

    /**
     * Installed when the grid omits entry 0, so adding 1 turns a position back into the type. For
     * example, position 2 shows previewIcons[3] and sends watchfaceType 3.
     */
    public  AdapterView.OnItemClickListener gridClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            Intent intent = new Intent(WatchFaceActivity.this, WatchFaceApplyActivityNew.class);
            intent.putExtra("watchfaceType", position + 1);
            startActivity(intent);
        }
    };

    /**
     * Static, so the values are shared across instances. itemWidth is the pixel width of one
     * history slot, set in updateHistory; historyCount counts real history items without the
     * trailing placeholder and is set in populateHistory.
     */
    private static int itemWidth;
    private static int historyCount;
    private HorizontalScrollView scrollView;
    private List<WatchFaceInfo> historyList = null;
    private RelativeLayout historyContainer;
    private LinearLayout historyLayout;

    private static int scrollX = 0;
    // Snaps the history scroll view to the nearest item once scrolling has stopped.
    private class NeedleUpdater implements Runnable {
        @Override
        public void run() {
            scrollX = scrollView.getScrollX();
            if (scrollX != scrollView.getScrollX()) {
                handler.postDelayed(needleUpdater, 500);
            } else {
                scrollX = scrollView.getScrollX();
                // Example with itemWidth 250: scrollX 400 gives pos 1 and offset 150, which is
                // more than 125, so the strip snaps to 500; scrollX 300 gives offset 50 and snaps
                // back to 250. At pos historyCount - 1 the strip never advances, so it can't rest
                // on the placeholder. itemWidth is set before the touch listener that schedules
                // this runnable is installed.
                int pos = scrollX / itemWidth;
                int offset = scrollX % itemWidth;
                Logger.info(TAG,"UpdateNeedleRunable stop -----------> needle pos = " + pos);
                if (offset > itemWidth / 2 && pos != historyCount - 1) {
                    scrollView.smoothScrollTo((pos + 1) * itemWidth, 0);
                } else {
                    scrollView.smoothScrollTo(pos * itemWidth, 0);
                }
            }
        }
    }

    private Handler handler = new Handler();
    private NeedleUpdater needleUpdater = new NeedleUpdater();

    private final static int MSG_NEEDLE_UPDATE = 1;
    private final static int MSG_POP_SCROLL_VIEW = 2;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, the main
     * thread, so both messages run on the UI thread.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_NEEDLE_UPDATE:
                    if (handler != null) {
                        // MSG_NEEDLE_UPDATE is sent 100 ms after the finger lifts, so the snap
                        // check runs about 600 ms after release.
                        handler.postDelayed(needleUpdater, 500);//timeout 500ms
                    }
                    break;
                case MSG_POP_SCROLL_VIEW:
                    if (scrollView != null)
                        scrollView.smoothScrollTo(0, 0);
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_watchface);
        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View paramView) {
                finish();
            }
        });
        backButton.setVisibility(View.VISIBLE);

        gridView = (GridView) findViewById(R.id.grid_view);

        IntentFilter intentFilter = new IntentFilter(ACTION_WATCHFACE_CHANGED);
        registerReceiver(watchFaceReceiver, intentFilter);

        // updateHistory (called from onResume) attaches its touch listener and snapping to this
        // view, so it has to be found here first.
        scrollView = (HorizontalScrollView) findViewById(R.id.scrollViewHistoryWatchFace);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "=== onResume ===");
        WearableApplication.sendAppBroadcast(this);
        // Both parts are rebuilt on every resume, so returning from the apply or history screens
        // shows the current selection and list.
        updateWatchFaceGrid();
        updateHistory();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(watchFaceReceiver);
    }

    private void updateWatchFaceGrid() {
        WearableSettings settings = WearableSettings.getInstance(this);
        currentWatchFace = settings.getGoCurrentWatchfaceType();
        currentWatchFace = WallpaperResources.indexOfWatchfaceNeedle(currentWatchFace);

        Logger.debug(TAG, "mCurrentWatchFaceData = " + currentWatchFace);
        // With status 1 the full list is used and the selection index as is. Otherwise item 0 is
        // dropped, so the highlight shifts down by one: a current index of 3 highlights position
        // 2, and an index of 0 passes -1.
        if (1 == settings.getGoWatchfaceEmotionStatus()) { //support simu style
            adapter = new WatchFaceAdapter(this, buildWatchFaceItems(), currentWatchFace);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(watchFaceClickListener);
        } else {
            adapter = new WatchFaceAdapter(this, buildOtherWatchFaceItems(), currentWatchFace - 1);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(gridClickListener);
        }
    }


    /**
     * support simulation watchface
     */
    private List<IntPair> buildWatchFaceItems() {
        // Builds one entry per preview icon, in array order, with second always 0.
        List<IntPair> items = new ArrayList<>();
        int[] ids = WallpaperResources.previewIcons;
        for (int i = 0; i < ids.length; ++i) {
            IntPair data = new IntPair();
            data.first = ids[i];
            data.second = 0;
            items.add(data);
        }
        return items;
    }

    private List<IntPair> buildOtherWatchFaceItems() {
        // Same as buildWatchFaceItems, but starts at icon 1, so the list is one entry shorter; an
        // array with zero or one icons gives an empty list.
        List<IntPair> items = new ArrayList<>();
        int[] ids = WallpaperResources.previewIcons;
        for (int i = 1; i < ids.length; ++i) {
            IntPair data = new IntPair();
            data.first = ids[i];
            data.second = 0;
            items.add(data);
        }
        return items;
    }
    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp A value in dp (density independent pixels) unit.
     * @return An int value to represent px equivalent to dp depending on device density
     */
    public int dpToPx(int dp) {
        // Rounds half away from zero: 125 dp at density 1.5 is 187.5, plus 0.5 gives 188.0, cast
        // to 188; -3 dp at 1.5 gives -4.5 - 0.5 = -5.0, cast to -5.
        return (int) (dp * getResources().getDisplayMetrics().density + (dp >= 0 ? 0.5f : -0.5f));
    }


    private void updateHistory() {
        // Recomputed on each resume, so it follows the current display density.
        itemWidth = dpToPx(125);
        historyList = WallpaperManager.getInstance(this).loadWatchFaces();
        historyContainer = (RelativeLayout) findViewById(R.id.watch_face_history_layout);
        // A null or empty list only hides the container; views from an earlier fill stay in the
        // layout but are not shown.
        if (historyList == null || historyList.size() == 0) {
            historyContainer.setVisibility(View.GONE);
        } else {
            historyContainer.setVisibility(View.VISIBLE);
            // inflater is assigned only in this branch, so addHistoryItem and
            // createHistoryPlaceholder may run only after it.
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            scrollView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        messageHandler.sendEmptyMessageDelayed(MSG_NEEDLE_UPDATE, 100);
                    }
                    // Returning false leaves the event to the scroll view, so normal scrolling and
                    // flinging still work; the listener only schedules the snap on ACTION_UP.
                    return false;
                }
            });
            populateHistory();
        }
    }

    private void addHistoryItem(LinearLayout linearLayout, WatchFaceInfo watchFaceInfo, int position) {
        View view = inflater.inflate(R.layout.history_source_view_pager_layout, null);

        ImageView paper = (ImageView) view.findViewById(R.id.paper_image);
        ImageView paperOther = (ImageView) view.findViewById(R.id.paper_other_image);
        ImageView needle = (ImageView) view.findViewById(R.id.needle_image);
        ImageView homeTime = (ImageView) view.findViewById(R.id.hometime_image);

        String historyData = watchFaceInfo.getName();
        Logger.debug(TAG, " data = " + historyData);
        // The name holds the encoded face settings, and each decode call pulls one field out of
        // it.
        int type = WallpaperResources.decodeWatchfaceType(historyData);
        int needleIndex = WallpaperResources.decodeWatchfaceNeedle(historyData);
        int wallpaperIndex = WallpaperResources.decodeWallpaperIndex(historyData);
        int paperMode = WallpaperResources.decodeWallpaperType(historyData); //wallpaper mode
        int homeTimeState = WallpaperResources.decodeHomeTimeState(historyData);

        // group selects the row in WallpaperResources' per-type tables used by all the drawable
        // lookups below.
        int group = WallpaperResources.indexOfWatchfaceNeedle(type);
        // Photo mode needs both paperMode 2 and wallpaperIndex -1. paperMode 1 is a solid color,
        // and every other combination falls through to a built-in wallpaper looked up by
        // wallpaperIndex.
        if (paperMode == 2 && wallpaperIndex == -1) { //photo
            paperOther.setVisibility(View.VISIBLE);
            paper.setVisibility(View.GONE);

            int tempId = watchFaceInfo.getWallpaperNumber();
            // A temp id of -1, or a photo file that can't be read, loads no image, so the photo
            // view keeps what the freshly inflated layout gives it.
            if (tempId != -1) {
                Bitmap photo = WallpaperResources.loadExternalWallpaper(WallpaperManager.formatTempPath(group, tempId));
                if (photo != null) {
                    paperOther.setImageDrawable(toDrawable(photo));
                }
            }
            needle.setImageDrawable(getNeedleDrawable(needleIndex, group));
            homeTime.setVisibility(homeTimeState == 1 ? View.VISIBLE : View.GONE);
        } else if (paperMode == 1) { //color
            paperOther.setVisibility(View.VISIBLE);
            paper.setVisibility(View.GONE);
            paperOther.setImageDrawable(getColorDrawable(wallpaperIndex, group));
            needle.setImageDrawable(getNeedleDrawable(needleIndex, group));
            homeTime.setVisibility(homeTimeState == 1 ? View.VISIBLE : View.GONE);
        } else { //wallpaper
            paperOther.setVisibility(View.GONE);
            paper.setVisibility(View.VISIBLE);
            paper.setImageDrawable(getPaperDrawable(wallpaperIndex, group));
            needle.setImageDrawable(getNeedleDrawable(needleIndex, group));
            homeTime.setVisibility(homeTimeState == 1 ? View.VISIBLE : View.GONE);
        }

        // The tag is the item's index in the reversed list, read back on click and passed to the
        // history screen; index 0 is the last element of the loaded list.
        view.setTag(position);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pos = (Integer) v.getTag();
                Intent intent = new Intent(WatchFaceActivity.this, HistoryWatchFaceActivity.class);
                intent.putExtra("EXTRA_WALLPAPER_LIST_NUMBER", pos);
                startActivity(intent);
            }
        });
        linearLayout.addView(view);
    }

    private void populateHistory() {
        historyLayout = (LinearLayout) findViewById(R.id.linearLayout_HistoryWatchFace);
        // Clearing first keeps repeated resumes from appending duplicate items.
        historyLayout.removeAllViews();
        List<WatchFaceInfo> reversed = reverseHistory(1);
        // Counts only real items; the placeholder added after the loop is not included.
        historyCount = reversed.size();
        for (int i = 0; i < reversed.size(); i++) {
            WatchFaceInfo item = reversed.get(i);
            addHistoryItem(historyLayout, item, i);
        }
        // Appends one blank slot after the last item.
        historyLayout.addView(createHistoryPlaceholder());
    }

    private List<WatchFaceInfo> reverseHistory(int order) {
        List<WatchFaceInfo> reversed = new ArrayList<WatchFaceInfo>();
        // Only order 1 fills the list, and any other value returns it empty. For three items A, B,
        // C, i = 0, 1, 2 reads indices 2, 1, 0, giving C, B, A.
        if (order == 1) { // order = reverse
            for (int i = 0; i < historyList.size(); i++) {
                reversed.add(historyList.get(historyList.size() - i - 1));
            }
        }
        return reversed;
    }

    private View createHistoryPlaceholder() {
        // Uses the same layout as a real item, and INVISIBLE keeps each view's layout space, so
        // the slot takes up room but shows nothing.
        View view = inflater.inflate(R.layout.history_source_view_pager_layout, null);
        ImageView bg = (ImageView) view.findViewById(R.id.bg_background);
        ImageView paper = (ImageView) view.findViewById(R.id.paper_image);
        ImageView paperOther = (ImageView) view.findViewById(R.id.paper_other_image);
        ImageView needle = (ImageView) view.findViewById(R.id.needle_image);
        ImageView homeTime = (ImageView) view.findViewById(R.id.hometime_image);
        bg.setVisibility(View.INVISIBLE);
        paper.setVisibility(View.INVISIBLE);
        paperOther.setVisibility(View.INVISIBLE);
        needle.setVisibility(View.INVISIBLE);
        homeTime.setVisibility(View.INVISIBLE);
        return view;
    }

    private Drawable getNeedleDrawable(int index, int type) {
        // type and index must lie within the table's bounds, or the array access throws
        // ArrayIndexOutOfBoundsException; this also holds for the paper and color lookups.
        int id = WallpaperResources.bigNeedlesByType[type][index];
        return getResources().getDrawable(id);
    }

    private Drawable getPaperDrawable(int index, int type) {
        int id = WallpaperResources.wallpaperBigByType[type][index];
        return getResources().getDrawable(id);
    }

    private Drawable getColorDrawable(int index, int type) {
        int id = WallpaperResources.wallpaperColorsByType[type][index];
        // Resolves the color resource to its int value before building a bitmap from it.
        Bitmap bitmap = WallpaperResources.createColorBitmap(getResources().getColor(id), false);
        return new BitmapDrawable(getResources(), bitmap);
    }

    private Drawable toDrawable(Bitmap bitmap) {
        return WallpaperResources.toRoundedDrawable(bitmap);
    }
}
