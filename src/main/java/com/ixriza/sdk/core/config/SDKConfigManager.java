package com.ixriza.sdk.core.config;

/**
 * Keeps the game's settings given at the start.
 */
public class SDKConfigManager {

    private static SDKConfig sdkConfig = new SDKConfig();

    public static SDKConfig getSDKConfig() {
        return sdkConfig;
    }

    public static void setSDKConfig(SDKConfig config) {
        sdkConfig = config;
    }
}
