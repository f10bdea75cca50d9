/*
 * Stand-in for com.facebook.login.DefaultAudience of the Facebook Android SDK (not served as a
 * usable jar): who sees what the app publishes. Only the value this app uses.
 */
package com.facebook.login;

public enum DefaultAudience {
    FRIENDS
}
