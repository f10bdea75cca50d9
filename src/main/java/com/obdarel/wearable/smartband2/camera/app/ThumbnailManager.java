/*
 * Shows a small preview of the latest photo from the device's media store on a camera screen
 * layer, and opens a gallery app when tapped. The constructor builds an in-memory LRU cache and
 * then calls show(), which through the base class calls createView(). That view shows the bitmap
 * cached under key 0, or else a placeholder while a background task fetches the latest image's
 * mini thumbnail. The task's result goes into the cache and the thumbnail field before the view is
 * updated. setThumbnailFromUri replaces the field from a media URI and posts message 0, so the
 * view update runs on the handler's thread. The view's bottom margin is the raw screen height
 * minus the app display height.
 */
package com.obdarel.wearable.smartband2.camera.app;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.obdarel.wearable.smartband2.R;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

public class ThumbnailManager extends ViewManager implements OnClickListener {

    private RotateImageView thumbnailView;
    private Bitmap thumbnail;
    private Context context;
    private LruCache<Integer, Bitmap> thumbnailCache;
    
    /**
     * The Handler is built without a Looper argument, so it binds to the looper of the thread that
     * constructs this manager, and message 0 refreshes the view on that thread.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
            
            case 0:
                updateThumbnailView();
                break;
            }
        }
    };

    public ThumbnailManager(RemoteCamera camera) {
        super(camera);
        // The camera object doubles as the Context for resources, the window service and starting
        // activities.
        this.context = camera;
        // Must run before show(), because show() calls createView(), which reads the cache and
        // context.
        initCache();
        show();
    }

    @Override
    protected View createView() {
        View view = findView(R.layout.thumbnail);
        
        thumbnailView = (RotateImageView)view.findViewById(R.id.thumbnail);
        thumbnailView.setOnClickListener(this);
        
        // getDimension returns pixels as a float, and the cast truncates it, so 72.9 becomes 72.
        final float imageSize = context.getResources().getDimension(R.dimen.thumbnail_image_size);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int)imageSize, (int)imageSize);
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        int screenHight = getScreenHeight(wm);
        int displayHight = getDisplayHeight(wm);
        // Raw height 1920 with an app display height of 1794 gives a margin of 126 pixels, which
        // keeps the thumbnail inside the area given to the app display; equal heights give 0.
        int bottomMargnin = screenHight - displayHight;
        
        params.setMargins(0, 0, 0, bottomMargnin);
        thumbnailView.setLayoutParams(params);

        // This local shadows the thumbnail field, which stays unchanged here.
        Bitmap thumbnail = getThumbnail();
        
        if (thumbnail != null) {
            thumbnailView.setImageBitmap(thumbnail);
        } else {
            thumbnailView.setImageResource(R.drawable.empty_photo);
            // The task keeps only a weak reference to the view, so it does not keep the view alive
            // while it decodes.
            new ThumbnailLoadTask(context, thumbnailView).execute();
        }
        return view;
    }

    private void initCache() {
        // maxMemory returns a long and the cast narrows it; a 268435456-byte heap gives a budget
        // of 33554432 bytes.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory());
        final int cacheSize = maxMemory / 8;
        thumbnailCache = new LruCache<Integer, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(Integer key, Bitmap bitmap) {
                return sizeOfEntry(key,  bitmap);
            }

            protected int sizeOfEntry(Integer key, Bitmap bitmap) {
                // Entries are measured in bytes, matching the byte budget; a 512x384 ARGB_8888
                // bitmap has 2048 row bytes and costs 786432.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    /**
     * Only key 0 is used, so the first stored bitmap wins and later calls change nothing until
     * that entry is evicted.
     */
    public void putThumbnail(Bitmap thumbnail) {
        if (getThumbnail() == null) {
            thumbnailCache.put(0, thumbnail);
        }
    }

    public Bitmap getThumbnail() {
        return thumbnailCache.get(0);
    }

    @Override
    public void onClick(View v) {
        // If the generic gallery intent fails, it falls back to the launch intent of one fixed
        // package, and any failure there is only logged.
        try {
            openGallery(context);
        } catch (Exception e) {
            try {
                PackageManager packageManager =context.getPackageManager();
                Intent intent = packageManager.getLaunchIntentForPackage("com.htc.album");
                context.startActivity(intent);
            } catch (Exception ex) {
                Log.d("ThumbnailManager", "open album failed--------");
            }
            
        }
    }

    @Override
    protected void onRelease() {
        super.onRelease();
        thumbnailView.setOnClickListener(null);
        if (thumbnail != null) {
            thumbnail.recycle();
            thumbnail = null;
        }
    }
    
    public void openGallery(Context ctx){
        Intent intent=new Intent();      
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.APP_GALLERY");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.addCategory("android.intent.category.LAUNCHER");
        ctx.startActivity(intent);
    }

    /**
     * When the manager is hidden or no bitmap is set, the view becomes INVISIBLE rather than GONE,
     * so it keeps its layout space.
     */
    private void updateThumbnailView() {
        Log.d("ThumbnailManager", "updateThumbnailView() mThumbnailView=" + thumbnailView
                + ", mThumbnail=" + thumbnail + ", isShowing=" + isShowing());
        if (thumbnailView != null) {
            if (isShowing()) {
                if (thumbnail != null) {
                    thumbnailView.setBitmap(thumbnail);
                    thumbnailView.setVisibility(View.VISIBLE);
                } else {
                    thumbnailView.setBitmap(null);
                    thumbnailView.setVisibility(View.INVISIBLE);
                }
            } else {
                thumbnailView.setVisibility(View.INVISIBLE);
            }

            Log.d("ThumbnailManager", "updateThumbnailView() " + thumbnailView.getVisibility());
        }
    }

    public void setThumbnailFromUri(Uri uri) {
        // parseId reads the trailing numeric path segment of the URI as the media row id.
        long id = ContentUris.parseId(uri);
        // Fetching a mini thumbnail through the content resolver can block while the provider
        // builds it.
        Bitmap bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), id,
                MediaStore.Images.Thumbnails.MINI_KIND, null);
        thumbnail = bitmap;     
        // Removing pending messages first collapses bursts of calls into a single queued view
        // update.
        handler.removeMessages(0);
        handler.sendEmptyMessage(0);
    }
    
    public int getScreenHeight(WindowManager windowManager)
    {
         
        Display display = windowManager.getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        int realHightPixels= displayMetrics.heightPixels;
         
        // From API 14 to 16 the hidden getRawHeight is called by reflection, and from 17 on
        // getRealSize is used; any reflection failure silently keeps heightPixels from getMetrics.
        if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17)
        {
            try 
            {      
                Method getRawHeight = Display.class
                .getMethod("getRawHeight");
                realHightPixels= (Integer) getRawHeight.invoke(display);
            } 
            catch (Exception e)
            {
            }
        }
         
         
        else if(Build.VERSION.SDK_INT>=17)//新版本的android
        {
            try
            {             
                Point size = new Point();  
                Method getRealSize=Display.class.getMethod("getRealSize", Point.class);
                getRealSize.invoke(display, size);
                realHightPixels= size.y;
                 
            }catch(Exception e)
            {
                             
            }        
        }
         
        Log.e("realHightPixels-heightPixels",realHightPixels+"width");
        return realHightPixels;
         
    }
    
    @SuppressWarnings("deprecation")    
    private int getDisplayHeight(WindowManager wm){   
        Display display = wm.getDefaultDisplay();   
        // getHeight gives the height of the area available to the app, which getScreenHeight
        // subtracts from the raw height.
        return display.getHeight();
    } 

    /**
     * Runs the media store query off the main thread and applies the result in onPostExecute,
     * which AsyncTask runs on the UI thread.
     */
    private class ThumbnailLoadTask extends AsyncTask<Void, Void, Bitmap> {
        private WeakReference<RotateImageView> viewRef;
        private Context context;

        public ThumbnailLoadTask(Context context, RotateImageView thumbnailView) {
            this.context = context;
            viewRef = new WeakReference<RotateImageView>(thumbnailView);
        }

        @Override
        protected Bitmap doInBackground(Void... param) {
            // The varargs are passed through but never read by decodeThumbnail.
            return decodeThumbnail(param);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            applyThumbnail(result);
        }

        protected Bitmap decodeThumbnail(Void... param) {
            Bitmap bitmap  = null;
            try{
               // Any exception, including one from the latest-image lookup, leaves bitmap null, so
               // the placeholder stays.
               bitmap = MediaStore.Images.Thumbnails.getThumbnail(
                    context.getContentResolver(),
                    CameraUtils.getInstance().getLatestImageId(context),
                    MediaStore.Images.Thumbnails.MINI_KIND, null);
            } catch(Exception e){
            }
            return bitmap;
        }

        protected void applyThumbnail(Bitmap result) {
            // A null result changes nothing; otherwise the bitmap is cached and set as the field,
            // and updateThumbnailView shows it only while the manager is showing.
            if(result != null) {
                putThumbnail(result);
                if (viewRef != null) {
                    thumbnail = result;
                    updateThumbnailView();
                }
            }
        }
    }
}
