/*
 * Gender values stored in a user profile.
 */
package com.obdarel.wearable.smartband2.profile;

public enum Gender {
    male, female, NA
}
