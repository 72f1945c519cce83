package com.ixriza.sdk.callback.share;

/**
 * The game's callback of a share; the share module defines what it hears.
 */
public interface ShareCallback {
}
