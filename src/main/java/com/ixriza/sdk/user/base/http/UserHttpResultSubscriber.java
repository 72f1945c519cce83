package com.ixriza.sdk.user.base.http;

import com.ixriza.sdk.core.http.observer.SdkHttpResultObserver;

/**
 * The observer of a user-center request whose answer is not an account (see {@link UserAccountSubscriber}).
 */
public abstract class UserHttpResultSubscriber extends SdkHttpResultObserver {

    public UserHttpResultSubscriber() {
    }

    public UserHttpResultSubscriber(boolean showToast) {
        super(showToast);
    }
}
