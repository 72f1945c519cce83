/*
 * Declares the share module's calls: sharing a ShareInfo through the channel given by name, with
 * the result going to a callback, and taking the host activity's onActivityResult arguments.
 */
package com.ixriza.sdk.service.provider;

import android.app.Activity;
import android.content.Intent;

import com.ixriza.sdk.callback.share.ShareCallback;
import com.ixriza.sdk.callback.share.bean.ShareInfo;

/**
 * The share module's service, reached through {@link com.ixriza.sdk.core.provider.ShareProvider}.
 */
public interface ShareProviderService {

    void share(Activity activity, String name, ShareInfo shareInfo, ShareCallback callback);

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
