package com.ixriza.sdk.push.base;

import java.util.Map;

/**
 * Set by the app through PushManager.registerDidReceiveMessageCallback. It receives the custom
 * actions of opened pushes that no SDK module handles, with their data parsed into a map.
 */
public interface PushCallback {
    void onHandlePush(String action, Map<String, Object> data);
}
