package com.ixriza.sdk.social.web;

import android.webkit.JavascriptInterface;

/**
 * The JS interface of the social pages. It hands the page the trace id under which the screen
 * reports the page's load ("h5trace"), so that the page's own reports join the screen's.
 */
public class SocialJsInterface extends BaseJsInterface {

    public static final String JS_INTERFACE_NAME = "ixriza_social";

    private final String traceId;

    public SocialJsInterface(String traceId) {
        super(JS_INTERFACE_NAME);
        this.traceId = traceId;
    }

    @JavascriptInterface
    public String getTraceId() {
        return traceId;
    }
}
