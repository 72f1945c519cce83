package com.ixriza.sdk.component.util.notch;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Build;
import android.view.DisplayCutout;
import android.view.WindowInsets;
import android.view.WindowManager;

/**
 * The display cutout (notch) of the activity's window.
 */
public class InnerNotchScreenUtil {

    /** The cutout of the window, or null when the window is not attached or the system has none. */
    public static NotchProperty getNotchProperty(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return null;
        }
        WindowInsets insets = activity.getWindow().getDecorView().getRootWindowInsets();
        if (insets == null) {
            return null;
        }
        DisplayCutout cutout = insets.getDisplayCutout();
        NotchProperty property = new NotchProperty();
        property.notchScreen = cutout != null;
        if (cutout != null) {
            property.safeInsetRect = new Rect(cutout.getSafeInsetLeft(), cutout.getSafeInsetTop(),
                    cutout.getSafeInsetRight(), cutout.getSafeInsetBottom());
        }
        return property;
    }

    /** Whether the window draws into the cutout area. */
    public static boolean isExtendNotchArea(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return false;
        }
        int mode = activity.getWindow().getAttributes().layoutInDisplayCutoutMode;
        return mode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
    }

    public static class NotchProperty {
        private boolean notchScreen;
        private Rect safeInsetRect = new Rect();

        public boolean isNotchScreen() {
            return notchScreen;
        }

        public Rect getSafeInsetRect() {
            return safeInsetRect;
        }
    }
}
