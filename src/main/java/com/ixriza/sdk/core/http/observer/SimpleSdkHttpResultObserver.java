package com.ixriza.sdk.core.http.observer;

import com.ixriza.sdk.component.util.LogUtil;

/**
 * Observer of a request whose answer the caller does not use: a success is only logged.
 */
public class SimpleSdkHttpResultObserver extends SdkHttpResultObserver {

    public SimpleSdkHttpResultObserver(boolean showToast) {
        super(showToast);
    }

    @Override
    public void onSuccess(String rspData) {
        LogUtil.d("SdkHttp", "success: " + rspData);
    }
}
