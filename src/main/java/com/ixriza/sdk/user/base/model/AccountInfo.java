/*
 * Holds one account answer from the sign-in server. parseAccountInfo builds it with Gson from the
 * response JSON. Its methods then work out from the fields whether an email, a mobile or a third
 * party is bound, and whether the settings entry shows its red dot. The session id is the only
 * field that can change after parsing.
 */
package com.ixriza.sdk.user.base.model;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.ixriza.sdk.component.util.LogUtil;

import java.util.List;

/**
 * An account as the sign-in server answers it (login, register, bind, session check, identify-id check).
 */
public class AccountInfo {

    /**
     * A parsed answer without a user id is treated as no account at all.
     */
    private String userId;
    private String name;
    private String sessionId;
    private String email;
    private String mobile;
    /**
     * Either this or mobile on its own counts as a bound mobile.
     */
    private String encryptMobile;
    private String areaCode;
    private String regionCode;
    private String loginType;
    private boolean guest;
    private boolean emailVerified;
    /**
     * Null and an empty list both mean there is no third-party binding.
     */
    private List<String> thirdParties;
    private boolean passportcreated;
    private boolean projectExisted;
    private boolean validflag;
    private boolean bindflag;

    /**
     * @return the account in {@code json}, or null when it is not an account (no user id)
     */
    public static AccountInfo parseAccountInfo(String json) {
        try {
            // Gson returns null for null or empty input and throws JsonSyntaxException on
            // malformed JSON. Both cases end in a null result.
            AccountInfo accountInfo = new Gson().fromJson(json, AccountInfo.class);
            if (accountInfo != null && !TextUtils.isEmpty(accountInfo.userId)) {
                return accountInfo;
            }
        } catch (Exception e) {
            LogUtil.e(String.valueOf(e));
        }
        return null;
    }

    public String getUserId() {
        return userId;
    }

    public String getName() {
        return name;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getEmail() {
        return email;
    }

    public String getMobile() {
        return mobile;
    }

    public String getEncryptMobile() {
        return encryptMobile;
    }

    public String getAreaCode() {
        return areaCode;
    }

    public String getRegionCode() {
        return regionCode;
    }

    public String getLoginType() {
        return loginType;
    }

    public boolean isGuest() {
        return guest;
    }

    public boolean isPassportcreated() {
        return passportcreated;
    }

    public boolean isProjectExisted() {
        return projectExisted;
    }

    public boolean isValidflag() {
        return validflag;
    }

    public boolean isBindflag() {
        return bindflag;
    }

    public boolean hasBoundEmail() {
        return !TextUtils.isEmpty(email);
    }

    public boolean hasBoundMobile() {
        return !TextUtils.isEmpty(mobile) || !TextUtils.isEmpty(encryptMobile);
    }

    public boolean hasBoundOtherThirdParty() {
        return thirdParties != null && !thirdParties.isEmpty();
    }

    /**
     * An emailVerified flag without an email still counts as not verified.
     */
    public boolean hasEmailVerified() {
        return hasBoundEmail() && emailVerified;
    }

    /**
     * The settings entry shows a red dot while the account can still be lost: a guest, nothing bound,
     * or an email not verified yet.
     */
    public boolean isShowRedHot() {
        // Example: a non-guest with an email set and emailVerified false shows the dot through the
        // last clause. The same account with only a mobile bound does not show it.
        return guest || (!hasBoundEmail() && !hasBoundMobile() && !hasBoundOtherThirdParty())
                || (hasBoundEmail() && !emailVerified);
    }
}
