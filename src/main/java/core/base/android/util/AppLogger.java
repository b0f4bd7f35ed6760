/*
 * Writes error and info messages to the Android log under one fixed tag.
 */
package core.base.android.util;

import android.util.Log;

/**
 * The app's log.
 */
public class AppLogger {

    private static final String TAG = "AppLogger";

    public static void error(String message) {
        Log.e(TAG, message);
    }

    public static void info(String message) {
        Log.i(TAG, message);
    }
}
