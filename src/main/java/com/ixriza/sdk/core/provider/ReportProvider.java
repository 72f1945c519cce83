/*
 * Static reporting entry points, each looking up ReportProviderService per call and forwarding its
 * arguments unchanged. Nothing is returned and no outcome is reported back. An event reported
 * while the lookup returns null is neither forwarded nor kept anywhere here, so it cannot be sent
 * later.
 */
package com.ixriza.sdk.core.provider;

import com.ixriza.sdk.service.provider.ReportProviderService;

import global.framework.base.engine.bridge.ProviderLocator;

import java.util.Map;

public class ReportProvider {

    public static void reportStartup() {
        ReportProviderService service = ProviderLocator.getService(ReportProviderService.class);
        if (service != null) {
            service.reportStartup();
        }
    }

    public static void reportLogin() {
        ReportProviderService service = ProviderLocator.getService(ReportProviderService.class);
        if (service != null) {
            service.reportLogin();
        }
    }

    public static void reportOnline() {
        ReportProviderService service = ProviderLocator.getService(ReportProviderService.class);
        if (service != null) {
            service.reportOnline();
        }
    }

    public static void reportShare() {
        ReportProviderService service = ProviderLocator.getService(ReportProviderService.class);
        if (service != null) {
            service.reportShare();
        }
    }

    public static void reportRegister() {
        ReportProviderService service = ProviderLocator.getService(ReportProviderService.class);
        if (service != null) {
            service.reportRegister();
        }
    }

    public static void reportRetention() {
        ReportProviderService service = ProviderLocator.getService(ReportProviderService.class);
        if (service != null) {
            service.reportRetention();
        }
    }

    /**
     * The gender is passed on as a raw int; no range or value check happens here.
     */
    public static void reportRoleGender(int gender) {
        ReportProviderService service = ProviderLocator.getService(ReportProviderService.class);
        if (service != null) {
            service.reportRoleGender(gender);
        }
    }

    /**
     * Neither the title nor the map is checked here; both reach the service exactly as given, null
     * included.
     */
    public static void reportBusinessData(String title, Map<String, Object> paramsMap) {
        ReportProviderService service = ProviderLocator.getService(ReportProviderService.class);
        if (service != null) {
            service.reportBusinessData(title, paramsMap);
        }
    }

    /**
     * Same pass-through as reportBusinessData, with an extra topic argument forwarded ahead of the
     * title.
     */
    public static void reportBusinessDataToKafka(String topic, String title, Map<String, Object> paramsMap) {
        ReportProviderService service = ProviderLocator.getService(ReportProviderService.class);
        if (service != null) {
            service.reportBusinessDataToKafka(topic, title, paramsMap);
        }
    }

}
