package com.ixriza.ctk.util;

import android.os.Build;
import android.text.TextUtils;

public class DeviceUtil {

    /**
     * 系统浏览器内核的User-Agent，取不到时按系统版本和机型拼出
     */
    public static String getUserAgent() {
        String agent = System.getProperty("http.agent");
        if (!TextUtils.isEmpty(agent)) {
            return agent;
        }
        return "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID + ")";
    }
}
