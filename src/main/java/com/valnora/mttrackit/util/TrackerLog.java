/*
 * Wraps Android logging at error level behind the enabled flag; logTrackerError ignores the flag
 * and logDebug prints nothing.
 */
package com.valnora.mttrackit.util;

import android.util.Log;

public class TrackerLog {
    //设置为false时，除logTrackerError外不会有log打印。
    public static boolean enabled = true;

    public static void logError(String str) {
        if (enabled) {
            Log.e("Tracker_Operate", str);
        }
    }

    /**
     * Unlike logError, the caller picks the tag.
     */
    public static void logWithTag(String tag, String str) {
        if (enabled) {
            Log.e(tag, str);
        }
    }

    public static void logDebug(String str) {
    }

    public static void logTrackerError(String str) {
        //即使关闭Log，也会打印。
        Log.e("Tracker_Operate", str);
    }
}
