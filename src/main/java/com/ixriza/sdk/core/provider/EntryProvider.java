/*
 * Static forwarder that passes the third-party login request and its isLogout flag to the
 * EntryProviderService from ProviderLocator, doing nothing when the lookup returns null.
 */
package com.ixriza.sdk.core.provider;

import com.ixriza.sdk.service.provider.EntryProviderService;

import global.framework.base.engine.bridge.ProviderLocator;

public class EntryProvider {

    public static void openThirdPartyLoginActivity(boolean isLogout) {
        EntryProviderService service = ProviderLocator.getService(EntryProviderService.class);
        if (service != null) {
            service.openThirdPartyLoginActivity(isLogout);
        }
    }

}
