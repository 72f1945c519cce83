package com.ixriza.sdk.push.base;

import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.service.provider.PushProviderService;

/**
 * The push module's service for the other modules, registered when the module is loaded. It
 * answers from PushManager's provider.
 */
public class PushProviderServiceImpl implements PushProviderService {

    @Override
    public String getPushToken() {
        return PushManager.getInstance().getToken();
    }

    @Override
    public boolean isAvailable() {
        return PushManager.getInstance().isPushAvailable();
    }

    @Override
    public boolean isNotificationEnable() {
        return NotificationUtil.isNotificationEnable(IxriZaCore.getApplicationContext());
    }
}
