/*
 * Shows a grid of the images in one media store bucket, loads them on a background thread, and
 * sends the tapped image to a crop screen whose result is handed back to the caller. onCreate
 * reads the bucket id and album name from the intent and builds the grid, while onResume starts a
 * PictureLoader unless one is already running. The loader queries the bucket newest first, turns
 * each row into a content URI, and posts copies of its list to the handler as it goes and once
 * more at the end. The handler copies these into the static loadedPictures list that the adapter
 * reads, and the volatile loading flag is shared by the loader, onResume and onDestroy.
 */
package com.obdarel.wearable.smartband2.wallpaper5;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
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
import com.obdarel.wearable.smartband2.wallpaper.crop.CropActivity5;

import java.io.File;
import java.util.ArrayList;

public class PhotoPickActivity extends Activity {

    /**
     * Request code for the crop screen, and the only code onActivityResult acts on.
     */
    private static final int REQUEST_CODE_CUT = 1;

    private Context context;
    private GridView pictureGrid;
    private TextView headerText;
    private ImageButton backButton;

    /**
     * Columns asked of the media store; each row's _ID builds the item URI and DATA is only
     * logged.
     */
    private String[] projection = new String[] {
            MediaStore.Images.Media.DATA, MediaStore.Images.Media._ID, MediaStore.Images.Media.TITLE,
            MediaStore.Images.Media.DISPLAY_NAME
    };

    /**
     * Volatile because the loader thread writes it and the main thread reads it; clearing it ends
     * the row loop after the current row.
     */
    private volatile boolean loading = false;
    /**
     * Built by the loader thread and read by the handler on the main thread when the final message
     * carries no list of its own.
     */
    private ArrayList<PictureItem> pictures;
    private PictureAdapter adapter;
    /**
     * The list the grid shows; it is static and is replaced with a new empty list whenever a
     * PictureAdapter is constructed.
     */
    private static ArrayList<PictureItem> loadedPictures;
    private Cursor cursor;
    private Thread loaderThread;
    private String albumBucketId;
    private String albumName;
    private Uri tempAvatarUri;

    private AsyncBitmapLoader imageLoader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        // finish() does not return from onCreate, so the layout and grid are still set up when the
        // bucket id is missing.
        albumBucketId = getIntent().getStringExtra("extra.wearable.smartband2.click.albumbuketiD");
        albumName = getIntent().getStringExtra("extra.wearable.smartband2.click.albumname");
        if (albumBucketId == null) {
            finish();
        }

        setContentView(R.layout.activity_photo_pick_layout);

        backButton = (ImageButton) findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Result code 1 marks a back press; the same code coming back from the crop screen
                // is ignored in onActivityResult.
                PhotoPickActivity.this.setResult(1, intent);
                finish();
            }

        });
        headerText = (TextView) findViewById(R.id.header_photo_pick);
        if (albumName != null) {
            headerText.setText(albumName);
        }

        // The back button is shown unless the caller passes false for this extra.
        if (getIntent().getBooleanExtra("show_back_key", true)) {
            backButton.setVisibility(View.VISIBLE);
        } else {
            backButton.setVisibility(View.INVISIBLE);
        }

        imageLoader = new AsyncBitmapLoader(context);
        pictureGrid = (GridView) this.findViewById(R.id.pictureView);
        pictureGrid.setOnItemClickListener(new PictureClickListener());
        adapter = new PictureAdapter(context);
        pictureGrid.setAdapter(adapter);

        final File tempAvatorFile = new File(android.os.Environment
                .getExternalStorageDirectory().getPath() + "/.temp.jpg");
        tempAvatarUri =Uri.fromFile(tempAvatorFile);
        Log.d("PhotoPickActivity", "onCreate tempAvatorFile = " + tempAvatarUri);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        // The PictureLoader constructor sets loading to true on the main thread before the thread
        // starts, so a second onResume during a load starts no second loader; the shown list is
        // emptied first so the grid clears before it reloads.
        if (!loading) {
            if (loadedPictures != null) {
                loadedPictures.clear();
                adapter.notifyDataSetChanged();
            }
            loaderThread = new Thread(new PictureLoader(true, albumBucketId));
            loaderThread.start();
            Logger.info("PhotoPickActivity", "onCreateView() LoadPictureThread start ...");
        }
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the flag stops the loader's loop, and removing queued messages keeps late posts
        // from touching the adapter after destroy.
        loading = false;
        handler.removeCallbacksAndMessages(null);
        if (imageLoader != null) {
            imageLoader.clearCache();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any crop result other than 1, such as RESULT_OK (-1) or RESULT_CANCELED (0), is passed
        // to the caller and this screen closes.
        if (resultCode != 1) {

            switch (requestCode) {
                case REQUEST_CODE_CUT:
                    setResult(resultCode, data);
                    finish();

                    break;
                default:
                    break;
            }

        }
    }

    private class PictureClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> view, View v, int position, long id) {
            // This goes through the adapter's getItem, which yields the item's Uri or null for an
            // out-of-range position.
            Uri uri = (Uri) view.getItemAtPosition(position);
            cropPicture(uri);
        }
    }

    /**
     * A null uri does nothing; otherwise the crop screen is asked for a square 1:1 crop of 240 by
     * 240 with the data returned in the result.
     */
    private void cropPicture(Uri uri) {
        if (uri != null) {
            final Intent intent = new Intent(PhotoPickActivity.this, CropActivity5.class);
            intent.setDataAndType(uri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", 1);
            intent.putExtra("aspectY", 1);
            intent.putExtra("outputX", 240);
            intent.putExtra("outputY", 240);
            intent.putExtra("noFaceDetection", true);
            intent.putExtra("return-data", true);
            startActivityForResult(intent, REQUEST_CODE_CUT);
        }
    }

    private class PictureAdapter extends BaseAdapter {

        private Context context;
        private LayoutInflater inflater;

        public PictureAdapter(Context context) {

            super();
            this.context = context;
            // Building the adapter replaces the shared static list, so every instance starts with
            // an empty grid.
            loadedPictures = new ArrayList<PictureItem>();
            inflater = LayoutInflater.from(this.context);
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return loadedPictures != null ? loadedPictures.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            // Out-of-range positions give null, which cropPicture then ignores.
            if (position >= 0 && position < getCount()) {
                return loadedPictures.get(position).uri;
            }
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }
       

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PictureViewHolder holder;
            // A new row is inflated only when there is no recycled view; recycled views keep their
            // ImageView in the tag holder.
            if (convertView == null) {
                holder = new PictureViewHolder();
                convertView = inflater.inflate(R.layout.picture_info, null);
                holder.image = (ImageView) convertView.findViewById(R.id.pic_img);
                convertView.setTag(holder);
            } else {
		holder = (PictureViewHolder)convertView.getTag();
            }
            final ImageView image = holder.image;
            try {
                // The grid is left blank when the list is empty, and an index error is logged
                // instead of crashing the list.
                if (loadedPictures != null && loadedPictures.size() > 0) {
                    imageLoader.display(image, loadedPictures.get(position).uri,
                            loadedPictures.get(position).mediaId, 2);
                }
            } catch (IndexOutOfBoundsException e) {
                e.printStackTrace();
            }
            return convertView;
        }

    }

    private class PictureViewHolder {
        ImageView image;
    }

    private class PictureItem {
        Uri uri;
        int mediaId;
    }

    /**
     * Partial results are published when the list reaches 100, 500, 1000, 2000 and 3000 items.
     */
    private int pageSize = 100;

    /**
     * The Handler is created with this activity on the main thread, so handleMessage runs there
     * and is the only place the shown list is changed after a load starts.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (pictures != null) {
                        loadedPictures.clear();
                        // A message with a list is a partial snapshot; one without means the load
                        // ended and pictures is copied. Example: 250 rows post a 100-item
                        // snapshot, then the final message copies all 250 and clears pictures
                        // because loading is already false.
                        loadedPictures.addAll(msg.obj != null ? (ArrayList<PictureItem>) msg.obj : pictures);
                        if (msg.obj == null && !loading) {
                            pictures.clear();
                        }
                        adapter.notifyDataSetChanged();
                    }
                    break;
                case 2:
                    // Empties the grid when there are no gathered pictures.
                    if (pictures == null || pictures.isEmpty()) {
                        loadedPictures.clear();
                        adapter.notifyDataSetChanged();
                    }
                    break;
                default:
                    break;
            }
        };
    };

    class PictureLoader implements Runnable {

        private String bucketId;

        /**
         * The flag is set on the thread that builds the loader, before the loader thread exists.
         */
        public PictureLoader(boolean flag, String id) {
            loading = flag;
            bucketId = id;
        }

        @Override
        public void run() {

            boolean nothingPublished = true;
            String selection = null;
            if (bucketId != null) {
                // The id is joined straight into the WHERE clause, with no selection arguments.
                selection = MediaStore.Images.Media.BUCKET_ID + "=" + bucketId;
            }

            // With no bucket, the loader posts an empty-grid message and returns before the query
            // and the finally block.
            if (selection == null) {
                Message msg = handler.obtainMessage();
                msg.what = 2;
                handler.sendMessage(msg);
                return;
            }
            try {
                // Rows come sorted by date taken, newest first.
                cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, null,
                        MediaStore.Images.Media.DATE_TAKEN + " desc");
                if (cursor == null) {
                    Message msg2 = handler.obtainMessage();
                    msg2.what = 2;
                    handler.sendMessage(msg2);
                    Logger.info("PhotoPickActivity", "LoadPictureThread ...mCursor===null");
                } else {
                    Logger.info("PhotoPickActivity", "LoadPictureThread -> Picture number =  " + cursor.getCount());
                    // The list is reused across loads, so it is emptied before new rows are added.
                    if (pictures == null) {
                        pictures = new ArrayList<PictureItem>();
                    } else {
                        pictures.clear();
                    }

                    if (cursor.moveToFirst()) {
                        loading = true;
                        do {

                            Logger.info("PhotoPickActivity", "LoadPictureThread is Running ...");
                            PictureItem picture = new PictureItem();
                            cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                            cursor.getColumnIndexOrThrow(MediaStore.Images.Media.TITLE);
                            cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME);
                            int mediaId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                            Logger.debug("PhotoPickActivity", "LoadPhotoThread() -> This is pictAsyncBitmapLoaderurePath  = "
                                    + cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA)));
                            // Each URI is the images content URI with the numeric id appended; for
                            // example, id 42 gives that URI followed by "/42".
                            picture.uri = Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId + "");
                            Logger.debug("PhotoPickActivity", "LoadPhotoThread() -> Picture Uri  = " + picture.uri);
                            picture.mediaId = mediaId;
                            pictures.add(picture);
                            // Publish partial results at a few sizes so the grid fills in while loading
                            if (pictures.size() == pageSize ||
                                    pictures.size() == pageSize * 5 ||
                                    pictures.size() == pageSize * 10 ||
                                    pictures.size() == pageSize * 20 ||
                                    pictures.size() == pageSize * 30) {
                                nothingPublished = false;
                                Message msg = handler.obtainMessage();
                                msg.what = 1;
                                // A copy is sent so that rows added later do not change what the
                                // handler shows. Removing pending type-1 messages drops an older
                                // snapshot that has not been shown yet.
                                msg.obj = new ArrayList<PictureItem>(pictures);
                                handler.removeMessages(1);
                                handler.sendMessageDelayed(msg, 0);
                            }
                        } while (cursor.moveToNext() && loading);
                    }

                }
            } catch (IndexOutOfBoundsException e) {
                // An index error is logged, and the finally block still publishes whatever was
                // gathered.
                e.printStackTrace();
            } finally {
                // Resetting loading lets the next onResume start a new load, and the cursor is
                // closed whether or not the query succeeded.
                loading = false;
                if (cursor != null) {
                    cursor.close();
                }

                // The final message carries no list, so the handler copies the full pictures list;
                // any snapshot still queued is removed first.
                if (pictures != null) {
                    if (pictures.size() > 0) {
                        Message msg = handler.obtainMessage();
                        msg.what = 1;
                        handler.removeMessages(1);
                        handler.sendMessage(msg);
                        nothingPublished = false;
                    }
                }
                // No snapshot and no rows means the grid is emptied, for example when the bucket
                // has no images or the query gave no cursor.
                if (nothingPublished) {
                    Message msg3 = handler.obtainMessage();
                    msg3.what = 2;
                    handler.sendMessage(msg3);
                }
            }

        }
    }
}
