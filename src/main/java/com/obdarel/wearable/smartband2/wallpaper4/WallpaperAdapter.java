/*
 * Supplies the cells of one wallpaper page, where each cell shows an item's image and a selection
 * overlay. The image is loaded through the shared ResourceBitmapLoader from the item's label and
 * count. The constructor fixes which cell is marked. getView then applies either the selected
 * look, with the mask and watch-face frame shown, or the plain look, with both hidden, to each
 * cell it binds.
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
    private ResourceBitmapLoader imageLoader;
    /**
     * Position within this page to mark as selected, or -1 when the page is not the current one.
     */
    private int selectedIndex;

    /**
     * selectedPosition is read as an index across pages of four cells. datas is kept by reference,
     * so later changes to that list show up in the adapter.
     */
    public WallpaperAdapter(Context context, ResourceBitmapLoader loader, List<ItemInfo> datas,
                            int selectedPosition, boolean isCurrentPage) {
        items = datas;
        inflater = LayoutInflater.from(context);
        imageLoader = loader;
        if (isCurrentPage) {
            // The selected index is selectedPosition modulo 4, so 6 selects position 2. Passing
            // isCurrentPage as false gives -1, which matches no position.
            selectedIndex = selectedPosition % 4;
        } else {
            selectedIndex = -1;
        }
    }

    public int getCount() {
        // A null list counts as empty, so the page shows no cells instead of failing.
        return items != null ? items.size() : 0;
    }

    public Object getItem(int position) {
        // Requires a non-null list and a position from 0 to getCount() - 1.
        return items.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        // This fresh holder is only filled when a new row is inflated. For a recycled view it is
        // replaced by the holder stored as the view's tag.
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.source_view_pager_layout,
                    null);

            holder.paperImage = (ImageView) convertView
                    .findViewById(R.id.paper_image);
            holder.highlight = (ImageView) convertView
                    .findViewById(R.id.wathface_highlight);

            holder.bgMask = (ImageView) convertView.findViewById(R.id.bg_mask);
            holder.watchFace = (ImageView) convertView.findViewById(R.id.bg_watchface);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ImageView paperImage = holder.paperImage;
        ImageView highlight = holder.highlight;
        ImageView bgMask = holder.bgMask;
        ImageView watchface = holder.watchFace;

        try {
            int cnt = getCount();
            if (items != null && cnt > 0) {
                imageLoader.loadImage(paperImage, items.get(position).label, items.get(position).count);
                // Both branches set the state of every overlay view, because a recycled view may
                // still carry the other branch's state.
                if (position == selectedIndex) {
                    highlight.setVisibility(View.GONE);
                    bgMask.setImageResource(R.drawable.bg_mask_sel2);
                    bgMask.setVisibility(View.VISIBLE);

                    watchface.setVisibility(View.VISIBLE);
                    watchface.setImageResource(R.drawable.bg_watchface2);

                } else {
                    highlight.setVisibility(View.GONE);
                    bgMask.setImageResource(R.drawable.bg_mask_unsel);
                    bgMask.setVisibility(View.INVISIBLE);
                    watchface.setVisibility(View.INVISIBLE);
                }
            }
        } catch (Exception e) {
            // A failure while binding is logged and the view is still returned, possibly without
            // its image or overlay.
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
