package com.ixriza.sdk.user.base;

/**
 * Callback of sending a verify code: a failure carries the server's code ("" for a network failure).
 */
public abstract class VerifyCodeApiActionCallback {

    public void onStart() {
    }

    public void onSuccess() {
    }

    public void onFailed(String errorCode, Throwable e) {
    }

    public void onComplete() {
    }
}
