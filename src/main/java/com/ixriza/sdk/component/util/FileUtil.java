/*
 * True only for a non-empty path that names an existing file or directory.
 */
package com.ixriza.sdk.component.util;

import android.text.TextUtils;

import java.io.File;

public class FileUtil {

    public static boolean exists(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }
}
