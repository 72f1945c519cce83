/*
 * Sets up the user center's account module. It registers the account service and one login cache
 * with ProviderLocator and seeds the country list. It also subscribes to EventBus, so that each
 * server config update triggers a remote country refresh.
 */
package com.ixriza.sdk.user.base;

import android.app.Activity;
import android.content.Context;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ixriza.sdk.core.IModuleService;
import com.ixriza.sdk.core.config.SDKConfig;
import com.ixriza.sdk.service.provider.AccountProviderService;
import com.ixriza.sdk.user.base.country.CountryManager;
import com.ixriza.sdk.user.email.EmailCacheService;

import global.framework.base.engine.bridge.ProviderLocator;

import sdk.common.base.module.event.ServerConfigUpdateEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The user center's account module: offers the account service and the saved-accounts cache to the other modules,
 * seeds the country list and refreshes it when the server config names a newer one.
 */
@Route(path = "/omt_sdk_user_base/init")
public class UserBaseModuleService implements IModuleService {
    @Override
    public void init(Context context) {

    }

    @Override
    public void initModule(Activity activity, SDKConfig sdkConfig) {
        ProviderLocator.register(AccountProviderService.class, new UserAccountProviderService());
        UserLoginCacheManager userLoginCacheManager = new UserLoginCacheManager();
        // One UserLoginCacheManager is filed under both its own class and EmailCacheService, so
        // either lookup reaches the same saved-account list.
        ProviderLocator.register(UserLoginCacheManager.class, userLoginCacheManager);
        ProviderLocator.register(EmailCacheService.class, userLoginCacheManager);
        // The application context is used so the country data does not hold on to the activity.
        CountryManager.getInstance().initData(activity.getApplicationContext());

        // EventBus throws when an already registered subscriber registers again, so a repeated
        // initModule checks first.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ServerConfigUpdateEvent event) {
        CountryManager.getInstance().requestRemoteCountries();
    }
}
