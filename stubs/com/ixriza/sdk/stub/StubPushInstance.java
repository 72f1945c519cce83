// Stand-in for the messaging push provider (a cloud messaging service) behind IPushInstance: it hands out a new
// device token on each refresh and reports whether it is available on the device.
package com.ixriza.sdk.stub;

import com.ixriza.sdk.push.base.IPushInstance;

import java.util.UUID;

public class StubPushInstance implements IPushInstance {

    private final String channel;
    private final boolean available;
    private String token = "";

    public StubPushInstance(String channel, boolean available) {
        this.channel = channel;
        this.available = available;
    }

    @Override
    public String getToken() {
        return token;
    }

    @Override
    public boolean isAvailable() {
        return available;
    }

    @Override
    public void refreshToken(String oldToken, OnTokenRefreshedListener listener) {
        if (!available) {
            return;
        }
        token = channel + ":" + UUID.randomUUID();
        listener.onTokenRefreshed(token);
    }

    @Override
    public String getPushChannel() {
        return channel;
    }
}
