/*
 * Stores the last login type and a register-report flag in a shared-preferences store, and builds
 * deferred login requests for the user-base API. A process-wide instance comes from getInstance.
 * Each login method returns a generator that holds only the Activity; generateObservable reads
 * device identifiers through the application context, builds the parameter map and creates the
 * request at that point. After the server accepts a login, handleRemoteLoginSuccess sends the
 * reports, posts an AccountLoginEvent and then passes the account to UserInstanceManager.
 */
package com.ixriza.sdk.user.base;

import android.app.Activity;
import android.content.Context;

import com.ixriza.sdk.component.http.IAsyncObservableGenerator;
import com.ixriza.sdk.component.util.DeviceUtil;
import com.ixriza.sdk.component.util.SharedPrefUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.http.SdkRequestBodyFactory;
import com.ixriza.sdk.core.http.model.SdkHttpResult;
import com.ixriza.sdk.core.provider.ReportProvider;
import com.ixriza.sdk.identifier.IxriZaIdentifier;
import com.ixriza.sdk.user.base.http.UserBaseApiServiceFactory;
import com.ixriza.sdk.user.base.model.AccountInfo;

import sdk.common.base.module.event.AccountLoginEvent;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class UserLoginHelper {
    /**
     * Declared volatile so that a thread passing the unlocked null check in getInstance sees a
     * fully constructed object, not a partly initialized one.
     */
    public volatile static UserLoginHelper mInstance = null;

    public static final String SP_KEY = StringFog.decrypt("");
    public static final String SP_NAME = StringFog.decrypt("");
    public static final String SP_KEY_HAS_REGISTERED_GUEST_ACCOUNT = StringFog.decrypt("");

    public SharedPrefUtil sharedPrefUtil;
    public UserLoginHelper() {
        // The store is opened with the application context from IxriZaCore, so that context has to
        // be available when the first instance is created.
        sharedPrefUtil = new SharedPrefUtil(IxriZaCore.getApplicationContext(), StringFog.decrypt(""));
    }

    public static UserLoginHelper getInstance() {
        // The outer check avoids locking once the instance exists. The inner check stops two
        // threads that both saw null from each creating an instance.
        if (mInstance == null) {
            synchronized (UserLoginHelper.class) {
                if (mInstance == null) {
                    mInstance = new UserLoginHelper();
                }
            }
        }
        return mInstance;
    }

    public void saveLastLoginType(String loginType) {
        sharedPrefUtil.putString(SP_KEY, loginType);
    }

    public String getLastLoginType() {
        return sharedPrefUtil.getString(SP_KEY);
    }

    /**
     * Has the same effect as setHasReportRegister(false): the next auto-login success will report
     * a register again.
     */
    public void reset() {
        sharedPrefUtil.putBoolean(SP_KEY_HAS_REGISTERED_GUEST_ACCOUNT, false);
    }

    public void setHasReportRegister(boolean hasReported) {
        sharedPrefUtil.putBoolean(SP_KEY_HAS_REGISTERED_GUEST_ACCOUNT, hasReported);
    }

    public void handleGameReload() {
        IxriZaCore.release();
        IxriZaCore.clearGameUserInfo();
    }

    /**
     * Only auto-logins send reports. The flag limits the register report to once until it is
     * cleared. First auto-login with the flag false: reportLogin, reportRegister, flag set to
     * true. Second: reportLogin only. Event posting and the UserInstanceManager call happen for
     * every login, and accountInfo must be non-null because it is dereferenced.
     */
    public void handleRemoteLoginSuccess(AccountInfo accountInfo, boolean isAutoLogin) {
        if (isAutoLogin) {
            ReportProvider.reportLogin();
            if (!sharedPrefUtil.getBoolean(SP_KEY_HAS_REGISTERED_GUEST_ACCOUNT)) {
                ReportProvider.reportRegister();
                sharedPrefUtil.putBoolean(SP_KEY_HAS_REGISTERED_GUEST_ACCOUNT, true);
            }
        }
        // 登录成功发布事件
        EventBus.getDefault().post(new AccountLoginEvent(accountInfo.getUserId(), accountInfo.getSessionId()));
        // Called after the event is posted, in that order.
        UserInstanceManager.getInstance().onRemoteLoginSuccess(accountInfo);
    }

    public void handleRemoteVerifySessionIdFailed(String userId) {
        UserInstanceManager.getInstance().onRemoteVerifySessionIdFailed(userId);
    }

    /**
     * Returns a generator rather than an Observable so the parameters are read only when
     * generateObservable runs. The Activity is used only to reach its application context.
     */
    public IAsyncObservableGenerator getLoginWithChannelObservable(final Activity activity, final String channelCode, final String channelUserID) {
        return new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                final Context appContext = activity.getApplicationContext();
                Map<String, Object> params = new HashMap<>();
                params.put(StringFog.decrypt(""), channelCode);
                params.put(StringFog.decrypt(""), channelUserID);
                params.put(StringFog.decrypt(""), DeviceUtil.getImei(appContext));
                params.put(StringFog.decrypt(""), DeviceUtil.getSerialNumber(appContext));
                return UserBaseApiServiceFactory.getUserBaseApiService()
                        .loginWithChannel(SdkRequestBodyFactory.createRequestBodyForUC(params));
            }
        };
    }


    public IAsyncObservableGenerator getLoginObservable(final Activity activity) {
        return new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                final Context appContext = activity.getApplicationContext();
                // Uses the same four device fields as the visitor login, built by
                // getAutoLoginBusinessParams.
                Map<String, Object> params = getAutoLoginBusinessParams(appContext);
                return UserBaseApiServiceFactory.getUserBaseApiService()
                        .autoLogin(SdkRequestBodyFactory.createRequestBodyForUC(params));
            }
        };
    }


    public IAsyncObservableGenerator getVisitorLoginObservable(final Activity activity) {
        return new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                final Context appContext = activity.getApplicationContext();
                Map<String, Object> params = getAutoLoginBusinessParams(appContext);
                // The visitor session id is read when the request is generated, not when the
                // generator is created. It is attached through createRequestBodyWithSessionId
                // instead of the plain UC request body.
                String sessionId = AccountVisitorManager.getInstance().getSessionId();
                return UserBaseApiServiceFactory.getUserBaseApiService()
                        .visitorLoginOrRegister(UserBaseApiServiceFactory.createRequestBodyWithSessionId(params, sessionId));
            }
        };
    }

    /**
     * Builds the same four device fields as getAutoLoginBusinessParams but inline, and sends no
     * session id.
     */
    public IAsyncObservableGenerator getVisitorRegisterObservable(final Activity activity) {
        return new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                final Context appContext = activity.getApplicationContext();
                Map<String, Object> params = new HashMap<>();
                params.put(StringFog.decrypt(""), DeviceUtil.getImei(appContext));
                params.put(StringFog.decrypt(""), DeviceUtil.getSerialNumber(appContext));
                params.put(StringFog.decrypt(""), DeviceUtil.getAndroidId(appContext));
                params.put(StringFog.decrypt(""), IxriZaIdentifier.getInstance(appContext).getUUID());
                return UserBaseApiServiceFactory.getUserBaseApiService()
                        .visitorRegister(SdkRequestBodyFactory.createRequestBodyForUC(params));
            }
        };
    }

    /**
     * Each call returns a new map with four entries: IMEI, serial number, Android ID and the
     * IxriZaIdentifier UUID. Callers can therefore modify the map without affecting each other.
     */
    private Map<String, Object> getAutoLoginBusinessParams(Context context) {
        Map<String, Object> params = new HashMap<>();
        params.put(StringFog.decrypt(""), DeviceUtil.getImei(context));
        params.put(StringFog.decrypt(""), DeviceUtil.getSerialNumber(context));
        params.put(StringFog.decrypt(""), DeviceUtil.getAndroidId(context));
        params.put(StringFog.decrypt(""), IxriZaIdentifier.getInstance(context).getUUID());
        return params;
    }



}
