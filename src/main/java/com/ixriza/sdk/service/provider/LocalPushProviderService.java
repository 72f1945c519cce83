package com.ixriza.sdk.service.provider;

/**
 * The local-push module's service: takes the data of a local-push message.
 */
public interface LocalPushProviderService {

    void onHandleMessage(String data);
}
