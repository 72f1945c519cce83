/*
 * Shows short or long toasts from text or a string resource, all through showToast, which skips a
 * null context or empty text.
 */
package com.ixriza.sdk.component.util;

import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * Toasts on the application context.
 */
public class ToastUtil {

    public static void showToastShort(Context context, int resId) {
        // The resource is read before showToast's null check, so the resource overloads need a
        // non-null context.
        showToast(context, context.getString(resId), Toast.LENGTH_SHORT);
    }

    public static void showToastShort(Context context, String message) {
        showToast(context, message, Toast.LENGTH_SHORT);
    }

    public static void showToastLong(Context context, int resId) {
        showToast(context, context.getString(resId), Toast.LENGTH_LONG);
    }

    public static void showToastLong(Context context, String message) {
        showToast(context, message, Toast.LENGTH_LONG);
    }

    public static void showToast(Context context, String message, int duration) {
        if (context == null || TextUtils.isEmpty(message)) {
            return;
        }
        // The application context keeps the toast from holding on to the caller's activity.
        Toast.makeText(context.getApplicationContext(), message, duration).show();
    }
}
