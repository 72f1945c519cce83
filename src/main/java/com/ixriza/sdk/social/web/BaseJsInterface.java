package com.ixriza.sdk.social.web;

import android.content.Intent;

/**
 * Binds a JS interface to the page under its name and lets go of it on unbind.
 */
public abstract class BaseJsInterface implements IJsInterface {

    private final String name;
    protected SocialWebViewActivity activity;
    protected SocialWebView webView;

    protected BaseJsInterface(String name) {
        this.name = name;
    }

    @Override
    public void bind(SocialWebViewActivity activity, SocialWebView webView) {
        this.activity = activity;
        this.webView = webView;
        webView.addJavascriptInterface(this, name);
    }

    @Override
    public void unbind() {
        if (webView != null) {
            webView.removeJavascriptInterface(name);
        }
        webView = null;
        activity = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // No interface here starts a screen for a result, so no result waits to be handed to the page.
    }
}
