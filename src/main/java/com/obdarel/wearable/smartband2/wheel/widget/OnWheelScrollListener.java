package com.obdarel.wearable.smartband2.wheel.widget;

/**
 * Told when a WheelView starts moving (drag, fling or tap) and when it has come to rest on an item.
 */
public interface OnWheelScrollListener {
	void onScrollingStarted(WheelView wheel);

	void onScrollingFinished(WheelView wheel);
}
