/*
 * Lists the sleep stages a band reports, each with an enabled flag, an asleep flag and a numeric
 * code, and converts codes, raw bytes and names into stages. The fromByte table matches each
 * stage's code, so fromByte(b) and fromCode(b) give the same stage for bytes 1 to 6, and both
 * return null for any other value.
 */
package com.obdarel.wearable.smartband2.sync;

import android.graphics.Color;

public enum SleepStage {
    START_SLEEP(true, false, 4),
    DEEP(true, true, 1),
    LIGHT(true, true, 2),
    AWAKE(true, true, 3),
    END_SLEEP(true, false, 5),
    IDLE_SLEEP(true, false, 6);

    private final boolean enabled;
    /**
     * True only for DEEP, LIGHT and AWAKE; the start, end and idle markers are false.
     */
    private final boolean asleep;
    private int code = 0;

    SleepStage(boolean enabled, boolean asleep, int code) {
        this.enabled = enabled;
        this.code = code;
        this.asleep = asleep;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isAsleep() {
        return asleep;
    }

    /**
     * Linear scan over all constants; returns null for an unknown code, including 0.
     */
    public static SleepStage fromCode(int code) {
        for (SleepStage v : values()) {
            if (v.getCode() == code)
                return v;
        }
        return null;
    }

    public int getCode() {
        return code;
    }

    public static SleepStage fromByte(byte data) {
        SleepStage ret = null;
        switch (data) {
            case 1:
                ret = DEEP;
                break;
            case 2:
                ret = LIGHT;
                break;
            case 3:
                ret = AWAKE;
                break;
            case 4:
                ret = START_SLEEP;
                break;
            case 5:
                ret = END_SLEEP;
                break;
            case 6:
                ret = IDLE_SLEEP;
                break;
            default:
                ret = null;
                break;

        }
        return ret;
    }

    /**
     * Only DEEP, LIGHT and AWAKE get colours, purples that lighten from DEEP to AWAKE.
     * START_SLEEP, END_SLEEP and IDLE_SLEEP stay Color.BLACK.
     */
    public int getColor() {
        int color = Color.BLACK;
        switch (this) {
            case DEEP:

                color = Color.argb(255, 203, 112, 241);

                break;
            case LIGHT:

                color = Color.argb(255, 224,149,255);

                break;
            case AWAKE:

                color = Color.argb(255, 237,195,255);

                break;

        }

        return color;
    }

    /**
     * Exact enum-name match after upper-casing with Locale.ROOT. Returns null when nothing matches
     * and throws on a null name.
     */
    public static SleepStage fromName(String name) {
        for (SleepStage v : values()) {
            if (v.enabled == true && v.name().equals(name.toUpperCase(java.util.Locale.ROOT)))
                return v;
        }
        return null;
    }
}
