/*
 * Keeps the sign-in ways by name, starting with PassportManager and EmailApiManager, and passes
 * login and session events to them. A successful remote login records its login type, and a
 * refused session is handed to each registered way.
 */
package com.ixriza.sdk.user.base;

import android.text.TextUtils;

import com.ixriza.sdk.user.base.model.AccountInfo;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The sign-in ways by login type, and what they share when the server answers a login or refuses a session.
 */
public class UserInstanceManager {

    /**
     * A LinkedHashMap keeps registration order, so session failures reach the ways in the order
     * they were registered.
     */
    private final Map<String, AbstractUserInstance> userInstances = new LinkedHashMap<>();

    private UserInstanceManager() {
        registerUserInstance(PassportManager.getInstance());
        registerUserInstance(EmailApiManager.getInstance());
    }

    public static UserInstanceManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Registers a sign-in way under its {@link AbstractUserInstance#getName()} (third parties register theirs).
     */
    public synchronized void registerUserInstance(AbstractUserInstance userInstance) {
        // A second instance with the same name replaces the first.
        userInstances.put(userInstance.getName(), userInstance);
    }

    public synchronized AbstractUserInstance getUserInstance(String type) {
        return userInstances.get(type);
    }

    public void onRemoteLoginSuccess(AccountInfo accountInfo) {
        // The last login type is saved only when the account names one; a null or empty type
        // leaves the saved value untouched.
        if (accountInfo != null && !TextUtils.isEmpty(accountInfo.getLoginType())) {
            UserLoginHelper.getInstance().saveLastLoginType(accountInfo.getLoginType());
        }
    }

    public void onRemoteVerifySessionIdFailed(String userId) {
        List<AbstractUserInstance> instances;
        synchronized (this) {
            // The instances are copied under the lock and called outside it, so a callback that
            // registers a way cannot change the map mid-loop.
            instances = new ArrayList<>(userInstances.values());
        }
        for (AbstractUserInstance instance : instances) {
            instance.onRemoteVerifySessionIdFailed(userId);
        }
    }

    private static final class SingletonHolder {
        private static final UserInstanceManager INSTANCE = new UserInstanceManager();
    }
}
