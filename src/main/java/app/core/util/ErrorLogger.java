package app.core.util;

import android.util.Log;

/**
 * The app's one error log: exceptions and debug lines go to logcat under one tag.
 */
public class ErrorLogger {
    public static final String TAG = "App";

    public static void log(Throwable ex) {
        Log.e(TAG, String.valueOf(ex), ex);
    }

    public static void debug(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
