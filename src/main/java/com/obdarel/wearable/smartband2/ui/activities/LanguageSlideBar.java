/*
 * Draws the 26 letters in equal vertical cells inside the padding and maps each touch to the cell
 * under the finger. Down and move events update touchedIndex and notify the listener only when the
 * index changes; up and cancel clear it. Every change invalidates the view, so onDraw paints the
 * touched letter white and the others gray.
 */
package com.obdarel.wearable.smartband2.ui.activities;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

/**
 * A vertical bar of the letters A to Z beside the language list. Touching or sliding over it
 * reports the letter under the finger to the listener, once each time the letter changes.
 */
public class LanguageSlideBar extends View {

	public interface LetterChangeListener {
		void onTouchingLetterChanged(String s);
	}

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
			"N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z" };

	private LetterChangeListener listener;

	/** Index of the letter being touched, -1 when none. */
	private int touchedIndex = -1;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public LanguageSlideBar(Context context) {
		this(context, null);
	}

	public LanguageSlideBar(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public LanguageSlideBar(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTypeface(Typeface.DEFAULT_BOLD);
		// 12sp is converted to pixels, so the letters follow the user's font scale.
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
				context.getResources().getDisplayMetrics()));
	}

	public void setOnTouchingLetterChangedListener(LetterChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// For example, 520px of content height gives 520 / 26 = 20px per letter.
		float cellHeight = (float) height / LETTERS.length;
		float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2f;
		for (int i = 0; i < LETTERS.length; i++) {
			paint.setColor(i == touchedIndex ? Color.WHITE : Color.GRAY);
			// ascent is negative, so this centres the glyph in its cell. With a cell of 20, ascent
			// -11 and descent 3, (20 + 11 - 3) / 2 = 14, which puts the baseline 14px below the
			// cell top.
			float y = getPaddingTop() + cellHeight * i + (cellHeight - paint.ascent() - paint.descent()) / 2f;
			canvas.drawText(LETTERS[i], x, y, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		// For example, a touch 130px below the top padding with height 520 gives 130 / 520 * 26 =
		// 6.5, truncated to 6, which is "G".
		int index = height <= 0 ? -1
				: (int) ((event.getY() - getPaddingTop()) / height * LETTERS.length);
		// The clamp maps touches above or below the bar to A or Z. It also turns the -1 from an
		// unlaid-out view into A.
		index = Math.max(0, Math.min(LETTERS.length - 1, index));
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			// Moves within the same cell do not notify the listener again.
			if (index != touchedIndex) {
				touchedIndex = index;
				if (listener != null) {
					listener.onTouchingLetterChanged(LETTERS[index]);
				}
				invalidate();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// Clearing the index lets the next touch on the same letter notify again.
			touchedIndex = -1;
			invalidate();
			return true;
		default:
			// Returning true for every action keeps the rest of the gesture coming to this view.
			return true;
		}
	}
}
