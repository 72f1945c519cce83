package com.ixriza.ctk.util;

import android.util.Log;

public class LogUtil {

    private static final String TAG = "CTK";

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }
}
