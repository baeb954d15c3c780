// Stand-in for the Kwai analytics SDK's Logger: android.util.Log under the tag given to init.
package com.kwai.monitor.util;

import android.util.Log;

public class Logger {
    private static String sTag = "KS_LOG";
    private static boolean sDebug;

    public static void init(String tag, String versionName, boolean enableDebug, boolean logToFile) {
        sTag = tag;
        sDebug = enableDebug;
    }

    public static void d(String tag, String msg) {
        if (sDebug) {
            Log.d(sTag, tag + ": " + msg);
        }
    }

    public static void i(String tag, String msg) {
        Log.i(sTag, tag + ": " + msg);
    }
}
