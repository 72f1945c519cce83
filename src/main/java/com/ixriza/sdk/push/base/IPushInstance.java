package com.ixriza.sdk.push.base;

/**
 * A push provider (a messaging service handing out device tokens). A provider module implements it
 * and hands it to PushManager.registerPushInstance.
 */
public interface IPushInstance {

    /**
     * The cached device token, or empty when the provider has none yet.
     */
    String getToken();

    boolean isAvailable();

    /**
     * Asks the provider for a new token; the listener receives it when the provider has it.
     */
    void refreshToken(String oldToken, OnTokenRefreshedListener listener);

    /**
     * The name of the provider's channel, sent with the token so the server knows whom to ask.
     */
    String getPushChannel();

    interface OnTokenRefreshedListener {
        void onTokenRefreshed(String token);
    }
}
