package com.ixriza.sdk.service.provider;

/**
 * The push module's service, reached through {@link com.ixriza.sdk.core.provider.PushProvider}.
 */
public interface PushProviderService {

    String getPushToken();

    boolean isAvailable();

    boolean isNotificationEnable();
}
