/*
 * Builds the request parameters for a mobile number's account operations and passes them to
 * PassportManager. These operations are sign-in, registration, binding to the logged-in account,
 * sending and checking SMS codes, resetting the password and looking the number up. Every request
 * map starts from createMobileParams, and each operation then adds its own fields. Passwords are
 * put only after PwdUtil.encryptSDKPwd. Sending a code reports the send, and any failure, through
 * UserEventReportManager, and adapts the send callback to the caller's UserApiActionCallback.
 */
package com.ixriza.sdk.user.base;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.ixriza.sdk.user.base.securitypwd.SecurityPwdManager;
import com.ixriza.sdk.user.base.util.PwdUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * The account operations of a mobile number (with its area and region codes): the counterpart of
 * {@link EmailApiManager} over the same {@link PassportManager} requests.
 */
public class MobileApiManager extends AbstractUserInstance {
    /**
     * Serves as the login type handed to PassportManager, as the name getName returns, and as the
     * key under which the number is put.
     */
    public static final String IDENTIFY_TYPE = StringFog.decrypt("");

    /**
     * UserInstanceManager.registerUserInstance files an instance under the name this returns.
     */
    @Override
    public String getName() {
        return IDENTIFY_TYPE;
    }

    /**
     * Every request map begins here: the number goes under the IDENTIFY_TYPE key, then the area
     * and region codes go under their own keys, and callers add their fields to the returned
     * mutable map.
     */
    private Map<String, Object> createMobileParams(String areaCode, String mobile, String regionCode) {
        Map<String, Object> params = new HashMap<>();
        params.put(IDENTIFY_TYPE, mobile);
        params.put(StringFog.decrypt(""), areaCode);
        params.put(StringFog.decrypt(""), regionCode);
        return params;
    }

    /**
     * The screens hand the password after the mobile number, then the page name of the sign-in page.
     */
    public void loginWithMobile(Activity activity, String areaCode, String mobile, String password, String pvPageName,
                                UserApiActionCallback actionCallback) {
        // Sign-in sends an empty region code, unlike the other requests, which pass the caller's.
        Map<String, Object> params = createMobileParams(areaCode, mobile, "");
        params.put(StringFog.decrypt(""), mobile);
        // The password is never put as given; it goes through PwdUtil.encryptSDKPwd here, as in
        // registration, binding and reset.
        params.put(StringFog.decrypt(""), PwdUtil.encryptSDKPwd(password));
        params.put(StringFog.decrypt(""), IDENTIFY_TYPE);
        PassportManager.getInstance().login(activity, IDENTIFY_TYPE, pvPageName, params, actionCallback);
    }

    public void registerWithMobile(Activity activity, String areaCode, String mobile, String regionCode, String password,
                                   String verifyCode, String nickname, UserApiActionCallback actionCallback) {
        Map<String, Object> params = createMobileParams(areaCode, mobile, regionCode);
        params.put(StringFog.decrypt(""), mobile);
        params.put(StringFog.decrypt(""), PwdUtil.encryptSDKPwd(password));
        params.put(StringFog.decrypt(""), IDENTIFY_TYPE);
        params.put(StringFog.decrypt(""), nickname);
        // An empty or null verify code is left out of the map rather than sent as a blank field.
        if (!TextUtils.isEmpty(verifyCode)) {
            params.put(StringFog.decrypt(""), verifyCode);
        }
        // No page name is passed for registration.
        PassportManager.getInstance().register(activity, IDENTIFY_TYPE, null, params, actionCallback);
    }

    public void bindWithMobile(Activity activity, String areaCode, String mobile, String regionCode, String password,
                               String verifyCode, UserApiActionCallback actionCallback) {
        Map<String, Object> params = createMobileParams(areaCode, mobile, regionCode);
        params.put(StringFog.decrypt(""), IDENTIFY_TYPE);
        // The number is bound to whatever user id AccountManager holds at the moment of the call.
        params.put(StringFog.decrypt(""), AccountManager.getInstance().getUserId());
        params.put(StringFog.decrypt(""), PwdUtil.encryptSDKPwd(password));
        if (!TextUtils.isEmpty(verifyCode)) {
            params.put(StringFog.decrypt(""), verifyCode);
        }
        SecurityPwdManager securityPwdManager = SecurityPwdManager.getInstance();
        // The security password token is added only when the user has that password turned on; the
        // server id and VIP level below are always sent.
        if (securityPwdManager.isUserEnableSecurityPwd()) {
            params.put(StringFog.decrypt(""), securityPwdManager.getSecurityPwdToken());
        }
        params.put(StringFog.decrypt(""), securityPwdManager.getGameServerId());
        params.put(StringFog.decrypt(""), securityPwdManager.getGameVipLevel());
        PassportManager.getInstance().bind(activity, IDENTIFY_TYPE, params, actionCallback);
    }

    /**
     * Sends a verify code by SMS.
     *
     * @param sendType   the operation the code is for
     * @param pvPageName BI page name
     */
    public void sendVerifyCodeToMobileV5(Activity activity, final String mobile, final String areaCode, String regionCode,
                                         String sendType, String pvPageName, final UserApiActionCallback actionCallback) {
        Map<String, Object> params = createMobileParams(areaCode, mobile, regionCode);
        params.put(StringFog.decrypt(""), sendType);

        // The send is reported before the request goes out, so it is counted whatever the outcome.
        Map<String, Object> reportParams = new HashMap<>();
        reportParams.put(StringFog.decrypt(""), pvPageName);
        reportParams.put(StringFog.decrypt(""), sendType);
        reportParams.put(StringFog.decrypt(""), areaCode);
        UserEventReportManager.getInstance().reportSendMobileVerifyCode(reportParams);

        // The anonymous adapter turns the send callback into the caller's UserApiActionCallback,
        // passing each stage on only when that callback is non-null.
        PassportManager.getInstance().sendVerifyCodeToMobileV5(activity, sendType, params, new VerifyCodeApiActionCallback() {
            @Override
            public void onStart() {
                if (actionCallback != null) {
                    actionCallback.onStart();
                }
            }

            @Override
            public void onSuccess() {
                if (actionCallback != null) {
                    actionCallback.onSuccess();
                }
            }

            @Override
            public void onFailed(String errorCode, Throwable e) {
                // The failure is reported even when there is no caller callback;
                // Log.getStackTraceString gives an empty string for a null throwable.
                UserEventReportManager.getInstance().reportMobileSMSFail(mobile, Log.getStackTraceString(e), errorCode, areaCode);
                if (actionCallback != null) {
                    // A server error code goes to onServerError first, and onFailed follows in
                    // every case; with errorCode "" (a network failure), only onFailed runs.
                    if (!TextUtils.isEmpty(errorCode)) {
                        actionCallback.onServerError(errorCode, e == null ? null : e.getMessage());
                    }
                    actionCallback.onFailed();
                }
            }

            @Override
            public void onComplete() {
                if (actionCallback != null) {
                    actionCallback.onComplete();
                }
            }
        });
    }

    /**
     * Checks an SMS verify code.
     *
     * @param sendType the operation the code was sent for
     */
    public void checkVerifyCode(Activity activity, final String mobile, final String areaCode, String verifyCode,
                                String regionCode, String sendType, final UserApiActionCallback actionCallback) {
        Map<String, Object> params = createMobileParams(areaCode, mobile, regionCode);
        params.put(StringFog.decrypt(""), verifyCode);
        params.put(StringFog.decrypt(""), sendType);
        // Only failure is intercepted here: it is reported with no detail before super.onFailed()
        // passes it on.
        PassportManager.getInstance().checkVerifyCode(activity, params, new ForwardingUserApiActionCallback(actionCallback) {
            @Override
            public void onFailed() {
                UserEventReportManager.getInstance().reportMobileVerifyFailed(mobile, "", areaCode);
                super.onFailed();
            }
        });
    }

    public void resetMobilePassword(Activity activity, String mobile, String areaCode, String verifyCode, String password,
                                    String regionCode, UserApiActionCallback actionCallback) {
        Map<String, Object> params = createMobileParams(areaCode, mobile, regionCode);
        params.put(StringFog.decrypt(""), verifyCode);
        params.put(StringFog.decrypt(""), PwdUtil.encryptSDKPwd(password));
        // Resetting sends the number, the verify code and the encrypted new password; nothing ties
        // it to a logged-in account.
        PassportManager.getInstance().resetPassword(activity, params, actionCallback);
    }

    public void passportAccountCheck(Activity activity, String areaCode, String mobile, String regionCode,
                                     PassportAccountCheckCallback callback) {
        // The check sends only the number and its two codes.
        PassportManager.getInstance().passportAccountCheck(activity, createMobileParams(areaCode, mobile, regionCode), callback);
    }

    public void checkIdentifyId(Activity activity, String areaCode, String mobile, String regionCode,
                                CheckIdentifyIdCallback callback) {
        Map<String, Object> params = createMobileParams(areaCode, mobile, regionCode);
        // Unlike passportAccountCheck, this adds the logged-in user id to the number's fields.
        params.put(StringFog.decrypt(""), AccountManager.getInstance().getUserId());
        PassportManager.getInstance().checkIdentifyId(activity, params, callback);
    }
}
