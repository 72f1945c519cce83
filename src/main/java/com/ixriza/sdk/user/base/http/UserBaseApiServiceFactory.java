package com.ixriza.sdk.user.base.http;

import com.ixriza.sdk.component.http.IxriZaHttp;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.http.SdkHttpUrlManager;
import com.ixriza.sdk.core.http.SdkRequestBodyFactory;
import com.ixriza.sdk.identifier.IxriZaIdentifier;
import com.ixriza.sdk.user.base.StringFog;

import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;

/**
 * The sign-in server's API on the user-center host, and the bodies of its requests.
 */
public class UserBaseApiServiceFactory {

    public static UserBaseApiService getUserBaseApiService() {
        return IxriZaHttp.getApiService(SdkHttpUrlManager.getBaseUrl(SdkHttpUrlManager.USER_CENTER), UserBaseApiService.class);
    }

    /**
     * A user-center body as {@link SdkRequestBodyFactory#createRequestBodyForUC} makes it, signed with the
     * given session instead of the logged-in account's (the visitor's).
     */
    public static RequestBody createRequestBodyWithSessionId(Map<String, Object> params, String sessionId) {
        Map<String, Object> commonMap = new HashMap<>();
        commonMap.put(StringFog.decrypt(""), IxriZaCore.getSdkVersion());
        commonMap.put(StringFog.decrypt(""), sessionId);
        commonMap.put(StringFog.decrypt(""), IxriZaIdentifier.getInstance(IxriZaCore.getApplicationContext()).getSdId());
        commonMap.put(StringFog.decrypt(""), IxriZaIdentifier.getInstance(IxriZaCore.getApplicationContext()).getDeviceId());
        commonMap.put(StringFog.decrypt(""), IxriZaCore.getAppVersion());
        return SdkRequestBodyFactory.createRequestBody(commonMap, params, true);
    }
}
