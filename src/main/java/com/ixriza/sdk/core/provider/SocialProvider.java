/*
 * Static facade over SocialActionProviderService for help, feedback, web pages and player data,
 * fetched through ProviderLocator on every call and holding no state. Void actions are skipped
 * when the lookup returns null. The two string queries return "" in that case. updateGamePlayer is
 * the one method that also writes to IxriZaCore, and it does so whether or not a service exists.
 * openSecurityCodeFeedback is built on openFeedback rather than calling the service directly.
 */
package com.ixriza.sdk.core.provider;

import android.app.Activity;
import android.content.Context;

import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.service.provider.SocialActionProviderService;

import global.framework.base.engine.bridge.ProviderLocator;

import java.util.Map;

public class SocialProvider {

    /**
     * The activity and faqId are forwarded unchanged; no check is made on faqId here.
     */
    public static void openMyIssues(Activity activity, String faqId) {
        SocialActionProviderService service = ProviderLocator.getService(SocialActionProviderService.class);
        if (service != null) {
            service.openMyIssues(activity, faqId);
        }
    }

    public static void openFeedback(Activity activity, String faqId) {
        SocialActionProviderService service = ProviderLocator.getService(SocialActionProviderService.class);
        if (service != null) {
            service.openFeedback(activity, faqId);
        }
    }

    /**
     * The secureId, faqId and formMap are passed through as given, with no validation in this
     * layer.
     */
    public static void showFAQWithAction(Activity activity, String secureId, String faqId, Map<String, Object> formMap) {
        SocialActionProviderService service = ProviderLocator.getService(SocialActionProviderService.class);
        if (service != null) {
            service.showFAQWithAction(activity, secureId, faqId, formMap);
        }
    }

    public static void openWebPage(Context context, String url) {
        SocialActionProviderService service = ProviderLocator.getService(SocialActionProviderService.class);
        if (service != null) {
            service.openWebPage(context, url);
        }
    }

    /**
     * Falls back to "" only when no service is found; otherwise the service's value is converted
     * to text with String.valueOf.
     */
    public static String getSocialUserId() {
        String socialUserId = "";
        SocialActionProviderService service = ProviderLocator.getService(SocialActionProviderService.class);
        if (service != null) {
            socialUserId = String.valueOf(service.getSocialUserId());
        }
        return socialUserId;
    }

    /**
     * The service's value is returned as is, with no null-to-empty mapping like getUserId in
     * AccountProvider; "" comes back only when no service is found.
     */
    public static String getSocialShareUrl() {
        String socialShareUrl = "";
        SocialActionProviderService service = ProviderLocator.getService(SocialActionProviderService.class);
        if (service != null) {
            socialShareUrl = service.getSettingsShareUrl();
        }
        return socialShareUrl;
    }

    /**
     * The level is stored in IxriZaCore before the service check, so it is recorded even when no
     * social service is registered.
     */
    public static void updateGamePlayer(String roleId, String serverCode, String gameId, String role, String level) {
        IxriZaCore.setGamePlayerExtension(level);
        SocialActionProviderService service = ProviderLocator.getService(SocialActionProviderService.class);
        if (service != null) {
            service.updateGamePlayer(roleId, serverCode, gameId, role, level);
        }
    }

    public static void openFaqQuestion(String faqId) {
        SocialActionProviderService service = ProviderLocator.getService(SocialActionProviderService.class);
        if (service != null) {
            service.openFaqQuestion(faqId);
        }
    }

    /**
     * Uses the fixed faqId "securityCode" and goes through openFeedback, so it shares that
     * method's null-service behaviour.
     */
    public static void openSecurityCodeFeedback(Activity activity) {
        openFeedback(activity, "securityCode");
    }

}
