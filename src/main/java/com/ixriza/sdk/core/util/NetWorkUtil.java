package com.ixriza.sdk.core.util;

import com.ixriza.sdk.component.logger.util.NetworkUtils;

import java.io.IOException;

import retrofit2.HttpException;

/**
 * Tells network failures apart from the others.
 */
public class NetWorkUtil {

    /** An I/O failure or an HTTP error status: the request did not get a usable answer. */
    public static boolean isNetworkException(Throwable throwable) {
        return throwable instanceof IOException || throwable instanceof HttpException;
    }

    public static boolean isConnected() {
        return NetworkUtils.isConnected();
    }
}
