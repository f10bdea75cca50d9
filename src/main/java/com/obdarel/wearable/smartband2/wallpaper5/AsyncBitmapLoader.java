/*
 * Loads thumbnails for media items into ImageViews on a shared thread pool and keeps the results
 * as soft references keyed by content URI. display first tries that URI cache. On a miss it
 * cancels any task the view holds for another URI, shows a per-type default image wrapped in a
 * LoadingDrawable that points back to the new task, and starts the task. The task resolves a media
 * id if needed and reads either album art or a MediaStore thumbnail, depending on the type code.
 * It caches the result and sets it only if the view's drawable still points to that task;
 * clearCache drops both caches and recycles the default images.
 */
package com.obdarel.wearable.smartband2.wallpaper5;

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
import android.provider.MediaStore;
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

public class AsyncBitmapLoader {
	/**
	 * Numbers each new pool thread, starting at 1.
	 */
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
	 * Shared by every loader instance. Because the work queue is unbounded, the pool never grows
	 * past its five core threads; further tasks wait in the queue.
	 */
	private static final Executor executor = new ThreadPoolExecutor(core_count, max_core_count, keep_alive,
			TimeUnit.SECONDS, workQueue, threadFactory);

	private BitmapFactory.Options options;
	private Context context;

	/**
	 * Default images by type code; a null value records that the type has no default, so
	 * containsKey stops it from being looked up again.
	 */
	@SuppressLint("UseSparseArrays")
	private HashMap<Integer, Bitmap> bitmapCache = new HashMap<Integer, Bitmap>();
	/**
	 * Soft references let the runtime reclaim loaded thumbnails under memory pressure, and a
	 * cleared reference counts as a miss in display. Access is guarded by its own lock because
	 * tasks write to it from pool threads.
	 */
	private HashMap<Uri, SoftReference<Bitmap>> uriCache = new HashMap<Uri, SoftReference<Bitmap>>();

	public AsyncBitmapLoader(Context ctx) {
		context = ctx;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		// Shared by the default image decodes and the MediaStore thumbnail calls.
		options = new BitmapFactory.Options();
		options.inScreenDensity = dm.densityDpi;
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
	}

	public void display(ImageView image, Uri uri, int id, int mime_type) {
		synchronized (uriCache) {
			if (uriCache.containsKey(uri)) {
				SoftReference<Bitmap> reference = uriCache.get(uri);
				if (reference != null) {
					Bitmap bitmap = reference.get();
					if (bitmap != null) {
						image.setImageBitmap(bitmap);
						return;
					}
				}
			}
		}
		// No task is started when the view already waits on one for this same URI.
		if (cancelPotentialWork(uri, image)) {
			UriLoadTask task = new UriLoadTask(image, uri, id, mime_type);
			Resources res = null;

			if (!bitmapCache.containsKey(mime_type)) {
				// 1 = camera, 2 = picture, 3 = video, 4 = audio
				if (mime_type == 1) {
					res = context.getResources();
					InputStream is = res.openRawResource(R.drawable.default_camera);
					Bitmap mphoto = BitmapFactory.decodeStream(is, null, options);
					try { is.close(); } catch (IOException e) { }
					bitmapCache.put(mime_type, mphoto);

				} else if (mime_type == 2) {
					res = context.getResources();
					InputStream is = res.openRawResource(R.drawable.default_picture);
					Bitmap mphoto = BitmapFactory.decodeStream(is, null, options);
					try { is.close(); } catch (IOException e) { }
					bitmapCache.put(mime_type, mphoto);
				} else if (mime_type == 3) {
					res = context.getResources();
					InputStream is = res.openRawResource(R.drawable.default_video);
					Bitmap mphoto = BitmapFactory.decodeStream(is, null, options);
					try { is.close(); } catch (IOException e) { }
					bitmapCache.put(mime_type, mphoto);
				} else if (mime_type == 4) {
					res = context.getResources();
					InputStream is = res.openRawResource(R.drawable.default_audio);
					Bitmap mphoto = BitmapFactory.decodeStream(is, null, options);
					try { is.close(); } catch (IOException e) { }
					bitmapCache.put(mime_type, mphoto);
				} else {
					// no default image for other types
					bitmapCache.put(mime_type, null);
				}
			}
			// The drawable carries a weak link to the task; cancelPotentialWork and showBitmap
			// later find the task for a view through it.
			image.setImageDrawable(new LoadingDrawable(context.getResources(), bitmapCache.get(mime_type), task));
			// Runs on the shared pool rather than the default AsyncTask executor, so several loads
			// can proceed in parallel.
			task.executeOnExecutor(executor, uri);
		}
	}

	/**
	 * Returns true when the caller should start a new load: either the view has no pending task,
	 * or its task is for a different URI and has just been cancelled with interruption. Returns
	 * false when a task for this URI is still attached, with two null URIs counting as equal.
	 */
	public static boolean cancelPotentialWork(Uri uri, ImageView image) {
		boolean isCanceled = true;
		UriLoadTask task = getLoadTask(image);

		if (task != null) {
			if (uri == null ? task.uri != null : !uri.equals(task.uri)) {
				task.cancel(true);
				isCanceled = true;
			} else {
				isCanceled = false;
			}
		}
		return isCanceled;
	}

	/**
	 * Finds a task only through a LoadingDrawable currently set on the view; once a real bitmap
	 * replaces it, or the task has been collected, this returns null.
	 */
	private static UriLoadTask getLoadTask(ImageView imageview) {
		if (imageview != null) {
			Drawable drawable = imageview.getDrawable();
			if (drawable instanceof LoadingDrawable) {
				LoadingDrawable loadingDrawable = (LoadingDrawable) drawable;
				return loadingDrawable.getTask();
			}
		}
		return null;
	}

	/**
	 * The completion of this consumer task, take the results of the
	 * picture
	 */
	class UriLoadTask extends AsyncTask<Uri, Integer, Bitmap> {
		private Uri uri;
		private int mimeType;
		/**
		 * -1 means the id is unknown; loadInBackground then looks it up from the URI.
		 */
		private int mediaId = -1;
		private final WeakReference<ImageView> imageRef;

		public UriLoadTask(ImageView image, Uri uri, int mediaId, int mimeType) {
			super();
			imageRef = new WeakReference<ImageView>(image);
			this.uri = uri;
			this.mimeType = mimeType;
			this.mediaId = mediaId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Bitmap doInBackground(Uri... params) {
			return loadInBackground(params);
		}

		protected Bitmap loadInBackground(Uri... params) {

			Bitmap bitmap = null;
			if (mimeType == 4) {
				if (uri != null) {
					try {
						// Audio items read album art from the item's URI with /albumart appended,
						// and decodeSampledBitmap shrinks it to a small square.
						Uri albumArtUri = Uri.parse(uri + "/albumart");
						ParcelFileDescriptor pfd = context.getContentResolver().openFileDescriptor(albumArtUri, "r");
						if (pfd != null) {
							FileDescriptor fd = pfd.getFileDescriptor();
							bitmap = decodeSampledBitmap(fd);
							try { pfd.close(); } catch (IOException e) { }
						}
					} catch (IllegalStateException e) {

					} catch (FileNotFoundException e) {
						Logger.error("AsyncBitmapLoader", "FileNotFoundException!");
					}
					if (bitmap != null) {
						// Keyed by the executed URI, which display passes as the same uri it
						// checks in the cache.
						synchronized (uriCache) { uriCache.put(params[0], new SoftReference<Bitmap>(bitmap)); }
					}
				}
			} else {
				// Querying a single-item URI for _ID yields its id; an empty cursor leaves -1, and
				// then nothing is loaded.
				if (mediaId == -1) {
					String[] projection = new String[] { MediaStore.MediaColumns._ID };

					Cursor cursor = context.getContentResolver().query(params[0], projection, null, null, null);
					if (cursor != null) {
						if (cursor.moveToFirst()) {
							mediaId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID));
						}
						cursor.close();
					}
				}
				if (mediaId != -1) {
					try {
						// Camera items (1) and videos (3) get the small micro thumbnail, pictures
						// (2) the larger mini one; any other code leaves the bitmap null.
						if (mimeType == 1) {
							bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
									mediaId, MediaStore.Images.Thumbnails.MICRO_KIND, options);
						} else if (mimeType == 2) {
							bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
									mediaId, MediaStore.Images.Thumbnails.MINI_KIND, options);
						} else if (mimeType == 3) {
							bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
									mediaId, MediaStore.Images.Thumbnails.MICRO_KIND, options);
						}
					} catch (Exception e) {
						Logger.error("AsyncBitmapLoader", "getThumbnail Exception!");
					}
					if (bitmap != null) {
						synchronized (uriCache) { uriCache.put(params[0], new SoftReference<Bitmap>(bitmap)); }
					}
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
			// A cancelled task never touches the view, because another URI now owns it.
			if (isCancelled()) {
				bitmap = null;
			}
			if (imageRef != null && bitmap != null) {
				ImageView imageView = imageRef.get();
				UriLoadTask task = getLoadTask(imageView);
				// Identity check against the task held by the view's current LoadingDrawable. If
				// the view was reused for another item, or already shows a bitmap, the result is
				// dropped, though it stays cached.
				if (this == task && imageView != null) {
					imageView.setImageBitmap(bitmap);
				}
			}
		}
	}

	/**
	 * Custom Drawable, in order to identify the picture, during loading or
	 * loading completion of the display status
	 *
	 */
	static class LoadingDrawable extends BitmapDrawable {
		/**
		 * Weak, so the drawable does not keep a finished task alive.
		 */
		private final WeakReference<UriLoadTask> taskRef;

		public LoadingDrawable(Resources res, Bitmap bitmap, UriLoadTask task) {
			super(res, bitmap);
			taskRef = new WeakReference<UriLoadTask>(task);
		}

		public UriLoadTask getTask() {
			return taskRef.get() != null ? taskRef.get() : null;
		}
	}

	private Bitmap decodeSampledBitmap(FileDescriptor fd) {
		if (fd == null) {
			return null;
		}
		Resources res = context.getResources();
		Configuration config = res.getConfiguration();
		float imagew = 150;
		float imageh = 108;
		// The target box is square: 108 on each side in landscape, 150 otherwise.
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			imagew = imageh;
			Logger.debug("AsyncBitmapLoader", "ORIENTATION_LANDSCAPE:imagew==" + imagew);
		} else {
			imageh = imagew;
			Logger.debug("AsyncBitmapLoader", "imagew==" + imagew);
		}
		BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		// The first pass reads only the image dimensions, without allocating pixels.
		bmpFactoryOptions.inJustDecodeBounds = true;
		BitmapFactory.decodeFileDescriptor(fd, null, bmpFactoryOptions);

		// e.g. a 1200x900 image in portrait: ceil(900/150)=6 and ceil(1200/150)=8, so inSampleSize
		// becomes 8 and the decode comes out near 150x112; BitmapFactory may round the factor down
		// to a power of two.
		int heightRatio = (int) Math.ceil(bmpFactoryOptions.outHeight / imageh);
		int widthRatio = (int) Math.ceil(bmpFactoryOptions.outWidth / imagew);

		if (heightRatio > 1 || widthRatio > 1) {
			if (heightRatio > widthRatio) {
				bmpFactoryOptions.inSampleSize = heightRatio;
			} else {
				bmpFactoryOptions.inSampleSize = widthRatio;
			}
		} else {
			bmpFactoryOptions.inSampleSize = 1;
		}

		bmpFactoryOptions.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFileDescriptor(fd, null, bmpFactoryOptions);
		// Center-crops the sampled image to 96x96, the size that is cached and shown.
		Bitmap pModifyBitmap = ThumbnailUtils.extractThumbnail(bitmap, 96, 96);
		// The sampled bitmap is released once the crop exists.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			System.gc();
		}
		return pModifyBitmap;
	}

	public void clearCache() {
		synchronized (uriCache) { uriCache.clear(); }
		// Recycles the default images before clearing, so the next display decodes them again.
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
