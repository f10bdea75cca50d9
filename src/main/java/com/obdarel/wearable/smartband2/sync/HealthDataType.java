/*
 * Lists the health data kinds, here only a heart-rate entry, with a localized label and a lookup
 * that matches a type by its constant name or its label, returning null when nothing matches.
 */
package com.obdarel.wearable.smartband2.sync;

import android.content.Context;

import com.obdarel.wearable.smartband2.R;

public enum HealthDataType {
    HEALTH_RATE;

    private boolean enabled = true;

    public boolean isEnabled() {
        return enabled;
    }

    public int getNameResId() {
        int id = R.string.heart_rate_name;

        return id;
    }

    public String getName(Context context) {
        int id = getNameResId();
        return context.getString(id);
    }

    /**
     * Both comparisons are case-sensitive.
     */
    public static HealthDataType findByNameOrLabel(Context context, String typeName) {
        for (HealthDataType ActionType : HealthDataType.values()) {
            if (ActionType.isEnabled() && (ActionType.name().equals(typeName) || ActionType.getName(context).equals(typeName)))
                return ActionType;
        }
        return null;
    }

}
