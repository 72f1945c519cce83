/*
 * Routes the custom action carried by a push to the component that handles it.
 * dispatchCustomAction serves pushes the user opened, which PushManager replays from storage, and
 * tries the social, IM, local-push and host PushCallback handlers in that order. handleSilentPush
 * serves pushes that show no notification. It either starts a log upload or, when the server
 * config allows pulling on silent notifications, asks the social action provider to refresh one
 * unread count or data set.
 */
package com.ixriza.sdk.push.base;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixriza.sdk.core.serverconfig.ServerConfig;
import com.ixriza.sdk.core.serverconfig.ServerConfigManager;
import com.ixriza.sdk.core.util.LogUploaderUtil;
import com.ixriza.sdk.push.base.model.PushInfo;
import com.ixriza.sdk.push.base.model.ReceivedPushData;
import com.ixriza.sdk.service.provider.IMProviderService;
import com.ixriza.sdk.service.provider.LocalPushProviderService;
import com.ixriza.sdk.service.provider.SocialActionProviderService;

import sdk.common.base.module.event.SocialActionEvent;
import global.framework.base.engine.bridge.ProviderLocator;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class PushActionDispatcher {

    public static void dispatchCustomAction(PushInfo.CustomInfo customInfo) {
        // The checks run in this order, so an action matched by an earlier PushUtil test never
        // reaches a later branch; a provider that is not registered is skipped without any error.
        if (PushUtil.isSocialAction(customInfo.getAction())) {
            //social 自己去处理push 业务
            EventBus.getDefault().post(new SocialActionEvent(customInfo.getAction(), customInfo.getData()));
        } else if (PushUtil.isIMAction(customInfo.getAction())) {
            IMProviderService imProviderService = ProviderLocator.getService(IMProviderService.class);
            if (imProviderService != null) {
                imProviderService.push(customInfo.getData());
            }
        } else if (PushUtil.isLocalPushAction(customInfo.getAction())) {
            LocalPushProviderService localPushProviderService = ProviderLocator.getService(LocalPushProviderService.class);

            if (localPushProviderService != null) {
                localPushProviderService.onHandleMessage(customInfo.getData());
            }
        } else {
            PushCallback pushCallback = PushManager.getInstance().getPushCallback();
            if (pushCallback != null) {
                // The data string is parsed as a JSON object into a generic map, so numbers arrive
                // as Double; a payload that is not a JSON object throws out of this method.
                Map<String, Object> dtoMap = new Gson().fromJson(customInfo.getData(), new TypeToken<Map<String, Object>>() {
                }.getType());

                pushCallback.onHandlePush(customInfo.getAction(), dtoMap);
            }

        }
    }

    public static void handleSilentPush(ReceivedPushData receivedPushData) {
        if (receivedPushData == null || receivedPushData.getPushInfo() == null || receivedPushData.getPushInfo().getCustomInfo() == null) {
            return;
        }

        PushInfo.CustomInfo customInfo = receivedPushData.getPushInfo().getCustomInfo();

        //推送上传log
        if (PushUtil.isUploadLogsAction(customInfo.getAction())) {
            // The log upload runs whatever the server config below says, and no further handling
            // follows it.
            LogUploaderUtil.upload(null);
            return;
        }

        //从服务器拿配置
        ServerConfig serverConfig = ServerConfigManager.getInstance().getServerConfig();
        // Without a fetched config, the defaults decide whether silent pushes may pull messages.
        if (serverConfig == null) {
            serverConfig = ServerConfigManager.getInstance().defaultServerConfig();
        }

        boolean isPullMsg = serverConfig.isPullMsgBySlientNotify();

        if (!isPullMsg) {
            return;
        }

        SocialActionProviderService actionProviderService = ProviderLocator.getService(SocialActionProviderService.class);
        if (actionProviderService == null) {
            return;
        }

        // Each silent action triggers at most one provider call; an unrecognised action does
        // nothing.
        if (PushUtil.isCommunityAction(customInfo.getAction())) {
            actionProviderService.getCommunityUnreadMsgCount();
        } else if (PushUtil.isFAQAction(customInfo.getAction())) {
            actionProviderService.getFAQUnreadMsgCount();
        } else if (PushUtil.isNoticeAction(customInfo.getAction())) {
            actionProviderService.getEventNoticeUnreadMsgCount();
        } else if (PushUtil.isQuestionnaireDataAction(customInfo.getAction())) {
            actionProviderService.getQuestionnaireData();
        }

    }
}
