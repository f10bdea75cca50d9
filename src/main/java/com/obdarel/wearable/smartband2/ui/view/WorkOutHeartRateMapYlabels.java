/*
 * Draws ten fixed heart-rate labels, 220 down to 40, as a vertical axis spaced evenly over the
 * view height.
 */
package com.obdarel.wearable.smartband2.ui.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.obdarel.wearable.smartband2.WearableApplication;

public class WorkOutHeartRateMapYlabels extends View{
	
	private static final float			labelTextSize	= WearableApplication.dpToPx(8);
	private static final String[]			heartRateLabels	= new String[] { "220", "200", "180", "160", "140", "120", "100", "80", "60","40" };
	
	private Paint						textPaint		= new Paint();
	private float						labelX			= 0;
	private float						labelY;
	private int viewHeight;
	private float							labelSpacing;
	
	public WorkOutHeartRateMapYlabels(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public WorkOutHeartRateMapYlabels(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public WorkOutHeartRateMapYlabels(Context context) {
		super(context);
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		viewHeight = this.getHeight();
		// Integer division: a height of 447 gives a spacing of 44.
		labelSpacing = viewHeight/heartRateLabels.length;
		textPaint.setColor(Color.parseColor("#b5c0c8"));
		textPaint.setTypeface(Typeface.create("sans-serif",Typeface.NORMAL));
		textPaint.setAntiAlias(true);
		textPaint.setTextSize(labelTextSize);
		
		for (int i = 0; i < heartRateLabels.length; i++) {
			// Baselines sit at spacing*(i+1), so with spacing 44 the first label is at 44 and the
			// last at 440, leaving the top band empty.
			labelY = labelSpacing*i+labelSpacing;
			// The last three labels, the two-digit ones, are drawn 4dp further right than the
			// rest.
			if(i == heartRateLabels.length-1 || i == heartRateLabels.length-2 || i == heartRateLabels.length-3){
				canvas.drawText(heartRateLabels[i], labelX+ WearableApplication.dpToPx(4), labelY, textPaint);
			}else{
				canvas.drawText(heartRateLabels[i], labelX, labelY, textPaint);
			}
		}
	}
}
