/*
 * The state is currentItem plus scrollingOffset, the pixel shift of the rows from resting on it.
 * Rows live in itemsLayout, which is never attached to the view tree: rebuildItems fills it with a
 * window of rows around currentItem, measureItems and layoutItems size it, and onDraw translates
 * the canvas to draw it. doScroll folds each whole row of offset into currentItem. Animations run
 * on a Scroller stepped by scrollStep once per frame: a fling or tap scroll is followed by
 * justify, which snaps to a row, and then by finishScrolling. Drags and flings go through
 * gestureDetector; taps are detected in onTouchEvent.
 */
package com.obdarel.wearable.smartband2.wheel.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.LinearLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.obdarel.wearable.smartband2.wheel.widget.adapters.ArrayWheelAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Vertical wheel of rows from an ArrayWheelAdapter, the current item in the middle under the
 * foreground drawable. It scrolls by drag and fling, always comes to rest on a row, and a tap on a
 * row scrolls that row to the middle. Changing listeners hear every change of the current item
 * (also from setCurrentItem); scrolling listeners hear when the wheel starts and stops moving.
 */
public class WheelView extends View {
	/**
	 * Durations in milliseconds of a tap scroll and of the final snap.
	 */
	private static final int SCROLL_DURATION = 400;
	private static final int JUSTIFY_DURATION = 250;

	private ArrayWheelAdapter viewAdapter;
	private int currentItem = 0;
	/**
	 * Rows shown at once; onMeasure asks for this many row heights.
	 */
	private int visibleItems = 5;
	private boolean isCyclic = false;
	private boolean drawShadows = true;
	/**
	 * Gradient from the outer edge inwards, used for both edge shadows.
	 */
	private int[] shadowColors = new int[] { 0xFF111111, 0x00AAAAAA, 0x00AAAAAA };
	private Drawable centerDrawable;
	private GradientDrawable topShadow;
	private GradientDrawable bottomShadow;

	/**
	 * These styles are applied only by updateChosenItem and are 0 until set.
	 */
	private int normalTextColor;
	private int customedTextColor;
	private int chosenTextSize;
	private int normalTextSize;

	// Rows firstItem .. firstItem + childCount - 1, drawn by hand (the layout is not attached).
	private final LinearLayout itemsLayout;
	/**
	 * Rows of real items kept for reuse by the adapter; spacer rows are never kept.
	 */
	private final LinkedList<View> recycledItems = new LinkedList<View>();
	/**
	 * Wheel position of itemsLayout's first child. It can be negative, or past the end, for spacer
	 * rows.
	 */
	private int firstItem;
	/**
	 * Stays 0 until measureItems finds a real row; getItemHeight estimates the height until then.
	 */
	private int itemHeight = 0;

	private Scroller scroller;
	private final GestureDetector gestureDetector;
	/**
	 * The Scroller's previous Y, so each step applies only the difference. Every animation starts
	 * at 0, so this is reset to 0 before each one.
	 */
	private int lastScrollY;
	/**
	 * Positive values move the rows down. doScroll keeps it within one row, and within half a row
	 * past the ends of a non-cyclic wheel.
	 */
	private int scrollingOffset;
	/**
	 * True from startScrolling to finishScrolling; on ACTION_UP, false means the touch was a tap.
	 */
	private boolean isScrollingPerformed;
	/**
	 * True while the snap runs, so that when it ends scrollStep finishes instead of justifying
	 * again.
	 */
	private boolean justifying;

	private final List<OnWheelChangedListener> changingListeners = new ArrayList<OnWheelChangedListener>();
	private final List<OnWheelScrollListener> scrollingListeners = new ArrayList<OnWheelScrollListener>();

	private final Runnable scrollStep = new Runnable() {
		@Override
		public void run() {
			boolean more = scroller.computeScrollOffset();
			int currY = scroller.getCurrY();
			int delta = currY - lastScrollY;
			lastScrollY = currY;
			if (delta != 0) {
				doScroll(delta);
			}
			// The order matters: keep stepping while the Scroller runs; when a fling or tap scroll
			// stops off a row, snap; otherwise finish.
			if (more && !scroller.isFinished()) {
				postOnAnimation(this);
			} else if (!justifying && scrollingOffset != 0) {
				justify();
			} else {
				finishScrolling();
			}
		}
	};

	public WheelView(Context context, AttributeSet attrs) {
		super(context, attrs);
		itemsLayout = new LinearLayout(context);
		itemsLayout.setOrientation(LinearLayout.VERTICAL);
		scroller = new Scroller(context);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event is needed for the detector to report the following
				// scroll and fling.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				startScrolling();
				// distanceY is the previous position minus the current one, so the sign is flipped
				// to make a downward drag positive.
				doScroll((int) -distanceY);
				return true;
			}

			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				lastScrollY = 0;
				justifying = false;
				// The fling starts at 0 with practically no Y bounds; doScroll's clamps limit a
				// non-cyclic wheel.
				scroller.fling(0, 0, 0, (int) velocityY, 0, 0, -0x7FFFFFFF, 0x7FFFFFFF);
				startScrolling();
				postOnAnimation(scrollStep);
				return true;
			}
		});
	}

	public void setViewAdapter(ArrayWheelAdapter viewAdapter) {
		this.viewAdapter = viewAdapter;
		itemsLayout.removeAllViews();
		recycledItems.clear();
		firstItem = 0;
		// Resetting to 0 makes the row height be measured again from the new adapter's rows.
		itemHeight = 0;
		scrollingOffset = 0;
		requestLayout();
		invalidate();
	}

	public void setVisibleItems(int count) {
		visibleItems = count;
		requestLayout();
	}

	public void setCyclic(boolean isCyclic) {
		this.isCyclic = isCyclic;
		// Cycling changes which positions hold real rows, so the current rows and recycled rows
		// are dropped.
		itemsLayout.removeAllViews();
		recycledItems.clear();
		invalidate();
	}

	public void setInterpolator(Interpolator interpolator) {
		// The running animation is stopped before the Scroller is replaced, so the old one cannot
		// keep moving.
		scroller.forceFinished(true);
		scroller = new Scroller(getContext(), interpolator);
	}

	public void setWheelBackground(int resource) {
		setBackgroundResource(resource);
	}

	public void setWheelForeground(int resource) {
		centerDrawable = getContext().getDrawable(resource);
		invalidate();
	}

	public void setDrawShadows(boolean drawShadows) {
		this.drawShadows = drawShadows;
		invalidate();
	}

	public void setShadowColor(int start, int middle, int end) {
		shadowColors = new int[] { start, middle, end };
		// The shadows are rebuilt lazily in onDraw with the new colours.
		topShadow = null;
		bottomShadow = null;
		invalidate();
	}

	public void setNormalItemTextColor(int color) {
		normalTextColor = color;
	}

	public void setCustomedItemTextColor(int color) {
		customedTextColor = color;
	}

	public void setChosenTextSize(int size) {
		chosenTextSize = size;
	}

	public void setNormalTextSize(int size) {
		normalTextSize = size;
	}

	public void addChangingListener(OnWheelChangedListener listener) {
		changingListeners.add(listener);
	}

	public void addScrollingListener(OnWheelScrollListener listener) {
		scrollingListeners.add(listener);
	}

	public int getCurrentItem() {
		return currentItem;
	}

	/**
	 * Moves to index without animation. Outside the items it is ignored, unless the wheel is
	 * cyclic, when it wraps.
	 */
	public void setCurrentItem(int index) {
		// Stopping the animation and any pending step keeps anything from moving the wheel after
		// the jump.
		scroller.forceFinished(true);
		removeCallbacks(scrollStep);
		scrollingOffset = 0;
		changeCurrentItem(index);
		// Scrolling listeners hear of this only if a scroll was under way.
		finishScrolling();
		invalidate();
	}

	/**
	 * Restyles the rows of the item left and of the item chosen: the chosen one in the customed
	 * colour and chosen size, the other in the normal colour and size.
	 */
	public void updateChosenItem(int oldValue, int newValue) {
		if (viewAdapter == null) {
			return;
		}
		// Only rows currently in itemsLayout are restyled.
		for (int i = 0; i < itemsLayout.getChildCount(); i++) {
			int index = realIndex(firstItem + i);
			if (index != oldValue && index != newValue) {
				continue;
			}
			View child = itemsLayout.getChildAt(i);
			int textId = viewAdapter.getItemTextResource();
			// A text resource of 0 means the row itself is the text view.
			View text = textId == 0 ? child : child.findViewById(textId);
			if (text instanceof TextView) {
				((TextView) text).setTextColor(index == newValue ? customedTextColor : normalTextColor);
				((TextView) text).setTextSize(index == newValue ? chosenTextSize : normalTextSize);
			}
		}
		invalidate();
	}

	private int getItemsCount() {
		return viewAdapter == null ? 0 : viewAdapter.getItemsCount();
	}

	/**
	 * The adapter index shown at wheel position index, or -1 for an empty row before the first or
	 * after the last item of a non-cyclic wheel.
	 */
	private int realIndex(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return -1;
		}
		if (isCyclic) {
			// Java's % keeps the sign, so count is added back: index -1 with 10 items gives (-1 +
			// 10) % 10 = 9.
			return (index % count + count) % count;
		}
		return index >= 0 && index < count ? index : -1;
	}

	private void changeCurrentItem(int index) {
		int count = getItemsCount();
		if (count == 0) {
			return;
		}
		if (index < 0 || index >= count) {
			if (!isCyclic) {
				return;
			}
			index = (index % count + count) % count;
		}
		// Changing listeners are called only when the index really changes.
		if (index != currentItem) {
			int old = currentItem;
			currentItem = index;
			for (OnWheelChangedListener listener : changingListeners) {
				listener.onChanged(this, old, currentItem);
			}
		}
	}

	private int getItemHeight() {
		if (itemHeight != 0) {
			return itemHeight;
		}
		// Until a row is measured, the height is estimated from the view: 500px over 5 items gives
		// 100.
		return getHeight() / Math.max(visibleItems, 1);
	}

	/**
	 * Fills itemsLayout with the rows around the current item; rows that scroll out are kept for
	 * reuse. Returns whether anything changed.
	 */
	private boolean rebuildItems() {
		if (viewAdapter == null) {
			return false;
		}
		int height = getItemHeight();
		// Extra rows above and below cover the offset. Example: offset 250 and height 100 give
		// extra 3, so with 5 visible rows at item 10, first = 10 - 2 - 3 = 5 and count = 11.
		int extra = height > 0 ? Math.abs(scrollingOffset) / height + 1 : 1;
		int first = currentItem - visibleItems / 2 - extra;
		int count = visibleItems + 2 * extra;
		// The rows are kept when the window is unchanged.
		if (first == firstItem && count == itemsLayout.getChildCount()) {
			return false;
		}
		for (int i = 0; i < itemsLayout.getChildCount(); i++) {
			View child = itemsLayout.getChildAt(i);
			if (realIndex(firstItem + i) >= 0) {
				recycledItems.add(child);
			}
		}
		itemsLayout.removeAllViews();
		firstItem = first;
		for (int i = 0; i < count; i++) {
			int index = realIndex(first + i);
			View view;
			if (index >= 0) {
				// poll returns null once nothing is left to reuse, and the adapter then gets no
				// old view.
				view = viewAdapter.getItemView(index, recycledItems.poll(), itemsLayout);
			} else {
				view = new View(getContext());
				// On the first build itemHeight can still be 0; measureItems corrects spacer
				// heights.
				view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, itemHeight));
			}
			itemsLayout.addView(view);
		}
		return true;
	}

	/**
	 * Measures the rows; the row height is taken from a real row and given to the empty rows.
	 */
	private void measureItems(int widthSpec) {
		// An unspecified height lets each row take its natural height.
		int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		itemsLayout.measure(widthSpec, heightSpec);
		for (int i = 0; i < itemsLayout.getChildCount(); i++) {
			// The first real row with a height sets itemHeight, which is used for every row.
			if (realIndex(firstItem + i) >= 0 && itemsLayout.getChildAt(i).getMeasuredHeight() > 0) {
				itemHeight = itemsLayout.getChildAt(i).getMeasuredHeight();
				break;
			}
		}
		boolean changed = false;
		for (int i = 0; i < itemsLayout.getChildCount(); i++) {
			ViewGroup.LayoutParams params = itemsLayout.getChildAt(i).getLayoutParams();
			if (realIndex(firstItem + i) < 0 && params.height != itemHeight) {
				params.height = itemHeight;
				changed = true;
			}
		}
		// A second measure is made only when some spacer changed height.
		if (changed) {
			itemsLayout.measure(widthSpec, heightSpec);
		}
	}

	private void layoutItems(int width) {
		measureItems(MeasureSpec.makeMeasureSpec(Math.max(width, 0), MeasureSpec.EXACTLY));
		// The layout keeps its natural height, which can be taller than the view; onDraw shifts it
		// into place.
		itemsLayout.layout(0, 0, Math.max(width, 0), itemsLayout.getMeasuredHeight());
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Rows are rebuilt before measuring, so itemHeight comes from the current adapter.
		rebuildItems();
		int padding = getPaddingLeft() + getPaddingRight();
		if (MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.UNSPECIFIED) {
			measureItems(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		} else {
			layoutItems(MeasureSpec.getSize(widthMeasureSpec) - padding);
		}
		int width = resolveSize(Math.max(itemsLayout.getMeasuredWidth() + padding, getSuggestedMinimumWidth()),
				widthMeasureSpec);
		// The wanted height is visibleItems rows plus padding, subject to the parent's spec.
		int height = resolveSize(Math.max(itemHeight * visibleItems + getPaddingTop() + getPaddingBottom(),
				getSuggestedMinimumHeight()), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutItems(r - l - getPaddingLeft() - getPaddingRight());
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int height = getItemHeight();
		if (getItemsCount() > 0) {
			// Rows restyled by the adapter or updateChosenItem ask for a new layout too.
			if (rebuildItems() || itemsLayout.isLayoutRequested()) {
				layoutItems(getWidth() - getPaddingLeft() - getPaddingRight());
				height = getItemHeight();
			}
			canvas.save();
			// This centres currentItem's row, which is child currentItem - firstItem. Example:
			// view height 500, row height 100, current 10, first 5, offset 0 give top = 200 - 500
			// = -300, so row 5 starts at y 200, the middle band.
			int top = (getHeight() - height) / 2 - (currentItem - firstItem) * height + scrollingOffset;
			canvas.translate(getPaddingLeft(), top);
			itemsLayout.draw(canvas);
			canvas.restore();
		}
		if (centerDrawable != null) {
			// The foreground covers exactly the middle row's band.
			centerDrawable.setBounds(0, (getHeight() - height) / 2, getWidth(), (getHeight() + height) / 2);
			centerDrawable.draw(canvas);
		}
		if (drawShadows) {
			if (topShadow == null) {
				topShadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, shadowColors);
				bottomShadow = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, shadowColors);
			}
			// Each edge shadow is one and a half rows tall.
			int shadowHeight = (int) (1.5 * height);
			topShadow.setBounds(0, 0, getWidth(), shadowHeight);
			topShadow.draw(canvas);
			bottomShadow.setBounds(0, getHeight() - shadowHeight, getWidth(), getHeight());
			bottomShadow.draw(canvas);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// A disabled or empty wheel takes touches but ignores them.
		if (!isEnabled() || getItemsCount() == 0) {
			return true;
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A touch stops any running animation, so the finger catches the wheel where it is.
			scroller.forceFinished(true);
			removeCallbacks(scrollStep);
			if (getParent() != null) {
				// Keeps an enclosing scroller from taking over the vertical drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (!isScrollingPerformed) {
				// A tap: bring the tapped row to the middle.
				int distance = (int) event.getY() - getHeight() / 2;
				int height = getItemHeight();
				// Rounds to the nearest row, since int division truncates toward zero: distance
				// 160 with height 100 gives (160 + 50) / 100 = 2, and -140 gives -190 / 100 = -1.
				int items = height > 0 ? (distance + (distance > 0 ? height / 2 : -height / 2)) / height : 0;
				// Taps on empty rows beyond the ends of a non-cyclic wheel do nothing.
				if (items != 0 && realIndex(currentItem + items) >= 0) {
					scroll(items);
				}
			}
			break;
		}
		boolean handled = gestureDetector.onTouchEvent(event);
		// A drag released without a fling leaves the Scroller finished, so the snap starts here;
		// after a fling, scrollStep starts it.
		if ((event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL)
				&& scroller.isFinished() && isScrollingPerformed) {
			justify();
		}
		return handled;
	}

	/**
	 * Moves the rows by delta pixels (down is positive), changing the current item for every whole
	 * row passed. A non-cyclic wheel stops half a row beyond its ends.
	 */
	private void doScroll(int delta) {
		int height = getItemHeight();
		if (height == 0) {
			return;
		}
		scrollingOffset += delta;
		// Whole rows passed, truncated: offset 250 with height 100 gives 2, so the current item
		// moves 2 earlier, since a downward scroll brings earlier items.
		int count = scrollingOffset / height;
		int pos = currentItem - count;
		int itemsCount = getItemsCount();
		if (!isCyclic) {
			if (pos < 0) {
				count = currentItem;
				pos = 0;
			} else if (pos >= itemsCount) {
				// Past the last item the count is cut so pos stops at the end, and the rest stays
				// in the offset.
				count = currentItem - itemsCount + 1;
				pos = itemsCount - 1;
			}
		}
		int offset = scrollingOffset - count * height;
		if (!isCyclic) {
			// Example: at item 0, an offset of 80 with height 100 is capped at 50.
			if (pos == 0 && offset > height / 2) {
				offset = height / 2;
			} else if (pos == itemsCount - 1 && offset < -height / 2) {
				offset = -height / 2;
			}
		}
		// During the listener calls inside changeCurrentItem, scrollingOffset reads 0.
		scrollingOffset = 0;
		changeCurrentItem(pos);
		scrollingOffset = offset;
		invalidate();
	}

	private void scroll(int items) {
		scroller.forceFinished(true);
		lastScrollY = 0;
		justifying = false;
		// The distance covers items rows minus the current offset, so the scroll ends exactly on a
		// row: 2 rows of 100 with offset 30 give -230, which brings item current + 2 to the
		// middle.
		scroller.startScroll(0, 0, 0, -items * getItemHeight() - scrollingOffset, SCROLL_DURATION);
		startScrolling();
		postOnAnimation(scrollStep);
	}

	/**
	 * Scrolls the last part so a row sits exactly in the middle.
	 */
	private void justify() {
		int height = getItemHeight();
		int offset = scrollingOffset;
		int move;
		// Snaps to the nearer row, but only towards a row that exists: offset 70 of 100 moves 30
		// more, and doScroll then steps to the previous item with offset 0; offset 30 moves back
		// by 30.
		if (offset > height / 2 && (isCyclic || currentItem > 0)) {
			move = height - offset;
		} else if (offset < -height / 2 && (isCyclic || currentItem < getItemsCount() - 1)) {
			move = -height - offset;
		} else {
			move = -offset;
		}
		if (move == 0) {
			finishScrolling();
			return;
		}
		lastScrollY = 0;
		justifying = true;
		// justifying is set, so scrollStep calls finishScrolling when this ends.
		scroller.startScroll(0, 0, 0, move, JUSTIFY_DURATION);
		postOnAnimation(scrollStep);
	}

	private void startScrolling() {
		// Listeners hear of the start once per scroll, however many drag events arrive.
		if (!isScrollingPerformed) {
			isScrollingPerformed = true;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingStarted(this);
			}
		}
	}

	private void finishScrolling() {
		justifying = false;
		if (isScrollingPerformed) {
			isScrollingPerformed = false;
			// The wheel rests exactly on currentItem once scrolling is over.
			scrollingOffset = 0;
			for (OnWheelScrollListener listener : scrollingListeners) {
				listener.onScrollingFinished(this);
			}
			invalidate();
		}
	}
}
