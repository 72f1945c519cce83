/*
 * Writes debug, info and error lines to logcat; the one-argument forms use the default tag, and
 * String.valueOf turns a null message into the text null before it reaches Log.
 */
package com.ixriza.sdk.component.util;

import android.util.Log;

/**
 * The SDK's logcat output under one default tag.
 */
public class LogUtil {

    private static final String TAG = "IxriZaSDK";

    public static void d(String msg) {
        d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, String.valueOf(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void e(String msg) {
        e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    public static String getStackTraceString(Throwable throwable) {
        return Log.getStackTraceString(throwable);
    }
}
