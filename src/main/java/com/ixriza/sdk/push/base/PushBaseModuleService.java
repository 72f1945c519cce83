/*
 * Module entry point that wires the push base into the SDK. init registers the push provider
 * implementation. initModule, run with the host activity, creates the default notification
 * channel, saves any push info carried by the launching intent and subscribes to account and
 * config events. Those events then drive PushManager: login enables token upload, and a config
 * update or logout replays the stored opened push.
 */
package com.ixriza.sdk.push.base;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ixriza.sdk.core.IModuleService;
import com.ixriza.sdk.core.config.SDKConfig;
import com.ixriza.sdk.service.provider.PushProviderService;

import global.framework.base.engine.bridge.ProviderLocator;

import sdk.common.base.module.event.AccountLoginEvent;
import sdk.common.base.module.event.AccountLogoutEvent;
import sdk.common.base.module.event.ServerConfigUpdateEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

@Route(path = "/omt_sdk_push_base/init")
public class PushBaseModuleService implements IModuleService {
    @Override
    public void init(Context context) {
        ProviderLocator.register(PushProviderService.class, new PushProviderServiceImpl());
    }

    @Override
    public void initModule(Activity context, SDKConfig sdkConfig) {

        // Notification channels exist only from Android O onward; creating an existing id again
        // does not reset the user's changes to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String pushChannelId = context.getString(R.string.sdk_push_notification_channel_id);
            String pushChannelName = context.getString(R.string.sdk_push_notification_channel_name);

            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(new NotificationChannel(pushChannelId, pushChannelName, NotificationManager.IMPORTANCE_DEFAULT));
            }
        }

        // Saves the push the app was opened from, so it can be handled once a config or account
        // event arrives.
        PushManager.getInstance().checkPushMessage(context, context.getIntent());

        // The guard stops repeated initModule calls from registering twice, which EventBus rejects
        // with an exception.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AccountLoginEvent event) {
        // Token registration stays disabled until this login event, so it must be enabled before
        // the upload call.
        PushManager.getInstance().enableTokenRegistration();
        PushManager.getInstance().registerTokenToServer();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ServerConfigUpdateEvent event) {
        PushManager.getInstance().handleStoredPushMessage();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(AccountLogoutEvent event) {
        PushManager.getInstance().handleStoredPushMessage();
    }
}
