/*
 * Serializable holder for two mutable int values.
 */
package com.obdarel.wearable.smartband2.wallpaper5;

import java.io.Serializable;

public class IntPair implements Serializable {
    public int first;
    public int second;
}
