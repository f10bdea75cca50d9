/*
 * Stand-in for com.facebook.internal.LoginAuthorizationType of the Facebook Android SDK (not
 * served as a usable jar): whether a login asks for read or for publish permissions.
 */
package com.facebook.internal;

public enum LoginAuthorizationType {
    READ,
    PUBLISH
}
