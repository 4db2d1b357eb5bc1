/*
 * Stand-in for the device's AOD signboard provider (authority com.lge.provider.signboard), another
 * app's: setGradationClock keeps the gradient, its orientation and colours, that it was given.
 */
package com.lge.provider.signboard;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;

public class SignboardProvider extends ContentProvider {
    public String gradationOrientation;
    public ArrayList<Integer> gradationColors;

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if ("setGradationClock".equals(method) && extras != null) {
            gradationOrientation = extras.getString("gradationOrientation");
            gradationColors = extras.getIntegerArrayList("gradationColors");
            return Bundle.EMPTY;
        }
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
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
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
