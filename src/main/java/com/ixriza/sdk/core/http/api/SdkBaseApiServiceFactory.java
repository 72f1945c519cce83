package com.ixriza.sdk.core.http.api;

import com.ixriza.sdk.component.http.IxriZaHttp;
import com.ixriza.sdk.core.http.SdkHttpUrlManager;

/**
 * The common API service on the sdkCommon host.
 */
public class SdkBaseApiServiceFactory {

    public static SdkBaseApiService getSdkBaseApiService() {
        return IxriZaHttp.getApiService(SdkHttpUrlManager.getBaseUrl(SdkHttpUrlManager.SDK_COMMON), SdkBaseApiService.class);
    }
}
