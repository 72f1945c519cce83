package com.ixriza.sdk.user.base;

/**
 * Callback of a user-center request: {@link #onStart()}, then {@link #onSuccess()} or {@link #onFailed()},
 * then {@link #onComplete()}. Subclasses override only what they need.
 */
public abstract class UserApiActionCallback {

    public void onStart() {
    }

    public void onSuccess() {
    }

    public void onFailed() {
    }

    public void onComplete() {
    }

    /**
     * A business error answered by the server.
     *
     * @return true when the error is handled here and no error toast is to be shown
     */
    public boolean onServerError(String errorCode, String errorMessage) {
        return false;
    }
}
