/*
 * Adapts a list of AlbumInfo entries for a list view: position 0 is a fixed take-photo row, and
 * every other position is an album row with a thumbnail, bucket name and count. Rows are recycled
 * through a ViewHolder kept in each view's tag. Thumbnails come from an in-memory LRU cache keyed
 * by image id. On a miss the row shows a placeholder while a ThumbnailLoadTask fetches the
 * media-store mini thumbnail in the background, caches it, and sets it only if the row's ImageView
 * is still tagged with the same album.
 */
package com.obdarel.wearable.smartband2.wallpaper4;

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
import com.obdarel.wearable.smartband2.util.Logger;

import java.lang.ref.WeakReference;
import java.util.List;

public class AlbumListAdapter extends BaseAdapter {
    private Context context;
    private List<AlbumInfo> items;
    /**
     * 存储的bitmap图片
     */
    private LruCache<Integer, Bitmap> bitmapCache;

    /**
     * The cache is built per adapter instance, so cached thumbnails live only as long as this
     * adapter.
     */
    public AlbumListAdapter(Context context, List<AlbumInfo> items) {
        this.context = context;
        this.items = items;
        initCache();
    }

    @Override
    public int getCount() {
        // Position 0 is the take-photo row, so whatever AlbumInfo sits at index 0 of items is
        // counted here but never drawn; albums start at index 1.
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The holder saves the three findViewById lookups each time a recycled row is reused.
        ViewHolder holder = null;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.album_list_item, null);
            holder = new ViewHolder();
            holder.thumb = (ImageView) convertView.findViewById(R.id.album_dir_thumb);
            holder.nameText = (TextView) convertView.findViewById(R.id.album_dir_name);
            holder.countText = (TextView) convertView.findViewById(R.id.album_dir_item_num);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // A recycled view may carry the other row type's styling, so both branches reset the same
        // properties: background, scale type, count visibility and the thumb tag.
        if (position == 0) {
            Drawable cameraDrawable = context.getResources().getDrawable(R.drawable.default_camera);
            holder.thumb
                    .setBackgroundColor(context.getResources().getColor(R.color.take_photo_background));
            holder.thumb.setImageDrawable(cameraDrawable);
            holder.nameText.setText(context.getResources().getString(
                    R.string.smartband_setting_wallpaper_take_photo));
            holder.countText.setVisibility(View.GONE);
            holder.thumb.setScaleType(ImageView.ScaleType.CENTER);
            // Clearing the tag makes any task still loading into this recycled view fail its
            // identity check, so it cannot replace the camera icon.
            holder.thumb.setTag(null);
        } else {

            AlbumInfo item = items.get(position);
            // The tag records which album this ImageView currently shows; showThumbnail compares
            // it by reference before setting a loaded bitmap.
            holder.thumb.setTag(item);
            holder.countText.setVisibility(View.VISIBLE);
            holder.thumb.setBackground(null);
            holder.thumb.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // On a hit the bitmap is set at once; on a miss the placeholder goes in first, so a
            // recycled view never keeps the previous album's thumbnail while loading.
            Bitmap tempbmp = getCachedBitmap(item.getImageId());
            if (tempbmp != null) {
                Logger.debug("PersonalAvatarChangeActivityTag", "tempbmp != null");
                holder.thumb.setImageBitmap(tempbmp);
            } else {
                Logger.debug("PersonalAvatarChangeActivityTag", "tempbmp == null");
                Drawable defalutDrawable = context.getResources().getDrawable(
                        R.drawable.empty_photo);
                holder.thumb.setImageDrawable(defalutDrawable);
                // A new task starts on every miss, including repeated getView calls for the same
                // row before the first load ends; cacheBitmap keeps only the first result.
                ThumbnailLoadTask task = new ThumbnailLoadTask(context, item, holder.thumb);
                task.execute();
            }
            holder.nameText.setText(item.getBucketName());
            holder.countText.setText(item.getTotalCount());
        }
        return convertView;

    }

    private void initCache() {
        Logger.debug("PersonalAvatarChangeActivityTag", "initMemory()");
        long maxMemory = Runtime.getRuntime().maxMemory();
        int memorySize = (int) maxMemory;
        // Capacity is in bytes, as measured by sizeOf: one eighth of the runtime's maximum heap,
        // so 67108864 bytes of heap gives 8388608.
        int cacheSize = memorySize / 8;
        Logger.debug("PersonalAvatarChangeActivityTag", "memorySize = " + maxMemory);
        Logger.debug("PersonalAvatarChangeActivityTag", "cacheSize = " + cacheSize);

        bitmapCache = new LruCache<Integer, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(Integer key, Bitmap bitmap) {
                // Each entry weighs its pixel byte count; a 96x96 ARGB_8888 bitmap has 384 row
                // bytes and weighs 36864.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };
    }

    public void cacheBitmap(Integer imageId, Bitmap b) {
        // Only the first bitmap for an id is stored and later ones are dropped; the get also marks
        // an existing entry as recently used.
        if (getCachedBitmap(imageId) == null) {
            bitmapCache.put(imageId, b);
        }
    }

    public Bitmap getCachedBitmap(Integer imageId) {
        return bitmapCache.get(imageId);
    }

    /**
     * Loads one album's cover thumbnail off the UI thread, then hands it back on the UI thread
     * through onPostExecute.
     */
    private class ThumbnailLoadTask extends AsyncTask<Object, Integer, Bitmap> {
        private Context context;
        private AlbumInfo item;
        /**
         * Held weakly so a pending task does not keep a discarded row view alive.
         */
        private WeakReference<ImageView> viewRef;

        public ThumbnailLoadTask(Context context, AlbumInfo item, ImageView view) {
            this.context = context;
            this.item = item;
            this.viewRef = new WeakReference<ImageView>(view);
        }

        @Override
        protected Bitmap doInBackground(Object... params) {
            return loadThumbnail(params);
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            showThumbnail(result);
        }

        protected Bitmap loadThumbnail(Object... params) {
            Logger.debug("PersonalAvatarChangeActivityTag", "LoadImageTask doInBackground()");
            Bitmap bitmap = null;
            try {
                // Any exception is logged and becomes a null result, which showThumbnail ignores.
                bitmap = MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(),
                        item.getImageId(), MediaStore.Images.Thumbnails.MINI_KIND, null);
                Logger.debug("PersonalAvatarChangeActivityTag",
                        "mimage.getImageid() = " + item.getImageId());
                if (bitmap == null) {
                    Logger.debug("PersonalAvatarChangeActivityTag", "thumbNail = null");
                } else {
                    Logger.debug("PersonalAvatarChangeActivityTag", "thumbNail != null");
                }
            } catch (Exception e) {
                e.printStackTrace();
                Logger.debug("PersonalAvatarChangeActivityTag", e.toString());
            }

            return bitmap;
        }

        protected void showThumbnail(Bitmap bitmap) {
            if (bitmap != null) {
                // Cached even if the view has moved on, so the next getView for this album hits
                // the cache.
                cacheBitmap(item.getImageId(), bitmap);
                if (viewRef != null) {
                    ImageView imageView = viewRef.get();
                    // Reference check against the tag set in getView: a recycled view now showing
                    // another album or the take-photo row is left alone.
                    if (imageView != null && imageView.getTag() == item) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        }
    }

    private class ViewHolder {
        ImageView thumb;
        TextView nameText;
        TextView countText;
    }
}
