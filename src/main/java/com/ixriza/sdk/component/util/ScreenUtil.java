/*
 * Reads the width and height in pixels from the display metrics of the given context's resources;
 * no value is kept.
 */
package com.ixriza.sdk.component.util;

import android.content.Context;

/**
 * The size of the screen in pixels.
 */
public class ScreenUtil {

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }
}
