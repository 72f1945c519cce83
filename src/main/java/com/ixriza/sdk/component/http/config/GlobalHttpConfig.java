package com.ixriza.sdk.component.http.config;

/**
 * The retry settings of the SDK's requests: how many attempts go to the first host and how long to
 * wait between two attempts.
 */
public class GlobalHttpConfig {

    private static final GlobalHttpConfig INSTANCE = new GlobalHttpConfig();

    private final int retryCount = 1;
    private final long retryDelay = 1000L;

    public static GlobalHttpConfig getInstance() {
        return INSTANCE;
    }

    public int getRetryCount() {
        return retryCount;
    }

    /** In milliseconds. */
    public long getRetryDelay() {
        return retryDelay;
    }
}
