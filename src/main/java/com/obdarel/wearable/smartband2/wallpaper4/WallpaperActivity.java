/*
 * Shows the current wallpaper behind each of three watch faces in a horizontal gallery. When no
 * wallpaper is selected it shows an empty state with the current face's black icon instead.
 * refreshWallpaper rebuilds everything from WallpaperClientManager and WearableSettings. It runs
 * on every resume and whenever the watch-changed broadcast arrives, so the screen follows changes
 * made elsewhere. The receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.obdarel.wearable.smartband2.wallpaper4;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.preference.WearableSettings;

import java.util.ArrayList;
import java.util.List;

public class WallpaperActivity extends Activity {

    private ImageButton backButton;

    private Gallery gallery;

    private Button chooseButton;

    private WallpaperPagerAdapter pagerAdapter;

    private FrameLayout emptyItemLayout;

    private LayoutInflater inflater;

    private View pageView;

    private ImageView paperImage, currentWallpaperEmpty;

    private TextView wallpaperTips;

    private TextView faceTip;

    /**
     * bgMask and highlight hold whichever page's views were looked up last; buildPages and the
     * gallery listener reuse them as scratch variables.
     */
    private ImageView bgMask;

    private ImageView highlight;

    private ImageView wallpaperImage;

    private List<View> pageViews;

    /**
     * Selected wallpaper id from the content resolver; -1 means none is selected.
     */
    private Long currentWallpaperId;

    /**
     * The icon arrays and faceNames hold one entry per watch face in the same order, indexed by
     * face key minus one or by gallery position.
     */
    int[] whiteIcons = {
            R.drawable.ic_watchface1_white, R.drawable.ic_watchface2_white,
            R.drawable.ic_watchface3_white
    };

    int[] blackIcons = {
            R.drawable.ic_watchface1_black, R.drawable.ic_watchface2_black,
            R.drawable.ic_watchface3_black
    };

    int[] wallpaperIcons = {
            R.drawable.ic_watchface1_wallpaper, R.drawable.ic_watchface2_wallpaper,
            R.drawable.ic_watchface3_wallpaper
    };

    /**
     * Indexed by wallpaper type minus one, so types run 1 to 3; type 3 selects the custom label.
     */
    int[] modeLabels = {
            R.string.smartband_setting_wallpaper_predefined_lower,
            R.string.smartband_setting_wallpaper_color_lower,
            R.string.smartband_setting_wallpaper_custom_lower
    };

    int[] faceNames = {
            R.string.wallpaper_watchface_name_classic,
            R.string.wallpaper_watchface_name_minimalistic,
            R.string.wallpaper_watchface_name_digital
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wallpaper4);

        backButton = (ImageButton) (findViewById(R.id.back_button));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                WallpaperActivity.this.finish();
            }
        });
        Intent intent = this.getIntent();
        if (intent.getBooleanExtra("show_back_key", true)) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
        }

        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        chooseButton = (Button) findViewById(R.id.choose_new_wallpaper);

        chooseButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The wallpaper chosen there is picked up by onResume when this screen comes back.
                Intent myintent = new Intent(WallpaperActivity.this, AlcatelWallpaperApplyActivity.class);
                WallpaperActivity.this.startActivity(myintent);
            }
        });
        // Registered for the whole life of the activity rather than only while visible, so a
        // change while stopped still refreshes the views.
        IntentFilter filter = new IntentFilter("action.wearable.smartband2.watch.changed");
        registerReceiver(watchChangeReceiver, filter);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        WearableApplication.sendAppBroadcast(WallpaperActivity.this);
        refreshWallpaper();
    }
    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(watchChangeReceiver);
    }

    private BroadcastReceiver watchChangeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            Log.d("WallpaperApplyActivity", "BroadcastReceiver:" + intent);
            if ("action.wearable.smartband2.watch.changed".equals(action))
            {
                refreshWallpaper();
            }
        }
    };

    /**
     * Looks up its views on each call and runs from onResume or from the receiver, both on the
     * main thread.
     */
    private void refreshWallpaper()
    {
        gallery = (Gallery) findViewById(R.id.viewPager);
        faceTip = (TextView) findViewById(R.id.face_tip);
        emptyItemLayout = (FrameLayout) findViewById(R.id.item_wallpaper_empty);
        wallpaperTips = (TextView) findViewById(R.id.wallpaper_tips);
        currentWallpaperEmpty = (ImageView) findViewById(R.id.current_wallpaper_empty);
        wallpaperImage = (ImageView) findViewById(R.id.paper_image);

        currentWallpaperId = WallpaperClientManager.getSelectedId(getContentResolver());
        WearableSettings settings = WearableSettings.getInstance(this);
        int currentFace = settings.getWatchFaceKey();
        Log.i("WallpaperApplyActivity", "currentFace:" + currentFace);
        settings.getWatchFaceTypeKey();

        // An id of -1 means no wallpaper: the gallery is hidden and the empty layout shows the
        // current face's black icon.
        if (currentWallpaperId != -1) {
            Bitmap wallpaperBitmap = WallpaperClientManager.loadBitmap(
                    getContentResolver(), currentWallpaperId);
            buildPages(wallpaperBitmap);
            faceTip.setVisibility(View.VISIBLE);
            emptyItemLayout.setVisibility(View.GONE);
            gallery.setVisibility(View.VISIBLE);
            wallpaperTips.setVisibility(View.VISIBLE);
            int wallpaperType = WallpaperClientManager.getWallpaperType(getContentResolver(),
                    currentWallpaperId);
            // E.g. wallpaper type 2 selects modeLabels[1], the color label, appended after the
            // current-wallpaper text.
            wallpaperTips.setText(getResources().getString(
                    R.string.smartband_setting_wallpaper_current)
                    + " - "
                    + getResources().getString(modeLabels[wallpaperType - 1]));
            // A new adapter and listener are built on each refresh, over the freshly built
            // pageViews.
            pagerAdapter = new WallpaperPagerAdapter(WallpaperActivity.this, pageViews);
            gallery.setAdapter(pagerAdapter);
            // Face keys start at 1: key 2 selects gallery position 1, the minimalistic face.
            gallery.setSelection(currentFace - 1);
            // The modulo keeps the index within the three face names.
            faceTip.setText(getResources().getString(
                    faceNames[gallery.getSelectedItemPosition() % pageViews.size()]));
            gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    // Reduces the position modulo 3 so it names one of the three faces, e.g.
                    // position 4 maps to face 1.
                    int position = arg2 % 3;
                    // Each page gets the selected mask only when it is the chosen one; the
                    // highlight stays hidden on all three either way.
                    for (int j = 0; j < 3; j++) {
                        highlight = (ImageView) pageViews.get(j).findViewById(
                                R.id.wathface_highlight);
                        bgMask = (ImageView) pageViews.get(j).findViewById(R.id.bg_mask);
                        if (position == j) {
                            highlight.setVisibility(View.GONE);
                            bgMask.setImageResource(R.drawable.bg_mask_sel);
                        } else {
                            highlight.setVisibility(View.GONE);
                            bgMask.setImageResource(R.drawable.bg_mask_unsel);
                        }
                    }
                    faceTip.setText(getResources().getString(faceNames[position]));
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            pagerAdapter.notifyDataSetChanged();
        } else {
            faceTip.setVisibility(View.VISIBLE);
            emptyItemLayout.setVisibility(View.VISIBLE);
            gallery.setVisibility(View.GONE);
            wallpaperTips.setVisibility(View.GONE);
            currentWallpaperEmpty.setVisibility(View.VISIBLE);
            // currentFace - 1 maps face keys 1 to 3 onto the black icon array.
            wallpaperImage.setImageResource(blackIcons[currentFace - 1]);
            faceTip.setText(getResources().getString(R.string.smartband_setting_wallpaper_default));
        }
    }

    /**
     * Builds three pages sharing one circular drawable of the wallpaper as background, with the
     * face icon drawn over it. Face type 0 uses black icons, 1 white icons and any other value the
     * wallpaper icons.
     */
    private void buildPages(Bitmap wallpaperBitmap) {
        pageViews = new ArrayList<View>();
        BitmapDrawable bd = (BitmapDrawable) ResourceBitmapLoader.toCircularDrawable(wallpaperBitmap);
        int currentFaceType = WearableSettings.getInstance(this).getWatchFaceTypeKey();

        for (int i = 0; i < 3; i++) {
            pageView = inflater.inflate(R.layout.view_pager_layout, null);
            paperImage = (ImageView)pageView.findViewById(R.id.paper_image);
            // Only the first page starts with the selected mask; the gallery listener resets the
            // masks once a selection is reported.
            if (i == 0) {
                highlight = (ImageView)pageView.findViewById(R.id.wathface_highlight);
                bgMask = (ImageView)pageView.findViewById(R.id.bg_mask);
                highlight.setVisibility(View.GONE);
                bgMask.setImageResource(R.drawable.bg_mask_sel);
            }
            paperImage.setBackgroundDrawable(bd);
            if (currentFaceType == 0) {
                paperImage.setImageResource(blackIcons[i]);
            } else if (currentFaceType == 1) {
                paperImage.setImageResource(whiteIcons[i]);
            } else {
                paperImage.setImageResource(wallpaperIcons[i]);
            }
            pageViews.add(pageView);
        }
    }
}
