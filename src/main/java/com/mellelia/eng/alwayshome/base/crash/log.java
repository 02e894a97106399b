/*
 * Static logging wrapper that forwards to android.util.Log only when LOG_LEVEL is greater than the
 * level constant of the call. With LOG_LEVEL at 0 nothing is printed; e needs at least 2 and v
 * needs at least 6.
 */
package com.mellelia.eng.alwayshome.base.crash;

import android.util.Log;

public class log {

    public static int ERROR = 1;
    public static int WARN = 2;
    public static int INFO = 3;
    public static int DEBUG = 4;
    public static int VERBOS = 5;

    /**
     * Raise this at runtime to enable output. Example: a value of 4 enables e, w and i, but not d
     * or v.
     */
    public static int LOG_LEVEL = 0;

    public static void e(String key, String value) {

        if (LOG_LEVEL > ERROR)
            Log.e(key, value);
    }

    public static void w(String key, String value) {

        if (LOG_LEVEL > WARN)
            Log.w(key, value);
    }

    public static void i(String key, String value) {

        if (LOG_LEVEL > INFO)
            Log.i(key, value);
    }

    public static void d(String key, String value) {

        if (LOG_LEVEL > DEBUG)
            Log.d(key, value);
    }

    public static void v(String key, String value) {

        if (LOG_LEVEL > VERBOS)
            Log.v(key, value);
    }
}
