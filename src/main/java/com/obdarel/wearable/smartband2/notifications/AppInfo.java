/*
 * Holds one installed app for the notification picker: its package name, display label, icon and a
 * numeric order. Instances sort by order and then by label, while equals and hashCode use the
 * label alone, so two entries with the same label count as equal in hash-based collections.
 */
package com.obdarel.wearable.smartband2.notifications;

import android.graphics.drawable.Drawable;

final class AppInfo implements Comparable {
    private final String packageName;
    private final String label;
    private final Drawable icon;
    private final int order;

    /**
     * Casts to AppInfo, so a non-AppInfo argument throws ClassCastException.
     */
    public int compareTo(Object object) {
        AppInfo other = (AppInfo) object;
        return compareOrder(other);
    }

    AppInfo(String packageName, String label, Drawable icon, int order) {
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;
        this.order = order;
    }

    String getPackageName() {
        return this.packageName;
    }

    Drawable getIcon() {
        return this.icon;
    }

    int getOrder() {
        return this.order;
    }

    public String toString() {
        return this.label;
    }

    // Sorts by order first, then by label
    public int compareOrder(AppInfo compare) {
        int otherOrder = compare.order;

        // Lower order sorts first: orders 3 and 7 give -1, and equal orders fall back to a
        // case-sensitive label comparison.
        return (order < otherOrder) ? -1 : ((order > otherOrder) ? 1 : label
                .compareTo(compare.label));
    }

    @Override
    public int hashCode() {
        return label.hashCode();
    }

    @Override
    public boolean equals(Object App) {
        boolean result = false;
        if (!(App instanceof AppInfo)) {
            result = false;
        } else {
            AppInfo other = (AppInfo) App;
            result = label.equals(other.label);
        }
        return result;
    }
}
