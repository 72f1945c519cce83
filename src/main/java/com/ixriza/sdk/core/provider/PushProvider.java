/*
 * Static push queries, each looking up PushProviderService through ProviderLocator per call; with
 * no service the token is "" and both checks are false.
 */
package com.ixriza.sdk.core.provider;

import com.ixriza.sdk.service.provider.PushProviderService;

import global.framework.base.engine.bridge.ProviderLocator;

public class PushProvider {

    public static String getPushToken() {
        PushProviderService service = ProviderLocator.getService(PushProviderService.class);
        // A null token from the service is also mapped to "", so callers never see null.
        String pushToken = service != null ? service.getPushToken() : "";
        return pushToken != null ? pushToken : "";
    }

    public static boolean isAvailable() {
        PushProviderService service = ProviderLocator.getService(PushProviderService.class);
        // Short-circuit evaluation keeps isAvailable from being called on a null service.
        return service != null && service.isAvailable();
    }

    public static boolean isNotificationEnable() {
        PushProviderService service = ProviderLocator.getService(PushProviderService.class);
        return service != null && service.isNotificationEnable();
    }
}
