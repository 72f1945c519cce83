package com.ixriza.sdk.user.base.securitypwd;

import android.app.Activity;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.ixriza.sdk.component.http.IAsyncObservableGenerator;
import com.ixriza.sdk.component.http.IxriZaHttp;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.http.SdkRequestBodyFactory;
import com.ixriza.sdk.core.http.model.SdkHttpResult;
import com.ixriza.sdk.core.serverconfig.ServerConfig;
import com.ixriza.sdk.core.serverconfig.ServerConfigManager;
import com.ixriza.sdk.user.base.AccountManager;
import com.ixriza.sdk.user.base.UserApiActionCallback;
import com.ixriza.sdk.user.base.http.UserBaseApiService;
import com.ixriza.sdk.user.base.http.UserBaseApiServiceFactory;
import com.ixriza.sdk.user.base.http.UserHttpResultSubscriber;
import com.ixriza.sdk.user.base.util.PwdUtil;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;

/**
 * The security password of the logged-in account: a second password asked before account changes. Its status and
 * the token a verification gives are shared by every instance.
 */
public class SecurityPwdManager {

    private static volatile boolean securityPwdSwitchChecked;
    private static volatile String securityPwdToken = "";
    private static volatile String gameVipLevel = "";

    public SecurityPwdManager() {
    }

    public static SecurityPwdManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Whether the account has switched the security password on.
     */
    public boolean isSecurityPwdSwitchChecked() {
        return securityPwdSwitchChecked;
    }

    /**
     * Whether account changes need the security password: the server config enables it for this game server and
     * VIP level (an empty list enables all), and the account has switched it on.
     */
    public boolean isUserEnableSecurityPwd() {
        ServerConfig serverConfig = ServerConfigManager.getInstance().getServerConfig();
        if (serverConfig == null || !serverConfig.isSafePass()) {
            return false;
        }
        return isListed(serverConfig.getSafePassServerList(), getGameServerId())
                && isListed(serverConfig.getSafePassVipList(), getGameVipLevel())
                && securityPwdSwitchChecked;
    }

    private static boolean isListed(List<String> list, String value) {
        return list == null || list.isEmpty() || list.contains(value);
    }

    /**
     * The token of the last successful verification, sent with the changes it allows.
     */
    public String getSecurityPwdToken() {
        return securityPwdToken;
    }

    public String getGameServerId() {
        return IxriZaCore.getGameServerId();
    }

    /**
     * The VIP level of the game player, as the server gave it with the status.
     */
    public String getGameVipLevel() {
        return gameVipLevel;
    }

    /**
     * Reads the account's security password status from the server.
     */
    public void fetchSecurityPwdStatusFromServer() {
        final Map<String, Object> params = createParams();
        IxriZaHttp.execute(new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                return UserBaseApiServiceFactory.getUserBaseApiService().getSafePwdStatus(SdkRequestBodyFactory.createRequestBodyForUC(params));
            }
        }, new SecurityPwdSubscriber(false, null) {
            @Override
            protected void onResult(JsonObject result) {
                securityPwdSwitchChecked = result.has("enable") && result.get("enable").getAsBoolean();
                if (result.has("vipLevel")) {
                    gameVipLevel = result.get("vipLevel").getAsString();
                }
            }
        });
    }

    public void setSecurityPwd(Activity activity, String newSecurityPwd, UserApiActionCallback callback) {
        Map<String, Object> params = createParams();
        params.put("safePwd", PwdUtil.encryptSDKPwd(newSecurityPwd));
        execute(activity, params, callback, UserBaseApiService::setSafePwd, true);
    }

    /**
     * Verifies the security password; the token it gives allows the next account change.
     */
    public void verifySecurityPwd(Activity activity, String securityPwd, UserApiActionCallback callback) {
        Map<String, Object> params = createParams();
        params.put("safePwd", PwdUtil.encryptSDKPwd(securityPwd));
        execute(activity, params, callback, UserBaseApiService::verifySafePwd, null);
    }

    public void modifySecurityPwd(Activity activity, String oldSecurityPwd, String newSecurityPwd, UserApiActionCallback callback) {
        Map<String, Object> params = createParams();
        params.put("oldSafePwd", PwdUtil.encryptSDKPwd(oldSecurityPwd));
        params.put("safePwd", PwdUtil.encryptSDKPwd(newSecurityPwd));
        execute(activity, params, callback, UserBaseApiService::modifySafePwd, true);
    }

    public void closeSecurityPwd(Activity activity, String securityPwd, UserApiActionCallback callback) {
        Map<String, Object> params = createParams();
        params.put("safePwd", PwdUtil.encryptSDKPwd(securityPwd));
        execute(activity, params, callback, UserBaseApiService::closeSafePwd, false);
    }

    /**
     * Closes the security password with a code sent by {@link #getSafePassVc}.
     *
     * @param safePassVcId the id of the sent code
     */
    public void closeBySafePassVc(Activity activity, String safePassVcId, String verifyCode, UserApiActionCallback callback) {
        Map<String, Object> params = createParams();
        params.put("vcId", safePassVcId);
        params.put("vc", verifyCode);
        execute(activity, params, callback, UserBaseApiService::closeSafePwdByVc, false);
    }

    /**
     * Sends a code for resetting or closing the security password to the account's email or mobile.
     *
     * @param account     the email or mobile to send to
     * @param type        the operation the code is for
     * @param countryCode the area code of a mobile
     */
    public void getSafePassVc(Activity activity, String locale, String accessToken, String account, String type,
                              String countryCode, UserApiActionCallback callback) {
        Map<String, Object> params = createParams();
        params.put("locale", locale);
        params.put("accessToken", accessToken);
        params.put("account", account);
        params.put("type", type);
        params.put("countryCode", countryCode);
        execute(activity, params, callback, UserBaseApiService::getSafePassVc, null);
    }

    public void resetSecurityPwd(Activity activity, String accessToken, String newSecurityPwd, String verifyCode,
                                 UserApiActionCallback callback) {
        Map<String, Object> params = createParams();
        params.put("accessToken", accessToken);
        params.put("safePwd", PwdUtil.encryptSDKPwd(newSecurityPwd));
        params.put("vc", verifyCode);
        execute(activity, params, callback, UserBaseApiService::resetSafePwd, true);
    }

    private Map<String, Object> createParams() {
        Map<String, Object> params = new HashMap<>();
        params.put("userId", AccountManager.getInstance().getUserId());
        params.put("serverId", getGameServerId());
        return params;
    }

    /**
     * @param switchCheckedOnSuccess the status a success leaves, or null when it leaves the status as it is
     */
    private void execute(Activity activity, final Map<String, Object> params, UserApiActionCallback callback,
                         final ApiCall apiCall, final Boolean switchCheckedOnSuccess) {
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                return apiCall.call(UserBaseApiServiceFactory.getUserBaseApiService(), SdkRequestBodyFactory.createRequestBodyForUC(params));
            }
        }, new SecurityPwdSubscriber(true, callback) {
            @Override
            protected void onResult(JsonObject result) {
                if (switchCheckedOnSuccess != null) {
                    securityPwdSwitchChecked = switchCheckedOnSuccess;
                    if (!switchCheckedOnSuccess) {
                        securityPwdToken = "";
                    }
                }
                if (result.has("token")) {
                    securityPwdToken = result.get("token").getAsString();
                }
            }
        });
    }

    private interface ApiCall {
        Observable<SdkHttpResult> call(UserBaseApiService api, RequestBody body);
    }

    /**
     * Hands the server's answer (a JSON object, possibly empty) to {@link #onResult} and the stages to the callback.
     */
    private abstract static class SecurityPwdSubscriber extends UserHttpResultSubscriber {
        private final UserApiActionCallback callback;

        SecurityPwdSubscriber(boolean showToast, UserApiActionCallback callback) {
            super(showToast);
            this.callback = callback;
        }

        protected abstract void onResult(JsonObject result);

        @Override
        public void doOnStart() {
            super.doOnStart();
            if (callback != null) {
                callback.onStart();
            }
        }

        @Override
        public void doOnComplete() {
            super.doOnComplete();
            if (callback != null) {
                callback.onComplete();
            }
        }

        @Override
        public void onSuccess(String response) throws Exception {
            onResult(TextUtils.isEmpty(response) ? new JsonObject() : new JsonParser().parse(response).getAsJsonObject());
            if (callback != null) {
                callback.onSuccess();
            }
        }

        @Override
        public boolean handleServerError(String errorCode, String errorMessage) {
            return callback != null && callback.onServerError(errorCode, errorMessage);
        }

        @Override
        public void onFailed(Throwable e) {
            super.onFailed(e);
            if (callback != null) {
                callback.onFailed();
            }
        }
    }

    private static final class SingletonHolder {
        private static final SecurityPwdManager INSTANCE = new SecurityPwdManager();
    }
}
