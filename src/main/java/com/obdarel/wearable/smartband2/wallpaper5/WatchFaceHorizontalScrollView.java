/*
 * A horizontal scroll view that applies a remembered scroll position after layout.
 * setPendingScroll stores a position and a pending flag in static fields for one of three kinds.
 * The next onLayout of the instance whose id matches that kind scrolls there and clears the flag.
 * Because the fields are static, any instance can queue a scroll for another.
 */
package com.obdarel.wearable.smartband2.wallpaper5;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.HorizontalScrollView;

import com.obdarel.wearable.smartband2.R;

public class WatchFaceHorizontalScrollView extends HorizontalScrollView {

	private static boolean needlePending = false;
	private static boolean wallpaperPending = false;
	private static boolean colorPending = false;
	private static int needlePosition ;
	private static int wallpaperPosition ;
	private static int colorPosition ;


	public WatchFaceHorizontalScrollView(Context context) {
		super(context);
	}

	public WatchFaceHorizontalScrollView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	public WatchFaceHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// type: 0 = needle, 1 = wallpaper, 2 = color
	public void setPendingScroll(int position, int type) {
		// Any other type is ignored.
		if(type == 0){
			needlePosition = position;
			needlePending = true;
		}else if(type == 1){
			wallpaperPosition = position;
			wallpaperPending = true;
		}else if(type == 2){
			colorPosition = position;
			colorPending = true;
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// The else-if chain means one layout pass consumes at most one pending scroll, and a view
		// whose id matches none of the three leaves the flags set.
		if (needlePending || wallpaperPending || colorPending) {
			if(needlePending && this.getId() == R.id.scrollViewNeedle){
				needlePending = false;
				this.scrollTo(needlePosition, 0);
			}else if(wallpaperPending && this.getId() == R.id.scrollViewWatchWallpaper){
				wallpaperPending = false;
				this.scrollTo(wallpaperPosition, 0);
			}else if(colorPending && this.getId() == R.id.scrollViewWatchColor){
				colorPending = false;
				this.scrollTo(colorPosition, 0);
			}
		}
	}
}
