/*
 * Decides whether a request URL should be traced against one module's configured report and
 * exclude path lists; NetworkAnalysisInterceptor calls isTraceReportApiLog through the shared
 * singleton.
 */
package com.ixriza.sdk.core.http;

import android.net.Uri;
import android.text.TextUtils;

import com.ixriza.sdk.core.ObfuscatedStrings;

import java.util.List;

public class NetworkAnalysisManager {

    private NetworkAnalysisManager() {
    }

    /**
     * INSTANCE is created when this holder class is first initialized, which happens on the first
     * getInstance call, and JVM class-init locking makes that creation happen once.
     */
    public static final class InstanceHolder {
        public static final NetworkAnalysisManager INSTANCE = new NetworkAnalysisManager();

        public static NetworkAnalysisManager get() {
            return INSTANCE;
        }
    }

    public static NetworkAnalysisManager getInstance() {
        return NetworkAnalysisManager.InstanceHolder.get();
    }

    /**
     * Plain substring test against the encoded path, so an exclude entry matches anywhere in it; a
     * null or empty list excludes nothing.
     */
    private boolean isExcludePath(List<String> excludeList, String curUrl) {
        if (excludeList == null || excludeList.isEmpty()) {
            return false;
        }
        for (String excludePath : excludeList) {
            if (curUrl.contains(excludePath)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false unless the key and URL are non-empty, the report list is non-null, and the
     * parsed URL has both a host and a path.
     */
    public boolean isTraceReportApiLog(String requestKey, String requestUrl, List<String> reportList, List<String> excludeList) {
        if (TextUtils.isEmpty(requestKey) || TextUtils.isEmpty(requestUrl) || reportList == null) {
            return false;
        }
        Uri uri = null;
        try {
            uri = Uri.parse(requestUrl);
        } catch (Exception e) {
        }
        if (uri == null) {
            return false;
        }
        String curHost = uri.getHost();
        String curPath = uri.getEncodedPath();

        if (TextUtils.isEmpty(curHost) || TextUtils.isEmpty(curPath)) {
            return false;
        }
        boolean trace = false;
        // Entries are checked in order and the first decisive one ends the loop: a substring match
        // traces, while the special entry traces unless the path is excluded. Example: with list
        // ["/user", special] and exclude ["/user"], /user/info is traced by the first entry,
        // because excludes apply only at the special entry.
        for (String path : reportList) {
            if (ObfuscatedStrings.decrypt("AgMe").equals(path)) {
                if (excludeList != null && isExcludePath(excludeList, curPath)) {
                    break;
                }
                trace = true;
                break;
            }else if (curPath.contains(path)) {
                trace = true;
                break;
            }
        }
        return trace;
    }

}
