package com.ixriza.sdk.push.base.http;

import com.ixriza.sdk.component.http.IxriZaHttp;
import com.ixriza.sdk.core.http.SdkHttpUrlManager;
import com.ixriza.sdk.core.http.SdkRequestBodyFactory;
import com.ixriza.sdk.core.http.model.SdkHttpResult;

import io.reactivex.Observable;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The push server's API, on the base URL of key "push".
 */
public class PushApiFactory {

    public interface PushApiService {
        @POST("push/registerDevice")
        Observable<SdkHttpResult> registerDevice(@Body RequestBody body);

        @POST("push/messageOpen")
        Observable<SdkHttpResult> messageOpen(@Body RequestBody body);
    }

    public static PushApiService getApi() {
        return IxriZaHttp.getApiService(SdkHttpUrlManager.getBaseUrl(SdkHttpUrlManager.PUSH), PushApiService.class);
    }

    /**
     * The registration fields go in the signed pairs of the body, as the server config request
     * sends its versions.
     */
    public static RequestBody createRegisterBody(String userId, String token, String pushChannel) {
        Map<String, Object> signaturePairs = new HashMap<>();
        signaturePairs.put("userid", userId);
        signaturePairs.put("devicetoken", token);
        signaturePairs.put("pushchannel", pushChannel);
        return SdkRequestBodyFactory.createRequestBody(signaturePairs, null, false);
    }
}
