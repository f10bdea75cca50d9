/*
 * Shows the images of one media-store bucket in a grid and hands the tapped image to a crop
 * screen. onResume starts a background LoadPicturesTask. The task queries the bucket newest first
 * and collects item URIs in loadedItems. It posts message 1 to the handler at a few sizes and once
 * more at the end. The handler copies that list into the static pictures list that the adapter
 * reads. A tap sends the image URI to CropActivity4, sized for an avatar or a wallpaper according
 * to the parent_tag extra, and a crop result with request code 1 is passed on to this screen's
 * caller.
 */
package com.obdarel.wearable.smartband2.wallpaper4;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.util.Logger;
import com.obdarel.wearable.smartband2.wallpaper.crop.CropActivity4;

import java.io.File;
import java.util.ArrayList;

public class PhotoPickActivity extends Activity {

    protected static final String TAG = "PhotoPickActivity";

    /**
     * Application context rather than the activity; the adapter and the image loader are built
     * from it.
     */
    private Context context;

    private Thread loaderThread;

    /**
     * Items collected by the loader thread, created on the first load and reused afterwards. Both
     * threads lock on this list while changing it, and the handler clears it only after the final
     * publish.
     */
    private ArrayList<PictureItem> loadedItems;

    /**
     * Rows the grid shows. Being static, it is shared by every instance of the activity, and each
     * new PictureAdapter replaces it with an empty list; it is changed by onResume, the handler
     * and the adapter constructor.
     */
    private static ArrayList<PictureItem> pictures;

    private Cursor cursor;

    /**
     * True from the LoadPicturesTask constructor until the task's finally block. onResume skips
     * starting a second loader while it is set, and the handler keeps loadedItems intact while it
     * is set so later partial copies still hold every earlier row.
     */
    private boolean loading = false;

    private static GridView gridView;

    /**
     * Only _ID is used to build an item; DATA is read just for logging.
     */
    private String[] projection = new String[] {
            Media.DATA, Media._ID, Media.TITLE, Media.DISPLAY_NAME
    };

    /**
     * Points at .temp.jpg in the external storage root; onActivityResult crops this file when
     * request code 2 returns.
     */
    private Uri tempUri;

    private ImageButton backButton;

    private TextView headerText;

    /**
     * Base size for partial publishes: with 100 the grid refreshes at 100, 500, 1000, 2000 and
     * 3000 loaded rows.
     */
    private int pageSize = 100;

    private PictureAdapter adapter;

    private UriBitmapLoader imageLoader;

    private String parentTag;

    private String albumId;

    private String albumName;

    /**
     * Built without a looper argument, so it runs on the thread that creates the activity, which
     * lets the loader thread hand results to the grid. Message 1 publishes loadedItems and message
     * 2 empties the grid.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (loadedItems != null) {

                        synchronized (loadedItems) {
                            // Replaces the whole grid content with a copy of everything loaded so
                            // far, so a publish at 500 rows supersedes the earlier one at 100.
                            pictures.clear();
                            pictures.addAll(loadedItems);

                            // loading is false only by the time of the final publish, so the list
                            // is cleared just then; clearing it earlier would leave the next
                            // partial copy with only the newer rows.
                            if (!loading) {
                                loadedItems.clear();
                            }
                        }

                        adapter.notifyDataSetChanged();

                    }
                    break;
                case 2:
                    // Empties the grid when the loader found no pictures.
                    if (pictures != null) {
                        pictures.clear();
                        adapter.notifyDataSetChanged();
                    }
                    break;
            }
        };
    };

    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this.getApplicationContext();
        parentTag = getIntent().getStringExtra("parent_tag");
        albumId = getIntent().getStringExtra("extra.wearable.smartband2.click.albumbuketiD");
        albumName = getIntent().getStringExtra("extra.wearable.smartband2.click.albumname");
        // finish() does not return from onCreate, so the setup below still runs.
        if (albumId == null) {
            finish();
        }
        setContentView(R.layout.activity_photo_pick_layout);

        backButton = (ImageButton) (findViewById(R.id.back_button));
        backButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        headerText = (TextView) findViewById(R.id.header_photo_pick);
        if (albumName != null) {
            headerText.setText(albumName);
        }
        Intent intent = this.getIntent();
        if (intent.getBooleanExtra("show_back_key", true)) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
        }

        imageLoader = new UriBitmapLoader(context);

        gridView = (GridView) findViewById(R.id.pictureView);

        gridView.setOnItemClickListener(new ItemClickListener());

        adapter = new PictureAdapter(context);

        gridView.setAdapter(adapter);

        tempUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory().getPath()
                + "/.temp.jpg"));
        Log.d(TAG, "onCreate tempAvatorFile = " + tempUri);

    }

    public void onStart() {
        super.onStart();
    }

    public void onResume() {
        // A load already running is left to finish rather than restarted. Otherwise the grid is
        // emptied and a new thread queries the album again, so each return to this screen reloads
        // it.
        if (!loading) {
            if (pictures != null) {
                pictures.clear();
            }
            loaderThread = new Thread(new LoadPicturesTask(true, albumId));
            loaderThread.start();
            Logger.info(TAG, "onCreateView() LoadPictureThread start ...");
        }

        super.onResume();
    };

    protected void onPause() {
        super.onPause();
    }

    /**
     * Runs off the main thread; everything it finds reaches the grid through handler messages.
     */
    class LoadPicturesTask implements Runnable {
        private String albumId;

        public LoadPicturesTask(boolean loading, String albumId) {

            // Sets the activity's flag in the constructor, before the thread starts, so a resume
            // in between sees a load in progress.
            PhotoPickActivity.this.loading = loading;
            this.albumId = albumId;

        }

        public void run() {

            String pictureSelection = null;

            boolean nullData = true;

            // The bucket id is concatenated into the WHERE clause, e.g. bucket_id=12345; a null id
            // skips the query and posts message 2.
            if (albumId != null) {
                pictureSelection = Media.BUCKET_ID + "=" + albumId;
            }
            if (pictureSelection != null) {
                try {

                    // Newest pictures come first by DATE_TAKEN. The return statements below still
                    // pass through the finally block, which resets loading, closes the cursor and
                    // posts the closing messages.
                    cursor = getContentResolver().query(Media.EXTERNAL_CONTENT_URI, projection,
                            pictureSelection, null, MediaStore.Images.Media.DATE_TAKEN + " desc");
                    // A null cursor posts message 2 here and again from finally, since nullData
                    // stays true.
                    if (cursor == null) {
                        nullData = true;
                        Message msg = handler.obtainMessage();
                        msg.what = 2;
                        handler.sendMessage(msg);
                        Logger.info(TAG, "LoadPictureThread ...mCursor===null");
                        return;
                    }

                    Logger.info(TAG, "LoadPictureThread -> Picture number =  " + cursor.getCount());

                    // The lock is needed because the handler may still be copying or clearing this
                    // list from the previous run.
                    if (loadedItems == null) {
                        loadedItems = new ArrayList<PictureItem>();
                    } else {
                        synchronized (loadedItems) {
                            loadedItems.clear();
                        }
                    }
                    // An empty bucket returns here; finally then finds no items and posts message
                    // 2.
                    if (cursor.moveToFirst()) {
                        loading = true;
                    } else {
                        nullData = true;
                        return;
                    }
                    // Reads rows until the cursor runs out or loading is cleared.
                    do {

                        Logger.info(TAG, "LoadPictureThread is Running ...");

                        PictureItem item = new PictureItem();
                        cursor.getColumnIndexOrThrow(Media.DATA);
                        cursor.getColumnIndexOrThrow(Media.TITLE);
                        cursor.getColumnIndexOrThrow(Media.DISPLAY_NAME);
                        int imageId = cursor.getInt(cursor.getColumnIndexOrThrow(Media._ID));
                        Logger.debug(TAG, "LoadPhotoThread() -> This is pictAsyncBitmapLoaderurePath  = "
                                + cursor.getString(cursor.getColumnIndexOrThrow(Media.DATA)));
                        item.uri = Uri.withAppendedPath(
                                Uri.parse("content://media/external/images/media"), "" + imageId);
                        Logger.debug(TAG, "LoadPhotoThread() -> Picture Uri  = " + item.uri);
                        item.id = imageId;
                        synchronized (loadedItems) {
                            loadedItems.add(item);
                        }
                        // Publish partial results at a few fixed sizes so the grid fills while loading
                        if (loadedItems.size() == pageSize || loadedItems.size() == pageSize * 5
                                || loadedItems.size() == pageSize * 10
                                || loadedItems.size() == pageSize * 20
                                || loadedItems.size() == pageSize * 30) {
                            Message msg = handler.obtainMessage();
                            msg.what = 1;
                            // Drops a publish the main thread has not handled yet, since the new
                            // one copies the same rows and more.
                            handler.removeMessages(1);
                            handler.sendMessageDelayed(msg, 0);
                            nullData = false;
                        }

                    } while (cursor.moveToNext() && loading);
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                } finally {
                    // Runs after the early returns too, so loading is reset and a later onResume
                    // can start a new load.
                    loading = false;
                    if (cursor != null)
                        cursor.close();
                    // Final publish of the full list; because loading is already false, the
                    // handler clears loadedItems after copying it.
                    if (loadedItems != null && loadedItems.size() > 0) {
                        Message msg = handler.obtainMessage();
                        msg.what = 1;
                        handler.removeMessages(1);
                        handler.sendMessage(msg);
                        nullData = false;
                    }
                    // nullData turns false only when a message 1 was posted, so the grid is
                    // emptied when nothing was published.
                    if (nullData) {
                        Message msg = handler.obtainMessage();
                        msg.what = 2;
                        handler.sendMessage(msg);
                    }
                }
            } else {
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
            }

        }
    }

    /**
     * One grid cell: the content URI handed to the crop screen and the row id passed to the image
     * loader.
     */
    private class PictureItem {
        Uri uri;

        int id;
    }

    private class PictureAdapter extends BaseAdapter {

        private Context context;

        private LayoutInflater inflater;

        public PictureAdapter(Context context) {
            this.context = context;
            // Replaces the shared static list, so whatever an earlier instance loaded is dropped.
            pictures = new ArrayList<PictureItem>();
            inflater = LayoutInflater.from(this.context);
            inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getCount() {
            return pictures != null ? pictures.size() : 0;
        }

        public Object getItem(int position) {
            // Out-of-range positions yield null rather than throwing; the click listener receives
            // this URI through getItemAtPosition.
            return position >= 0 && position < getCount() ? pictures.get(position).uri : null;
        }

        public long getItemId(int position) {
            return position;
        }

        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        };

        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            // Inflates a cell only when the grid offers no recycled view; recycled views carry
            // their ViewHolder as the tag.
            if (convertView == null) {
                viewHolder = new ViewHolder();

                convertView = inflater.inflate(R.layout.picture_info, null);

                viewHolder.image = (ImageView)convertView.findViewById(R.id.pic_img);

                convertView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }
            ImageView imageView = viewHolder.image;
            try {
                // Nothing is loaded while pictures is empty, as after message 2 cleared it.
                if (pictures != null && pictures.size() > 0) {
                    imageLoader.loadImage(imageView, pictures.get(position).uri, pictures.get(position).id,
                            2);
                }

            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            return convertView;
        }

    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 2 crops the temp file with the same avatar-or-wallpaper choice as a grid
        // tap. Request code 1 is the crop screen returning, and its result code is handed to this
        // activity's caller before finishing.
        if (requestCode == 2) {
            if(parentTag != null && parentTag.equals("PersonalAvatarChangeActivityTag")) {
                cropForAvatar(tempUri);
            } else {
                cropForWallpaper(tempUri);
            }
        } else if (requestCode == 1) {
            this.setResult(resultCode, null);
            this.finish();
        }
    }

    /**
     * Crops square to 456 by 456 and writes the result to the avatar file instead of returning
     * bitmap data; the crop screen is told it was opened from this activity. A null URI starts
     * nothing.
     */
    private void cropForAvatar(Uri picUri) {
        if (picUri != null) {
            File avatar = PersonalAvatarChangeActivity.getAvatarFile();
            Intent intent = new Intent(PhotoPickActivity.this, CropActivity4.class);
            intent.setDataAndType(picUri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 456);
            intent.putExtra("outputY", 456);
            intent.putExtra("scale", true);
            intent.putExtra("noFaceDetection", true);
            intent.putExtra("return-data", false);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(avatar));
            intent.putExtra("parent_tag", "PhotoPickActivity");
            startActivityForResult(intent, 1);
        }
    }

    /**
     * Crops square to 240 by 240 and asks for the bitmap in the returned data. finish() runs
     * whether or not the crop was started.
     */
    private void cropForWallpaper(Uri imageUri) {
        if (imageUri != null) {
            Intent intent = new Intent(PhotoPickActivity.this, CropActivity4.class);
            intent.setDataAndType(imageUri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 240);
            intent.putExtra("outputY", 240);
            intent.putExtra("noFaceDetection", true);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, 1);
        }
        finish();
    }

    public void onStop() {
        super.onStop();

    }

    public void onDestroy() {
        super.onDestroy();

        if (imageLoader != null) {
            imageLoader.clearCache();
        }

    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // The adapter's getItem supplies the URI, or null for an invalid position; a null URI
            // starts no crop.
            Uri mImageUri = (Uri) parent.getItemAtPosition(position);
            if(parentTag != null && parentTag.equals("PersonalAvatarChangeActivityTag")) {
                cropForAvatar(mImageUri);
            } else {
                cropForWallpaper(mImageUri);
            }
        }

    }

    private class ViewHolder {
        ImageView image;

    }
}
