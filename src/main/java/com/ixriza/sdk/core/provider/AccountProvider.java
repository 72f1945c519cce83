/*
 * Static facade that forwards account operations to the AccountProviderService returned by
 * ProviderLocator, looking it up again on every call and keeping no state of its own. When the
 * lookup yields null, the void methods do nothing. The queries fall back instead: null for the
 * account info map and an empty string for the user and session ids.
 */
package com.ixriza.sdk.core.provider;

import android.app.Activity;

import com.ixriza.sdk.callback.account.OnCheckUserDeletionListener;
import com.ixriza.sdk.callback.account.OnGetUserVerifyTypeListener;
import com.ixriza.sdk.service.provider.AccountProviderService;

import global.framework.base.engine.bridge.ProviderLocator;

import java.util.Map;

public class AccountProvider {

    /**
     * The listener is handed to the service unchanged; when no service is found it is never
     * invoked, so a caller waiting on it gets no callback at all.
     */
    public static void getUserVerifyType(Activity activity, Map<String, Object> params, OnGetUserVerifyTypeListener listener) {
        AccountProviderService service = ProviderLocator.getService(AccountProviderService.class);
        if (service != null) {
            service.getUserVerifyType(activity, params, listener);
        }
    }

    public static void checkUserDeletion(Activity activity, Map<String, Object> params, OnCheckUserDeletionListener listener) {
        AccountProviderService service = ProviderLocator.getService(AccountProviderService.class);
        if (service != null) {
            service.checkUserDeletion(activity, params, listener);
        }
    }

    public static void showAccountDeletedHintDialog(Activity activity) {
        AccountProviderService service = ProviderLocator.getService(AccountProviderService.class);
        if (service != null) {
            service.showAccountDeletedHintDialog(activity);
        }
    }

    /**
     * Returns null, not an empty map, when no service is found, so callers must null-check the
     * result.
     */
    public static Map<String, Object> getLoginAccountInfoMap() {
        AccountProviderService service = ProviderLocator.getService(AccountProviderService.class);
        if (service != null) {
            return service.getLoginAccountInfoMap();
        }
        return null;
    }

    /**
     * Two guards apply: a missing service gives "", and a null id from the service is also turned
     * into "", so the result is never null.
     */
    public static String getUserId() {
        AccountProviderService service = ProviderLocator.getService(AccountProviderService.class);
        String userId = service != null ? service.getUserId() : "";
        return userId != null ? userId : "";
    }

    /**
     * Same two-step fallback as getUserId, so an absent service or a null session id both come
     * back as "".
     */
    public static String getSessionId() {
        AccountProviderService service = ProviderLocator.getService(AccountProviderService.class);
        String sessionId = service != null ? service.getSessionId() : "";
        return sessionId != null ? sessionId : "";
    }
}
