/*
 * A grid screen where cell 0 is the camera and every other cell is an album. onResume loads the
 * albums on a worker thread and hands them to the handler, which rebuilds the grid on the main
 * thread. A camera shot is written to a temp file and returned as REQUEST_CAMERA; onActivityResult
 * then sends that file to CropActivity4 with EXTRA_OUTPUT set to getAvatarFile(). An album cell
 * opens PhotoPickActivity as REQUEST_PICK. A successful crop or pick closes this screen, and any
 * cancelled result leaves it open.
 */
package com.obdarel.wearable.smartband2.wallpaper4;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.permission.BasePermissionActivity;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.wallpaper.crop.CropActivity4;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks a new avatar: cell 0 takes a photo, the other cells open an album in PhotoPickActivity.
 * Either way the picture is cropped square by CropActivity4 into getAvatarFile(), and the crop
 * screen brings PersonalInfoActivity back with parent_tag "CropActivity", which uploads it.
 * Temp files live in the external storage root, hence the storage permission.
 */
public class PersonalAvatarChangeActivity extends BasePermissionActivity {
    /**
     * The same string is sent as the parent_tag extra when PhotoPickActivity is opened.
     */
    private static final String TAG = "PersonalAvatarChangeActivityTag";
    /**
     * The request codes tell onActivityResult which step has returned.
     */
    private static final int REQUEST_CROP = 1;
    private static final int REQUEST_CAMERA = 2;
    private static final int REQUEST_PICK = 3;

    /**
     * Written by the loader thread in onResume and read by the handler once its message arrives.
     */
    private GridView albumGrid = null;
    private List<AlbumInfo> albumList = null;
    /**
     * Backs the adapter and is rebuilt in full on every load.
     */
    private List<AlbumInfo> gridItems = new ArrayList<AlbumInfo>();

    /**
     * A Handler built without a Looper binds to the thread creating the activity, which is the
     * main thread, so handleMessage may touch the GridView.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Cell 0 is a null placeholder for the camera entry, so album i sits at cell i+1.
            gridItems.clear();
            gridItems.add(0, null);
            if (albumList != null) {
                gridItems.addAll(albumList);
            }
            // A new adapter is set on every load, replacing the old one.
            albumGrid.setAdapter(new AlbumListAdapter(PersonalAvatarChangeActivity.this, gridItems));
        }
    };

    /**
     * Files live directly in the external storage root, named by fileName.
     */
    public static File getTempFile(String fileName) {
        return new File(Environment.getExternalStorageDirectory().getPath() + "/" + fileName);
    }

    /**
     * Does nothing if the file is missing; the result of delete is not checked.
     */
    public static void deleteTempFile(String fileName) {
        File file = getTempFile(fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Where the crop screen writes the avatar and PersonalInfoActivity reads it.
     */
    public static File getAvatarFile() {
        return getTempFile("crop_temp.png");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The album grid reuses the more-wallpaper layout and its more_wallpaper_layout grid.
        setContentView(R.layout.activity_more_wallpaper);

        ImageButton backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        albumGrid = (GridView) findViewById(R.id.more_wallpaper_layout);
        albumGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The camera app writes the full photo to the Uri given as EXTRA_OUTPUT; the
                // REQUEST_CAMERA branch reads it back by the same file name.
                if (position == 0) {
                    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getTempFile("_avator_temp.png")));
                    startActivityForResult(intent, REQUEST_CAMERA);
                } else {
                    // Because of the null placeholder at cell 0, position indexes gridItems
                    // directly.
                    AlbumInfo album = gridItems.get(position);
                    Intent intent = new Intent(PersonalAvatarChangeActivity.this, PhotoPickActivity.class);
                    intent.putExtra("extra.wearable.smartband2.click.albumbuketiD", album.getBucketId());
                    intent.putExtra("extra.wearable.smartband2.click.albumname", album.getBucketName());
                    intent.putExtra("parent_tag", "PersonalAvatarChangeActivityTag");
                    startActivityForResult(intent, REQUEST_PICK);
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Albums load off the main thread and reach the grid through the handler.
        new Thread(new Runnable() {
            @Override
            public void run() {
                albumList = new AlbumLoader(PersonalAvatarChangeActivity.this).loadAlbums();
                // The message carries nothing; any message makes the handler rebuild the grid from
                // albumList.
                handler.sendEmptyMessage(0);
            }
        }).start();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.debug(TAG, "onActivityResult requestCode = " + requestCode + " resultCode = " + resultCode);
        if (resultCode != Activity.RESULT_OK) {
            // A cancelled photo, pick or crop leaves the choice open.
            return;
        }
        if (requestCode == REQUEST_CAMERA) {
            // Requests a square 456x456 crop with no returned bitmap. Setting EXTRA_OUTPUT makes
            // CropActivity4 take its save-to-Uri branch, which writes the avatar file and brings
            // the profile screen back.
            Intent intent = new Intent(this, CropActivity4.class);
            intent.setDataAndType(Uri.fromFile(getTempFile("_avator_temp.png")), "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 456);
            intent.putExtra("outputY", 456);
            intent.putExtra("scale", true);
            intent.putExtra("noFaceDetection", true);
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(getAvatarFile()));
            startActivityForResult(intent, REQUEST_CROP);
        } else if (requestCode == REQUEST_CROP || requestCode == REQUEST_PICK) {
            // After a crop or pick succeeds, the avatar flow has moved on, so this screen leaves.
            finish();
        }
    }
}
