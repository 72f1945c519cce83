package com.ixriza.sdk.service.provider;

/**
 * The entry module's service, reached through {@link com.ixriza.sdk.core.provider.EntryProvider}.
 */
public interface EntryProviderService {

    void openThirdPartyLoginActivity(boolean isLogout);
}
