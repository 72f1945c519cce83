package com.ixriza.sdk.user.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.ixriza.sdk.component.http.IAsyncObservableGenerator;
import com.ixriza.sdk.component.http.IxriZaHttp;
import com.ixriza.sdk.core.http.SdkRequestBodyFactory;
import com.ixriza.sdk.core.http.model.SdkHttpResult;
import com.ixriza.sdk.core.http.observer.SdkHttpResultObserver;
import com.ixriza.sdk.core.provider.EntryProvider;
import com.ixriza.sdk.user.base.http.UserBaseApiServiceFactory;
import com.ixriza.sdk.user.base.model.AccountInfo;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

/**
 * Logins that end in a server session: the saved session (auto login), a channel (third party), the device and
 * the visitor account; and the sync of the logged-in account.
 */
public class LoginManager {

    /**
     * The server code of an account that has been deleted.
     */
    public static final String CODE_ACCOUNT_DELETED = StringFog.decrypt("");

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Logs in again with a saved session.
     *
     * @param loginTypeTag  the login type the session was made by ("" keeps the last one)
     * @param name          the account name
     * @param needAutoLogin whether this is the automatic login at start (reported as a login)
     * @param isFromPlatform whether the check runs silently for the platform (no error toast)
     * @param pvPageName    BI page name, may be null
     */
    public void verifySessionIdNew(final Activity activity,
                                   final String loginTypeTag,
                                   final String name,
                                   final String userId,
                                   final String sessionId,
                                   final boolean needAutoLogin,
                                   final boolean isFromPlatform,
                                   final String pvPageName,
                                   final UserApiActionCallback callback) {
        final IAsyncObservableGenerator<SdkHttpResult> generator = new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                Map<String, Object> params = new HashMap<>();
                params.put("name", name);
                params.put("userId", userId);
                params.put("sessionId", sessionId);
                return UserBaseApiServiceFactory.getUserBaseApiService().verifySessionId(SdkRequestBodyFactory.createRequestBodyForUC(params));
            }
        };
        IxriZaHttp.execute(activity, generator, new LoginSubscriber(!isFromPlatform, loginTypeTag, needAutoLogin, callback) {
            @Override
            public void onParseAccountSuccess(AccountInfo account) {
                super.onParseAccountSuccess(account);
                UserEventReportManager.getInstance().reportPVResult(loginTypeTag, pvPageName, UserEventReportManager.TYPE_RESULT_SUCCESS, null);
            }

            @Override
            public void onFailed(Throwable e) {
                if (e instanceof SdkHttpResultObserver.ServerError) {
                    UserLoginHelper.getInstance().handleRemoteVerifySessionIdFailed(userId);
                }
                super.onFailed(e);
            }
        });
    }

    /**
     * Logs in with a channel (third-party) account; the server registers it on its first login.
     */
    public void loginWithChannel(Activity activity, String channelCode, String channelUserId, UserApiActionCallback callback) {
        IxriZaHttp.execute(activity, UserLoginHelper.getInstance().getLoginWithChannelObservable(activity, channelCode, channelUserId),
                new LoginSubscriber(true, channelCode, false, callback));
    }

    /**
     * Logs in with the account of this device.
     */
    public void autoLogin(Activity activity, UserApiActionCallback callback) {
        IxriZaHttp.execute(activity, UserLoginHelper.getInstance().getLoginObservable(activity),
                new LoginSubscriber(true, null, true, callback));
    }

    /**
     * Logs in with the visitor account of this device, made on the first visit.
     */
    public void visitorLogin(Activity activity, UserApiActionCallback callback) {
        IxriZaHttp.execute(activity, UserLoginHelper.getInstance().getVisitorLoginObservable(activity),
                new LoginSubscriber(true, null, true, callback) {
                    @Override
                    public void onParseAccountSuccess(AccountInfo account) {
                        AccountVisitorManager.getInstance().saveSessionId(account.getSessionId());
                        super.onParseAccountSuccess(account);
                    }
                });
    }

    /**
     * Fetches the logged-in account again from the server.
     *
     * @param aid the game's account id
     */
    public void getUserInfo(final String aid, final SyncUserInfoApiActionCallback callback) {
        IxriZaHttp.execute(new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                Map<String, Object> params = new HashMap<>();
                params.put("aid", aid);
                params.put("userId", AccountManager.getInstance().getUserId());
                return UserBaseApiServiceFactory.getUserBaseApiService().getUserInfo(SdkRequestBodyFactory.createRequestBodyForUC(params));
            }
        }, new CallbackAccountSubscriber(false, callback) {
            @Override
            protected void onActionFailed(Throwable e) {
                if (callback != null && e instanceof SdkHttpResultObserver.ServerError
                        && TextUtils.equals(CODE_ACCOUNT_DELETED, String.valueOf(((SdkHttpResultObserver.ServerError) e).getRtnCode()))) {
                    callback.onAccountDelete();
                } else {
                    super.onActionFailed(e);
                }
            }
        });
    }

    /**
     * Shows a notice; when {@code logoutOnConfirm}, confirming it logs the account out and opens the login.
     *
     * @param message shown instead of {@code messageRes} when not empty
     */
    public void showDialog(final Activity activity, int titleRes, String message, int messageRes,
                           boolean cancelable, final boolean logoutOnConfirm) {
        if (activity == null || activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(titleRes)
                .setMessage(TextUtils.isEmpty(message) ? activity.getString(messageRes) : message)
                .setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (logoutOnConfirm) {
                            AccountManager.getInstance().reset();
                            EntryProvider.openThirdPartyLoginActivity(true);
                        }
                    }
                })
                .show();
    }

    /**
     * A login answered with an account: its session is saved and the login announced.
     */
    private static class LoginSubscriber extends CallbackAccountSubscriber {
        private final String loginType;
        private final boolean isAutoLogin;

        LoginSubscriber(boolean showToast, String loginType, boolean isAutoLogin, UserApiActionCallback callback) {
            super(showToast, callback);
            this.loginType = loginType;
            this.isAutoLogin = isAutoLogin;
        }

        @Override
        public void onParseAccountSuccess(AccountInfo account) {
            PassportManager.getInstance().saveAutoLoginSession(account);
            UserLoginHelper.getInstance().handleRemoteLoginSuccess(account, isAutoLogin);
            if (!TextUtils.isEmpty(loginType)) {
                UserLoginHelper.getInstance().saveLastLoginType(loginType);
            }
            super.onParseAccountSuccess(account);
        }
    }

    private static final class SingletonHolder {
        private static final LoginManager INSTANCE = new LoginManager();
    }
}
