package com.ixriza.sdk.service.provider;

/**
 * The instant-messaging module's service: takes the data of an IM push.
 */
public interface IMProviderService {

    void push(String data);
}
