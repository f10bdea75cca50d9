/*
 * Stand-in for com.facebook.share.model.ShareContent of the Facebook Android SDK (not served as a
 * usable jar): the base of what can be shared.
 */
package com.facebook.share.model;

public abstract class ShareContent {
}
