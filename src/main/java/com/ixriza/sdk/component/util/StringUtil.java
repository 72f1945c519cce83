package com.ixriza.sdk.component.util;

import android.text.TextUtils;
import android.util.Patterns;

/**
 * String checks and the filling of text templates.
 */
public class StringUtil {

    public static boolean isEmpty(String value) {
        return TextUtils.isEmpty(value);
    }

    public static boolean isHttpUrl(String url) {
        return url != null && (url.startsWith("http://") || url.startsWith("https://"));
    }

    public static boolean isEmailValid(String email) {
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Fills the template's placeholders in order: the n-th value replaces {@code %n$s}, or else the
     * first remaining {@code %s}.
     */
    public static String documentReplace(String template, String... values) {
        if (template == null || values == null) {
            return template;
        }
        String result = template;
        for (int i = 0; i < values.length; i++) {
            String value = values[i] == null ? "" : values[i];
            String numbered = "%" + (i + 1) + "$s";
            if (result.contains(numbered)) {
                result = result.replace(numbered, value);
            } else {
                int index = result.indexOf("%s");
                if (index >= 0) {
                    result = result.substring(0, index) + value + result.substring(index + 2);
                }
            }
        }
        return result;
    }
}
