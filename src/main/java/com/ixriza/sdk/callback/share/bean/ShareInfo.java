package com.ixriza.sdk.callback.share.bean;

/**
 * What the game shares; the share module defines its content.
 */
public class ShareInfo {
}
