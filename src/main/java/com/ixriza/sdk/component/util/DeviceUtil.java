/*
 * Reads device identifiers, the OS name and a User-Agent; each identifier read catches the
 * SecurityException a missing permission raises, and a null or unknown value becomes an empty
 * string.
 */
package com.ixriza.sdk.component.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

/**
 * Device identifiers. The ones behind a permission the app may not hold give "".
 */
public class DeviceUtil {

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // The manager is null on a device without telephony, and the id itself can be null as
            // well.
            String imei = manager == null ? null : manager.getDeviceId();
            return imei == null ? "" : imei;
        } catch (SecurityException e) {
            return "";
        }
    }

    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getSerialNumber(Context context) {
        try {
            // From Android O the serial comes from Build.getSerial, which checks the phone-state
            // permission; before that the Build.SERIAL field holds it.
            String serial = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? Build.getSerial() : Build.SERIAL;
            return Build.UNKNOWN.equals(serial) ? "" : serial;
        } catch (SecurityException e) {
            return "";
        }
    }

    @SuppressLint("HardwareIds")
    public static String getAndroidId(Context context) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return androidId == null ? "" : androidId;
    }

    public static String getOS() {
        // For example android 13 when the release is 13.
        return "android " + Build.VERSION.RELEASE;
    }

    /**
     * The system's HTTP User-Agent; when it is not set, one made from the OS version and the model.
     */
    public static String getUserAgent() {
        String agent = System.getProperty("http.agent");
        if (!TextUtils.isEmpty(agent)) {
            return agent;
        }
        // Built in the same shape as the runtime's own agent string, with the release, model and
        // build id filled in.
        return "Dalvik/2.1.0 (Linux; U; Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + " Build/" + Build.ID + ")";
    }
}
