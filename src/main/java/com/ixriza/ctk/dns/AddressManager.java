/*
 * Resolves a host to all its IP addresses with InetAddress and caches each successful list in a
 * concurrent map keyed by host, so later calls return that same list without a lookup.
 */
package com.ixriza.ctk.dns;

import com.ixriza.ctk.model.AddressModel;
import com.ixriza.sdk.component.util.LogUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 域名的IP缓存：首次查询时解析域名，之后按域名返回缓存的IP列表
 */
public class AddressManager {

    private static final AddressManager INSTANCE = new AddressManager();

    private final Map<String, ArrayList<AddressModel>> addressCache = new ConcurrentHashMap<>();

    public static AddressManager getInstance() {
        return INSTANCE;
    }

    /**
     * 域名解析失败时返回null
     */
    public ArrayList<AddressModel> getAddressList(String host) {
        ArrayList<AddressModel> list = addressCache.get(host);
        if (list != null) {
            return list;
        }
        try {
            list = new ArrayList<>();
            for (InetAddress address : InetAddress.getAllByName(host)) {
                list.add(new AddressModel(address.getHostAddress()));
            }
            addressCache.put(host, list);
            return list;
        } catch (Exception e) {
            // Failures are logged and not cached, so the next call for the host tries to resolve
            // it again.
            LogUtil.e("resolve " + host + " failed: " + e);
            return null;
        }
    }
}
