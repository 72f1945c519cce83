/*
 * Stamps a User-Agent header taken from DeviceUtil on each request before passing it on.
 */
package com.ixriza.ctk.http;

import android.text.TextUtils;

import com.ixriza.sdk.component.util.DeviceUtil;

import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import okhttp3.Interceptor;

/**
 * 在http的header里加上USER_AGENT字段
 */

public class UserAgentInterceptor implements Interceptor {

    public static final String USER_AGENT_HEADER = "User-Agent";

    /**
     * 标识用户使用的操作系统、浏览器等信息
     */
    public static String userAgent;

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        Request.Builder requestBuilder;
        // The value is cached in a static field for all instances and fetched again on each
        // request while it is still empty.
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = DeviceUtil.getUserAgent();
        }
        requestBuilder = originalRequest.newBuilder();
        // Adding User-Agent as header
        if (!TextUtils.isEmpty(userAgent)) {
            // Removing the header first replaces any User-Agent the caller set instead of sending
            // two.
            requestBuilder.removeHeader(USER_AGENT_HEADER).addHeader(USER_AGENT_HEADER, userAgent);
        }
        return chain.proceed(requestBuilder.build());
    }
}
