/*
 * Sends the user module's account-service requests and keeps auto-login sessions and a cached user
 * list in one shared-preferences store. The requests cover binding, identity and deletion checks,
 * verification codes, login, password change and reset, registration, email verification and a
 * multi-account check. Most request methods give IxriZaHttp.execute two objects: a generator that
 * builds the request body inside generateObservable, and a subscriber whose start, complete,
 * success and failure hooks forward to an optional caller callback. Requests that return an
 * account use UserAccountSubscriber, whose onParseAccountSuccess is where sessions are written
 * through saveAutoLoginSession and the login cache is updated. The single instance is reached
 * through getInstance and a holder class.
 */
package com.ixriza.sdk.user.base;

import android.app.Activity;
import android.text.TextUtils;

import com.ixriza.sdk.component.http.IAsyncObservableGenerator;
import com.ixriza.sdk.component.http.IxriZaHttp;
import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.component.util.SharedPrefUtil;
import com.ixriza.sdk.component.util.ToastUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.http.SdkRequestBodyFactory;
import com.ixriza.sdk.core.http.model.SdkHttpResult;
import com.ixriza.sdk.core.http.observer.SdkHttpResultObserver;
import com.ixriza.sdk.user.base.http.UserAccountSubscriber;
import com.ixriza.sdk.user.base.http.UserBaseApiServiceFactory;
import com.ixriza.sdk.user.base.http.UserHttpResultSubscriber;
import com.ixriza.sdk.user.base.model.AccountInfo;
import com.ixriza.sdk.user.base.model.PassportAccountCheckResult;
import com.ixriza.sdk.user.base.securitypwd.SecurityPwdManager;
import com.ixriza.sdk.user.base.util.PwdUtil;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

/**
 * Singleton. Its request methods are fire-and-forget: results reach callers only through the
 * callback or subscriber they pass in, and none of them return a value.
 */
public class PassportManager extends AbstractUserInstance {

    /**
     * Constant store name, exposed publicly; the store field below is opened with its own key
     * expression rather than this constant.
     */
    public static final String SP_NAME = StringFog.decrypt("");
    /**
     * Key under which saveUserList and getCacheListInfo keep the user list. It shares the store
     * with session entries, which are keyed by user name or user id.
     */
    public static final String SP_KEY_USER_LIST = StringFog.decrypt("");
    /**
     * Created once with the application context when the singleton is built, so every session and
     * user-list read or write in this class goes through this one store.
     */
    public SharedPrefUtil sharedPrefUtil = new SharedPrefUtil(IxriZaCore.getApplicationContext(),
            StringFog.decrypt(""));

    /**
     * Returns the holder's instance. The JVM initializes the holder class on first access, which
     * makes creation lazy and thread-safe without locking.
     */
    public static PassportManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Private so that the holder is the only place an instance is made.
     */
    private PassportManager() {
    }

    @Override
    public String getName() {
        return null;
    }


    /**
     * 绑定账号
     *
     * @param activity                activity
     * @param identifyType            identifyType
     * @param requestMap              请求参数
     * @param userApiActionCallback   回调
     */
    public void bind(final Activity activity,
                     final String identifyType,
                     final Map<String, Object> requestMap,
                     final UserApiActionCallback userApiActionCallback) {
        // Sends the caller's request map unchanged. The map is read again in onFailed for event
        // reporting, so the caller should not reuse or clear it while the request is running.
        IxriZaHttp.execute(activity,
                new IAsyncObservableGenerator<SdkHttpResult>() {
                    @Override
                    public Observable<SdkHttpResult> generateObservable() {
                        return UserBaseApiServiceFactory.getUserBaseApiService().bind(SdkRequestBodyFactory.createRequestBodyForUC(requestMap));
                    }
                },
                new UserAccountSubscriber() {
                    @Override
                    public void doOnComplete() {
                        // The base subscriber's handling runs before the caller is told, in this
                        // hook and in every override below that follows the same pattern.
                        super.doOnComplete();
                        if (userApiActionCallback != null) {
                            userApiActionCallback.onComplete();
                        }
                    }

                    @Override
                    public void doOnStart() {
                        super.doOnStart();
                        if (userApiActionCallback != null) {
                            userApiActionCallback.onStart();
                        }
                    }

                    @Override
                    public void onFailed(Throwable e) {
                        super.onFailed(e);
                        if (userApiActionCallback != null) {
                            userApiActionCallback.onFailed();
                        }

                        // Failure reporting happens only for one fixed identify type. It passes
                        // five values cast to String from the request map: a missing key gives
                        // null, and a non-String value would throw ClassCastException here.
                        if (TextUtils.equals(StringFog.decrypt(""), identifyType)) {
                            UserEventReportManager.getInstance().reportMobileBindFail(
                                    (String) requestMap.get(StringFog.decrypt("")),
                                    (String) requestMap.get(StringFog.decrypt("")),
                                    (String) requestMap.get(StringFog.decrypt("")),
                                    (String) requestMap.get(StringFog.decrypt("")),
                                    (String) requestMap.get(StringFog.decrypt("")),
                                    e);
                        }
                    }

                    @Override
                    public void onParseAccountSuccess(AccountInfo accountInfo) {
                        // The session is saved and the login cache updated before onSuccess fires,
                        // so a caller that reads the stored session in its callback already sees
                        // the new one.
                        saveAutoLoginSession(accountInfo);
                        UserLoginCacheManager.updateUserOrAdd(accountInfo);

                        if (userApiActionCallback != null) {
                            userApiActionCallback.onSuccess();
                        }

                        // Two fixed identify types map to onUserBound codes 0 and 1. Any other
                        // type still saves the session and reports success, but sends no bound
                        // notification.
                        if (TextUtils.equals(StringFog.decrypt(""), identifyType)) {
                            UserCallbackManager.getInstance().onUserBound(0);
                        } else if (TextUtils.equals(StringFog.decrypt(""), identifyType)) {
                            UserCallbackManager.getInstance().onUserBound(1);
                        }

                    }
                }
        );
    }

    /**
     * 检查绑定ID是否被使用
     *
     * @param requestMap               请求参数
     * @param checkIdentifyIdCallback  回调
     */
    public void checkIdentifyId(final Activity activity,
                                final Map<String, Object> requestMap,
                                final CheckIdentifyIdCallback checkIdentifyIdCallback) {
        // Asks the server about an identity without logging in. The result carries only flags, and
        // nothing is saved locally.
        IxriZaHttp.execute(activity,
                new IAsyncObservableGenerator<SdkHttpResult>() {
                    @Override
                    public Observable<SdkHttpResult> generateObservable() {
                        return UserBaseApiServiceFactory.getUserBaseApiService().checkIdentifyId(SdkRequestBodyFactory.createRequestBodyForUC(requestMap));
                    }
                },
                new UserAccountSubscriber() {
                    // Parses the response itself instead of using the base parsing. A null parse
                    // result becomes a thrown Exception, so onParseAccountSuccess is never called
                    // with null.
                    @Override
                    public void onSuccess(String s) throws Exception {
                        AccountInfo accountInfo = AccountInfo.parseAccountInfo(s);
                        if (accountInfo == null) {
                            throw new Exception(StringFog.decrypt(""));
                        } else {
                            onParseAccountSuccess(accountInfo);
                        }
                    }

                    @Override
                    public void doOnComplete() {
                        super.doOnComplete();
                        if (checkIdentifyIdCallback != null) {
                            checkIdentifyIdCallback.onComplete();
                        }
                    }

                    @Override
                    public void doOnStart() {
                        super.doOnStart();
                        if (checkIdentifyIdCallback != null) {
                            checkIdentifyIdCallback.onStart();
                        }
                    }

                    @Override
                    public void onFailed(Throwable e) {
                        super.onFailed(e);
                        if (checkIdentifyIdCallback != null) {
                            checkIdentifyIdCallback.onFailed();
                        }
                    }

                    @Override
                    public void onParseAccountSuccess(AccountInfo accountInfo) {
                        if (checkIdentifyIdCallback != null) {
                            // Hands the caller four flags from the parsed account, in this order:
                            // passport created, project existed, valid flag and bind flag.
                            checkIdentifyIdCallback.onSuccess(accountInfo.isPassportcreated(), accountInfo.isProjectExisted(), accountInfo.isValidflag(), accountInfo.isBindflag());
                        }
                    }
                }
        );
    }

    /**
     * 检查注销用户安全密码
     */
    public void checkUserDeletion(final Activity activity, final Map<String, Object> params, final UserHttpResultSubscriber subscriber) {

        // Has no adapter of its own. The caller's subscriber receives the raw result and handles
        // start, success and failure itself.
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                // Before sending, a non-empty password is encrypted with PwdUtil and written into
                // the caller's own params map. A null or empty password leaves the map untouched
                // and is sent as it is.
                String pwd = (String) params.get(StringFog.decrypt(""));
                if (!TextUtils.isEmpty(pwd)) {
                    String encryptPwd = PwdUtil.encryptSDKPwd(pwd);
                    params.put(StringFog.decrypt(""), encryptPwd);
                }

                return UserBaseApiServiceFactory.getUserBaseApiService()
                        .checkDeletionPwd(SdkRequestBodyFactory.createRequestBodyForUC(params));
            }
        }, subscriber);
    }

    /**
     * Pass-through request: the caller's params go out unchanged, and the caller's subscriber
     * handles the whole result.
     */
    public void getUserVerifyType(final Activity activity, final Map<String, Object> params, final UserHttpResultSubscriber subscriber) {

        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                return UserBaseApiServiceFactory.getUserBaseApiService()
                        .getDeletionVerifyType(SdkRequestBodyFactory.createRequestBodyForUC(params));
            }
        }, subscriber);
    }

    /**
     * 发送邮箱验证码
     *
     * @param activity              activity
     * @param email                 email
     * @param optype                操作类型
     * @param userApiActionCallback 回调
     */
    public void sendVerifyCodeToEmailV5(final Activity activity,
                                        final String email,
                                        final String optype,
                                        final UserApiActionCallback userApiActionCallback) {
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                // A new map is built on each call, so nothing the caller holds is changed. The
                // current game player name from IxriZaCore is added next to the email and
                // operation type.
                Map<String, Object> requestMap = new HashMap<>();
                requestMap.put(StringFog.decrypt(""), email);
                requestMap.put(StringFog.decrypt(""), optype);
                requestMap.put(StringFog.decrypt(""), IxriZaCore.getGamePlayerName());
                return UserBaseApiServiceFactory.getUserBaseApiService().getEmailVc(SdkRequestBodyFactory.createRequestBodyForUC(requestMap));
            }
        }, new UserHttpResultSubscriber() {
            @Override
            public void doOnComplete() {
                super.doOnComplete();
                if (userApiActionCallback != null) {
                    userApiActionCallback.onComplete();
                }
            }

            @Override
            public void doOnStart() {
                super.doOnStart();
                if (userApiActionCallback != null) {
                    userApiActionCallback.onStart();
                }
            }

            @Override
            public void onSuccess(String s) {
                if (userApiActionCallback != null) {
                    userApiActionCallback.onSuccess();
                }
            }

            @Override
            public boolean handleServerError(String errorCode, String errorMessage) {
                if (userApiActionCallback != null) {
                    return userApiActionCallback.onServerError(errorCode, errorMessage);
                }
                return false;
            }

            @Override
            public void handleShowServerErrorToast(String errorCode, String errorMessage) {
                // 特定操作类型下的特定错误码不弹出错误toast
                if (!(TextUtils.equals(optype, StringFog.decrypt("")) && TextUtils.equals(StringFog.decrypt(""), errorCode))) {
                    super.handleShowServerErrorToast(errorCode, errorMessage);
                }
            }

            @Override
            public void onFailed(Throwable e) {
                super.onFailed(e);
                if (userApiActionCallback != null) {
                    userApiActionCallback.onFailed();
                }
            }
        });
    }

    /**
     * 发送手机验证码
     *
     * @param activity       activity
     * @param optype         optype
     * @param requestMap     请求参数
     * @param callback       callback
     */
    public void sendVerifyCodeToMobileV5(final Activity activity,
                                         final String optype,
                                         final Map<String, Object> requestMap,
                                         final VerifyCodeApiActionCallback callback) {
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                // The caller builds the whole request map. The operation type is used only to
                // decide whether the error toast is suppressed.
                return UserBaseApiServiceFactory.getUserBaseApiService().getMobileVc(SdkRequestBodyFactory.createRequestBodyForUC(requestMap));
            }
        }, new UserHttpResultSubscriber() {
            @Override
            public void doOnComplete() {
                super.doOnComplete();
                if (callback != null) {
                    callback.onComplete();
                }
            }

            @Override
            public void doOnStart() {
                super.doOnStart();
                if (callback != null) {
                    callback.onStart();
                }
            }

            @Override
            public void onSuccess(String s) {
                if (callback != null) {
                    callback.onSuccess();
                }
            }

            @Override
            public boolean handleServerError(String errorCode, String errorMessage) {
                // The server message and code are wrapped into an Exception and passed with the
                // raw code. True is returned whether or not a callback exists.
                if (callback != null) {
                    Exception exception = new Exception(errorMessage + StringFog.decrypt("") + errorCode + StringFog.decrypt(""));
                    callback.onFailed(errorCode, exception);
                }
                return true;
            }

            @Override
            public void handleShowServerErrorToast(String errorCode, String errorMessage) {
                // 特定操作类型下的特定错误码不弹出错误toast
                if (!(TextUtils.equals(optype, StringFog.decrypt("")) && TextUtils.equals(StringFog.decrypt(""), errorCode))) {
                    super.handleShowServerErrorToast(errorCode, errorMessage);
                }
            }

            @Override
            public void onFailed(Throwable e) {
                super.onFailed(e);
                if (callback != null) {
                    // Non-server failures report an empty code. Server errors pass the server's
                    // code, so a caller can tell the two cases apart by the code.
                    callback.onFailed("", e);
                }
            }
        });
    }

    /**
     * 验证验证码
     *
     * @param activity
     * @param requestMap     请求参数
     * @param userApiActionCallback
     */
    public void checkVerifyCode(final Activity activity,
                                final Map<String, Object> requestMap,
                                final UserApiActionCallback userApiActionCallback) {
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                // The caller supplies the code and its context in requestMap. No account is parsed
                // and nothing is stored.
                return UserBaseApiServiceFactory.getUserBaseApiService().checkVerifycode(SdkRequestBodyFactory.createRequestBodyForUC(requestMap));
            }
        }, new UserHttpResultSubscriber() {
            @Override
            public void onSuccess(String s) {
                if (userApiActionCallback != null) {
                    userApiActionCallback.onSuccess();
                }
            }

            @Override
            public void doOnComplete() {
                super.doOnComplete();
                if (userApiActionCallback != null) {
                    userApiActionCallback.onComplete();
                }
            }

            @Override
            public void doOnStart() {
                super.doOnStart();
                if (userApiActionCallback != null) {
                    userApiActionCallback.onStart();
                }
            }

            @Override
            public void onFailed(Throwable e) {
                super.onFailed(e);
                if (userApiActionCallback != null) {
                    userApiActionCallback.onFailed();
                }
            }
        });
    }

    /**
     * 登录
     *
     * @param activity                activity
     * @param type                    loginType
     * @param pvPageName              bi 页面名称
     * @param requestMap              请求参数
     * @param userApiActionCallback   回调
     */
    public void login(final Activity activity,
                      final String type,
                      final String pvPageName,
                      final Map<String, Object> requestMap,
                      final UserApiActionCallback userApiActionCallback) {
        // One fixed login type selects one page-view operation value, and any other type selects
        // the second. The chosen value is captured here so that the success and failure reports
        // both use it.
        final String pvOptType = TextUtils.equals(StringFog.decrypt(""), type) ? StringFog.decrypt("") : StringFog.decrypt("");

        IxriZaHttp.execute(activity,
                new IAsyncObservableGenerator<SdkHttpResult>() {
                    @Override
                    public Observable<SdkHttpResult> generateObservable() {
                        return UserBaseApiServiceFactory.getUserBaseApiService().login(SdkRequestBodyFactory.createRequestBodyForUC(requestMap));
                    }
                }, new UserAccountSubscriber() {
                    @Override
                    public void onParseAccountSuccess(AccountInfo accountInfo) {
                        // Order on success: login report, session save, cache update, toast,
                        // caller onSuccess, then UserLoginHelper's remote-login handling and game
                        // reload, and last the page-view success report. The caller is told before
                        // UserLoginHelper runs.
                        reportLogin();

                        saveAutoLoginSession(accountInfo);
                        UserLoginCacheManager.updateUserOrAdd(accountInfo);

                        ToastUtil.showToastShort(activity, R.string.sdk_logged_in_message);
                        if (userApiActionCallback != null) {
                            userApiActionCallback.onSuccess();
                        }

                        UserLoginHelper.getInstance().handleRemoteLoginSuccess(accountInfo, false);
                        handleReloadGame();

                        UserEventReportManager.getInstance().reportPVResult(pvOptType, pvPageName, StringFog.decrypt(""), null);
                    }

                    @Override
                    public void doOnComplete() {
                        super.doOnComplete();
                        if (userApiActionCallback != null) {
                            userApiActionCallback.onComplete();
                        }
                    }

                    @Override
                    public void doOnStart() {
                        super.doOnStart();
                        if (userApiActionCallback != null) {
                            userApiActionCallback.onStart();
                        }
                    }

                    @Override
                    public void onFailed(Throwable e) {
                        super.onFailed(e);
                        if (userApiActionCallback != null) {
                            userApiActionCallback.onFailed();
                        }

                        // Both values are read from the request map after the request has failed,
                        // so they are the values that were sent.
                        String loginName = (String) requestMap.get(StringFog.decrypt(""));
                        String userPwd = (String) requestMap.get(StringFog.decrypt(""));

                        if (activity != null && loginName != null && userPwd != null) {
                            // The default password from resources is encrypted before the
                            // comparison. It can only match if the map already holds the password
                            // in PwdUtil.encryptSDKPwd form.
                            String userDefaultPwd = activity.getResources().getString(R.string.uc_default_password);
                            userDefaultPwd = PwdUtil.encryptSDKPwd(userDefaultPwd);

                            if (TextUtils.equals(userPwd, userDefaultPwd)) {
                                UserEventReportManager.getInstance().reportLoginFailedWithDefaultPWD(loginName);
                            }
                        }

                        // Mobile-login failures are reported with two map values, two empty fields
                        // and one fixed field.
                        if (TextUtils.equals(StringFog.decrypt(""), type)) {
                            UserEventReportManager.getInstance().reportMobileLoginFail(
                                    (String) requestMap.get(StringFog.decrypt("")),
                                    (String) requestMap.get(StringFog.decrypt("")),
                                    "",
                                    "",
                                    StringFog.decrypt(""),
                                    e);
                        }

                        // A server business error is summarized as message, separator and return
                        // code. Any other throwable is summarized as its full stack trace, and
                        // that summary goes into the page-view failure report.
                        String errInfo = null;
                        if (e instanceof SdkHttpResultObserver.ServerError) {//服务器业务错误

                            String errorMessage = e.getMessage();
                            int errorCode = ((SdkHttpResultObserver.ServerError) e).getRtnCode();
                            errInfo = errorMessage + StringFog.decrypt("") + errorCode;
                        } else {
                            errInfo = LogUtil.getStackTraceString(e);
                        }

                        UserEventReportManager.getInstance().reportPVResult(pvOptType, pvPageName, StringFog.decrypt(""), errInfo);
                    }
                }
        );
    }

    /**
     * 修改密码
     */
    public void modifyPassword(final Activity activity,
                               final String oldPwd,
                               final String newPwd,
                               final UserApiActionCallback callback) {
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                // The caller passes plaintext passwords. Both are encrypted here, next to the user
                // id of the account that is logged in when the request body is built.
                Map<String, Object> map = new HashMap<>();
                map.put(StringFog.decrypt(""), AccountManager.getInstance().getUserId());
                map.put(StringFog.decrypt(""), PwdUtil.encryptSDKPwd(oldPwd));
                map.put(StringFog.decrypt(""), PwdUtil.encryptSDKPwd(newPwd));
                return UserBaseApiServiceFactory.getUserBaseApiService().modifyPassword(SdkRequestBodyFactory.createRequestBodyForUC(map));
            }
        }, new UserAccountSubscriber() {
            @Override
            public void onParseAccountSuccess(AccountInfo accountInfo) {
                // The session is refreshed only if one is already stored, looked up first by
                // account name and then by user id. If neither key has an entry, nothing is saved.
                // If both have one, saveAutoLoginSession runs twice with the same data.
                String oldUserName = accountInfo.getName();
                String oldSessionInfo = PassportManager.getInstance().getAutoLoginSession(oldUserName);
                if (!TextUtils.isEmpty(oldSessionInfo)) {
                    saveAutoLoginSession(accountInfo);
                }

                oldUserName = accountInfo.getUserId();
                oldSessionInfo = PassportManager.getInstance().getAutoLoginSession(oldUserName);
                if (!TextUtils.isEmpty(oldSessionInfo)) {
                    saveAutoLoginSession(accountInfo);
                }

                ToastUtil.showToastShort(activity, R.string.sdk_password_changed_successfully_message);

                if (callback != null) {
                    callback.onSuccess();
                }
                // After the caller's onSuccess, any registered user listener gets
                // onUserInfoChanged with code 1 and the user info AccountManager currently holds.
                OnUserCallbackListener userCallbackListener = UserCallbackManager.getInstance().getOnUserCallbackListener();
                if (userCallbackListener != null) {
                    userCallbackListener.onUserInfoChanged(1, AccountManager.getInstance().getIxriZaUserInfo());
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
            public void doOnStart() {
                super.doOnStart();
                if (callback != null) {
                    callback.onStart();
                }
            }
        });
    }


    /**
     * 重置密码
     *
     * @param activity              activity
     * @param params                params
     * @param userApiActionCallback userApiActionCallback
     */
    public void resetPassword(final Activity activity,
                              final Map<String, Object> params,
                              final UserApiActionCallback userApiActionCallback) {
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                return UserBaseApiServiceFactory.getUserBaseApiService().resetPassword(SdkRequestBodyFactory.createRequestBodyForUC(params));
            }
        }, new UserHttpResultSubscriber() {
            @Override
            public void onSuccess(String result) {
                // The result is parsed by hand because a successful reset may return no account. A
                // null parse result means success without a new session.
                AccountInfo accountInfo = AccountInfo.parseAccountInfo(result);
                AccountInfo oldAccountInfo = AccountManager.getInstance().getLoginedAccount();

                if (accountInfo != null) {//成功
                    // The logged-in account takes the new session only if it shares a non-empty
                    // email or mobile with the returned account and the returned session id is
                    // non-empty. For example, if the account logged in with mobile X and the reset
                    // returns mobile X with session S, the current account is updated to session
                    // S.
                    if (oldAccountInfo != null &&
                            ((!TextUtils.isEmpty(oldAccountInfo.getEmail())
                                    && TextUtils.equals(oldAccountInfo.getEmail(), accountInfo.getEmail()))
                                    || (!TextUtils.isEmpty(oldAccountInfo.getMobile())
                                    && TextUtils.equals(oldAccountInfo.getMobile(), accountInfo.getMobile())))
                            && !TextUtils.isEmpty(accountInfo.getSessionId())) {
                        //修改当前账号
                        oldAccountInfo.setSessionId(accountInfo.getSessionId());
                        AccountManager.getInstance().updateAccount(oldAccountInfo);
                    }
                    // The returned account's session is stored whether or not it matched the
                    // logged-in account.
                    PassportManager.getInstance().saveAutoLoginSession(accountInfo);
                } else {
                    //重置密码成功，移除本地缓存的登陆凭证
                    PassportManager.getInstance().removeAutoLoginSession((String) params.get(StringFog.decrypt("")));
                    // With no account returned, stored sessions are removed under two keys taken
                    // from params. A null or empty value is ignored by removeAutoLoginSession.
                    PassportManager.getInstance().removeAutoLoginSession((String) params.get(StringFog.decrypt("")));
                }

                // The toast and the caller's onSuccess run on both branches above.
                ToastUtil.showToastShort(activity, R.string.sdk_password_reset_successfully_message);

                if (userApiActionCallback != null) {
                    userApiActionCallback.onSuccess();
                }
            }

            @Override
            public void doOnComplete() {
                super.doOnComplete();
                if (userApiActionCallback != null) {
                    userApiActionCallback.onComplete();
                }
            }

            @Override
            public void doOnStart() {
                super.doOnStart();
                if (userApiActionCallback != null) {
                    userApiActionCallback.onStart();
                }
            }
        });
    }

    /**
     * 注册（账号注册）
     *
     * @param activity              activity
     * @param methodType            methodType
     * @param pvPageName            bi 页面名称
     * @param requestMap            请求参数
     * @param userApiActionCallback userApiActionCallback
     */
    public void register(final Activity activity,
                         final String methodType,
                         final String pvPageName,
                         final Map<String, Object> requestMap,
                         final UserApiActionCallback userApiActionCallback) {
        // One fixed method type selects one page-view operation value, and any other type selects
        // the second.
        final String pvOptType = TextUtils.equals(StringFog.decrypt(""), methodType) ? StringFog.decrypt("") : StringFog.decrypt("");
        // The email verify code and the login name are read before the request is sent, so the
        // success and failure handlers use the values the request went out with.
        final String emailVerifyCode = (String) requestMap.get(StringFog.decrypt(""));
        final String loginName = (String) requestMap.get(StringFog.decrypt(""));

        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                return UserBaseApiServiceFactory.getUserBaseApiService().register(SdkRequestBodyFactory.createRequestBodyForUC(requestMap));
            }
        }, new UserAccountSubscriber() {
            @Override
            public void onParseAccountSuccess(AccountInfo accountInfo) {
                // Same order as login: register report, session save, cache update, toast, caller
                // onSuccess, remote-login handling, game reload, and then the page-view success
                // report.
                reportRegister();

                saveAutoLoginSession(accountInfo);
                UserLoginCacheManager.updateUserOrAdd(accountInfo);

                ToastUtil.showToastShort(activity, R.string.sdk_registration_completed_message);

                if (userApiActionCallback != null) {
                    userApiActionCallback.onSuccess();
                }

                UserLoginHelper.getInstance().handleRemoteLoginSuccess(accountInfo, false);
                handleReloadGame();

                UserEventReportManager.getInstance().reportPVResult(pvOptType, pvPageName, StringFog.decrypt(""), null);

                // An email-verify success is reported only when the method type matches and a
                // verify code was supplied. The login name is passed for two fields.
                if (TextUtils.equals(StringFog.decrypt(""), methodType) && !TextUtils.isEmpty(emailVerifyCode)) {
                    UserEventReportManager.getInstance().reportEmailVerify(StringFog.decrypt(""), loginName, loginName, StringFog.decrypt(""), StringFog.decrypt(""), null);
                }
            }

            @Override
            public void doOnComplete() {
                super.doOnComplete();
                if (userApiActionCallback != null) {
                    userApiActionCallback.onComplete();
                }
            }

            @Override
            public void doOnStart() {
                super.doOnStart();
                if (userApiActionCallback != null) {
                    userApiActionCallback.onStart();
                }
            }

            @Override
            public void onFailed(Throwable e) {
                super.onFailed(e);
                if (userApiActionCallback != null) {
                    userApiActionCallback.onFailed();
                }

                // The failure summary is built the same way as in login: message, separator and
                // code for a server business error, or a stack trace for anything else.
                String errInfo = null;
                if (e instanceof SdkHttpResultObserver.ServerError) {//服务器业务错误

                    String errorMessage = e.getMessage();
                    int errorCode = ((SdkHttpResultObserver.ServerError) e).getRtnCode();
                    errInfo = errorMessage + StringFog.decrypt("") + errorCode;
                } else {
                    errInfo = LogUtil.getStackTraceString(e);
                }

                UserEventReportManager.getInstance().reportPVResult(pvOptType, pvPageName, StringFog.decrypt(""), errInfo);

                // Failure reporting depends on the method type. One type sends a
                // mobile-registration failure with five map values, another sends an email-verify
                // failure with the summary, and any other type sends only the page-view report.
                if (TextUtils.equals(StringFog.decrypt(""), methodType)) {
                    UserEventReportManager.getInstance().reportMobileRegFail(
                            (String) requestMap.get(StringFog.decrypt("")),
                            (String) requestMap.get(StringFog.decrypt("")),
                            (String) requestMap.get(StringFog.decrypt("")),
                            (String) requestMap.get(StringFog.decrypt("")),
                            (String) requestMap.get(StringFog.decrypt("")),
                            e);
                } else if (TextUtils.equals(StringFog.decrypt(""), methodType)) {
                    UserEventReportManager.getInstance().reportEmailVerify(StringFog.decrypt(""), loginName, loginName, StringFog.decrypt(""), StringFog.decrypt(""), errInfo);
                }
            }
        });
    }


    /**
     * 获取自动登陆信息
     *
     * @param key 用户名
     */
    public String getAutoLoginSession(String key) {
        // An empty or null key returns null without reading the store. A stored value has the form
        // user id, separator, session id, as written by saveAutoLoginSession.
        if (TextUtils.isEmpty(key)) {
            return null;
        }
        return sharedPrefUtil.getString(key);
    }

    /**
     * 保存自动登陆session信息
     *
     * @param accountInfo 保存角色信息
     */
    public void saveAutoLoginSession(AccountInfo accountInfo) {
        // A null account is ignored and the store is left unchanged.
        if (accountInfo == null) {
            return;
        }

        // The same value, user id plus separator plus session id, can be written under two keys:
        // the account name and the user id. For example, name a, id 42 and session s store the
        // value 42, separator, s under key a. If an encrypted mobile is present, the same value is
        // also stored under key 42.
        String key = accountInfo.getName();
        String userId = accountInfo.getUserId();
        String sessionInfoToSave = accountInfo.getSessionId();
        String mobileText = accountInfo.getEncryptMobile();

        if (!TextUtils.isEmpty(key)) {
            // String concatenation writes a null user id or null session id as the text null.
            sharedPrefUtil.putString(key, userId + StringFog.decrypt("") + sessionInfoToSave);
        }
        if (!TextUtils.isEmpty(mobileText)) {
            // The entry keyed by user id is written only when the account has an encrypted mobile,
            // not based on whether the user id is empty.
            sharedPrefUtil.putString(userId, userId + StringFog.decrypt("") + sessionInfoToSave);
        }
    }

    /**
     * 移除自动登陆信息
     *
     * @param name 用户名
     */
    public void removeAutoLoginSession(String name) {
        // An empty or null name is ignored. Otherwise only the entry under that exact key is
        // removed.
        if (TextUtils.isEmpty(name)) {
            return;
        }
        sharedPrefUtil.remove(name);
    }

    /**
     * Removes only the entry keyed by this user id. An entry stored under the account name stays
     * in place.
     */
    @Override
    public void onRemoteVerifySessionIdFailed(String userId) {
        removeAutoLoginSession(userId);
    }

    /**
     * 保存用户列表
     *
     * @param json 用户列表数据
     */
    public void saveUserList(String json) {
        // The JSON is stored as given, with no parsing or validation, and replaces any earlier
        // list.
        sharedPrefUtil.putString(SP_KEY_USER_LIST, json);
    }

    /**
     * 获取缓存的用户列表信息
     *
     * @return 缓存的列表数据
     */
    public String getCacheListInfo() {
        // Returns the stored JSON as given to saveUserList, without parsing it.
        return sharedPrefUtil.getString(SP_KEY_USER_LIST);
    }

    /**
     * 验证Email
     */
    public void verifyEmail(final Activity activity, final String email, final UserApiActionCallback userApiActionCallback) {
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                // A new map is built each time with the logged-in user id, the email, the game
                // language, the server id, the VIP level and the player name, all read when the
                // body is built.
                Map<String, Object> map = new HashMap<>();
                map.put(StringFog.decrypt(""), AccountManager.getInstance().getUserId());
                map.put(StringFog.decrypt(""), email);
                map.put(StringFog.decrypt(""), IxriZaCore.getGameLanguageStr());
                // The security password token is added only when the user has the security
                // password turned on. Otherwise the key is left out of the map.
                if (SecurityPwdManager.getInstance().isUserEnableSecurityPwd()) {//开启了安全密码，需要安全密码token
                    map.put(StringFog.decrypt(""), SecurityPwdManager.getInstance().getSecurityPwdToken());
                }
                map.put(StringFog.decrypt(""), SecurityPwdManager.getInstance().getGameServerId());
                map.put(StringFog.decrypt(""), SecurityPwdManager.getInstance().getGameVipLevel());
                map.put(StringFog.decrypt(""), IxriZaCore.getGamePlayerName());
                return UserBaseApiServiceFactory.getUserBaseApiService().emailBind(SdkRequestBodyFactory.createRequestBodyForUC(map));
            }
        }, new UserHttpResultSubscriber() {
            @Override
            public void doOnComplete() {
                super.doOnComplete();
                if (userApiActionCallback != null) {
                    userApiActionCallback.onComplete();
                }
            }

            @Override
            public void doOnStart() {
                super.doOnStart();
                if (userApiActionCallback != null) {
                    userApiActionCallback.onStart();
                }
            }

            @Override
            public boolean handleServerError(String errorCode, String errorMessage) {
                // One fixed error code makes LoginManager re-verify the current session. With no
                // logged-in account, empty strings are passed for name, user id and session. The
                // caller's callback is still consulted afterwards.
                if (StringFog.decrypt("").equals(errorCode)) {
                    AccountInfo accountInfo = AccountManager.getInstance().getLoginedAccount();
                    LoginManager.getInstance().verifySessionIdNew(
                            activity,
                            "",
                            accountInfo == null ? "" : accountInfo.getName(),
                            accountInfo == null ? "" : accountInfo.getUserId(),
                            accountInfo == null ? "" : accountInfo.getSessionId(),
                            false,
                            false,
                            null,
                            null);
                }
                if (userApiActionCallback != null) {
                    return userApiActionCallback.onServerError(errorCode, errorMessage);
                }
                // Returns false when there is no callback, the same as the email code request.
                return false;
            }

            @Override
            public void onSuccess(String s) {
                // The response body is logged. The caller is told only that the request succeeded;
                // no data is passed on.
                LogUtil.e(StringFog.decrypt("") + s);
                if (userApiActionCallback != null) {
                    LogUtil.e(StringFog.decrypt("") + s);
                    userApiActionCallback.onSuccess();
                }

            }
        });
    }

    /**
     * 邮箱账号检查--是否有多个游戏账号
     */
    public void passportAccountCheck(final Activity activity, final Map<String, Object> params, final PassportAccountCheckCallback checkCallback) {
        IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                return UserBaseApiServiceFactory.getUserBaseApiService().passportCheck(SdkRequestBodyFactory.createRequestBodyForUC(params));
            }
        }, new UserHttpResultSubscriber() {

            @Override
            public void doOnComplete() {
                super.doOnComplete();
                if (null != checkCallback) {
                    checkCallback.onComplete();
                }
            }

            @Override
            public void doOnStart() {
                super.doOnStart();
                if (null != checkCallback) {
                    checkCallback.onStart();
                }
            }

            @Override
            public void onFailed(Throwable e) {
                super.onFailed(e);
                if (null != checkCallback) {
                    checkCallback.onFailed(e);
                }
            }

            @Override
            public void onSuccess(String s) throws Exception {
                // A parse failure is logged and reported through the caller's onFailed, even
                // though the request itself succeeded. With no callback, the error is only logged.
                try {
                    PassportAccountCheckResult result = PassportAccountCheckResult.parse(s);
                    if (null != checkCallback) {
                        checkCallback.onSuccess(result);
                    }
                } catch (Exception e) {
                    IxriZaLogger.logError(e);
                    if (null != checkCallback) {
                        checkCallback.onFailed(e);
                    }
                }
            }
        });
    }

    /**
     * Loaded by the JVM only when getInstance first reads INSTANCE. That load is what creates the
     * single PassportManager.
     */
    public static final class SingletonHolder {
        public static final PassportManager INSTANCE = new PassportManager();
    }
}
