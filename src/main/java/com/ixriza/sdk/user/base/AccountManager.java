/*
 * Holds the logged-in account in a volatile field and in shared preferences. updateAccount merges
 * each answer for the same user over the old data and lets another user replace it; it then saves
 * the result and notifies the listeners. reset clears both copies, notifies the listeners with
 * null and posts an AccountLogoutEvent. Readers copy the field into a local once, so every check
 * within one call sees the same account.
 */
package com.ixriza.sdk.user.base;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixriza.sdk.component.util.SharedPrefUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.user.base.model.AccountInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;

import sdk.common.base.module.event.AccountLogoutEvent;

/**
 * The logged-in account: kept in memory and in the shared preferences, merged with every account the
 * server answers, and announced to the {@link OnAccountInfoChangedListener}s.
 */
public class AccountManager {

    private static final String SP_NAME = "ixriza_uc_account";
    private static final String SP_KEY_ACCOUNT = "logined_account";
    private static final String SP_KEY_V3_LOGIN_BUSINESS_ERROR = "v3_login_business_error";

    private final Gson gson = new Gson();
    private final List<OnAccountInfoChangedListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Written by updateAccount, under this object's lock, and by reset; volatile so other threads
     * see the latest account without locking.
     */
    private volatile AccountInfo loginedAccount;

    public interface OnAccountInfoChangedListener {
        void onAccountInfoChanged(AccountInfo accountInfo);
    }

    private AccountManager() {
    }

    public static AccountManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private SharedPrefUtil getSharedPref() {
        return new SharedPrefUtil(IxriZaCore.getApplicationContext(), SP_NAME);
    }

    public AccountInfo getLoginedAccount() {
        return loginedAccount;
    }

    /**
     * The account saved by the last login, also after a restart.
     */
    public AccountInfo getAccountFromSp() {
        String json = getSharedPref().getString(SP_KEY_ACCOUNT);
        // Reads only the preferences, not the field, so after a restart it returns the last saved
        // account while getLoginedAccount is still null.
        return TextUtils.isEmpty(json) ? null : AccountInfo.parseAccountInfo(json);
    }

    public String getUserId() {
        AccountInfo accountInfo = loginedAccount;
        // Never null: both a missing account and an account without a user id give the empty
        // string.
        return accountInfo == null || accountInfo.getUserId() == null ? "" : accountInfo.getUserId();
    }

    /**
     * Makes {@code accountInfo} the logged-in account. When it is the same user, the values it carries
     * are merged over the ones already known.
     *
     * @return the logged-in account after the update
     */
    public synchronized AccountInfo updateAccount(AccountInfo accountInfo) {
        // A null answer changes nothing: nothing is saved and no listener is called.
        if (accountInfo == null) {
            return loginedAccount;
        }
        AccountInfo current = loginedAccount;
        // Gson leaves null fields out of the new account's tree, so those keep their old values.
        // For example, old {userId u1, email a, mobile m} and new {userId u1, email b} merge to
        // {userId u1, email b, mobile m}. Fields of a primitive type are always written, so they
        // always take the new value.
        if (current != null && TextUtils.equals(current.getUserId(), accountInfo.getUserId())) {
            JsonObject merged = gson.toJsonTree(current).getAsJsonObject();
            for (Map.Entry<String, JsonElement> entry : gson.toJsonTree(accountInfo).getAsJsonObject().entrySet()) {
                merged.add(entry.getKey(), entry.getValue());
            }
            current = gson.fromJson(merged, AccountInfo.class);
        } else {
            // A different user, or no current account, means the new account replaces everything.
            current = accountInfo;
        }
        loginedAccount = current;
        getSharedPref().putString(SP_KEY_ACCOUNT, gson.toJson(current));
        // Listeners run on the caller's thread inside this synchronized method, so a slow listener
        // holds up other updates.
        notifyAccountInfoChanged(current);
        return current;
    }

    /**
     * The logged-in account as the game receives it.
     */
    public Map<String, Object> getIxriZaUserInfo() {
        AccountInfo accountInfo = loginedAccount;
        Map<String, Object> userInfo = new HashMap<>();
        // With no account the map is empty, not null; with an account all six keys are present,
        // though a value may be null.
        if (accountInfo != null) {
            userInfo.put("userId", accountInfo.getUserId());
            userInfo.put("sessionId", accountInfo.getSessionId());
            userInfo.put("name", accountInfo.getName());
            userInfo.put("email", accountInfo.getEmail());
            userInfo.put("mobile", accountInfo.getMobile());
            userInfo.put("isGuest", accountInfo.isGuest());
        }
        return userInfo;
    }

    /**
     * Logs the account out: forgets it in memory and in the shared preferences, and announces the logout.
     */
    public void reset() {
        // Memory is cleared first, then the saved copy, then listeners get null, then the event
        // bus gets the event, so anything reacting to the event finds no account.
        loginedAccount = null;
        getSharedPref().remove(SP_KEY_ACCOUNT);
        notifyAccountInfoChanged(null);
        EventBus.getDefault().post(new AccountLogoutEvent());
    }

    public String getLastLoginType() {
        return UserLoginHelper.getInstance().getLastLoginType();
    }

    /**
     * Remembers that the last login ended in a business error (the account was deleted).
     */
    public void saveV3LoginBusinessError(boolean hasError) {
        getSharedPref().putBoolean(SP_KEY_V3_LOGIN_BUSINESS_ERROR, hasError);
    }

    public boolean supportEmailAndBind() {
        AccountInfo accountInfo = loginedAccount;
        return LoginTypeMananger.INSTANCE.hasEmailIntegrated() && accountInfo != null && accountInfo.hasBoundEmail();
    }

    public boolean supportEmailAndVerified() {
        AccountInfo accountInfo = loginedAccount;
        return LoginTypeMananger.INSTANCE.hasEmailIntegrated() && accountInfo != null && accountInfo.hasEmailVerified();
    }

    public boolean supportMobileAndVerified() {
        AccountInfo accountInfo = loginedAccount;
        return LoginTypeMananger.INSTANCE.hasMobileIntegrated() && accountInfo != null && accountInfo.hasBoundMobile();
    }

    public void registerAccountInfoChangedListener(OnAccountInfoChangedListener listener) {
        // Null and an already registered listener are ignored, so each listener is called once per
        // change.
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void unregisterAccountInfoChangedListener(OnAccountInfoChangedListener listener) {
        listeners.remove(listener);
    }

    private void notifyAccountInfoChanged(AccountInfo accountInfo) {
        for (OnAccountInfoChangedListener listener : listeners) {
            listener.onAccountInfoChanged(accountInfo);
        }
    }

    private static final class SingletonHolder {
        private static final AccountManager INSTANCE = new AccountManager();
    }
}
