package com.ixriza.sdk.component.util;

public class DateTimeUtil {

    /** Unix time in seconds. */
    public static long getCurrentTimeBySecond() {
        return System.currentTimeMillis() / 1000L;
    }
}
