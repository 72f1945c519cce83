package com.ixriza.sdk.social.web;

import android.content.Intent;

/**
 * An object the H5 page screen exposes to its page's script.
 */
public interface IJsInterface {

    /** Exposes this object to the page of {@code webView} shown by {@code activity}. */
    void bind(SocialWebViewActivity activity, SocialWebView webView);

    /** Withdraws this object from the page and lets go of the screen. */
    void unbind();

    /** A result the screen received, for a screen this object started. */
    void onActivityResult(int requestCode, int resultCode, Intent data);
}
