package com.ixriza.sdk.core.config;

import com.ixriza.sdk.core.http.OneMTSDKHttpEnvironment;

import java.util.List;
import java.util.Locale;

/**
 * The game's settings, given once to {@link com.ixriza.sdk.core.IxriZaCore} at the start.
 */
public class SDKConfig {

    public String gameAppId;
    public Locale gameLanguage;
    public boolean gameReviewing;
    public boolean chinaVersion;
    /** The player the game runs now: its role, name and server; the game sets them when a role enters. */
    public String gamePlayerId;
    public String gamePlayerName;
    public String gameServerId;
    public OneMTSDKHttpEnvironment httpEnvironment = OneMTSDKHttpEnvironment.RELEASE;
    /** Overrides of the server hosts, applied by SdkHttpUrlManager.init. */
    public List<UrlHostConfig> urlHostConfigs;
    /** The login types the user center offers. */
    public List<String> ucLoginType;

    /**
     * The host of one server key ({@code SdkHttpUrlManager.SDK_COMMON}...) for each environment;
     * {@code retryUrl} is the release host tried when the first one fails.
     */
    public static class UrlHostConfig {
        public String name;
        public String url;
        public String debugUrl;
        public String betaUrl;
        public String retryUrl;
    }
}
