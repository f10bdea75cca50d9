/*
 * Loads bitmaps for resource ids into ImageViews on a shared thread pool, using the same
 * cancel-and-check scheme as AsyncBitmapLoader. Results are kept as soft references keyed by
 * resource id. While a load runs, the view shows a per-type placeholder wrapped in a
 * ResourceLoadingDrawable that points to the pending task. A result is shown only if the view
 * still points to that task. The type code picks how WallpaperResources turns the resource into a
 * bitmap: 1 from an asset wallpaper, 0 as a rounded drawable, 2 from a color resource.
 */
package com.obdarel.wearable.smartband2.wallpaper5;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.obdarel.wearable.smartband2.R;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ResourceBitmapLoader {
	private static final ThreadFactory threadFactory = new ThreadFactory() {
		private final AtomicInteger counter = new AtomicInteger(1);

		public Thread newThread(Runnable r) {
			return new Thread(r, "AsyncTask #" + counter.getAndIncrement());
		}
	};

	private static final int core_count = 5;
	private static final int max_core_count = 128;
	private static final long keep_alive = 1;

	private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();

	/**
	 * Shared by all instances; with an unbounded queue it runs at most five threads and queues the
	 * rest.
	 */
	private static final Executor executor = new ThreadPoolExecutor(core_count, max_core_count, keep_alive,
			TimeUnit.SECONDS, workQueue, threadFactory);
	private BitmapFactory.Options options;
	private Context context;

	/**
	 * Placeholders by type code; every type gets the same rounded default picture, but each type
	 * decodes its own copy.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();
	/**
	 * Loaded results by resource id; the runtime may clear entries under memory pressure, and a
	 * cleared one is a miss. Guarded by its own lock because pool threads write it.
	 */
	private HashMap<Integer, SoftReference<Bitmap>> cache = new HashMap<Integer, SoftReference<Bitmap>>();

	public ResourceBitmapLoader(Context ctx) {
		context = ctx;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		options = new BitmapFactory.Options();
		options.inScreenDensity = dm.densityDpi;
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	}

	public static Bitmap scaleBitmap(Bitmap b, int w, int h) {
		int width = b.getWidth();
	    int height = b.getHeight();

	    // Zero keeps that side at its source size; aspect ratio is not preserved, e.g. a 200x100
	    // bitmap with w=100, h=0 becomes 100x100.
	    h = h == 0 ? height : h;
	    w = w == 0 ? width : w;
		Bitmap newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		Canvas newCan = new Canvas(newBitmap);
		Paint mPaint = new Paint();
		mPaint.setDither(false);
		// Filtering smooths the pixels when the size changes.
		mPaint.setFilterBitmap(true);
		Rect destRect = new Rect();
		Rect srcRect = new Rect();
		destRect.set(0, 0, w, h);
		srcRect.set(0, 0, width, height);
		newCan.drawBitmap(b, srcRect, destRect, mPaint);
		return newBitmap;
	}
	
	public static Bitmap toRoundBitmap(Bitmap bitmap, boolean roundRect) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		
		final int color = 0xFF424242;
		final Paint paint = new Paint();
		final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		final RectF rectF = new RectF(rect);
		// Half the width, so a square bitmap gets a full circle; the integer division happens
		// first, e.g. a width of 101 gives 50.
		final float roundPx = bitmap.getWidth()/2;
		
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(color);
		// The shape drawn here is the mask: the later SRC_IN draw keeps the bitmap only where this
		// shape has pixels.
		if (roundRect) {
			canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		} else {
			// Starts at 137 degrees and sweeps 266 degrees, filled without the center, so the
			// circular segment below the chord joining the arc's ends stays transparent.
			canvas.drawArc(rectF, 137, 266, false, paint);
		}
		
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		paint.setStyle(Paint.Style.STROKE);
		// Draws the rounded outline with the same paint, now in stroke style and still in SRC_IN
		// mode.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		
		return output;
	}

	public void display(ImageView image, int resId, int type) {
        SoftReference<Bitmap> reference;
        synchronized (cache) {
            reference = cache.get(resId);
        }
        if(reference != null){
            Bitmap bitmap = reference.get();
            if(bitmap != null){
                image.setImageBitmap(bitmap);
                return;
            }
        }
        // False when this view already waits on a task for the same resource id, so a second load
        // is not started.
        if (cancelPotentialWork(resId, image)) {
        	ResourceLoadTask task = new ResourceLoadTask(image, resId, type);
            Resources res = null;
            if (!bitmapCache.containsKey(type)) {
				res = context.getResources();
				InputStream is = res.openRawResource(R.drawable.default_picture);
				Bitmap mphoto = BitmapFactory.decodeStream(is, null, options);
				try {
					is.close();
				} catch (IOException e) {
				}
				// With both sides 0, this only copies the decoded bitmap at its own size before
				// rounding.
				Bitmap placeholder = scaleBitmap(mphoto, 0, 0);
	            if (placeholder != null) {
	            	placeholder = toRoundBitmap(placeholder, true);
	            }
				bitmapCache.put(type, placeholder);
            }
            // The drawable's weak link to the task is how later calls find the task attached to
            // this view.
            image.setImageDrawable(new ResourceLoadingDrawable(context.getResources(), bitmapCache.get(type), task));
            task.executeOnExecutor(executor, resId);
        }
    }

    /**
     * True means a load should start: either there is no task on the view, or its task was for
     * another id and is now cancelled with interruption.
     */
    public static boolean cancelPotentialWork(int resId, ImageView image) {
    	boolean isCanceled = true;
    	ResourceLoadTask task = getLoadTask(image);

        if (task != null) {
            if (task.resId != resId) {
            	task.cancel(true);
            	isCanceled = true;
            } else {
            	isCanceled = false;
            }
        }
        return isCanceled;
    }

    private static ResourceLoadTask getLoadTask(ImageView imageview) {
        if (imageview != null) {
            Drawable drawable = imageview.getDrawable();
            if (drawable instanceof ResourceLoadingDrawable) {
            	ResourceLoadingDrawable loadingDrawable = (ResourceLoadingDrawable)drawable;
                return loadingDrawable.getTask();
            }
        }
        return null;
    }

    /** The completion of this consumer task, take the results of the picture */
	class ResourceLoadTask extends AsyncTask<Integer, Integer, Bitmap> {
		private int resId;
		private int type = 0;
		private final WeakReference<ImageView> imageRef;
		public ResourceLoadTask(ImageView image, int resId, int type) {
			super();
			imageRef = new WeakReference<ImageView>(image);
			this.resId = resId;
			this.type = type;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		@Override
		protected Bitmap doInBackground(Integer... params) {
			return loadInBackground(params);
		}

		/**
		 * Any other type code leaves the bitmap null, so nothing is cached and the placeholder
		 * stays.
		 */
		protected Bitmap loadInBackground(Integer... params) {
			Bitmap bitmap = null;
			if (type == 1) {
				bitmap = WallpaperResources.loadAssetWallpaper(context.getResources(), resId);
			} else if (type == 0){
				bitmap = WallpaperResources.toRoundedBitmapFromDrawable(context.getResources().getDrawable(resId));
			} else if (type == 2){
				int color = context.getResources().getColor(resId);
				bitmap = WallpaperResources.createColorBitmap(color, true);
			}
			if (bitmap != null) {
				synchronized (cache) {
					// params[0] is the resId passed to executeOnExecutor, so this key matches the
					// lookup in display.
					cache.put(params[0], new SoftReference<Bitmap>(bitmap));
				}
			}
			return bitmap;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			onProgress(values);
		}

		protected void onProgress(Integer... values) {
			super.onProgressUpdate(values);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			showBitmap(result);
		}

		protected void showBitmap(Bitmap bitmap) {
			// A cancelled task never touches the view.
			if (isCancelled()) {
				bitmap = null;
			}
			if (imageRef != null && bitmap != null) {
				ImageView imageView = imageRef.get();
				ResourceLoadTask task = getLoadTask(imageView);
				// Only the task that the view's current drawable points to may set its bitmap; a
				// result for a view reused for another id is dropped but stays cached.
				if (this == task && imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}

	static class ResourceLoadingDrawable extends BitmapDrawable {
	    private final WeakReference<ResourceLoadTask> taskRef;
	    public ResourceLoadingDrawable(Resources res, Bitmap bitmap, ResourceLoadTask task) {
	        super(res, bitmap);
	        taskRef = new WeakReference<ResourceLoadTask>(task);
	    }
	    public ResourceLoadTask getTask() {
	    	return taskRef.get() != null ? taskRef.get() : null;
	    }
	}

	public void clearCache() {
		synchronized (cache) {
			cache.clear();
		}
		// Recycles the placeholders so the next display for each type decodes a fresh one.
		for (Integer key : bitmapCache.keySet()) {
            Bitmap bitmap = bitmapCache.get(key);
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        bitmapCache.clear();
        System.gc();
    }
}
