package com.ixriza.sdk.user.base;

/**
 * Callback of the check whether an email or mobile is already used by a passport or bound to an account.
 */
public abstract class CheckIdentifyIdCallback {

    public void onStart() {
    }

    public void onSuccess(boolean isPassportCreated, boolean isProjectExisted, boolean isValid, boolean isBind) {
    }

    public void onFailed() {
    }

    public void onComplete() {
    }
}
