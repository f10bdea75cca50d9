package com.obdarel.wearable;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.net.Uri;

/** A store of the phone's (calendar, call log, contacts, SMS) that the app only reads: tests answer query. */
public abstract class PhoneProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }
}
