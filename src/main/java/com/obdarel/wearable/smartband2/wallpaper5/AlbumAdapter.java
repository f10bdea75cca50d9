/*
 * Shows a list of image albums, with position 0 always used as a take-photo entry instead of the
 * album stored at that index. getView reuses row views through a ViewHolder kept in each row's
 * tag. It fills the thumbnail from an in-memory LRU cache keyed by album id. On a miss it shows a
 * placeholder and starts a ThumbnailTask, which fetches the MediaStore mini thumbnail off the UI
 * thread and stores it with putBitmap. The task sets the bitmap only if the ImageView still
 * carries the same album as its tag.
 */
package com.obdarel.wearable.smartband2.wallpaper5;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.R;

import java.lang.ref.WeakReference;
import java.util.List;

public class AlbumAdapter extends BaseAdapter {

	private Context context;
	private List<AlbumItem> albums;
	/**
	 * Bounded by total bitmap bytes rather than entry count; see initCache.
	 */
	private LruCache<Integer, Bitmap> bitmapCache;

	public AlbumAdapter(Context context, List<AlbumItem> albums) {
		this.context = context;
		this.albums = albums;
		initCache();
	}

	@Override
	public int getCount() {
		return albums.size();
	}

	@Override
	public Object getItem(int position) {
		return albums.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the row position; it is not derived from the album.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		// Rows are inflated only when the list offers no recycled view; the holder stored in the
		// tag spares the findViewById lookups on every later reuse.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(
					R.layout.album_list_item, null);
			holder = new ViewHolder();
			holder.thumbView = (ImageView) convertView
					.findViewById(R.id.album_dir_thumb);
			holder.nameView = (TextView) convertView
					.findViewById(R.id.album_dir_name);
			holder.countView = (TextView) convertView
					.findViewById(R.id.album_dir_item_num);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Whatever album sits at index 0 is never displayed; that row always shows the camera
		// entry.
		if (position == 0) {
			Drawable empty = context.getResources().getDrawable(R.drawable.default_camera);
			holder.thumbView.setBackgroundColor(context.getResources().getColor(R.color.take_photo_background));
			holder.thumbView.setImageDrawable(empty);
			holder.nameView.setText(context.getResources().getString(R.string.smartband_setting_wallpaper_take_photo));
			holder.countView.setVisibility(View.GONE);
			holder.thumbView.setScaleType(ImageView.ScaleType.CENTER);
			// Clearing the tag makes a thumbnail task still running for this recycled view fail
			// its tag check, so a late result cannot replace the camera icon.
			holder.thumbView.setTag(null);
		} else {
			AlbumItem album = albums.get(position);
			holder.thumbView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Marks which album the view now shows; ThumbnailTask compares this tag by identity,
			// so it must be this same AlbumItem instance for the result to be shown.
			holder.thumbView.setTag(album);
			Bitmap bitmap = getBitmap(Integer.valueOf(album.getId()));
			if (bitmap != null) {
				holder.thumbView.setImageBitmap(bitmap);
			} else {
				Drawable empty = context.getResources().getDrawable(R.drawable.empty_photo);
				holder.thumbView.setImageDrawable(empty);
				// The placeholder stays until the task finishes. The task then caches the
				// thumbnail and sets it on this view if the view has not been collected and
				// still shows this album. Every
				// cache miss starts a new task, even when one is already running for the same
				// album.
				new ThumbnailTask(context, album, holder.thumbView).execute();
			}
			holder.nameView.setText(album.getName());
			holder.countView.setText(album.getCount());
			// Has to be restored here because row 0 hides this view and rows are recycled between
			// positions.
			holder.countView.setVisibility(View.VISIBLE);
		}
		return convertView;
	}

	/**
	 * Keeps a row's child views so they are looked up once per inflated row.
	 */
	private class ViewHolder {
		public ImageView thumbView;
		public TextView nameView;
		public TextView countView;
	}

	private class ThumbnailTask extends AsyncTask<Object, Object, Bitmap> {

		private Context context;
		/**
		 * Weak, so a pending task does not keep a row that scrolled away in memory.
		 */
		private WeakReference<ImageView> imageRef;
		private AlbumItem album;

		@Override
		protected Bitmap doInBackground(Object... arg0) {
			return loadThumbnail(arg0);
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			showThumbnail(result);
		}

		public ThumbnailTask(Context context, AlbumItem album, ImageView imageView) {
			this.context = context;
			this.album = album;
			imageRef = new WeakReference<ImageView>(imageView);
		}

		protected Bitmap loadThumbnail(Object... params) {
			Bitmap bitmapThumbnail = null;
			try {
				bitmapThumbnail = MediaStore.Images.Thumbnails
						.getThumbnail(context.getContentResolver(), album.getId(),
								MediaStore.Images.Thumbnails.MINI_KIND, null);
			} catch (Exception e) {
				// the placeholder image stays
			}
			return bitmapThumbnail;
		}

		protected void showThumbnail(Bitmap bitmap) {
			if (bitmap != null) {
				// Cached even when the view is gone or reused, so the next getView for this album
				// hits the cache.
				putBitmap(Integer.valueOf(album.getId()), bitmap);
				if (imageRef != null) {
					ImageView imageView = imageRef.get();
					if (imageView != null && imageView.getTag() == album) {
						imageView.setImageBitmap(bitmap);
					}
				}
			}
		}
	}

	// ===============================
	// Cache bitmap
	// ===============================
	private void initCache() {
		final int maxMemory = (int) Runtime.getRuntime().maxMemory();
		// One eighth of the heap limit, in bytes since sizeOf reports bytes; e.g. a 64 MB limit
		// gives an 8 MB budget.
		final int cacheSize = maxMemory / 8;

		bitmapCache = new LruCache<Integer, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf(Integer key, Bitmap bitmap) {
				return bitmapSize(key, bitmap);
			}

			protected int bitmapSize(Integer key, Bitmap bitmap) {
				// Bytes per row times rows; e.g. a 200x150 ARGB_8888 bitmap has 800 row bytes, so
				// it counts as 120,000 bytes.
				return bitmap.getRowBytes() * bitmap.getHeight();
			}
		};

	}

	public void putBitmap(Integer id, Bitmap bitmap) {
		// An existing entry wins, so a duplicate result from a second task for the same album is
		// dropped; the lookup also marks that entry as recently used.
		if (getBitmap(id) == null) {
			bitmapCache.put(id, bitmap);
		}
	}

	public Bitmap getBitmap(Integer id) {
		return bitmapCache.get(id);
	}
}
