package com.ixriza.sdk.component.logger;

import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.http.OneMTSDKHttpEnvironment;

/**
 * The logger's settings: the log sink of each environment (set from the logReport host), which
 * levels are sent, and when a batch is sent (record count or time since the last send).
 */
public class LogConfig {

    public static String URL_DEBUG;
    public static String URL_BETA;
    public static String URL_RELEASE;

    private final boolean errorEnable;
    private final boolean infoEnable;
    private final int pushThresholdCount;
    private final long pushIntervalMs;

    private LogConfig(Builder builder) {
        errorEnable = builder.errorEnable;
        infoEnable = builder.infoEnable;
        pushThresholdCount = builder.pushThresholdCount;
        pushIntervalMs = builder.pushIntervalMs;
    }

    /** The log sink of the current HTTP environment, or null while none is set. */
    public static String getUrl() {
        OneMTSDKHttpEnvironment environment = IxriZaCore.getHttpEnvironment();
        if (environment == OneMTSDKHttpEnvironment.DEBUG || environment == OneMTSDKHttpEnvironment.DEV) {
            return URL_DEBUG;
        } else if (environment == OneMTSDKHttpEnvironment.BETA) {
            return URL_BETA;
        }
        return URL_RELEASE;
    }

    public boolean isErrorEnable() {
        return errorEnable;
    }

    public boolean isInfoEnable() {
        return infoEnable;
    }

    public int getPushThresholdCount() {
        return pushThresholdCount;
    }

    public long getPushIntervalMs() {
        return pushIntervalMs;
    }

    public static class Builder {
        private boolean errorEnable = true;
        private boolean infoEnable = true;
        private int pushThresholdCount = 20;
        private long pushIntervalMs = 30000L;

        public Builder errorEnable(boolean enable) {
            errorEnable = enable;
            return this;
        }

        public Builder infoEnable(boolean enable) {
            infoEnable = enable;
            return this;
        }

        public Builder pushThresholdCount(int count) {
            pushThresholdCount = count;
            return this;
        }

        public Builder pushIntervalMs(long intervalMs) {
            pushIntervalMs = intervalMs;
            return this;
        }

        public LogConfig create() {
            return new LogConfig(this);
        }
    }
}
