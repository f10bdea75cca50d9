/*
 * Stand-in for com.facebook.login.LoginBehavior of the Facebook Android SDK (not served as a
 * usable jar): how a login is run. Only the value this app uses; the stand-in always signs in
 * locally.
 */
package com.facebook.login;

public enum LoginBehavior {
    NATIVE_WITH_FALLBACK
}
