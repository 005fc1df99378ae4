/*
 * Sends errors with their stack traces, and debug text, to the Android log under one tag.
 */
package app.util;

import android.util.Log;

public class Logger {
    private static final String TAG = "news7";

    public static void error(Throwable ex) {
        Log.e(TAG, String.valueOf(ex.getMessage()), ex);
    }

    public static void debug(String message) {
        Log.d(TAG, message);
    }
}
