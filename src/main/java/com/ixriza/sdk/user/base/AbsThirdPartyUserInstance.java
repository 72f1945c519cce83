/*
 * Runs a third-party sign-in and turns its result into an account of the sign-in server. Both
 * login and register sign in with the platform and then log in with the channel code from
 * getName() and the platform's user id; they differ only in which event they report. bind signs in
 * and then binds that platform account to an existing user. When the platform refuses the sign-in,
 * the caller's callback gets onFailed and then onComplete, without onStart.
 */
package com.ixriza.sdk.user.base;

import android.app.Activity;

import com.ixriza.sdk.component.http.IAsyncObservableGenerator;
import com.ixriza.sdk.component.http.IxriZaHttp;
import com.ixriza.sdk.core.http.SdkRequestBodyFactory;
import com.ixriza.sdk.core.http.model.SdkHttpResult;
import com.ixriza.sdk.user.base.http.UserBaseApiServiceFactory;
import com.ixriza.sdk.user.base.model.AccountInfo;
import com.ixriza.sdk.user.base.securitypwd.SecurityPwdManager;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

/**
 * A third-party sign-in (a platform's own SDK, named by {@link #getName()}): its account logs in, registers and is
 * bound as a channel account of the sign-in server.
 */
public abstract class AbsThirdPartyUserInstance extends AbstractUserInstance {

    public interface SignInCallback {
        void onSignedIn(String channelUserId, String channelToken);

        void onSignInFailed(Throwable e);
    }

    /**
     * Signs in with the platform and answers its user id and token.
     */
    protected abstract void signIn(Activity activity, SignInCallback callback);

    public void login(Activity activity, UserApiActionCallback callback) {
        loginWithChannel(activity, callback, false);
    }

    /**
     * The server registers a channel account on its first login.
     */
    public void register(Activity activity, UserApiActionCallback callback) {
        loginWithChannel(activity, callback, true);
    }

    /**
     * isRegister only picks the reported event; both paths send the same channel login, because
     * the server creates the account on its first use.
     */
    private void loginWithChannel(final Activity activity, final UserApiActionCallback callback, final boolean isRegister) {
        signIn(activity, new ThirdPartySignInCallback(callback) {
            @Override
            public void onSignedIn(String channelUserId, String channelToken) {
                // Before this onSuccess runs, LoginManager's subscriber saves the session, marks
                // the login and stores getName() as the last login type.
                LoginManager.getInstance().loginWithChannel(activity, getName(), channelUserId, new ForwardingUserApiActionCallback(callback) {
                    @Override
                    public void onSuccess() {
                        if (isRegister) {
                            reportRegister();
                        } else {
                            reportLogin();
                        }
                        // Reporting comes first and the reload last, so the caller's onSuccess
                        // runs before the game reloads with the new account.
                        super.onSuccess();
                        handleReloadGame();
                    }
                });
            }
        });
    }

    /**
     * Binds the platform account to the account {@code userId}.
     */
    public void bind(final Activity activity, final String userId, final boolean showToast, final UserApiActionCallback callback) {
        signIn(activity, new ThirdPartySignInCallback(callback) {
            @Override
            public void onSignedIn(final String channelUserId, final String channelToken) {
                IxriZaHttp.execute(activity, new IAsyncObservableGenerator<SdkHttpResult>() {
                    @Override
                    public Observable<SdkHttpResult> generateObservable() {
                        // The parameters are built only when the request is generated, so the
                        // security-password state is read at that moment.
                        Map<String, Object> params = new HashMap<>();
                        params.put("userId", userId);
                        params.put("channelCode", getName());
                        params.put("channelUserId", channelUserId);
                        params.put("channelToken", channelToken);
                        SecurityPwdManager securityPwdManager = SecurityPwdManager.getInstance();
                        // safePwdToken is sent only when the user has turned the security password
                        // on; serverId and vipLevel are sent every time.
                        if (securityPwdManager.isUserEnableSecurityPwd()) {
                            params.put("safePwdToken", securityPwdManager.getSecurityPwdToken());
                        }
                        params.put("serverId", securityPwdManager.getGameServerId());
                        params.put("vipLevel", securityPwdManager.getGameVipLevel());
                        return UserBaseApiServiceFactory.getUserBaseApiService().bindChannel(SdkRequestBodyFactory.createRequestBodyForUC(params));
                    }
                }, new CallbackAccountSubscriber(showToast, callback) {
                    @Override
                    public void onParseAccountSuccess(AccountInfo account) {
                        // The bind answers an account, and its session is saved for auto login
                        // before the caller hears of success.
                        PassportManager.getInstance().saveAutoLoginSession(account);
                        super.onParseAccountSuccess(account);
                    }
                });
            }
        });
    }

    /**
     * A sign-in the platform refused ends the operation as failed.
     */
    private abstract static class ThirdPartySignInCallback implements SignInCallback {
        private final UserApiActionCallback callback;

        ThirdPartySignInCallback(UserApiActionCallback callback) {
            this.callback = callback;
        }

        /**
         * onStart is never called on this path, so a caller that shows progress in onStart gets
         * onFailed and onComplete alone.
         */
        @Override
        public void onSignInFailed(Throwable e) {
            // With a null callback, a refused sign-in passes without a word.
            if (callback != null) {
                callback.onFailed();
                callback.onComplete();
            }
        }
    }
}
