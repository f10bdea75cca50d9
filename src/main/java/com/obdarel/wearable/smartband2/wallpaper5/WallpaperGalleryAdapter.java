/*
 * Builds gallery cells for a list of wallpaper IntPair items and reuses inflated cells through a
 * GalleryHolder kept in the view tag. A pair with a nonzero second value is drawn through the
 * ResourceBitmapLoader with both values, while a zero second value means first is set directly as
 * an image resource. The cell whose index equals the stored selection gets the selected mask and
 * watch-face background, and the other cells have them hidden.
 */
package com.obdarel.wearable.smartband2.wallpaper5;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obdarel.wearable.smartband2.R;

import java.util.List;

public class WallpaperGalleryAdapter extends BaseAdapter {

	private List<IntPair> items;
	private LayoutInflater inflater;
	private ResourceBitmapLoader imageLoader;
	private int selectedIndex;
	private Context context;

	/**
	 * selectedIndex is kept only when isCurrentPage is true. items may be null, which getCount
	 * reports as zero cells.
	 */
	public WallpaperGalleryAdapter(Context context, ResourceBitmapLoader l, List<IntPair> items, int selectedIndex,
			boolean isCurrentPage) {
		this.items = items;
		this.inflater = LayoutInflater.from(context);
		this.imageLoader = l;

		if (isCurrentPage) {
			// Only positions 0..3 can be highlighted, e.g. 6 becomes 2. On any other page, -1
			// never matches, so nothing is highlighted.
			this.selectedIndex = selectedIndex % 4;
		} else {
			this.selectedIndex = -1;
		}
		this.context = context;
	}

	@Override
	public int getCount() {
		return this.items != null ? this.items.size() : 0;
	}

	@Override
	public Object getItem(int index) {
		return this.items.get(index);
	}

	@Override
	public long getItemId(int index) {
		return index;
	}

	@Override
	public View getView(int index, View convertView, ViewGroup parent) {
		// This holder is filled and stored only when a cell is inflated. A recycled cell replaces
		// it with the holder from its own tag, so the four views always belong to the same cell.
		GalleryHolder holder = new GalleryHolder();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.source_view_pager_layout, null);
			holder.paperImage = (ImageView) convertView.findViewById(R.id.paper_image);
			holder.highlightView = (ImageView) convertView.findViewById(R.id.wathface_highlight);
			holder.maskView = (ImageView) convertView.findViewById(R.id.bg_mask);
			holder.backgroundView = (ImageView) convertView.findViewById(R.id.bg_watchface);
			convertView.setTag(holder);
		} else {
			holder = (GalleryHolder) convertView.getTag();
		}

		ImageView paperImage = holder.paperImage;
		ImageView highlightView = holder.highlightView;
		ImageView maskView = holder.maskView;
		ImageView backgroundView = holder.backgroundView;

		try {
			if (this.items != null && this.items.size() > 0) {
				if (this.items.get(index).second != 0) {
					this.imageLoader.display(paperImage, this.items.get(index).first, this.items.get(index).second);
				} else {
					paperImage.setImageResource(items.get(index).first);
				}

				if (index == selectedIndex) {
					highlightView.setVisibility(View.GONE);
					maskView.setImageResource(R.drawable.bg_mask_sel2);
					maskView.setVisibility(View.VISIBLE);
					backgroundView.setVisibility(View.VISIBLE);
					backgroundView.setImageResource(R.drawable.bg_watchface2);
					// For zero-second items the selection is shown by the image's own selected
					// state instead, so the mask and background set just above are hidden again.
					if (items.get(index).second == 0) {
						paperImage.setSelected(true);
						maskView.setVisibility(View.INVISIBLE);
						backgroundView.setVisibility(View.INVISIBLE);
					}
				} else {
					// highlightView is hidden in both branches. An unselected resource-only item
					// also has its selected state cleared, which a recycled cell can still carry
					// from earlier use.
					highlightView.setVisibility(View.GONE);
					maskView.setImageResource(R.drawable.bg_mask_unsel);
					maskView.setVisibility(View.INVISIBLE);
					backgroundView.setVisibility(View.INVISIBLE);
					if (items.get(index).second == 0) {
						paperImage.setSelected(false);
					}
				}
			}
		} catch (Exception ex) {
			// Any failure while binding is logged, and the cell is returned as far as it was
			// bound.
			Log.d("WallpaperAdapter", "get view error!", ex);
		}
		return convertView;
	}

    class GalleryHolder {
        ImageView paperImage;
        ImageView highlightView;
        ImageView maskView;
        ImageView backgroundView;
    }

}
