/*
 * Checks whether a device model string names one of the known models.
 */
package com.obdarel.wearable.common;

import java.util.Locale;

public class ModelUtil {
    public static final String[] knownModels = new String[]{"TEST", "WATCH2"};

    /**
     * Uppercases the input with the default locale and accepts a substring match, so "my-watch2"
     * becomes "MY-WATCH2" and matches "WATCH2"; null gives false.
     */
    public static boolean isKnownModel(String model) {
        boolean result = false;
        if (model != null) {
            model = model.toUpperCase(Locale.getDefault());
            for (String m : knownModels) {
                if (m.equals(model) || model.contains(m)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
}
