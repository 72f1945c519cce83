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
    public static final String IDENTIFY_TYPE = StringFog.decrypt("");

    @Override
    public String getName() {
        return IDENTIFY_TYPE;
    }

    /**
     * Login with email
     *
     * @param activity
     * @param userId
     * @param password
     * @param captchaToken
     * @param actionCallback
     */
    public void loginWithEmail(Activity activity, String userId, String password, String captchaToken,
                               UserApiActionCallback actionCallback) {
        Map<String, Object> params = new HashMap<>();
        params.put(StringFog.decrypt(""), userId);
        params.put(StringFog.decrypt(""), PwdUtil.encryptSDKPwd(password));
        params.put(StringFog.decrypt(""), IDENTIFY_TYPE);
        PassportManager.getInstance().login(activity, IDENTIFY_TYPE, captchaToken, params, actionCallback);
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
     * @param name
     * @param userId
     * @param loginSessionId
     * @param token
     * @param needAutoLogin
     */
    public void verifySessionId(Activity activity, String name, String userId, String loginSessionId, String token, boolean needAutoLogin, boolean isFromPlatform, String captchaToken,
                                UserApiActionCallback userApiActionCallback) {
        LoginManager.getInstance().verifySessionIdNew(activity, name, userId, loginSessionId, token, needAutoLogin, isFromPlatform, captchaToken, new UserApiActionCallback() {
            @Override
            public void onStart() {
                if (userApiActionCallback != null) {
                    userApiActionCallback.onStart();
                }
            }

            @Override
            public void onSuccess() {
                AccountInfo account = AccountManager.getInstance().getLoginedAccount();
                if (account != null) {
                    UserLoginCacheManager.updateUserOrAdd(account);
                }
                if (userApiActionCallback != null) {
                    userApiActionCallback.onSuccess();
                }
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
     * @param userId
     * @param password
     * @param invitation
     * @param captchaToken
     * @param actionCallback
     */
    public void registerWithEmail(Activity activity, String userId, String password, String invitation, String captchaToken,
                                  UserApiActionCallback actionCallback) {
        Map<String, Object> params = new HashMap<>();
        params.put(StringFog.decrypt(""), userId);
        params.put(StringFog.decrypt(""), PwdUtil.encryptSDKPwd(password));
        params.put(StringFog.decrypt(""), IDENTIFY_TYPE);
        if (!TextUtils.isEmpty(invitation)) {
            params.put(StringFog.decrypt(""), invitation);
        }
        PassportManager.getInstance().register(activity, IDENTIFY_TYPE, captchaToken, params, actionCallback);
    }

    /**
     * send verify code to email v5
     *
     * @param activity
     * @param email
     * @param captchaToken
     * @param actionCallback
     */
    public void sendVerifyCodeToEmailV5(Activity activity, String email, String captchaToken, UserApiActionCallback actionCallback) {
        PassportManager.getInstance().sendVerifyCodeToEmailV5(activity, email, captchaToken, actionCallback);
    }

    /**
     * check identify id whether register
     * @param activity
     * @param identifyId
     * @param callback
     */
    public void checkIdentifyId(Activity activity, String identifyId, CheckIdentifyIdCallback callback) {
        Map<String, Object> params = new HashMap<>();
        params.put(StringFog.decrypt(""), AccountManager.getInstance().getUserId());
        params.put(IDENTIFY_TYPE, identifyId);
        PassportManager.getInstance().checkIdentifyId(activity, params,callback);
    }

    /**
     * Password Change
     *
     * @param activity
     * @param oldModifyPasswordToken
     * @param newModifyPasswordToken
     * @param uiCallback
     */
    public void modifyPassword(Activity activity, String oldModifyPasswordToken, String newModifyPasswordToken, UserApiActionCallback uiCallback) {
        PassportManager.getInstance().modifyPassword(activity, oldModifyPasswordToken, newModifyPasswordToken, uiCallback);
    }

    /**
     * Reset Password
     *
     * @param activity
     * @param email
     * @param verifyCode
     * @param newModifyPasswordToken
     * @param uiCallback
     */
    public void resetEmailPassword(Activity activity, String email, String verifyCode, String newModifyPasswordToken, UserApiActionCallback uiCallback) {
        Map<String, Object> params = new HashMap<>();
        params.put(IDENTIFY_TYPE, email);
        params.put(StringFog.decrypt(""), verifyCode);
        params.put(StringFog.decrypt(""), PwdUtil.encryptSDKPwd(newModifyPasswordToken));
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
        params.put(IDENTIFY_TYPE, account);
        PassportManager.getInstance().passportAccountCheck(activity, params, callback);
    }

    /**
     * Bind Email
     *
     * @param activity
     * @param userId
     * @param password
     * @param verifyCode
     * @param actionCallback
     */
    public void bindWithEmail(Activity activity, String userId, String password, String verifyCode, UserApiActionCallback actionCallback) {
        Map<String, Object> params = new HashMap<>();
        params.put(StringFog.decrypt(""), IDENTIFY_TYPE);
        params.put(StringFog.decrypt(""), AccountManager.getInstance().getUserId());
        params.put(StringFog.decrypt(""), userId);
        params.put(StringFog.decrypt(""), PwdUtil.encryptSDKPwd(password));
        if (!TextUtils.isEmpty(verifyCode)){
            params.put(StringFog.decrypt(""), verifyCode);
        }
        if (SecurityPwdManager.getInstance().isUserEnableSecurityPwd()) {
            params.put(StringFog.decrypt(""), SecurityPwdManager.getInstance().getSecurityPwdToken());
        }
        params.put(StringFog.decrypt(""), SecurityPwdManager.getInstance().getGameServerId());
        params.put(StringFog.decrypt(""), SecurityPwdManager.getInstance().getGameVipLevel());
        PassportManager.getInstance().bind(activity, IDENTIFY_TYPE, params, actionCallback);
    }

    /**
     * Validate Email
     *
     * @param activity
     * @param verifyCode
     * @param uiCallback
     */
    public void verifyEmail(Activity activity, String verifyCode, UserApiActionCallback uiCallback) {
        PassportManager.getInstance().verifyEmail(activity, verifyCode, uiCallback);
    }

    public static final class SingletonHolder {
        public static final EmailApiManager INSTANCE = new EmailApiManager();
    }

    public static EmailApiManager getInstance() {
        return SingletonHolder.INSTANCE;
    }
}
