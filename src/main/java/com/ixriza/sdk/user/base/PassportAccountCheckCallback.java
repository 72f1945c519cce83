/*
 * Receives the stages of a passport account check through empty hooks that a subclass overrides as
 * needed; a success carries the PassportAccountCheckResult.
 */
package com.ixriza.sdk.user.base;

import com.ixriza.sdk.user.base.model.PassportAccountCheckResult;

/**
 * Callback of the passport account check.
 */
public abstract class PassportAccountCheckCallback {

    public void onStart() {
    }

    public void onSuccess(PassportAccountCheckResult result) {
    }

    public void onFailed(Throwable e) {
    }

    public void onComplete() {
    }
}
