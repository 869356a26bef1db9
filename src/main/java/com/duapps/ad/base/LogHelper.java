/*
 * Passes a debug message and its tag straight to android.util.Log.
 */
package com.duapps.ad.base;

import android.util.Log;

public class LogHelper {

    public static void d(String tag, String message) {
        Log.d(tag, message);
    }
}
