/*
 * Process-wide network settings held in static fields: a base URL string and a set of domains
 * treated as slow.
 */
package com.ixriza.ctk.util;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * CTK网络配置：接口的基础地址，以及被判定为慢网的域名
 */
public class NetConfig {

    private static volatile String baseUrl = "";

    private static final Set<String> slowNetDomains = Collections.synchronizedSet(new HashSet<String>());

    /**
     * 基础地址，以"/"结尾
     */
    public static String getBaseUrl() {
        return baseUrl;
    }

    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    /**
     * 慢网下的域名请求会等待后再重试
     */
    public static boolean isSlowNet(String domain) {
        return slowNetDomains.contains(domain);
    }

    public static void setSlowNetDomains(Collection<String> domains) {
        // Replaces rather than merges, so domains left out stop being slow; a null collection
        // throws after the set is already cleared.
        slowNetDomains.clear();
        slowNetDomains.addAll(domains);
    }
}
