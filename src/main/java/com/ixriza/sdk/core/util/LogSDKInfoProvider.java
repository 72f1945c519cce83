/*
 * Builds a map of the SDK version, game app id, app version and language, read from IxriZaCore on
 * each call.
 */
package com.ixriza.sdk.core.util;

import com.ixriza.sdk.core.IxriZaCore;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK facts every log record carries.
 */
public class LogSDKInfoProvider {

    public Map<String, Object> getSdkInfo() {
        // A new map on each call, so a caller can add its own keys without touching anyone else's.
        Map<String, Object> info = new HashMap<>();
        info.put("sdkVersion", IxriZaCore.getSdkVersion());
        info.put("appId", IxriZaCore.getGameAppId());
        info.put("appVersion", IxriZaCore.getAppVersion());
        info.put("language", IxriZaCore.getGameLanguageStr());
        return info;
    }
}
