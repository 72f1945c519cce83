package com.ixriza.sdk.social.service;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.ixriza.sdk.core.IModuleService;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.config.SDKConfig;
import com.ixriza.sdk.core.http.SdkHttpUrlManager;
import com.ixriza.sdk.core.provider.AccountProvider;
import com.ixriza.sdk.core.serverconfig.ServerConfig;
import com.ixriza.sdk.core.serverconfig.ServerConfigManager;
import com.ixriza.sdk.service.provider.SocialActionProviderService;
import com.ixriza.sdk.social.web.SocialWebViewActivity;

import global.framework.base.engine.bridge.ProviderLocator;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The social module's actions. Its pages are H5 pages shown by {@link SocialWebViewActivity}: the
 * FAQ pages on the {@code faqH5} host, any other page by its URL. The game player last given by
 * {@link #updateGamePlayer} goes with every FAQ page as query parameters. Started by
 * {@link IxriZaCore} as a module, it registers itself as the social service.
 * <p>
 * Stand-ins: {@link #getCommunityUnreadMsgCount}, {@link #getFAQUnreadMsgCount},
 * {@link #getEventNoticeUnreadMsgCount} and {@link #getQuestionnaireData} do nothing. They belong to the
 * social module's community servers, which this SDK does not hold and of which it names no route, answer
 * or receiver.
 */
@Route(path = "/omt_sdk_social/init")
public class SocialActionProviderServiceImpl implements SocialActionProviderService, IModuleService {

    private final Map<String, String> gamePlayer = new LinkedHashMap<>();

    @Override
    public void init(Context context) {
        // ARouter's creation hook; the module starts in initModule, with the game's activity.
    }

    @Override
    public void initModule(Activity activity, SDKConfig sdkConfig) {
        ProviderLocator.register(SocialActionProviderService.class, this);
    }

    @Override
    public void openWebPage(Context context, String url) {
        Intent intent = new Intent(context, SocialWebViewActivity.class);
        intent.putExtra(SocialWebViewActivity.KEY_URL, url);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    public void openMyIssues(Activity activity, String faqId) {
        openFaqPage(activity, "myIssues", faqParams(null, faqId));
    }

    @Override
    public void openFeedback(Activity activity, String faqId) {
        openFaqPage(activity, "feedback", faqParams(null, faqId));
    }

    @Override
    public void showFAQWithAction(Activity activity, String secureId, String faqId, Map<String, Object> formMap) {
        Map<String, Object> params = faqParams(secureId, faqId);
        if (formMap != null) {
            params.putAll(formMap);
        }
        openFaqPage(activity, "faq", params);
    }

    @Override
    public void openFaqQuestion(String faqId) {
        openFaqPage(IxriZaCore.getApplicationContext(), "question", faqParams(null, faqId));
    }

    @Override
    public void showAccountLogout(Activity activity, String from) {
        Map<String, Object> params = faqParams(null, null);
        params.put("from", from);
        openFaqPage(activity, "accountLogout", params);
    }

    @Override
    public String getSocialUserId() {
        return AccountProvider.getUserId();
    }

    @Override
    public String getSettingsShareUrl() {
        ServerConfig serverConfig = ServerConfigManager.getInstance().getServerConfig();
        return serverConfig != null ? serverConfig.getShareUrl() : "";
    }

    @Override
    public void updateGamePlayer(String roleId, String serverCode, String gameId, String role, String level) {
        synchronized (gamePlayer) {
            gamePlayer.put("roleId", roleId);
            gamePlayer.put("serverCode", serverCode);
            gamePlayer.put("gameId", gameId);
            gamePlayer.put("role", role);
            gamePlayer.put("level", level);
        }
    }

    @Override
    public void getCommunityUnreadMsgCount() {
        // The unread counts come from the social module's community and FAQ servers, whose routes and
        // answers this SDK does not hold.
    }

    @Override
    public void getFAQUnreadMsgCount() {
        // As getCommunityUnreadMsgCount.
    }

    @Override
    public void getEventNoticeUnreadMsgCount() {
        // As getCommunityUnreadMsgCount.
    }

    @Override
    public void getQuestionnaireData() {
        // As getCommunityUnreadMsgCount.
    }

    private Map<String, Object> faqParams(String secureId, String faqId) {
        Map<String, Object> params = new LinkedHashMap<>();
        synchronized (gamePlayer) {
            params.putAll(gamePlayer);
        }
        params.put("secureId", secureId);
        params.put("faqId", faqId);
        return params;
    }

    private void openFaqPage(Context context, String page, Map<String, Object> params) {
        Uri.Builder builder = Uri.parse(SdkHttpUrlManager.getBaseUrl(SdkHttpUrlManager.FAQ_H5)).buildUpon().appendPath(page);
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (param.getValue() != null) {
                builder.appendQueryParameter(param.getKey(), String.valueOf(param.getValue()));
            }
        }
        openWebPage(context, builder.build().toString());
    }
}
