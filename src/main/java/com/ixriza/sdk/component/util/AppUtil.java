/*
 * Reads the host app's package name, label, icon resource and launch intent from a context, and
 * shows or hides the soft keyboard for a view; nothing is kept between calls.
 */
package com.ixriza.sdk.component.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

/**
 * Facts of the host app and the soft keyboard.
 */
public class AppUtil {

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    public static String getAppName(Context context) {
        ApplicationInfo info = context.getApplicationInfo();
        return String.valueOf(context.getPackageManager().getApplicationLabel(info));
    }

    public static int getAppIcon(Context context) {
        // The manifest's icon resource id, 0 when none is set.
        return context.getApplicationInfo().icon;
    }

    /** The intent that opens the app as its launcher icon does. */
    public static Intent getLaunchIntent(Context context) {
        // Null when the package has no launcher activity.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    public static void closeInputMethod(View view) {
        if (view == null) {
            return;
        }
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            // Flags 0 hides the keyboard however it was shown.
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void openInputMethod(View view) {
        if (view == null) {
            return;
        }
        // Focus comes first because the input method shows for the view that holds input focus.
        view.requestFocus();
        InputMethodManager manager = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager != null) {
            manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
        }
    }
}
