/*
 * Routes Android log calls through a single static switch that starts off, so nothing reaches
 * logcat until setEnableLog(true) is called. fullD splits long messages into 1024-character
 * pieces, and each piece goes through d, so it obeys the same switch.
 */
package com.jaltatia.render;

import android.util.Log;

public class TPRenderLog {
    /**
     * Shared by every method here and never synchronized. A change made on one thread may not be
     * seen at once by another thread.
     */
    private static boolean enabled = false;

    public static void setEnableLog(boolean enables) {
        enabled = enables;
    }

    public static void d(String tag, String log) {
        if (enabled) {
            Log.d(tag, log);
        }
    }

    public static void w(String tag, String log) {
        if (enabled) {
            Log.w(tag, log);
        }
    }

    public static void v(String tag, String log) {
        if (enabled) {
            Log.v(tag, log);
        }
    }

    public static void e(String tag, String log) {
        if (enabled) {
            Log.e(tag, log);
        }
    }

    public static void i(String tag, String log) {
        if (enabled) {
            Log.i(tag, log);
        }
    }

    /**
     * A 2500-character message is logged as pieces of 1024, 1024 and 452 characters, between start
     * and end marker lines. A message of 1024 characters or fewer is logged as one line with no
     * markers.
     */
    public static void fullD(String tag, String log) {
        int maxLen = 1024;
        if (log.length() <= maxLen) {
            d(tag, log);

        } else {
            d(tag, "************** start logcat**************");
            int index = 0;
            StringBuilder temp = new StringBuilder();

            for (char c : log.toCharArray()) {
                index++;
                temp.append(c);
                if (index == maxLen || index == log.toCharArray().length) {
                    d(tag, temp.toString());
                    temp.setLength(0);
                    index = 0;
                }
            }

            // Logs the last partial piece, which the loop leaves in temp when the length is not a
            // multiple of 1024.
            if (index != 0) {
                d(tag, temp.toString());
            }

            d(tag, "************** end logcat**************");
        }
    }
}
