/*
 * Central push state, held as a process-wide singleton: the platform push instance, the host
 * callback, a shared-preferences store and a flag that gates token upload. Tokens flow from the
 * registered IPushInstance to the SDK server through registerTokenToServer or refreshToken, and
 * only once a user id exists. An opened push is saved by checkPushMessage from the launching
 * intent. handleStoredPushMessage later replays it, dispatching its action, reporting the open and
 * clearing the store. receivePushEventReport logs each received push together with the
 * notification permission state.
 */
package com.ixriza.sdk.push.base;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;

import com.alibaba.android.arouter.launcher.ARouter;
import com.google.gson.Gson;
import com.ixriza.sdk.component.http.IAsyncObservableGenerator;
import com.ixriza.sdk.component.http.IxriZaHttp;
import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.component.util.SharedPrefUtil;
import com.ixriza.sdk.component.util.StringUtil;
import com.ixriza.sdk.component.util.ToastUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.http.SdkRequestBodyFactory;
import com.ixriza.sdk.core.http.model.SdkHttpResult;
import com.ixriza.sdk.core.http.observer.SimpleSdkHttpResultObserver;
import com.ixriza.sdk.core.provider.AccountProvider;
import com.ixriza.sdk.core.serverconfig.ServerConfig;
import com.ixriza.sdk.core.serverconfig.ServerConfigManager;
import com.ixriza.sdk.core.util.LogSDKInfoProvider;
import com.ixriza.sdk.identifier.IxriZaIdentifier;
import com.ixriza.sdk.push.base.http.PushApiFactory;
import com.ixriza.sdk.push.base.model.PushInfo;
import com.ixriza.sdk.push.base.model.ReceivedPushData;
import com.ixriza.sdk.service.provider.ReportProviderService;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"WeakerAccess", "unused"})
public class PushManager {
    // Preferences file and key that hold the JSON of the last opened push until it is handled.
    public static final String SP_NAME = "SdkPush";
    public static final String KEY_PUSH_MESSAGE_INFO = "PushMessageInfo";
    public IPushInstance pushInstance;
    public PushCallback pushCallback;
    public SharedPrefUtil sharedPref;
    // False until enableTokenRegistration runs; registerTokenToServer returns early while it is
    // false.
    public boolean tokenRegistrationEnabled;

    public PushManager() {
        tokenRegistrationEnabled = false;
    }

    public static PushManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    // A null instance is ignored and the previous one kept; a new instance gets an immediate token
    // refresh that does not upload the result.
    public void registerPushInstance(IPushInstance pushInstance) {
        if (pushInstance == null) {
            return;
        }

        this.pushInstance = pushInstance;
        refreshToken("", false);
    }

    // Returns an empty string, not null, when no platform instance is registered.
    public String getToken() {
        if (pushInstance == null) {
            return "";
        }

        return pushInstance.getToken();
    }

    public boolean isPushAvailable() {
        if (pushInstance == null) {
            return false;
        }

        return pushInstance.isAvailable();
    }

    // The listener runs when the platform returns a token. With isNeedRegister2Server false the
    // token is not uploaded; with true it is uploaded only if a user id is present. This path does
    // not check tokenRegistrationEnabled.
    public void refreshToken(String oldToken, final boolean isNeedRegister2Server) {
        if (pushInstance != null) {
            pushInstance.refreshToken(oldToken, new IPushInstance.OnTokenRefreshedListener() {
                @Override
                public void onTokenRefreshed(String token) {
                    if (isNeedRegister2Server) {
                        //注册token到服务端
                        String userId = AccountProvider.getUserId();
                        if (StringUtil.isEmpty(userId)) {
                            return;
                        }
                        registerDeviceToServer(userId, token, pushInstance.getPushChannel());
                    }
                }
            });
        }
    }

    // Uploads the current token; when none is available yet, it asks for a refresh that uploads
    // the token on arrival. It needs a registered instance, enabled registration and a logged-in
    // user.
    public void registerTokenToServer() {
        LogUtil.e("registerPushTokenToSdkServer: ");
        if (pushInstance == null || !tokenRegistrationEnabled) {
            return;
        }

        String userId = AccountProvider.getUserId();
        if (StringUtil.isEmpty(userId)) {
            return;
        }

        String token = getToken();
        if (!TextUtils.isEmpty(token)) {
            registerDeviceToServer(userId, token, pushInstance.getPushChannel());
        } else {
            refreshToken("", true);
        }

    }

    // Failures are logged with the stack trace and, outside release HTTP mode, shown to the user
    // as a long toast; success gets no handling beyond the base observer.
    @SuppressWarnings("SameParameterValue")
    private void registerDeviceToServer(final String userId, final String token, final String pushChannel) {
        IxriZaHttp.execute(new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public io.reactivex.Observable<SdkHttpResult> generateObservable() {

                LogUtil.e("registerDevice:" + token);
                return PushApiFactory.getApi().registerDevice(PushApiFactory.createRegisterBody(userId, token, pushChannel));
            }
        }, new SimpleSdkHttpResultObserver(false) {

            @Override
            public void doOnError(Throwable e) {
                super.doOnError(e);


                // The logging is wrapped so that a logger failure cannot escape the error
                // callback.
                try {
                    Map<String, String> errorInfo = new HashMap<>();
                    errorInfo.put("where", "PushManager|registerPushTokenToSdkServer");
                    errorInfo.put("what", "Failed to register token to sdk server");
                    errorInfo.put("exception", Log.getStackTraceString(e));
                    IxriZaLogger.logInfo("pushToken", errorInfo);
                } catch (Throwable throwable) {
                    LogUtil.e(Log.getStackTraceString(throwable));
                }

                if (!IxriZaCore.isHttpEnvironmentReleaseMode()) {
                    ToastUtil.showToastLong(IxriZaCore.getApplicationContext(), "向SDK服务端注册推送服务失败，请检查网络");
                }

            }


        });
    }

    public void enableTokenRegistration() {
        tokenRegistrationEnabled = true;
    }

    // Replays the push saved by checkPushMessage: it dispatches the custom action, tells the
    // server the message was opened, optionally reports the open, then clears the saved entry. It
    // returns without clearing when there is no push instance, no token or no saved message, so
    // the entry waits for a later event that finds a token.
    public void handleStoredPushMessage() {
        ServerConfig serverConfig = ServerConfigManager.getInstance().getServerConfig();
        if (serverConfig == null) {
            serverConfig = ServerConfigManager.getInstance().defaultServerConfig();
        }

        // notificationClearAll decides whether all of the app's notifications are cancelled after
        // handling; pushDataReport decides whether the open is also sent to the report service.
        final boolean autoHandlePush = serverConfig.isNotificationClearAll();
        final boolean isReportData = serverConfig.isPushDataReport();

        if (pushInstance == null) {
            return;
        }

        if (sharedPref == null) {
            sharedPref = new SharedPrefUtil(IxriZaCore.getApplicationContext(), SP_NAME);
        }

        final String token = getToken();
        final String msgInfo = sharedPref.getString(KEY_PUSH_MESSAGE_INFO);

        if (StringUtil.isEmpty(token) || StringUtil.isEmpty(msgInfo)) {
            return;
        }

        PushInfo pushInfo = null;
        // A corrupt saved string leaves pushInfo null; the entry is still cleared below, so it is
        // not retried.
        try {
            pushInfo = new Gson().fromJson(msgInfo, PushInfo.class);
        } catch (Exception e) {
            IxriZaLogger.logError(e);
        }

        if (pushInfo != null) {
            PushInfo.CustomInfo customInfo = pushInfo.getCustomInfo();
            if (customInfo != null) {
                // Dispatch errors are only logged, so the open request and the clearing still
                // happen.
                try {
                    PushActionDispatcher.dispatchCustomAction(customInfo);
                } catch (Exception e) {
                    IxriZaLogger.logError(e);
                }
            }


            final String msgInfoJson = pushInfo.getMsgInfo();
            if (!StringUtil.isEmpty(msgInfoJson)) {
                //网络请求 拿token messageopen
                IxriZaHttp.execute(new IAsyncObservableGenerator<SdkHttpResult>() {
                    @Override
                    public io.reactivex.Observable<SdkHttpResult> generateObservable() {
                        // The user id and device id are read when the request is generated, not
                        // captured earlier, so they reflect the state at that moment.
                        Map<String, Object> params = new HashMap<>();
                        String sdid = IxriZaIdentifier.getInstance(IxriZaCore.getApplicationContext()).getSdId();
                        String userId = AccountProvider.getUserId();
                        params.put("userid", userId);
                        params.put("deviceid", sdid);
                        params.put("devicetoken", token);
                        params.put("msginfo", msgInfoJson);

                        return PushApiFactory.getApi().messageOpen(SdkRequestBodyFactory.createRequestBody(params));
                    }
                }, new SimpleSdkHttpResultObserver(false));

                if (isReportData) {
                    reportNoticeOpened(msgInfoJson);
                }
            }

        }

        // Clearing writes an empty string, which the StringUtil.isEmpty check above treats as no
        // message.
        sharedPref.putString(KEY_PUSH_MESSAGE_INFO, "");

        if (autoHandlePush) {
            cancelAllNotifications();
        }

    }


    public void registerDidReceiveMessageCallback(PushCallback pushCallback) {
        this.pushCallback = pushCallback;
    }

    public PushCallback getPushCallback() {
        return pushCallback;
    }

    // Any of the three arguments may be null. The entry always has isNotificationEnabled, plus u,
    // title and body when data exists, stackTrace when a throwable exists and msg when extraInfo
    // is non-empty.
    public void receivePushEventReport(@Nullable ReceivedPushData receivedPushData, @Nullable Throwable throwable, @Nullable String extraInfo) {
        //如果检测失败，就假设有通知权限
        boolean isNotifyEnabled = true;
        try {
            isNotifyEnabled = NotificationUtil.isNotificationEnable(IxriZaCore.getApplicationContext());
        } catch (Exception e) {
            LogUtil.e(Log.getStackTraceString(e));
        }

        Map<String, Object> infoMap = new HashMap<>();
        infoMap.put("isNotificationEnabled", String.valueOf(isNotifyEnabled));

        if (receivedPushData != null) {
            String u = receivedPushData.getU();
            String title = receivedPushData.getTitle();
            String body = receivedPushData.getBody();

            infoMap.put("u", u);
            infoMap.put("title", title);
            infoMap.put("body", body);

        }

        if (throwable != null) {
            infoMap.put("stackTrace", Log.getStackTraceString(throwable));
        }

        if (!TextUtils.isEmpty(extraInfo)) {
            infoMap.put("msg", extraInfo);
        }


        // When the logger is not yet initialised, the entry goes through saveLogInfo with SDK info
        // instead of logInfo.
        if (IxriZaLogger.checkInitial()) {
            IxriZaLogger.logInfo("common", "receivePushEvent", infoMap, null);
        } else {
            IxriZaLogger.saveLogInfo(IxriZaCore.getApplicationContext(), new LogSDKInfoProvider(), "common", "receivePushEvent", infoMap, null);
        }
    }


    // Only records the push; handling waits for handleStoredPushMessage. The do-while(false) lets
    // each missing precondition break out early, and an intent with an empty extra leaves any
    // earlier saved push in place.
    public void checkPushMessage(Activity context, Intent intent) {
        if (context == null) {
            return;
        }

        do {
            if (intent == null) {
                break;
            }

            if (!intent.hasExtra(PushNotificationManager.KEY_PUSH_INFO)) {
                break;
            }

            String pushInfo = intent.getStringExtra(PushNotificationManager.KEY_PUSH_INFO);
            if (!StringUtil.isEmpty(pushInfo)) {
                if (sharedPref == null) {
                    sharedPref = new SharedPrefUtil(IxriZaCore.getApplicationContext(), SP_NAME);
                }
                sharedPref.putString(KEY_PUSH_MESSAGE_INFO, pushInfo);

            }
        } while (false);


    }

    private void cancelAllNotifications() {
        Context context = IxriZaCore.getApplicationContext();

        if (context == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        notificationManager.cancelAll();
    }

    // Reports an open only when the message info is JSON with a non-empty taskid.
    private void reportNoticeOpened(String msgInfo) {
        if (StringUtil.isEmpty(msgInfo)) {
            return;
        }

        String noticeId = null;

        try {
            noticeId = new JSONObject(msgInfo).optString("taskid", null);
        } catch (JSONException e) {
            LogUtil.e(Log.getStackTraceString(e));
        }

        if (TextUtils.isEmpty(noticeId)) {
            return;
        }

        // The count stays -1 below Android M or when no active list comes back. Otherwise it is
        // the number of this app's notifications still shown: three banners still present gives 3.
        int messageCount = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Context ctx = IxriZaCore.getApplicationContext();
            if (ctx != null) {
                NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);

                StatusBarNotification[] notifications = notificationManager.getActiveNotifications();
                if (notifications != null) {
                    messageCount = notifications.length;
                }
            }

        }

        // The report service is looked up by route; a null result skips the report.
        ReportProviderService reportService = (ReportProviderService) ARouter.getInstance().build("/omt_sdk_report_base/action").navigation();
        if (reportService != null) {
            Map<String, Object> extrasMap = new HashMap<>();
            extrasMap.put("noticeid", noticeId);
            extrasMap.put("unopenmessages", messageCount);

            reportService.reportBusinessDataToKafka("sdk_basic", "noticeopen", extrasMap);
        }
    }

    // The holder class creates the single instance lazily and thread-safely, when it is first
    // accessed.
    public static class SingletonHolder {
        public static final PushManager INSTANCE = new PushManager();
    }

}
