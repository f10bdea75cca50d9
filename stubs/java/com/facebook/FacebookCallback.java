/*
 * Stand-in for com.facebook.FacebookCallback of the Facebook Android SDK (not served as a usable
 * jar): the result callback of a login or a share.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
