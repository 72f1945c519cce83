/*
 * Answers other modules' account queries by delegating. Deletion checks and verify types go to
 * AccountDeleteManager, and user info, user id and session id come from AccountManager. When an
 * account turns out to be deleted, its local data is cleared and a notice is shown through
 * LoginManager.
 */
package com.ixriza.sdk.user.base;

import android.app.Activity;

import com.ixriza.sdk.callback.account.OnCheckUserDeletionListener;
import com.ixriza.sdk.callback.account.OnGetUserVerifyTypeListener;
import com.ixriza.sdk.service.provider.AccountProviderService;
import com.ixriza.sdk.user.base.model.AccountInfo;

import java.util.Map;

/**
 * The account service the other modules reach through {@link com.ixriza.sdk.core.provider.AccountProvider}.
 */
public class UserAccountProviderService implements AccountProviderService {

    @Override
    public void getUserVerifyType(Activity activity, Map<String, Object> params, OnGetUserVerifyTypeListener listener) {
        AccountDeleteManager.getInstance().getUserVerifyType(activity, params, listener);
    }

    @Override
    public void checkUserDeletion(Activity activity, Map<String, Object> params, OnCheckUserDeletionListener listener) {
        AccountDeleteManager.getInstance().checkUserDeletion(activity, params, listener);
    }

    /**
     * The account is gone: it leaves the device, and confirming the notice opens the login.
     */
    @Override
    public void showAccountDeletedHintDialog(Activity activity) {
        // Clearing comes first, so the account's local data is already gone by the time the notice
        // shows.
        AccountDeleteManager.getInstance().deleteAccountInfo();
        LoginManager.getInstance().showDialog(activity, R.string.sdk_uc_warmPrompt_title, "",
                R.string.sdk_uc_account_deleted_message, false, true);
    }

    @Override
    public Map<String, Object> getLoginAccountInfoMap() {
        return AccountManager.getInstance().getIxriZaUserInfo();
    }

    @Override
    public String getUserId() {
        return AccountManager.getInstance().getUserId();
    }

    @Override
    public String getSessionId() {
        // Gives an empty string, not null, when no account is logged in.
        AccountInfo accountInfo = AccountManager.getInstance().getLoginedAccount();
        return accountInfo == null ? "" : accountInfo.getSessionId();
    }
}
