/*
 * Stores the visitor session id in its own preferences file; after each successful visitor login,
 * LoginManager saves the session id from the answer here.
 */
package com.ixriza.sdk.user.base;

import com.ixriza.sdk.component.util.SharedPrefUtil;
import com.ixriza.sdk.core.IxriZaCore;

/**
 * Keeps the session of the device's visitor (guest) account, sent again on the next visitor login.
 */
public class AccountVisitorManager {

    private static final String SP_NAME = "ixriza_uc_visitor";
    private static final String SP_KEY_SESSION_ID = "visitor_session_id";

    private AccountVisitorManager() {
    }

    public static AccountVisitorManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private SharedPrefUtil getSharedPref() {
        return new SharedPrefUtil(IxriZaCore.getApplicationContext(), SP_NAME);
    }

    public String getSessionId() {
        String sessionId = getSharedPref().getString(SP_KEY_SESSION_ID);
        // A missing id reads as the empty string, never null.
        return sessionId == null ? "" : sessionId;
    }

    public void saveSessionId(String sessionId) {
        getSharedPref().putString(SP_KEY_SESSION_ID, sessionId);
    }

    private static final class SingletonHolder {
        /**
         * Created once, on the first getInstance, when the class loader initializes this holder.
         */
        private static final AccountVisitorManager INSTANCE = new AccountVisitorManager();
    }
}
