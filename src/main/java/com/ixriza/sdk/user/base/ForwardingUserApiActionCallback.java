/*
 * Wraps another callback so a subclass can add work around a stage, as the third-party login does
 * with onSuccess; with a null target, every stage does nothing.
 */
package com.ixriza.sdk.user.base;

/**
 * Passes every stage on to another callback (which may be null); subclasses add their work to some stages.
 */
class ForwardingUserApiActionCallback extends UserApiActionCallback {
    private final UserApiActionCallback callback;

    ForwardingUserApiActionCallback(UserApiActionCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onStart() {
        if (callback != null) {
            callback.onStart();
        }
    }

    @Override
    public void onSuccess() {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    public void onFailed() {
        if (callback != null) {
            callback.onFailed();
        }
    }

    @Override
    public void onComplete() {
        if (callback != null) {
            callback.onComplete();
        }
    }

    @Override
    public boolean onServerError(String errorCode, String errorMessage) {
        // Without a target it answers false; otherwise it answers whatever the target answers.
        return callback != null && callback.onServerError(errorCode, errorMessage);
    }
}
