package com.obdarel.wearable.smartband2.ui.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.obdarel.wearable.smartband2.R;
import com.obdarel.wearable.smartband2.ResourceIds;

/**
 * Vertical number picker: the value sits in an EditText (id np__numberpicker_input) between the
 * previous and the next value, which this view draws above and below it between the selection
 * dividers. Dragging moves the wheel a row at a time, a tap on the upper or lower row steps by one,
 * holding it repeats every long-press update interval, and typed text is taken when the field
 * loses focus. The range wraps around once it holds more values than the wheel shows.
 * setValue and the range setters never call the listener; only the user's changes do.
 */
public class NumberPicker extends LinearLayout {
	private static final int SELECTOR_WHEEL_ITEM_COUNT = 3;
	private static final long DEFAULT_LONG_PRESS_UPDATE_INTERVAL = 300;

	/**
	 * Called when the user changes the value.
	 */
	public interface OnValueChangedListener {
		void onValueChanged(NumberPicker picker, int oldVal, int newVal);
	}

	private final EditText inputText;
	private final int solidColor;
	private final Drawable selectionDivider;
	private final int selectionDividerHeight;
	private final int selectionDividersDistance;
	private final int minHeight;
	private final int maxHeight;
	private final int minWidth;
	private final int maxWidth;
	private final Drawable virtualButtonPressedDrawable;
	private final int touchSlop;
	private final Paint wheelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private int minValue;
	private int maxValue;
	private int value;
	private String[] displayedValues;
	private OnValueChangedListener onValueChangedListener;
	private long longPressUpdateInterval = DEFAULT_LONG_PRESS_UPDATE_INTERVAL;

	private float downY;
	private float lastY;
	private boolean dragging;
	private boolean longPressed;
	// -1 upper row pressed, 1 lower row pressed, 0 none.
	private int pressedRow;
	private float scrollOffset;

	private final Runnable changeCurrentByOne = new Runnable() {
		@Override
		public void run() {
			longPressed = true;
			changeValueByOne(pressedRow > 0);
			postDelayed(this, longPressUpdateInterval);
		}
	};

	public NumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, ResourceIds.Attrs.NumberPicker);
		int layoutResId = a.getResourceId(ResourceIds.Attrs.NumberPicker_internalLayout, 0);
		solidColor = a.getColor(ResourceIds.Attrs.NumberPicker_solidColor, 0);
		selectionDivider = a.getDrawable(ResourceIds.Attrs.NumberPicker_selectionDivider);
		selectionDividerHeight = a.getDimensionPixelSize(ResourceIds.Attrs.NumberPicker_selectionDividerHeight,
				(int) (2 * getResources().getDisplayMetrics().density));
		selectionDividersDistance = a.getDimensionPixelSize(ResourceIds.Attrs.NumberPicker_selectionDividersDistance, 0);
		minHeight = a.getDimensionPixelSize(ResourceIds.Attrs.NumberPicker_internalMinHeight, 0);
		maxHeight = a.getDimensionPixelSize(ResourceIds.Attrs.NumberPicker_internalMaxHeight, 0);
		minWidth = a.getDimensionPixelSize(ResourceIds.Attrs.NumberPicker_internalMinWidth, 0);
		maxWidth = a.getDimensionPixelSize(ResourceIds.Attrs.NumberPicker_internalMaxWidth, 0);
		virtualButtonPressedDrawable = a.getDrawable(ResourceIds.Attrs.NumberPicker_virtualButtonPressedDrawable);
		a.recycle();

		setOrientation(VERTICAL);
		setGravity(Gravity.CENTER);
		setWillNotDraw(false);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		EditText input = null;
		if (layoutResId != 0) {
			LayoutInflater.from(context).inflate(layoutResId, this, true);
			input = (EditText) findViewById(R.id.np__numberpicker_input);
		}
		if (input == null) {
			input = new EditText(context);
			input.setId(R.id.np__numberpicker_input);
			input.setGravity(Gravity.CENTER);
			input.setSingleLine(true);
			input.setBackground(null);
			addView(input, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}
		inputText = input;
		inputText.setImeOptions(EditorInfo.IME_ACTION_DONE);
		inputText.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (!hasFocus) {
					takeTypedValue();
				}
			}
		});
		updateInputTextView();
	}

	public void setOnValueChangedListener(OnValueChangedListener listener) {
		onValueChangedListener = listener;
	}

	public void setOnLongPressUpdateInterval(long intervalMillis) {
		longPressUpdateInterval = intervalMillis;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		setValueInternal(value, false);
	}

	public void setMinValue(int minValue) {
		this.minValue = minValue;
		if (value < minValue) {
			value = minValue;
		}
		updateInputTextView();
		invalidate();
	}

	public void setMaxValue(int maxValue) {
		this.maxValue = maxValue;
		if (value > maxValue) {
			value = maxValue;
		}
		updateInputTextView();
		invalidate();
	}

	/**
	 * Texts shown for minValue to maxValue in order, or null for the numbers themselves.
	 */
	public void setDisplayedValues(String[] displayedValues) {
		this.displayedValues = displayedValues;
		inputText.setRawInputType(displayedValues == null ? InputType.TYPE_CLASS_NUMBER : InputType.TYPE_CLASS_TEXT);
		updateInputTextView();
		invalidate();
	}

	private boolean wrapsAround() {
		return maxValue - minValue >= SELECTOR_WHEEL_ITEM_COUNT;
	}

	private void setValueInternal(int current, boolean notifyChange) {
		if (wrapsAround()) {
			int range = maxValue - minValue + 1;
			current = minValue + ((current - minValue) % range + range) % range;
		} else {
			current = Math.max(minValue, Math.min(maxValue, current));
		}
		int previous = value;
		value = current;
		updateInputTextView();
		if (notifyChange && previous != current && onValueChangedListener != null) {
			onValueChangedListener.onValueChanged(this, previous, current);
		}
		invalidate();
	}

	private void changeValueByOne(boolean increment) {
		if (!wrapsAround() && (increment ? value >= maxValue : value <= minValue)) {
			return;
		}
		setValueInternal(increment ? value + 1 : value - 1, true);
	}

	private String formatValue(int v) {
		if (displayedValues != null) {
			int index = v - minValue;
			return index >= 0 && index < displayedValues.length ? displayedValues[index] : "";
		}
		return String.valueOf(v);
	}

	private void updateInputTextView() {
		String text = formatValue(value);
		if (!text.equals(inputText.getText().toString())) {
			inputText.setText(text);
		}
	}

	/**
	 * Takes the text typed into the field: a displayed value (case-insensitive prefix) or a
	 * number. Anything else puts the current value back.
	 */
	private void takeTypedValue() {
		String text = inputText.getText().toString().trim();
		if (displayedValues != null) {
			for (int i = 0; i < displayedValues.length; i++) {
				if (text.length() > 0 && displayedValues[i].toLowerCase().startsWith(text.toLowerCase())) {
					setValueInternal(minValue + i, true);
					return;
				}
			}
		}
		try {
			int typed = Integer.parseInt(text);
			if (typed >= minValue && typed <= maxValue) {
				setValueInternal(typed, true);
				return;
			}
		} catch (NumberFormatException e) {
			// Not a number: the shown value stays.
		}
		updateInputTextView();
	}

	private int rowHeight() {
		if (selectionDividersDistance > 0) {
			return selectionDividersDistance;
		}
		int h = inputText.getHeight();
		return h > 0 ? h : getHeight() / SELECTOR_WHEEL_ITEM_COUNT;
	}

	private static int limit(int measureSpec, int maxSize) {
		if (maxSize <= 0) {
			return measureSpec;
		}
		int mode = MeasureSpec.getMode(measureSpec);
		if (mode == MeasureSpec.UNSPECIFIED) {
			return MeasureSpec.makeMeasureSpec(maxSize, MeasureSpec.AT_MOST);
		}
		return MeasureSpec.makeMeasureSpec(Math.min(MeasureSpec.getSize(measureSpec), maxSize), mode);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthSpec = limit(widthMeasureSpec, maxWidth);
		int heightSpec = limit(heightMeasureSpec, maxHeight);
		super.onMeasure(widthSpec, heightSpec);
		// Room for the rows above and below the input.
		int wheelHeight = inputText.getMeasuredHeight() * SELECTOR_WHEEL_ITEM_COUNT + getPaddingTop() + getPaddingBottom();
		int width = Math.max(getMeasuredWidth(), minWidth);
		int height = Math.max(Math.max(getMeasuredHeight(), wheelHeight), minHeight);
		setMeasuredDimension(resolveSize(width, widthSpec), resolveSize(height, heightSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (solidColor != 0) {
			canvas.drawColor(solidColor);
		}
		int row = rowHeight();
		float centerY = getHeight() / 2f;
		int dividerTop = (int) (centerY - row / 2f) - selectionDividerHeight;
		int dividerBottom = (int) (centerY + row / 2f) + selectionDividerHeight;

		if (virtualButtonPressedDrawable != null && pressedRow != 0 && !dragging) {
			if (pressedRow < 0) {
				virtualButtonPressedDrawable.setBounds(0, 0, getWidth(), dividerTop);
			} else {
				virtualButtonPressedDrawable.setBounds(0, dividerBottom, getWidth(), getHeight());
			}
			virtualButtonPressedDrawable.setState(PRESSED_ENABLED_STATE_SET);
			virtualButtonPressedDrawable.draw(canvas);
		}

		wheelPaint.set(inputText.getPaint());
		wheelPaint.setTextAlign(Paint.Align.CENTER);
		wheelPaint.setColor(inputText.getCurrentTextColor());
		float baseline = centerY - (wheelPaint.descent() + wheelPaint.ascent()) / 2 + scrollOffset;
		// While dragging the input is hidden and the middle row is drawn too.
		for (int i = -1; i <= 1; i++) {
			if (i == 0 && !dragging) {
				continue;
			}
			int v = value + i;
			if (wrapsAround()) {
				int range = maxValue - minValue + 1;
				v = minValue + ((v - minValue) % range + range) % range;
			} else if (v < minValue || v > maxValue) {
				continue;
			}
			canvas.drawText(formatValue(v), getWidth() / 2f, baseline + i * row, wheelPaint);
		}

		if (selectionDivider != null) {
			selectionDivider.setBounds(0, dividerTop, getWidth(), dividerTop + selectionDividerHeight);
			selectionDivider.draw(canvas);
			selectionDivider.setBounds(0, dividerBottom - selectionDividerHeight, getWidth(), dividerBottom);
			selectionDivider.draw(canvas);
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = event.getY();
			// Touches on the rows above and below the input are ours from the start.
			return event.getY() < inputText.getTop() || event.getY() > inputText.getBottom();
		case MotionEvent.ACTION_MOVE:
			return Math.abs(event.getY() - downY) > touchSlop;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		float y = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = y;
			longPressed = false;
			pressedRow = y < inputText.getTop() ? -1 : (y > inputText.getBottom() ? 1 : 0);
			if (pressedRow != 0) {
				postDelayed(changeCurrentByOne, ViewConfiguration.getLongPressTimeout());
			}
			invalidate();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging && Math.abs(y - downY) > touchSlop) {
				dragging = true;
				removeCallbacks(changeCurrentByOne);
				inputText.clearFocus();
				inputText.setVisibility(View.INVISIBLE);
			}
			if (dragging) {
				scrollOffset += y - lastY;
				int row = rowHeight();
				// Dragging down brings the smaller values in from above.
				while (scrollOffset > row / 2f) {
					if (!wrapsAround() && value <= minValue) {
						scrollOffset = Math.min(scrollOffset, row / 2f);
						break;
					}
					changeValueByOne(false);
					scrollOffset -= row;
				}
				while (scrollOffset < -row / 2f) {
					if (!wrapsAround() && value >= maxValue) {
						scrollOffset = Math.max(scrollOffset, -row / 2f);
						break;
					}
					changeValueByOne(true);
					scrollOffset += row;
				}
				invalidate();
			}
			lastY = y;
			return true;
		case MotionEvent.ACTION_UP:
			removeCallbacks(changeCurrentByOne);
			if (!dragging && !longPressed && pressedRow != 0) {
				changeValueByOne(pressedRow > 0);
			}
			endTouch();
			return true;
		case MotionEvent.ACTION_CANCEL:
			removeCallbacks(changeCurrentByOne);
			endTouch();
			return true;
		default:
			return true;
		}
	}

	private void endTouch() {
		dragging = false;
		pressedRow = 0;
		scrollOffset = 0;
		inputText.setVisibility(View.VISIBLE);
		invalidate();
	}
}
