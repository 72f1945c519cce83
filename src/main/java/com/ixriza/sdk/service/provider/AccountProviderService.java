/*
 * Account operations that other modules call without depending on the account module; the
 * verify-type and deletion checks answer through listeners, while the user id, session id and
 * account map are read directly.
 */
package com.ixriza.sdk.service.provider;

import android.app.Activity;

import com.ixriza.sdk.callback.account.OnCheckUserDeletionListener;
import com.ixriza.sdk.callback.account.OnGetUserVerifyTypeListener;

import java.util.Map;

/**
 * The account module's service, reached through {@link com.ixriza.sdk.core.provider.AccountProvider}.
 */
public interface AccountProviderService {

    void getUserVerifyType(Activity activity, Map<String, Object> params, OnGetUserVerifyTypeListener listener);

    void checkUserDeletion(Activity activity, Map<String, Object> params, OnCheckUserDeletionListener listener);

    void showAccountDeletedHintDialog(Activity activity);

    Map<String, Object> getLoginAccountInfoMap();

    String getUserId();

    String getSessionId();
}
