/*
 * Runs email-account operations: login, registration, verification codes, password change and
 * reset, account checks, binding and email validation. Most methods build a parameter map from the
 * identifier, a PwdUtil-encrypted password and an optional verification code, then hand it to
 * PassportManager, which reports through the supplied callback. IDENTIFY_TYPE is both this
 * instance's name and a key or value inside several maps. verifySessionId goes through
 * LoginManager and, on success, refreshes the cached user before notifying the caller and
 * reloading the game. Binding and identifier checks also read the current user id and
 * security-password state from the AccountManager and SecurityPwdManager singletons.
 */
package com.ixriza.sdk.user.base;

import android.app.Activity;
import android.text.TextUtils;

import com.ixriza.sdk.user.base.model.AccountInfo;
import com.ixriza.sdk.user.base.securitypwd.SecurityPwdManager;
import com.ixriza.sdk.user.base.util.PwdUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * This Class is responible for the business logic, you can invoke the method to complete the relevant operations
 */
public class EmailApiManager extends AbstractUserInstance {
    /**
     * Returned by getName; also used as a map value for the type and, in checkIdentifyId,
     * resetEmailPassword and passportAccountCheck, as the key for the email.
     */
    public static final String IDENTIFY_TYPE = StringFog.decrypt("");

    @Override
    public String getName() {
        return IDENTIFY_TYPE;
    }

    /**
     * Login with email
     *
     * @param activity
     * @param email
     * @param password
     * @param pvPageName
     * @param actionCallback
     */
    public void loginWithEmail(Activity activity, String email, String password, String pvPageName,
                               UserApiActionCallback actionCallback) {
        Map<String, Object> params = new HashMap<>();
        params.put(StringFog.decrypt(""), email);
        // Only the PwdUtil-encrypted form of the password goes into the map; register, reset and
        // bind do the same.
        params.put(StringFog.decrypt(""), PwdUtil.encryptSDKPwd(password));
        // The type goes both into the params and into the login type argument.
        params.put(StringFog.decrypt(""), IDENTIFY_TYPE);
        PassportManager.getInstance().login(activity, IDENTIFY_TYPE, pvPageName, params, actionCallback);
    }

    /**
     * @param account getAccount
     * @return
     */
    public String getAutoLoginSession(String account) {
        return PassportManager.getInstance().getAutoLoginSession(account);
    }

    /**
     * @param account getAccount
     * remove autoLoginSession
     */
    public void removeAutoLoginSession(String account) {
        PassportManager.getInstance().removeAutoLoginSession(account);
    }

    /**
     * verify login session ID
     *
     * @param activity
     * @param loginTypeTag
     * @param name
     * @param userId
     * @param sessionId
     * @param needAutoLogin
     */
    public void verifySessionId(Activity activity, String loginTypeTag, String name, String userId, String sessionId, boolean needAutoLogin, boolean isFromPlatform, String pvPageName,
                                UserApiActionCallback userApiActionCallback) {
        // The wrapper passes onStart, onFailed and onComplete straight through, each behind a null
        // check, so a null caller callback is allowed.
        LoginManager.getInstance().verifySessionIdNew(activity, loginTypeTag, name, userId, sessionId, needAutoLogin, isFromPlatform, pvPageName, new UserApiActionCallback() {
            @Override
            public void onStart() {
                if (userApiActionCallback != null) {
                    userApiActionCallback.onStart();
                }
            }

            @Override
            public void onSuccess() {
                // On success the logged-in account, if any, is added to or updated in the login
                // cache before the caller's onSuccess runs.
                AccountInfo account = AccountManager.getInstance().getLoginedAccount();
                if (account != null) {
                    UserLoginCacheManager.updateUserOrAdd(account);
                }
                if (userApiActionCallback != null) {
                    userApiActionCallback.onSuccess();
                }
                // The game reload is triggered last, after the caller has been told of success.
                handleReloadGame();
            }

            @Override
            public void onFailed() {
                if (userApiActionCallback != null) {
                    userApiActionCallback.onFailed();
                }
            }

            @Override
            public void onComplete() {
                if (userApiActionCallback != null) {
                    userApiActionCallback.onComplete();
                }
            }
        });
    }

    /**
     * Registered with email
     *
     * @param activity
     * @param email
     * @param password
     * @param verifyCode
     * @param pvPageName
     * @param actionCallback
     */
    public void registerWithEmail(Activity activity, String email, String password, String verifyCode, String pvPageName,
                                  UserApiActionCallback actionCallback) {
        Map<String, Object> params = new HashMap<>();
        params.put(StringFog.decrypt(""), email);
        params.put(StringFog.decrypt(""), PwdUtil.encryptSDKPwd(password));
        params.put(StringFog.decrypt(""), IDENTIFY_TYPE);
        // The verification code is optional: TextUtils.isEmpty is true for null or "", and in that
        // case the key is left out instead of sent empty.
        if (!TextUtils.isEmpty(verifyCode)) {
            params.put(StringFog.decrypt(""), verifyCode);
        }
        PassportManager.getInstance().register(activity, IDENTIFY_TYPE, pvPageName, params, actionCallback);
    }

    /**
     * send verify code to email v5
     *
     * @param activity
     * @param email
     * @param optype
     * @param actionCallback
     */
    public void sendVerifyCodeToEmailV5(Activity activity, String email, String optype, UserApiActionCallback actionCallback) {
        PassportManager.getInstance().sendVerifyCodeToEmailV5(activity, email, optype, actionCallback);
    }

    /**
     * check identify id whether register
     * @param activity
     * @param identifyId
     * @param callback
     */
    public void checkIdentifyId(Activity activity, String identifyId, CheckIdentifyIdCallback callback) {
        Map<String, Object> params = new HashMap<>();
        // The current user's id from AccountManager goes with the identifier, and the identifier
        // is keyed by IDENTIFY_TYPE itself.
        params.put(StringFog.decrypt(""), AccountManager.getInstance().getUserId());
        params.put(IDENTIFY_TYPE, identifyId);
        PassportManager.getInstance().checkIdentifyId(activity, params,callback);
    }

    /**
     * Password Change
     *
     * @param activity
     * @param oldPwd
     * @param newPwd
     * @param uiCallback
     */
    public void modifyPassword(Activity activity, String oldPwd, String newPwd, UserApiActionCallback uiCallback) {
        PassportManager.getInstance().modifyPassword(activity, oldPwd, newPwd, uiCallback);
    }

    /**
     * Reset Password
     *
     * @param activity
     * @param email
     * @param verifyCode
     * @param newPwd
     * @param uiCallback
     */
    public void resetEmailPassword(Activity activity, String email, String verifyCode, String newPwd, UserApiActionCallback uiCallback) {
        Map<String, Object> params = new HashMap<>();
        // The email is keyed by IDENTIFY_TYPE, the code is stored as given, and the new password
        // is encrypted.
        params.put(IDENTIFY_TYPE, email);
        params.put(StringFog.decrypt(""), verifyCode);
        params.put(StringFog.decrypt(""), PwdUtil.encryptSDKPwd(newPwd));
        PassportManager.getInstance().resetPassword(activity, params, uiCallback);
    }

    /**
     * passport account check
     *
     * @param activity
     * @param account
     */
    public void passportAccountCheck(Activity activity, String account, PassportAccountCheckCallback callback) {
        Map<String, Object> params = new HashMap<>();
        // The account string is keyed by IDENTIFY_TYPE; the callback gets the result.
        params.put(IDENTIFY_TYPE, account);
        PassportManager.getInstance().passportAccountCheck(activity, params, callback);
    }

    /**
     * Bind Email
     *
     * @param activity
     * @param email
     * @param password
     * @param verifyCode
     * @param actionCallback
     */
    public void bindWithEmail(Activity activity, String email, String password, String verifyCode, UserApiActionCallback actionCallback) {
        // Besides the type, user id, email, encrypted password and optional code, the bind request
        // carries security-password and game data from SecurityPwdManager.
        Map<String, Object> params = new HashMap<>();
        params.put(StringFog.decrypt(""), IDENTIFY_TYPE);
        params.put(StringFog.decrypt(""), AccountManager.getInstance().getUserId());
        params.put(StringFog.decrypt(""), email);
        params.put(StringFog.decrypt(""), PwdUtil.encryptSDKPwd(password));
        if (!TextUtils.isEmpty(verifyCode)){
            params.put(StringFog.decrypt(""), verifyCode);
        }
        // The security-password token is added only when the user has enabled it; otherwise the
        // key is absent.
        if (SecurityPwdManager.getInstance().isUserEnableSecurityPwd()) {
            params.put(StringFog.decrypt(""), SecurityPwdManager.getInstance().getSecurityPwdToken());
        }
        // The game server id and VIP level are sent on every bind, whether or not a security
        // password is set.
        params.put(StringFog.decrypt(""), SecurityPwdManager.getInstance().getGameServerId());
        params.put(StringFog.decrypt(""), SecurityPwdManager.getInstance().getGameVipLevel());
        PassportManager.getInstance().bind(activity, IDENTIFY_TYPE, params, actionCallback);
    }

    /**
     * Validate Email
     *
     * @param activity
     * @param email
     * @param uiCallback
     */
    public void verifyEmail(Activity activity, String email, UserApiActionCallback uiCallback) {
        PassportManager.getInstance().verifyEmail(activity, email, uiCallback);
    }

    /**
     * Holder class: the instance is created on first use of getInstance, and class initialization
     * makes that happen once.
     */
    public static final class SingletonHolder {
        public static final EmailApiManager INSTANCE = new EmailApiManager();
    }

    public static EmailApiManager getInstance() {
        return SingletonHolder.INSTANCE;
    }
}
