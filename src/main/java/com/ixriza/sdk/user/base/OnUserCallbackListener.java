package com.ixriza.sdk.user.base;

import java.util.Map;

/**
 * The game's listener of account changes made in the user center.
 */
public interface OnUserCallbackListener {

    /**
     * @param type     0: email bound, 1: mobile bound
     */
    void onUserBound(int type);

    /**
     * @param type     1: password changed
     * @param userInfo the logged-in account ({@link AccountManager#getIxriZaUserInfo()})
     */
    void onUserInfoChanged(int type, Map<String, Object> userInfo);
}
