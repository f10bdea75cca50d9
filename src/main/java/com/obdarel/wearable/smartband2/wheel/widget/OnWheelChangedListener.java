package com.obdarel.wearable.smartband2.wheel.widget;

/**
 * Told when the current item of a WheelView changes.
 */
public interface OnWheelChangedListener {
	void onChanged(WheelView wheel, int oldValue, int newValue);
}
