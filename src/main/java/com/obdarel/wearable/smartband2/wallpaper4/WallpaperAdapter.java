/*
 * Supplies grid or pager rows that each show one wallpaper image, loaded through a
 * ResourceBitmapLoader from an item's label and count. One row is marked as selected by showing a
 * selection mask and a watch-face overlay over it. The selected row is fixed at construction.
 * getView reuses recycled rows through a holder stored as the view tag, so the view lookups happen
 * once per inflated row.
 */
package com.obdarel.wearable.smartband2.wallpaper4;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obdarel.wearable.smartband2.R;

import java.util.List;

public class WallpaperAdapter extends BaseAdapter {
    private List<ItemInfo> items;
    private LayoutInflater inflater;
    private ResourceBitmapLoader renderer;
    /**
     * Position drawn as selected; -1 matches no position, so no row gets the selected overlays.
     */
    private int selectedIndex;

    public WallpaperAdapter(Context context, ResourceBitmapLoader loader, List<ItemInfo> datas,
                            int id, boolean remain) {
        items = datas;
        inflater = LayoutInflater.from(context);
        renderer = loader;
        if (remain) {
            // A non-negative id always maps into 0..3, e.g. id 6 gives 2; a negative id gives a
            // negative index that matches no row.
            selectedIndex = id % 4;
        } else {
            selectedIndex = -1;
        }
    }

    public int getCount() {
        return items != null ? items.size() : 0;
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh holder is built on every call but is replaced by the tagged one when a recycled
        // view is passed in.
        ViewHolder cache = new ViewHolder();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.source_view_pager_layout,
                    null);

            cache.paperImage = (ImageView) convertView
                    .findViewById(R.id.paper_image);
            cache.highlight = (ImageView) convertView
                    .findViewById(R.id.wathface_highlight);

            cache.bgMask = (ImageView) convertView.findViewById(R.id.bg_mask);
            cache.watchFace = (ImageView) convertView.findViewById(R.id.bg_watchface);
            // Storing the holder as the tag lets later calls with this convertView skip
            // findViewById.
            convertView.setTag(cache);
        } else {
            cache = (ViewHolder) convertView.getTag();
        }
        ImageView bitmap = cache.paperImage;
        ImageView selected = cache.highlight;
        ImageView origin = cache.bgMask;
        ImageView watchface = cache.watchFace;

        try {
            int cnt = getCount();
            if (items != null && cnt > 0) {
                renderer.loadImage(bitmap, items.get(position).label, items.get(position).count);
                // Both branches set every overlay, so a recycled row that showed the selection
                // before is reset when reused for another position.
                if (position == selectedIndex) {
                    selected.setVisibility(View.GONE);
                    origin.setImageResource(R.drawable.bg_mask_sel2);
                    origin.setVisibility(View.VISIBLE);

                    watchface.setVisibility(View.VISIBLE);
                    watchface.setImageResource(R.drawable.bg_watchface2);

                } else {
                    selected.setVisibility(View.GONE);
                    origin.setImageResource(R.drawable.bg_mask_unsel);
                    origin.setVisibility(View.INVISIBLE);
                    watchface.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {
            // Loading or styling failures are only logged; the row is still returned, possibly
            // still showing images from an earlier position.
            Log.d("WallpaperAdapter", "get view error!", e);
        }
        return convertView;
    }

    class ViewHolder {
        ImageView paperImage;
        ImageView highlight;
        ImageView bgMask;
        ImageView watchFace;
    }

}
