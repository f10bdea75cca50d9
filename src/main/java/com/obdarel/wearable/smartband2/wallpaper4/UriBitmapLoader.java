/*
 * Loads media thumbnails for content Uris into ImageViews off the UI thread. loadImage serves a
 * still-reachable bitmap from a map of soft references keyed by Uri. Otherwise it shows a per-type
 * placeholder that holds a weak link to a new UriLoadTask, and runs the task on a shared pool. For
 * audio the task reads album art through a file descriptor and downsamples it. For the other types
 * it reads a MediaStore image or video thumbnail by row id, looking the id up from the Uri when
 * needed. Results are cached and shown only if the view still points to that task.
 */
package com.obdarel.wearable.smartband2.wallpaper4;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.provider.MediaStore.Images;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.util.Logger;

import java.io.FileDescriptor;
import java.io.FileNotFoundException;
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
 * the loader of uri.through this,image,video,audio can be shown more smoothly.
 * 
 */

public class UriBitmapLoader {
	/**
	 * Keyed by Uri equality and guarded by synchronizing on the map, because loads write it from
	 * pool threads.
	 */
	private HashMap<Uri, SoftReference<Bitmap>> cache;
	private Context context;
	/**
	 * Placeholder per media type, decoded once; a type outside 1 to 4 stores null, so the view
	 * gets a placeholder with no bitmap.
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
	 * Shared by every instance of this class; with the unbounded queue, only the five core threads
	 * run and further loads wait in order.
	 */
	private static final Executor executor = new ThreadPoolExecutor(5, 128, 1, TimeUnit.SECONDS, workQueue,
			threadFactory);

	public UriBitmapLoader(Context paramContext) {
		cache = new HashMap<Uri, SoftReference<Bitmap>>();
		defaultBitmaps = new HashMap<Integer, Bitmap>();
		
		this.context = paramContext;
		DisplayMetrics metrics = paramContext.getResources().getDisplayMetrics();
		
		decodeOptions = new BitmapFactory.Options();
		decodeOptions.inScreenDensity = metrics.densityDpi;
		decodeOptions.inDither = false;
		decodeOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
  }
	
	/**
	 * Shows a cached thumbnail at once if it is still reachable. Otherwise it shows the type
	 * placeholder and starts a background load. mediaId is a media id (-1 to look it up from the
	 * Uri) and mediaType is the media type 1-4. It touches the view and starts an AsyncTask, so
	 * call it on the UI thread.
	 */
	public void loadImage(ImageView paramImageView, Uri paramUri, int mediaId, int mediaType) {
		Bitmap b = null;
		synchronized (cache) {
			if (cache.containsKey(paramUri)) {
				SoftReference<Bitmap> ref = cache.get(paramUri);
				if (ref != null) {
					b = ref.get();
					if (b != null) {
						paramImageView.setImageBitmap(b);
						return;
					}
				}
			}
		}

		// The same Uri is already loading into this view, so it is left running and its
		// placeholder stays.
		if (cancelPotentialLoad(paramUri, paramImageView)) {
			UriLoadTask task = new UriLoadTask(paramImageView, paramUri, mediaId, mediaType);
			if (!defaultBitmaps.containsKey(mediaType)) {
				Resources rs = null;
				if (mediaType == 1) {
					rs = context.getResources();
					b = decodeRaw(rs, R.drawable.default_camera);
				} else if(mediaType == 2) {
					rs = context.getResources();
					b = decodeRaw(rs, R.drawable.default_picture);
				} else if(mediaType == 3) {
					rs = context.getResources();
					b = decodeRaw(rs, R.drawable.default_video);
				} else if(mediaType == 4) {
					rs = context.getResources();
					b = decodeRaw(rs, R.drawable.default_audio);
				}
				
				// Stored even when null, so an unknown type is not looked up again.
				defaultBitmaps.put(mediaType, b);
			}
			
			// The task drawable must be in the view before the task starts, so that showBitmap and
			// cancelPotentialLoad can reach the task through the view.
			UriTaskDrawable drawable = new UriTaskDrawable(context.getResources(), defaultBitmaps.get(mediaType), task);
			paramImageView.setImageDrawable(drawable);
			task.executeOnExecutor(executor, new Uri[] { paramUri });
		}
	}
	
	public static boolean cancelPotentialLoad(Uri paramUri, ImageView paramImageView) {
		boolean result = true;
		UriLoadTask oTask = getLoaderTask(paramImageView);

		if (oTask != null) {
			// A null-safe comparison: two null Uris count as equal and keep the running task,
			// while any mismatch cancels it with interruption.
			if (paramUri == null ? oTask.uri != null : !paramUri.equals(oTask.uri))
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
	private static UriLoadTask getLoaderTask(ImageView paramImageView) {
		UriLoadTask result = null;

		if (paramImageView != null) {
			Drawable drawable = paramImageView.getDrawable();

			if (drawable instanceof UriTaskDrawable) {
				result = ((UriTaskDrawable) drawable).getTask();
			}
		}

		return result;
	}
	
	/**
	 * Decodes a raw resource with the density-aware options and closes the stream whether or not
	 * decoding throws.
	 */
	private Bitmap decodeRaw(Resources rs, int id) {
		InputStream in = rs.openRawResource(id);
		try {
			return BitmapFactory.decodeStream(in, null, decodeOptions);
		} finally {
			try {
				in.close();
			} catch (IOException e) {
				// nothing more to release
			}
		}
	}

	/**
	 * Reads only the bounds first, then takes the sample size as the larger of ceil(height/target)
	 * and ceil(width/target). It decodes at that size and crops the centre to 96x96. The target is
	 * 108 in landscape and 150 otherwise. For example, a portrait 1200x900 image gives 6 and 8, so
	 * it decodes at one eighth, 150x112, before the crop.
	 */
	private Bitmap decodeSampledBitmap(FileDescriptor paramFileDescriptor) {
		Bitmap rs = null;
		
		if(paramFileDescriptor == null) return rs;
		
		float imagew;
		float imageh;
		
		Configuration cfg = context.getResources().getConfiguration();
	    if(cfg.orientation == Configuration.ORIENTATION_LANDSCAPE){
	    	imagew = 108;
			imageh = 108;
	    	Logger.info("AsyncBitmapLoader", "ORIENTATION_LANDSCAPE:imagew=="+imagew);
	    } else {
	    	imagew = 150;
			imageh = 150;
	    	Logger.info("AsyncBitmapLoader", "imagew=="+imagew);
	    }
	    
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		
		BitmapFactory.decodeFileDescriptor(paramFileDescriptor, null, options);
		
		int inSampleSize = (int) Math.ceil(options.outHeight / imageh);
		int widthSampleSize = (int) Math.ceil(options.outWidth / imagew);
		
		// Images at or below the target give ratios of 1, or 0 when the bounds read fails, and
		// both fall back to 1, a full-size decode.
		if(inSampleSize > 1 || widthSampleSize > 1) {
			inSampleSize = inSampleSize > widthSampleSize ? inSampleSize : widthSampleSize;
		} else {
			inSampleSize = 1;
		}

		options.inSampleSize = inSampleSize;
		options.inJustDecodeBounds = false;
		
		Bitmap decoded = BitmapFactory.decodeFileDescriptor(paramFileDescriptor, null, options);

		// 生成缩略图
		rs = ThumbnailUtils.extractThumbnail(decoded, 96, 96);
		if (decoded != null && !decoded.isRecycled()) {
			decoded.recycle();
			System.gc();
		}

		return rs;
	}
	class UriLoadTask extends AsyncTask<Uri, Integer, Bitmap> {
		private final WeakReference<ImageView> imageViewRef;
		private Uri uri;
		private int mediaType;
		private int mediaId = -1;

		public UriLoadTask(ImageView paramImageView, Uri paramUri, int mediaId, int mediaType) {
			imageViewRef = new WeakReference<ImageView>(paramImageView);
			this.uri = paramUri;
			this.mediaType = mediaType;
			this.mediaId = mediaId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(Uri... params) {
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
		
		protected Bitmap loadBitmap(Uri... params) {
			Bitmap bitmap = null;

			// Audio art is read from the item Uri with "/albumart" appended, then downsampled by
			// decodeSampledBitmap.
			if(mediaType == 4) {//音乐
				if(this.uri != null) {
					try{
						Uri uri = Uri.parse(this.uri + "/albumart");
						ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
						
						if(descriptor!=null){
							try {
								FileDescriptor fileDescriptor = descriptor.getFileDescriptor();
								bitmap = decodeSampledBitmap(fileDescriptor);
							} finally {
								descriptor.close();
							}
						}
					}catch (IllegalStateException localIllegalStateException) {
						// An IllegalStateException ends the load with null and skips the cache; a
						// missing file or an I/O error is only logged, and the null result is
						// returned below.
						return null;
					} catch (FileNotFoundException localFileNotFoundException) {
						Logger.error("AsyncBitmapLoader", "FileNotFoundException!");
					} catch (IOException localIOException) {
						Logger.error("AsyncBitmapLoader", "IOException!");
					}
					
					if (bitmap != null) {
						synchronized (cache) {
							cache.put(params[0], new SoftReference<Bitmap>(bitmap));
						}
					}
				}
			} else {
				// Resolves the row id from the first row of a query on the Uri; with no row the id
				// stays -1 and the load gives null.
				if(this.mediaId == -1) {
					Cursor cursor = context.getContentResolver().query(params[0], new String[] { BaseColumns._ID }, null, null,
							null);
					
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							mediaId = cursor.getInt(cursor
									.getColumnIndexOrThrow(BaseColumns._ID));
						}
						
						cursor.close();
					}
				}
				
				if(mediaId != -1) {
					try{
						// Type 1 uses the micro image thumbnail, 2 the larger mini one and 3 the
						// video micro thumbnail; any other type loads nothing.
						if(mediaType == 1) {
							bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), mediaId, Images.Thumbnails.MICRO_KIND, decodeOptions);
						} else if(mediaType == 2) {
							bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), mediaId, Images.Thumbnails.MINI_KIND, decodeOptions);
						} else if(mediaType == 3){
							bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(), mediaId, MediaStore.Video.Thumbnails.MICRO_KIND, decodeOptions);
						}
					} catch (Exception e) {
						Logger.error("AsyncBitmapLoader", "getThumbnail Exception!");
					}
					
					if (bitmap != null) {
						synchronized (cache) {
							cache.put(params[0], new SoftReference<Bitmap>(bitmap));
						}
					}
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
				UriLoadTask localUriLoadTask = getLoaderTask(imageView);

				// The view may have been rebound to another Uri since this load started; only the
				// task its drawable still points to may set the bitmap.
				if (this == localUriLoadTask && imageView != null) {
					imageView.setImageBitmap(useResult);
				}
			}
		}
	}
	
	/**
	 * A placeholder that also lets a view find its pending task; the weak reference means the
	 * drawable does not keep a task alive by itself.
	 */
	static class UriTaskDrawable extends BitmapDrawable {
		private final WeakReference<UriLoadTask> taskRef;

		public UriTaskDrawable(Resources resources, Bitmap paramBitmap, UriLoadTask paramUriLoadTask) {
			super(resources, paramBitmap);
			
			taskRef = new WeakReference<UriLoadTask>(paramUriLoadTask);
		}

		public UriLoadTask getTask() {
			UriLoadTask result;
			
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
	 * loadImage decodes a placeholder again for each type it is asked for.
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
