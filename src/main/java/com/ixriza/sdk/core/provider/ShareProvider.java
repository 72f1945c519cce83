/*
 * Static forwarder for sharing: share starts a share through ShareProviderService, and
 * onActivityResult relays the host activity's result arguments to the same service.
 */
package com.ixriza.sdk.core.provider;

import android.app.Activity;
import android.content.Intent;

import com.ixriza.sdk.callback.share.ShareCallback;
import com.ixriza.sdk.callback.share.bean.ShareInfo;
import com.ixriza.sdk.service.provider.ShareProviderService;

import global.framework.base.engine.bridge.ProviderLocator;

public class ShareProvider {

    public static void share(Activity activity, String name, final ShareInfo shareInfo, final ShareCallback callback) {
        ShareProviderService service = ProviderLocator.getService(ShareProviderService.class);
        if (service != null) {
            service.share(activity, name, shareInfo, callback);
        }
    }

    /**
     * The service is looked up again here, so a result arriving while no service is found is
     * dropped, even if one handled the share earlier.
     */
    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        ShareProviderService service = ProviderLocator.getService(ShareProviderService.class);
        if (service != null) {
            service.onActivityResult(requestCode, resultCode, data);
        }
    }
}
