package com.ixriza.sdk.core.serverconfig;

import com.google.gson.annotations.SerializedName;

/**
 * The server's setting of the SDK logger: which levels are sent, how many records make a batch and
 * how many seconds may pass between two sends.
 */
public class LoggerConfig {

    @SerializedName("errorEnable")
    public boolean errorEnable = true;
    @SerializedName("infoEnable")
    public boolean infoEnable = true;
    @SerializedName("loggerSize")
    public int loggerSize = 20;
    @SerializedName("loggerInterval")
    public int loggerInterval = 30;

    public boolean isErrorEnable() {
        return errorEnable;
    }

    public boolean isInfoEnable() {
        return infoEnable;
    }

    public int getLoggerSize() {
        return loggerSize;
    }

    /** In seconds. */
    public int getLoggerInterval() {
        return loggerInterval;
    }
}
