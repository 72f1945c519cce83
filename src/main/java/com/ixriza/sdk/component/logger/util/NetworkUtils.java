/*
 * Reports whether the active network is connected, using the deprecated NetworkInfo API. A missing
 * ConnectivityManager or no active network gives false, and a null SDK context makes it throw.
 */
package com.ixriza.sdk.component.logger.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixriza.sdk.core.IxriZaCore;

/**
 * Whether the device has a connected network.
 */
public class NetworkUtils {

    @SuppressWarnings("deprecation")
    public static boolean isConnected() {
        ConnectivityManager manager = (ConnectivityManager) IxriZaCore.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
