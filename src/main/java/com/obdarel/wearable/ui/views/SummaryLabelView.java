/*
 * Draws a bold title centred across the view on the dashboard background, with a smaller grey unit
 * string placed just after the title's right edge.
 */
package com.obdarel.wearable.ui.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.util.StringUtil;

public class SummaryLabelView extends View {
	private int backgroundColor = Color.WHITE;
	private int titleColor = Color.BLACK;
	private float titleSize = StringUtil.dpToPx(22);
	private float unitSize = StringUtil.dpToPx(10);
	private int unitColor = Color.GRAY;
	private String title = "";
	private String unit = "";

	public SummaryLabelView(Context context) {
		super(context);
		backgroundColor = getResources().getColor(R.color.dashboard_bg);
	}
	

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(backgroundColor);
		// A new Paint is made on each draw and set up first for the title, then for the unit.
		Paint viewPaint = new Paint();
		viewPaint.setColor(titleColor);
		viewPaint.setTextSize(titleSize);
		viewPaint.setAntiAlias(true);
		viewPaint.setTypeface(Typeface.create("Roboto Medium", Typeface.BOLD));
		
		float w = viewPaint.measureText(this.title);
		float x = (getWidth() - w) / 2;
		// Each baseline sits at its own text size, so the smaller unit sits higher than the title.
		// Both strings are shifted 10 px left of the centred position.
		canvas.drawText(title, x - 10, titleSize, viewPaint);

		viewPaint.setColor(unitColor);
		viewPaint.setTypeface(Typeface.create("Roboto Regular", Typeface.NORMAL));
		viewPaint.setTextSize(unitSize);
		canvas.drawText(unit, x + w - 10, unitSize, viewPaint);
	}

	/**
	 * Only stores the colour; it is used on the next draw.
	 */
	public void setTextColor(int color) {
		titleColor = color;
	}

	public void setText(String str) {
		title = str;
		postInvalidate();
	}

	public void setTextUnit(int uint) {
		unit = getResources().getString(uint);
		postInvalidate();
	}

	/**
	 * Unlike the resource-id overload, this does not call postInvalidate.
	 */
	public void setTextUnit(String uint) {
		unit = uint;
	}
	
	@Override
	public void setLayoutParams(ViewGroup.LayoutParams params) {
		super.setLayoutParams(params);
	}
}
