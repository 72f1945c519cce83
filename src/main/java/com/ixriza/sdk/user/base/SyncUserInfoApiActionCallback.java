package com.ixriza.sdk.user.base;

/**
 * Callback of syncing the user info: the account may turn out to be deleted.
 */
public abstract class SyncUserInfoApiActionCallback extends UserApiActionCallback {

    public void onAccountDelete() {
    }
}
