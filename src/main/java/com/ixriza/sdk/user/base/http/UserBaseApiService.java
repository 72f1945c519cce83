/*
 * Declares the user-center endpoints as a Retrofit interface. Each method posts one prebuilt
 * RequestBody to a path under the host tagged USER_CENTER and returns an Observable of
 * SdkHttpResult. UserBaseApiServiceFactory builds the proxy from IxriZaHttp, using the base URL
 * that SdkHttpUrlManager gives for that same tag. Callers such as SecurityPwdManager create the
 * Observable inside an IAsyncObservableGenerator that they hand to IxriZaHttp.execute. The
 * interface holds no state, so the caller builds the signed body, with the user id, the game
 * server id and any session, before each call.
 */
package com.ixriza.sdk.user.base.http;

import com.ixriza.sdk.core.http.SdkHttpUrlManager;
import com.ixriza.sdk.core.http.SdkUrlInterceptor;
import com.ixriza.sdk.core.http.model.SdkHttpResult;

import io.reactivex.Observable;

import okhttp3.RequestBody;

import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The sign-in server (user center host). Every request carries a signed body made by
 * {@link com.ixriza.sdk.core.http.SdkRequestBodyFactory#createRequestBodyForUC}.
 */
public interface UserBaseApiService {

    /**
     * Every method carries this same host tag, and a new endpoint needs it too. The path has no
     * leading slash, so Retrofit resolves it under the path of the user-center base URL instead of
     * replacing that path.
     */
    @SdkUrlInterceptor.UrlHostTagName(hostTagName = SdkHttpUrlManager.USER_CENTER)
    @POST("passport/bind")
    Observable<SdkHttpResult> bind(@Body RequestBody requestBody);

    @SdkUrlInterceptor.UrlHostTagName(hostTagName = SdkHttpUrlManager.USER_CENTER)
    @POST("passport/checkIdentifyId")
    Observable<SdkHttpResult> checkIdentifyId(@Body RequestBody requestBody);

    @SdkUrlInterceptor.UrlHostTagName(hostTagName = SdkHttpUrlManager.USER_CENTER)
    @POST("account/checkDeletionPwd")
    Observable<SdkHttpResult> checkDeletionPwd(@Body RequestBody requestBody);

    @SdkUrlInterceptor.UrlHostTagName(hostTagName = SdkHttpUrlManager.USER_CENTER)
    @POST("account/getDeletionVerifyType")
    Observable<SdkHttpResult> getDeletionVerifyType(@Body RequestBody requestBody);

    @SdkUrlInterceptor.UrlHostTagName(hostTagName = SdkHttpUrlManager.USER_CENTER)
    @POST("passport/getEmailVc")
    Observable<SdkHttpResult> getEmailVc(@Body RequestBody requestBody);

    @SdkUrlInterceptor.UrlHostTagName(hostTagName = SdkHttpUrlManager.USER_CENTER)
    @POST("passport/getMobileVc")
    Observable<SdkHttpResult> getMobileVc(@Body RequestBody requestBody);

    @SdkUrlInterceptor.UrlHostTagName(hostTagName = SdkHttpUrlManager.USER_CENTER)
    @POST("passport/checkVerifycode")
    Observable<SdkHttpResult> checkVerifycode(@Body RequestBody requestBody);

    @SdkUrlInterceptor.UrlHostTagName(hostTagName = SdkHttpUrlManager.USER_CENTER)
    @POST("passport/login")
    Observable<SdkHttpResult> login(@Body RequestBody requestBody);

    @SdkUrlInterceptor.UrlHostTagName(hostTagName = SdkHttpUrlManager.USER_CENTER)
    @POST("passport/modifyPassword")
    Observable<SdkHttpResult> modifyPassword(@Body RequestBody requestBody);

    @SdkUrlInterceptor.UrlHostTagName(hostTagName = SdkHttpUrlManager.USER_CENTER)
    @POST("passport/resetPassword")
    Observable<SdkHttpResult> resetPassword(@Body RequestBody requestBody);

    @SdkUrlInterceptor.UrlHostTagName(hostTagName = SdkHttpUrlManager.USER_CENTER)
    @POST("passport/register")
    Observable<SdkHttpResult> register(@Body RequestBody requestBody);

    @SdkUrlInterceptor.UrlHostTagName(hostTagName = SdkHttpUrlManager.USER_CENTER)
    @POST("passport/emailBind")
    Observable<SdkHttpResult> emailBind(@Body RequestBody requestBody);

    @SdkUrlInterceptor.UrlHostTagName(hostTagName = SdkHttpUrlManager.USER_CENTER)
    @POST("passport/passportCheck")
    Observable<SdkHttpResult> passportCheck(@Body RequestBody requestBody);

    @SdkUrlInterceptor.UrlHostTagName(hostTagName = SdkHttpUrlManager.USER_CENTER)
    @POST("user/loginWithChannel")
    Observable<SdkHttpResult> loginWithChannel(@Body RequestBody requestBody);

    @SdkUrlInterceptor.UrlHostTagName(hostTagName = SdkHttpUrlManager.USER_CENTER)
    @POST("user/autoLogin")
    Observable<SdkHttpResult> autoLogin(@Body RequestBody requestBody);

    @SdkUrlInterceptor.UrlHostTagName(hostTagName = SdkHttpUrlManager.USER_CENTER)
    @POST("user/visitorLoginOrRegister")
    Observable<SdkHttpResult> visitorLoginOrRegister(@Body RequestBody requestBody);

    @SdkUrlInterceptor.UrlHostTagName(hostTagName = SdkHttpUrlManager.USER_CENTER)
    @POST("user/visitorRegister")
    Observable<SdkHttpResult> visitorRegister(@Body RequestBody requestBody);

    @SdkUrlInterceptor.UrlHostTagName(hostTagName = SdkHttpUrlManager.USER_CENTER)
    @POST("user/verifySessionId")
    Observable<SdkHttpResult> verifySessionId(@Body RequestBody requestBody);

    @SdkUrlInterceptor.UrlHostTagName(hostTagName = SdkHttpUrlManager.USER_CENTER)
    @POST("user/getUserInfo")
    Observable<SdkHttpResult> getUserInfo(@Body RequestBody requestBody);

    @SdkUrlInterceptor.UrlHostTagName(hostTagName = SdkHttpUrlManager.USER_CENTER)
    @POST("user/bindChannel")
    Observable<SdkHttpResult> bindChannel(@Body RequestBody requestBody);

    @SdkUrlInterceptor.UrlHostTagName(hostTagName = SdkHttpUrlManager.USER_CENTER)
    @POST("common/getCountries")
    Observable<SdkHttpResult> getCountries(@Body RequestBody requestBody);

    /**
     * SecurityPwdManager reads this answer as a JSON object. An optional boolean enable sets its
     * switch, and an optional vipLevel string becomes the VIP level matched against the server
     * config list.
     */
    @SdkUrlInterceptor.UrlHostTagName(hostTagName = SdkHttpUrlManager.USER_CENTER)
    @POST("safePwd/getStatus")
    Observable<SdkHttpResult> getSafePwdStatus(@Body RequestBody requestBody);

    /**
     * When this call succeeds, as also after modify and reset, SecurityPwdManager marks the
     * security password as switched on. Any token in the answer is stored as well.
     */
    @SdkUrlInterceptor.UrlHostTagName(hostTagName = SdkHttpUrlManager.USER_CENTER)
    @POST("safePwd/set")
    Observable<SdkHttpResult> setSafePwd(@Body RequestBody requestBody);

    /**
     * The answer's token is stored by SecurityPwdManager and returned by getSecurityPwdToken for
     * the account change it allows. A failed verification leaves the previous token in place.
     */
    @SdkUrlInterceptor.UrlHostTagName(hostTagName = SdkHttpUrlManager.USER_CENTER)
    @POST("safePwd/verify")
    Observable<SdkHttpResult> verifySafePwd(@Body RequestBody requestBody);

    @SdkUrlInterceptor.UrlHostTagName(hostTagName = SdkHttpUrlManager.USER_CENTER)
    @POST("safePwd/modify")
    Observable<SdkHttpResult> modifySafePwd(@Body RequestBody requestBody);

    /**
     * When this call or closeByVc succeeds, SecurityPwdManager marks the switch off and empties
     * the stored token before it reads any new token from the answer.
     */
    @SdkUrlInterceptor.UrlHostTagName(hostTagName = SdkHttpUrlManager.USER_CENTER)
    @POST("safePwd/close")
    Observable<SdkHttpResult> closeSafePwd(@Body RequestBody requestBody);

    @SdkUrlInterceptor.UrlHostTagName(hostTagName = SdkHttpUrlManager.USER_CENTER)
    @POST("safePwd/closeByVc")
    Observable<SdkHttpResult> closeSafePwdByVc(@Body RequestBody requestBody);

    /**
     * The body adds locale, accessToken, account, type and countryCode to the user id and game
     * server id that every security password request carries.
     */
    @SdkUrlInterceptor.UrlHostTagName(hostTagName = SdkHttpUrlManager.USER_CENTER)
    @POST("safePwd/getVc")
    Observable<SdkHttpResult> getSafePassVc(@Body RequestBody requestBody);

    /**
     * Besides the new encrypted password, the body carries an accessToken and the verification
     * code that getVc sent.
     */
    @SdkUrlInterceptor.UrlHostTagName(hostTagName = SdkHttpUrlManager.USER_CENTER)
    @POST("safePwd/reset")
    Observable<SdkHttpResult> resetSafePwd(@Body RequestBody requestBody);
}
