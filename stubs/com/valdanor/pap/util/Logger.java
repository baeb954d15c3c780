// Stand-in for the PAP ad SDK's Logger: android.util.Log under the "PAP" tag.
package com.valdanor.pap.util;

import android.util.Log;

public class Logger {
    private static final String LOG_TAG = "PAP";

    public static void info(String tag, String msg) {
        Log.i(LOG_TAG, tag + ": " + msg);
    }

    public static void error(String tag, String msg) {
        Log.e(LOG_TAG, tag + ": " + msg);
    }
}
