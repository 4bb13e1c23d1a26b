/*
 * Thin wrappers over android.util.Log's debug and error levels that pass tag and message through
 * unchanged.
 */
package io.emma.android.utils;

import android.util.Log;

/**
 * Log lines of the io.emma.android classes, written to LogCat under the caller's tag.
 */
public class EMMALog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
