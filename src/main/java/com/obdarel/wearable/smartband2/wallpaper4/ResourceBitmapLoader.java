/*
 * Shows round bitmaps in ImageViews, built from a PNG asset or a colour string and decoded off the
 * UI thread. loadImage first tries a map of soft references keyed by the source string. On a miss
 * it puts a placeholder drawable in the view, links it weakly to a new ResourceLoadTask and runs
 * that task on a shared pool. The task decodes, scales and rounds the bitmap and caches it, then
 * sets it on the UI thread only if the view's drawable still points to that same task. Static
 * helpers build round or arc-shaped drawables directly, without the cache.
 */
package com.obdarel.wearable.smartband2.wallpaper4;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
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

import java.io.BufferedInputStream;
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

/**
 * Asynchronously loads round bitmaps from asset images or color strings.
 * 
 */

public class ResourceBitmapLoader {
	/**
	 * Guarded by synchronizing on the map itself, since pool threads write it and loadImage reads
	 * it; an entry whose bitmap the collector has cleared makes the source load again.
	 */
	private HashMap<String, SoftReference<Bitmap>> cache;
	private Context context;
	/**
	 * Placeholder per kind, built lazily by loadImage and recycled by clearCache; it is read and
	 * written without a lock.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Bitmap> defaultBitmaps;
	private BitmapFactory.Options decodeOptions;
	
	private static final ThreadFactory threadFactory = new ThreadFactory() {
		private final AtomicInteger counter = new AtomicInteger(1);

		public Thread newThread(Runnable runnable) {
			return new Thread(runnable, "AsyncTask #" + counter.getAndIncrement());
		}
	};

	private static final BlockingQueue<Runnable> workQueue = new LinkedBlockingQueue<Runnable>();

	/**
	 * Shared by every instance of this class; because the queue is unbounded, no more than the
	 * five core threads are created and further loads wait in order.
	 */
	private static final Executor executor = new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS, workQueue,
			threadFactory);

	public ResourceBitmapLoader(Context paramContext) {
		cache = new HashMap<String, SoftReference<Bitmap>>();
		defaultBitmaps = new HashMap<Integer, Bitmap>();
		
		this.context = paramContext;
		DisplayMetrics metrics = paramContext.getResources().getDisplayMetrics();
		
		// These options are used only for the placeholder decode: target density from the display,
		// no dithering, 32-bit colour.
		decodeOptions = new BitmapFactory.Options();
		decodeOptions.inScreenDensity = metrics.densityDpi;
		decodeOptions.inDither = false;
		decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
  }
	
	/**
	 * kind: 0 loads the asset "<name>.png", 1 fills with a colour string that
	 * Color.parseColor accepts.
	 */
	public void loadImage(ImageView paramImageView, String source, int kind) {
		Bitmap b = null;
		synchronized (cache) {
			if (cache.containsKey(source)) {
				SoftReference<Bitmap> ref = cache.get(source);
				if (ref != null) {
					b = ref.get();
					if (b != null) {
						paramImageView.setImageBitmap(b);
						return;
					}
				}
			}
		}

		// False means the view already has a live task for this source, so nothing new starts and
		// the current placeholder stays.
		if (cancelPotentialLoad(source, paramImageView)) {
			ResourceLoadTask task = new ResourceLoadTask(paramImageView, source, kind);
			// Every kind gets the same default_picture image, copied at its own size and clipped
			// to a full circle, then kept per kind.
			if (!defaultBitmaps.containsKey(kind)) {
				Resources rs = null;
				rs = context.getResources();
				InputStream in = rs.openRawResource(R.drawable.default_picture);
				try {
					b = BitmapFactory.decodeStream(in, null, decodeOptions);
				} finally {
					closeQuietly(in);
				}
				b = scaleBitmap(b, 0, 0);
				
				if (b != null) {
					b = toRoundedBitmap(b, true);
				}
				
				defaultBitmaps.put(kind, b);
			}
			
			// The drawable must be in the view before the task starts so that showBitmap and
			// cancelPotentialLoad can reach the task through the view.
			ResourceTaskDrawable drawable = new ResourceTaskDrawable(context.getResources(), defaultBitmaps.get(kind), task);
			paramImageView.setImageDrawable(drawable);
			task.executeOnExecutor(executor, new String[] { source });
		}
	}
	
	/**
	 * Returns a copy clipped to the open arc shape, not the full circle; the input bitmap is not
	 * drawn on.
	 */
	public static Drawable toCircularDrawable(Bitmap paramBitmap) {
		Bitmap bitmap = scaleBitmap(paramBitmap, 0,0);
		bitmap = toRoundedBitmap(bitmap, false);

		return new BitmapDrawable(bitmap);
	}
	
	/**
	 * Returns null on any failure, including a missing asset. fullCircle true gives a full round
	 * shape, false the open arc.
	 */
	public static Drawable loadAssetDrawable(Resources paramResources, String assetName, boolean fullCircle) {
		BitmapDrawable localBitmapDrawable = null;
		
		try {
			InputStream in = paramResources.getAssets().open(assetName + ".png");
			Bitmap bitmap;
			try {
				bitmap = BitmapFactory.decodeStream(new BufferedInputStream(in));
			} finally {
				closeQuietly(in);
			}
			
			bitmap = scaleBitmap(bitmap, 0,0);
			bitmap = toRoundedBitmap(bitmap, fullCircle);

			localBitmapDrawable = new BitmapDrawable(bitmap);
		} catch (Exception e) {
		}

		return localBitmapDrawable;
	}
	
	private static void closeQuietly(InputStream in) {
		try {
			in.close();
		} catch (IOException e) {
		}
	}
	
	/**
	 * Fills a 240 by 240 square with the colour and clips it to the arc shape; returns null if any
	 * exception is thrown.
	 */
	public static Drawable createColorDrawable(Resources paramResources, int color) {
		BitmapDrawable localBitmapDrawable = null;

		try {
			final int width = 240;
			final int height = 240;
			Bitmap bitmap = Bitmap
					.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bitmap);
			canvas.drawColor(color);

			bitmap = scaleBitmap(bitmap, 0,0);
			bitmap = toRoundedBitmap(bitmap, false);

			localBitmapDrawable = new BitmapDrawable(bitmap);
		} catch (Exception e) {
		}

		return localBitmapDrawable;
	}
	
	/**
	 * Draws the source with filtering into a new 32-bit bitmap of the requested size. A zero width
	 * or height keeps the source value, so scaleBitmap(b, 0, 0) on a 300x200 bitmap gives a
	 * 300x200 copy. A null source throws.
	 */
	public static Bitmap scaleBitmap(Bitmap paramBitmap, int scaleWidth, int scaleHeight) {
		int wid = paramBitmap.getWidth();
		int height = paramBitmap.getHeight();
		
		if(scaleHeight == 0)
			scaleHeight = height;
		
		if(scaleWidth == 0)
			scaleWidth = wid;
		
		Bitmap target = Bitmap.createBitmap(scaleWidth, scaleHeight,
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(target);
		
	    Paint paint = new Paint();
	    paint.setDither(false);
	    paint.setFilterBitmap(true);//转成可缩放的bitmap
	    
		Rect targetRect = new Rect();
		Rect bitmapRect = new Rect();

		targetRect.set(0, 0, scaleWidth, scaleHeight);
		bitmapRect.set(0, 0, wid, height);

		canvas.drawBitmap(paramBitmap, bitmapRect, targetRect, paint);
		
		return target;
	}
	
	/**
	 * Paints the mask shape in an opaque colour on a transparent canvas, then draws the source
	 * with SRC_IN so only pixels inside the mask remain, and finally strokes a round outline with
	 * the same paint. The radius is half the width, so a square input gives a circle. The arc case
	 * uses drawArc from 137 degrees, sweeping 266 degrees inside the bounds.
	 */
	public static Bitmap toRoundedBitmap(Bitmap paramBitmap, boolean fullCircle) {
		Bitmap localBitmap = Bitmap.createBitmap(paramBitmap.getWidth(),
				paramBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas localCanvas = new Canvas(localBitmap);
		Paint localPaint = new Paint();
		Rect localRect = new Rect(0, 0, paramBitmap.getWidth(),
				paramBitmap.getHeight());
		RectF localRectF = new RectF(localRect);
		// Integer division happens before widening, so a 241-pixel width gives 120, not 120.5.
		float radius = paramBitmap.getWidth() / 2;

		localPaint.setAntiAlias(true);
		localCanvas.drawARGB(0, 0, 0, 0);
		localPaint.setColor(-12434878);

		if (fullCircle) {
			localCanvas.drawRoundRect(localRectF, radius, radius, localPaint);
		} else {
			localCanvas.drawArc(localRectF, 137, 266, false, localPaint);
		}

		localPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		localCanvas.drawBitmap(paramBitmap, localRect, localRect, localPaint);
		localPaint.setStyle(Paint.Style.STROKE);
		localCanvas.drawRoundRect(localRectF, radius, radius, localPaint);

		return localBitmap;
	}
	
	/**
	 * Returns true when a new load should start. That is when the view has no task, or when its
	 * task's source is a different String reference, in which case that task is cancelled here.
	 */
	public static boolean cancelPotentialLoad(String source, ImageView paramImageView) {
		boolean result = true;
		ResourceLoadTask oTask = getLoaderTask(paramImageView);

		if (oTask != null) {
			if (oTask.source != source)
				oTask.cancel(true);
			else {
				result = false;
			}
		}

		return result;
	}
	
	/**
	 * @param paramImageView
	 *            图片
	 * 
	 * @return 加载该图片的LoaderTask
	 */
	private static ResourceLoadTask getLoaderTask(ImageView paramImageView) {
		ResourceLoadTask result = null;

		if (paramImageView != null) {
			Drawable drawable = paramImageView.getDrawable();

			// Only a ResourceTaskDrawable placed by loadImage links to a task; any other drawable,
			// or a task already collected, gives null.
			if (drawable instanceof ResourceTaskDrawable) {
				result = ((ResourceTaskDrawable) drawable).getTask();
			}
		}

		return result;
	}
	
	class ResourceLoadTask extends AsyncTask<String, Integer, Bitmap> {
		private final WeakReference<ImageView> imageViewRef;
		private String source;
		private int kind = 0;

		public ResourceLoadTask(ImageView paramImageView, String source, int kind) {
			imageViewRef = new WeakReference<ImageView>(paramImageView);
			this.source = source;
			this.kind = kind;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(String... params) {
			return loadBitmap(params);
		}

		@Override
		protected void onProgressUpdate(Integer... params) {
			reportProgress(params);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			showBitmap(result);
		}
		
		/**
		 * Any exception, including a missing asset or an unparsable colour, is swallowed and gives
		 * null, which is not cached; kinds other than 0 and 1 also give null. params[0] is the
		 * same source string, so the cache key matches the lookup in loadImage.
		 */
		protected Bitmap loadBitmap(String... params) {
			Bitmap bitmap = null;

			try {
				if (kind == 0) {
					InputStream in = context.getResources().getAssets().open(source + ".png");
					try {
						bitmap = BitmapFactory.decodeStream(new BufferedInputStream(in));
					} finally {
						closeQuietly(in);
					}
					bitmap = scaleBitmap(bitmap, 0,0);
					bitmap = toRoundedBitmap(bitmap, true);
				} else if (kind == 1) {
					final int width = 240;
					final int height = 240;
					int color = Color.parseColor(source);
					bitmap = Bitmap
							.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(bitmap);
					canvas.drawColor(color);

					bitmap = scaleBitmap(bitmap, 0,0);
					bitmap = toRoundedBitmap(bitmap, true);
				}
			} catch (Exception e) {
			}

			if (bitmap != null) {
				synchronized (cache) {
					cache.put(params[0], new SoftReference<Bitmap>(bitmap));
				}
			}
			
			return bitmap;
		}
		
		/**
		 * 更新UI
		 * 
		 * @param values
		 *            参数
		 */
		protected void reportProgress(Integer... values) {
			super.onProgressUpdate(values);
		}
		
		/**
		 * 显示图片
		 * 
		 * @param result
		 *            图片
		 */
		protected void showBitmap(final Bitmap result) {
			Bitmap useResult = result;
			
			// A cancelled task can still reach this point; dropping the result keeps it from
			// overwriting the view.
			if (isCancelled()) {
				useResult = null;
			}
			
			if (imageViewRef != null && useResult != null) {
				final ImageView imageView = imageViewRef.get();
				ResourceLoadTask viewTask = getLoaderTask(imageView);

				// The view may have been rebound to another source since this load started; only
				// the task its drawable still points to may set the bitmap.
				if (this == viewTask && imageView != null) {
					imageView.setImageBitmap(useResult);
				}
			}
		}
	}
	
	/**
	 * A placeholder that also lets a view find its pending task; the weak reference means the
	 * drawable does not keep a task alive by itself.
	 */
	static class ResourceTaskDrawable extends BitmapDrawable {
		private final WeakReference<ResourceLoadTask> taskRef;

		public ResourceTaskDrawable(Resources resources, Bitmap paramBitmap, ResourceLoadTask paramResourceLoadTask) {
			super(resources, paramBitmap);
			
			taskRef = new WeakReference<ResourceLoadTask>(paramResourceLoadTask);
		}

		public ResourceLoadTask getTask() {
			ResourceLoadTask result;
			
			if (taskRef.get() != null) {
				result = taskRef.get();
			} else {
				result = null;
			}

			return result;
		}
	}

	/**
	 * Empties the soft cache, then recycles the placeholder bitmaps before dropping them; the next
	 * loadImage rebuilds a placeholder for each kind it is asked for.
	 */
	public void clearCache() {
		synchronized (cache) {
			cache.clear();
		}
		for(Integer id : defaultBitmaps.keySet()) {
			Bitmap bm = defaultBitmaps.get(id);
			
			if(bm != null && !bm.isRecycled()) {
				bm.recycle();
			}
		}
		defaultBitmaps.clear();
		System.gc();
	}
}
