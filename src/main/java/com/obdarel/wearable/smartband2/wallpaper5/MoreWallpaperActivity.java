/*
 * Lists the device's photo albums in a grid, with a camera entry in the first cell, so the user
 * can pick a picture for a wallpaper. Albums are loaded on a background thread and handed to the
 * main-thread handler, which rebuilds the grid list. This happens on every resume and on media
 * mount, eject and scan-finished broadcasts. A camera shot goes to CropActivity5 for a 240 by 240
 * square crop, and the crop result or the album picker result is passed back to this activity's
 * caller.
 */
package com.obdarel.wearable.smartband2.wallpaper5;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.WearableApplication;
import com.obdarel.wearable.smartband2.permission.BasePermissionActivity;
import com.obdarel.wearable.smartband2.wallpaper.crop.CropActivity5;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MoreWallpaperActivity extends BasePermissionActivity {
    private ImageButton backButton = null;
    private GridView wallpaperGrid = null;
    private Uri cameraUri;


    /**
     * Each call starts a new thread that writes albumList and then sends message 3 so the grid is
     * rebuilt on the main thread.
     */
    public void loadWallpapers() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                AlbumLoader loader = new AlbumLoader(MoreWallpaperActivity.this);
                albumList = loader.loadAlbums();
                handler.sendEmptyMessage(3);
            }
        }).start();
    }

    /**
     * Runs on the main thread. wallpaperItems is rebuilt in place, with a null camera slot at
     * index 0 and the albums after it. The adapter is created once over that same list, so it
     * picks up the new contents.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 3:
                    if (wallpaperItems != null) {
                        wallpaperItems.clear();
                    }
                    // The first grid cell is the camera entry
                    wallpaperItems.add(0, null);
                    if (albumList != null) {
                        wallpaperItems.addAll(albumList);
                    }
                    if (gridAdapter == null) {
                        gridAdapter = new AlbumAdapter(MoreWallpaperActivity.this, wallpaperItems);
                    }
                    wallpaperGrid.setAdapter(gridAdapter);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Any matching media broadcast reloads the albums.
     */
    private BroadcastReceiver mediaReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadWallpapers();
        }
    };

    private List<AlbumItem> albumList = null;
    private List<AlbumItem> wallpaperItems = new ArrayList<AlbumItem>();
    private AlbumAdapter gridAdapter = null;
    /**
     * Request code for the album picker; the camera uses 2 and the crop uses 1.
     */
    private final int pickRequestCode = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_wallpaper);

        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MoreWallpaperActivity.this.finish();
            }
        });

        wallpaperGrid = (GridView) findViewById(R.id.more_wallpaper_layout);
        wallpaperGrid.setOnItemClickListener(new GridItemClickListener());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.intent.action.MEDIA_EJECT");
        intentFilter.addAction("android.intent.action.MEDIA_MOUNTED");
        intentFilter.addAction("android.intent.action.MEDIA_SCANNER_FINISHED");
        // These media broadcasts carry a file data URI, and a filter with no data scheme would not
        // match them.
        intentFilter.addDataScheme("file");
        registerReceiver(mediaReceiver, intentFilter);
        // Hidden file at the external storage root: the camera writes its picture here and the
        // crop reads it from here.
        cameraUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath() + "/" + "." + "temp.jpg"));
    }

    @Override
    protected void onDestroy() {
        recycleBitmaps();
        unregisterReceiver(mediaReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        WearableApplication.sendAppBroadcast(this);
        loadWallpapers();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // RESULT_FIRST_USER results are ignored. A cancel from the camera, crop or picker closes
        // this screen too. A camera result moves on to the crop, and a crop or picker result is
        // passed back to the caller unchanged.
        if (resultCode != Activity.RESULT_FIRST_USER) {
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            } else if (2 == requestCode) {
                Log.d("MoreWallpaperActivity", "RESULT_CODE_FORM_CAMERA" + cameraUri);
                startCrop(cameraUri);
            } else if (1 == requestCode || pickRequestCode == requestCode) {
                Log.d("MoreWallpaperActivity", "RESULT_CODE_FORM_PICTURE");
                setResult(Activity.RESULT_OK, data);
                finish();
            }
        }
    }

    private class GridItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
            // Position 0 is the null camera slot; other positions index straight into
            // wallpaperItems.
            if (position == 0) {
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                startActivityForResult(intent, 2);
            } else {
                AlbumItem albumItem = wallpaperItems.get(position);
                Intent intent = new Intent(MoreWallpaperActivity.this, PhotoPickActivity.class);
                intent.putExtra("extra.wearable.smartband2.click.albumbuketiD", albumItem.getBucketId());
                intent.putExtra("extra.wearable.smartband2.click.albumname", albumItem.getName());
                startActivityForResult(intent, pickRequestCode);
            }
        }
    }

    /**
     * Frees album thumbnails on destroy. wallpaperItems holds the same items plus null, so nothing
     * else needs recycling.
     */
    public void recycleBitmaps() {
        if (albumList != null) {
            for (AlbumItem item : albumList) {
                if (item.getThumbnail() != null && !item.getThumbnail().isRecycled()) {
                    item.getThumbnail().recycle();
                    item.setThumbnail(null);
                }
            }
        }
    }

    private void startCrop(Uri uri) {
        if (null == uri) {
            return;
        }
        // Asks for a 1:1 crop scaled to 240 by 240, with the image data returned in the result.
        Intent intent = new Intent(this, CropActivity5.class);
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 240);
        intent.putExtra("outputY", 240);
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, 1);
    }
}
