/*
 * Defines sport and sleep data key strings, prefixed with this class's fully qualified name.
 */
package com.obdarel.wearable.smartband2.sync;

public class SyncKeys {
	public static final String CLASS_NAME = SyncKeys.class.getName();

	public static final String SPORT_DATA_KEY = CLASS_NAME + ".workout_sport_data";
	public static final String SLEEP_DATA_KEY = CLASS_NAME + ".sleep_data";

}
