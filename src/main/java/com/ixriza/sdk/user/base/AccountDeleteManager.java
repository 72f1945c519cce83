/*
 * Wraps two passport requests, one for the user's verify type and one for the user-deletion check,
 * and clears local account data when an account is deleted. Each request's subscriber sorts its
 * outcome into one of three cases: a non-empty body, a server error code, or a transport failure.
 * Each case becomes a map with a boolean flag, a data map and an error map, so both listener types
 * read results the same way. deleteAccountInfo removes the cached user and then resets
 * AccountManager. The single instance comes from the holder class.
 */
package com.ixriza.sdk.user.base;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.ixriza.sdk.callback.account.OnCheckUserDeletionListener;
import com.ixriza.sdk.callback.account.OnGetUserVerifyTypeListener;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.core.util.GsonUtil;
import com.ixriza.sdk.user.base.http.UserHttpResultSubscriber;
import com.ixriza.sdk.user.base.model.AccountInfo;

import java.util.HashMap;
import java.util.Map;

public class AccountDeleteManager {

    private AccountDeleteManager() {
    }

    /**
     * Builds the failure map from a server-supplied code and message: a false flag, an empty data
     * map, and a nested error map that holds the two values.
     */
    private Map<String, Object> getFailResponse(String code, String message) {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> error = new HashMap<>();
        error.put(StringFog.decrypt(""), code);
        error.put(StringFog.decrypt(""), message);
        map.put(StringFog.decrypt(""), false);
        map.put(StringFog.decrypt(""), new HashMap<>());
        map.put(StringFog.decrypt(""), error);
        return map;
    }

    /**
     * Builds the success map: a true flag, the body parsed by GsonUtil into a map, and an empty
     * error map, so the entries match the failure maps.
     */
    private Map<String, Object> getSuccessResponse(String json) {
        Map<String, Object> map = new HashMap<>();
        map.put(StringFog.decrypt(""), true);
        map.put(StringFog.decrypt(""), GsonUtil.parseToMap(json));
        map.put(StringFog.decrypt(""), new HashMap<String, Object>());
        return map;
    }

    public void getUserVerifyType(final Activity activity, Map<String, Object> map, final OnGetUserVerifyTypeListener listener) {
        PassportManager.getInstance().getUserVerifyType(activity, map, new UserHttpResultSubscriber(false) {
            @Override
            public void onSuccess(String userApiRst) throws Exception {
                if (listener != null) {
                    // An empty or null body counts as a failure and gets the generic
                    // resource-based message, since there is nothing to parse.
                    if (TextUtils.isEmpty(userApiRst)) {
                        listener.onGetUserVerifyType(getFailResponse(activity));
                    } else {
                        listener.onGetUserVerifyType(getSuccessResponse(userApiRst));
                    }
                }
            }

            @Override
            public boolean handleServerError(String errorCode, String errorMessage) {
                if (listener != null) {
                    listener.onGetUserVerifyType(getFailResponse(errorCode, errorMessage));
                }
                return true;
            }

            @Override
            public void onFailed(Throwable throwable) {
                // The base subscriber's own failure handling runs first, before the listener is
                // told.
                super.onFailed(throwable);
                if (listener != null) {
                    listener.onGetUserVerifyType(getFailResponse(activity));
                }
            }
        });
    }

    /**
     * Builds the generic failure map used when there is no server code: a fixed code constant and
     * the localized sdk_server_error_tooltip message.
     */
    private Map<String, Object> getFailResponse(Activity activity) {
        Map<String, Object> map = new HashMap<>();
        Map<String, Object> error = new HashMap<>();
        error.put(StringFog.decrypt(""), StringFog.decrypt(""));
        try{
            error.put(StringFog.decrypt(""), activity.getResources().getString(R.string.sdk_server_error_tooltip));
        }catch (Throwable t){
            LogUtil.e(Log.getStackTraceString(t));
            error.put(StringFog.decrypt(""), StringFog.decrypt(""));
        }
        map.put(StringFog.decrypt(""), false);
        map.put(StringFog.decrypt(""), new HashMap<>());
        map.put(StringFog.decrypt(""), error);
        return map;
    }

    /**
     * Uses the same three-way mapping as getUserVerifyType, but for the deletion check and its own
     * listener type.
     */
    public void checkUserDeletion(final Activity activity, Map<String, Object> map, final OnCheckUserDeletionListener listener) {
        PassportManager.getInstance().checkUserDeletion(activity, map, new UserHttpResultSubscriber(false) {
            @Override
            public void onSuccess(String userApiRst) throws Exception {
                if (listener != null) {
                    if (TextUtils.isEmpty(userApiRst)) {
                        listener.onCheckUserDeletion(getFailResponse(activity));
                    } else {
                        listener.onCheckUserDeletion(getSuccessResponse(userApiRst));
                    }
                }
            }

            @Override
            public boolean handleServerError(String errorCode, String errorMessage) {
                if (listener != null) {
                    listener.onCheckUserDeletion(getFailResponse(errorCode, errorMessage));
                }
                return true;
            }

            @Override
            public void onFailed(Throwable throwable) {
                super.onFailed(throwable);
                if (listener != null) {
                    listener.onCheckUserDeletion(getFailResponse(activity));
                }
            }
        });
    }

    public void deleteAccountInfo() {
        AccountInfo accountInfo = AccountManager.getInstance().getLoginedAccount();
        // Prefers the logged-in account, and falls back to the account from getAccountFromSp when
        // none is logged in.
        UserLoginCacheManager.deleteCachedUser(accountInfo == null ? AccountManager.getInstance().getAccountFromSp() : accountInfo);
        // Reset runs last, after the account to delete has been read from the manager.
        AccountManager.getInstance().reset();
    }

    public static AccountDeleteManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * INSTANCE is created when getInstance first touches this class, and JVM class initialization
     * makes that creation happen exactly once.
     */
    public static final class SingletonHolder {
        public static final AccountDeleteManager INSTANCE = new AccountDeleteManager();
    }
}
