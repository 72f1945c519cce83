package com.ixriza.sdk.component.util;

import android.content.Context;
import android.telephony.TelephonyManager;

public class NetworkUtil {

    /** The name of the mobile network operator, "" when there is none. */
    public static String getCarrier(Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String carrier = manager == null ? null : manager.getNetworkOperatorName();
        return carrier == null ? "" : carrier;
    }
}
