package com.obdarel.wearable.smartband2.ui.view;

/**
 * One heart rate sample as the timeline lists and charts show it: the rate in beats per minute
 * and the time it was measured, in ms.
 */
public class HeartRatePoint {
    private final int heartRate;
    private final long time;

    public HeartRatePoint(int heartRate, long time) {
        this.heartRate = heartRate;
        this.time = time;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public long getTime() {
        return time;
    }

    /**
     * The measuring time, the check_time of the stored sample; the same value as getTime.
     */
    public long getCheckTime() {
        return time;
    }
}
