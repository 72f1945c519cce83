package com.ixriza.sdk.social.util;

import android.app.Activity;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import java.lang.reflect.Field;

/**
 * Lets a screen draw into the display cutout (notch) when its activity asks for it.
 */
public class NotchScreenAdapter {

    /**
     * @param needNotchScreenAdapter whether the screen draws into the cutout at all
     * @param isMeizuShortEdges      whether the Meizu ROM's own flag for it is set as well
     */
    public static void adapt(Activity activity, boolean needNotchScreenAdapter, boolean isMeizuShortEdges) {
        if (!needNotchScreenAdapter) {
            return;
        }
        Window window = activity.getWindow();
        WindowManager.LayoutParams attributes = window.getAttributes();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            attributes.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        if (isMeizuShortEdges) {
            setMeizuDisplayIntoCutout(attributes);
        }
        window.setAttributes(attributes);
    }

    /** Meizu ROMs keep their cutout flag in the LayoutParams fields below; other ROMs lack them. */
    private static void setMeizuDisplayIntoCutout(WindowManager.LayoutParams attributes) {
        try {
            Field flag = WindowManager.LayoutParams.class.getDeclaredField("MEIZU_FLAG_DISPLAY_INTO_CUTOUT");
            Field meizuFlags = WindowManager.LayoutParams.class.getDeclaredField("meizuFlags");
            flag.setAccessible(true);
            meizuFlags.setAccessible(true);
            meizuFlags.setInt(attributes, meizuFlags.getInt(attributes) | flag.getInt(null));
        } catch (NoSuchFieldException | IllegalAccessException ignored) {
            // not a Meizu ROM: the cutout mode above is all there is
        }
    }
}
