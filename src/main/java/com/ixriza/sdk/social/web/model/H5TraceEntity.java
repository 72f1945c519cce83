package com.ixriza.sdk.social.web.model;

/**
 * The timings of one H5 page load, reported as the "content" of "h5trace": the screen's set-up
 * (start and end), the page's loading (first progress and finish) and the result (1 loaded, 0 failed).
 */
public class H5TraceEntity {

    private final long webviewStartTime;
    private final long webviewEndTime;
    private final long nativeLoadingStartTime;
    private final long nativeLoadingEndTime;
    private final int result;

    public H5TraceEntity(long webviewStartTime, long webviewEndTime, long nativeLoadingStartTime,
                         long nativeLoadingEndTime, int result) {
        this.webviewStartTime = webviewStartTime;
        this.webviewEndTime = webviewEndTime;
        this.nativeLoadingStartTime = nativeLoadingStartTime;
        this.nativeLoadingEndTime = nativeLoadingEndTime;
        this.result = result;
    }
}
