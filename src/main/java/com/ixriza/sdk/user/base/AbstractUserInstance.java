package com.ixriza.sdk.user.base;

import com.ixriza.sdk.core.provider.ReportProvider;

/**
 * A way of signing in (passport, email, mobile, a third party), found by its name in {@link UserInstanceManager}.
 */
public abstract class AbstractUserInstance {

    /**
     * @return the login type this instance serves
     */
    public abstract String getName();

    /**
     * The server refused the saved session of {@code userId}: forget what this instance keeps for it.
     */
    public void onRemoteVerifySessionIdFailed(String userId) {
    }

    protected void reportLogin() {
        ReportProvider.reportLogin();
    }

    protected void reportRegister() {
        ReportProvider.reportRegister();
    }

    /**
     * Another account is in: the game reloads with it.
     */
    protected void handleReloadGame() {
        UserLoginHelper.getInstance().handleGameReload();
    }
}
