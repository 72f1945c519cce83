/*
 * Adapts the account subscriber's stages to a UserApiActionCallback: the base behaviour runs first
 * and the callback after, and the callback is called only when it is set.
 */
package com.ixriza.sdk.user.base;

import com.ixriza.sdk.user.base.http.UserAccountSubscriber;
import com.ixriza.sdk.user.base.model.AccountInfo;

/**
 * An account request whose stages reach a {@link UserApiActionCallback} (which may be null).
 */
class CallbackAccountSubscriber extends UserAccountSubscriber {
    private final UserApiActionCallback callback;

    CallbackAccountSubscriber(boolean showToast, UserApiActionCallback callback) {
        super(showToast);
        this.callback = callback;
    }

    @Override
    public void doOnStart() {
        super.doOnStart();
        if (callback != null) {
            callback.onStart();
        }
    }

    @Override
    public void doOnComplete() {
        super.doOnComplete();
        if (callback != null) {
            callback.onComplete();
        }
    }

    /**
     * Does not call super; subclasses first do their own work with the account and then call this
     * to report success.
     */
    @Override
    public void onParseAccountSuccess(AccountInfo account) {
        if (callback != null) {
            callback.onSuccess();
        }
    }

    @Override
    public void onFailed(Throwable e) {
        super.onFailed(e);
        onActionFailed(e);
    }

    /**
     * A hook between the base failure handling and the callback; getUserInfo overrides it to
     * report a deleted account instead.
     */
    protected void onActionFailed(Throwable e) {
        if (callback != null) {
            callback.onFailed();
        }
    }
}
