/*
 * Sends debug messages to the Android log under the caller's tag.
 */
package com.lge.rollablewallpaper;

import android.util.Log;

public final class Utils {
    private Utils() {
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }
}
