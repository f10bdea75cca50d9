package com.obdarel.wearable.smartband2.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.obdarel.wearable.smartband2.ResourceIds;

/**
 * Ring progress: a full circle in roundColor with an arc in roundProgressColor that covers
 * progress / max of it, clockwise from twelve o'clock, and the percentage in the middle when
 * textIsDisplayable. Style 0 strokes the arc, style 1 fills the sector.
 */
public class RoundProgressBar extends View {
	private static final int STROKE = 0;
	private static final int FILL = 1;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF oval = new RectF();
	private int roundColor;
	private int roundProgressColor;
	private float roundWidth;
	private int textColor;
	private float textSize;
	private boolean textIsDisplayable;
	private int style;
	private int max;
	private int progress;

	public RoundProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Attrs.RoundProgressBar);
		roundColor = a.getColor(ResourceIds.Attrs.RoundProgressBar_roundColor, Color.LTGRAY);
		roundProgressColor = a.getColor(ResourceIds.Attrs.RoundProgressBar_roundProgressColor, Color.GREEN);
		roundWidth = a.getDimension(ResourceIds.Attrs.RoundProgressBar_roundWidth, 5);
		textColor = a.getColor(ResourceIds.Attrs.RoundProgressBar_textColor, Color.GREEN);
		textSize = a.getDimension(ResourceIds.Attrs.RoundProgressBar_textSize, 15);
		max = a.getInteger(ResourceIds.Attrs.RoundProgressBar_max, 100);
		textIsDisplayable = a.getBoolean(ResourceIds.Attrs.RoundProgressBar_textIsDisplayable, true);
		style = a.getInt(ResourceIds.Attrs.RoundProgressBar_style, STROKE);
		a.recycle();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centre = getWidth() / 2f;
		float radius = Math.min(getWidth(), getHeight()) / 2f - roundWidth / 2f;

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(roundWidth);
		paint.setColor(roundColor);
		canvas.drawCircle(centre, getHeight() / 2f, radius, paint);

		float sweep = max > 0 ? 360f * progress / max : 0;
		oval.set(centre - radius, getHeight() / 2f - radius, centre + radius, getHeight() / 2f + radius);
		paint.setColor(roundProgressColor);
		if (style == FILL) {
			paint.setStyle(Paint.Style.FILL_AND_STROKE);
			if (progress != 0) {
				canvas.drawArc(oval, -90, sweep, true, paint);
			}
		} else {
			canvas.drawArc(oval, -90, sweep, false, paint);
		}

		if (textIsDisplayable && style == STROKE) {
			int percent = max > 0 ? (int) (100f * progress / max) : 0;
			paint.setStrokeWidth(0);
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(textColor);
			paint.setTextSize(textSize);
			String text = percent + "%";
			float textWidth = paint.measureText(text);
			canvas.drawText(text, centre - textWidth / 2, getHeight() / 2f + textSize / 2, paint);
		}
	}

	public synchronized void setMax(int max) {
		this.max = max;
		this.progress = Math.min(progress, max);
		postInvalidate();
	}

	/**
	 * Clamped to max; may be called from any thread.
	 */
	public synchronized void setProgress(int progress) {
		this.progress = Math.min(progress, max);
		postInvalidate();
	}
}
