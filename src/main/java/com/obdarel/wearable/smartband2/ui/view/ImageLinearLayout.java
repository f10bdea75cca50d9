/*
 * Lays its children out in one row at the top, spacing them so the gaps at both ends and between
 * children are equal when all children share one width. The sizes come from the first visible
 * child's width and the total child count, hidden children included. For a 600 px row of three 100
 * px children, padding is 300 / 4 = 75 px and margin is (600 - 300 - 150) / 2 = 75 px.
 */
package com.obdarel.wearable.smartband2.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

public class ImageLinearLayout extends LinearLayout {

	public ImageLinearLayout(Context context) {
		super(context);
	}

	public ImageLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ImageLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		final int count = getChildCount();
		if (count == 0) {
		     return;
		 }
		final int width = getMeasuredWidth();
		int childLeft = -1;
		int childRight = 0;
		int margin = 0;
		int padding = 0;;
		for (int i = 0; i < count; i++) {
		     final View child = getChildAt(i);
		     // GONE children get no position but still count in count.
		     if (child == null || child.getVisibility() == GONE) {
		    	 continue;
		     }
		     final int childWidth = child.getMeasuredWidth();
		     final int childHeight = child.getMeasuredHeight();
		     if (childLeft == -1) {
              padding = (width - childWidth *count) / (count + 1);
		    	 margin = count > 1 ? (width - childWidth *count - padding - padding) / (count - 1) : 0;
		    	 // When the children overflow the row, the gaps go negative. margin is held at 0
		    	 // so the children touch, while the first child's padding may stay negative.
		    	 if(margin < 0){
		    		 margin = 0;
		    	 }
		    	 childLeft = padding;
		     } else {	
				childLeft = childRight + margin ;
			}
		     childRight = childLeft + childWidth;
		     int childTop = 0;
		     int childBottom = childTop + childHeight;
		     child.layout(childLeft, childTop, childRight, childBottom);
		}
	}

}
