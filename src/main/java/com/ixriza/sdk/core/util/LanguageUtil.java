package com.ixriza.sdk.core.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Applies the game's language to a context's resources, so the SDK's screens follow the game rather
 * than the device.
 */
public class LanguageUtil {

    @SuppressWarnings("deprecation")
    public static void updateLanguage(Context context, Locale language) {
        if (context == null || language == null) {
            return;
        }
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(language);
        configuration.setLayoutDirection(language);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
