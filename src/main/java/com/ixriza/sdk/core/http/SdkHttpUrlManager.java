/*
 * Keeps the base address for each backend service, keyed by the string constants below, along with
 * an optional retry address per key and a map from service key to monitoring module name. The
 * static block picks one set of defaults according to the HTTP environment read from the core at
 * class load, then copies them into the public maps. init then overlays addresses from the SDK
 * configuration for the current environment. The getters read the maps and return an empty string
 * rather than null for unknown addresses. Because the defaults are fixed at class load, the
 * environment must be set before this class is first touched.
 */
package com.ixriza.sdk.core.http;

import android.text.TextUtils;

import com.github.megatronking.stringfog.annotation.StringFogIgnore;
import com.ixriza.sdk.component.logger.LogConfig;
import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.config.SDKConfig;
import com.ixriza.sdk.core.serverconfig.LoggerConfig;
import com.ixriza.sdk.core.serverconfig.ServerConfig;
import com.ixriza.sdk.core.serverconfig.ServerConfigManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@StringFogIgnore
public class SdkHttpUrlManager {

    /**
     * These are the service keys. The same strings are looked up in baseUrlMap, baseRetryUrlMap
     * and monitorModuleMap, and init matches each configured host's name field against them, so
     * renaming one breaks any configuration that still uses the old name.
     */
    public static final String SDK_COMMON = "sdkCommon";
    public static final String USER_CENTER = "userCenter";
    public static final String AD_REPORT = "adReport";
    public static final String PUSH = "push";
    public static final String KAFKA_REPORT = "kafkaReport";
    public static final String COMMUNITY_H5 = "communityH5";
    public static final String FAQ_H5 = "faqH5";
    public static final String GAME_SUPPORT = "gameSupport";
    public static final String COMMUNITY = "community";
    public static final String FAQ = "faq";
    public static final String AVATAR = "avatar";
    public static final String PAY = "pay";
    public static final String PAY_WEB = "pay_web";
    public static final String VOICE = "voice";
    public static final String BILLING = "billing";
    public static final String DATA_REPORT = "dataReport";
    public static final String CTK_REPORT = "ctkReport";
    public static final String LOG_REPORT = "logReport";
    public static final String WEB_API = "webApi";
    public static final String ADVERT = "ad";
    public static final String AVATAR_PREFIX = "avatarPrefix";

    /**
     * This map is public and mutable. The static block fills it with one entry per service key,
     * and init replaces values but never adds keys, so its key set is fixed once the class has
     * loaded.
     */
    public static HashMap<String, String> baseUrlMap = new HashMap<>(32);
    /**
     * Only init fills this map, and only in its release branch, so in DEV, DEBUG and BETA it stays
     * empty and getRetryBaseUrl returns an empty string for every key.
     */
    public static HashMap<String, String> baseRetryUrlMap = new HashMap<>(32);
    /**
     * These hold the defaults chosen by the static block for the active environment; they are only
     * copied into baseUrlMap, so later overrides do not change them. Not every default ends with a
     * slash: the two H5 defaults and the log-report default have none, and the pay-web default is
     * a full path rather than a host root.
     */
    public static String DEFAULT_BASE_SDK_COMMON_URL;
    public static String DEFAULT_BASE_USER_CENTER_URL;
    public static String DEFAULT_BASE_AD_URL;
    public static String DEFAULT_BASE_PUSH_URL;
    public static String DEFAULT_BASE_COMMUNITY_H5_URL;
    public static String DEFAULT_BASE_FAQ_H5_URL;
    public static String DEFAULT_BASE_GAME_SUPPORT_URL;
    public static String DEFAULT_BASE_COMMUNITY_URL;
    public static String DEFAULT_BASE_FAQ_URL;
    public static String DEFAULT_BASE_AVATAR_URL;
    public static String DEFAULT_BASE_VOICE_URL;
    public static String DEFAULT_BASE_BILLING_URL;
    public static String DEFAULT_BASE_PAY_URL;
    public static String DEFAULT_BASE_PAY_WEB_URL;
    public static String DEFAULT_BASE_KAFKA_REPORT_URL;
    public static String DEFAULT_BASE_DATA_REPORT_URL;
    public static String DEFAULT_BASE_CTK_REPORT_URL;
    public static String DEFAULT_BASE_LOG_REPORT_URL;
    public static String DEFAULT_BASE_WEB_API_URL;
    public static String DEFAULT_BASE_ADVERT_URL;
    public static String DEFAULT_BASE_AVATAR_PREFIX_URL;


    /**
     * Monitoring module names are reached through getMonitorModule by service key rather than used
     * directly.
     */
    public static final String MONITOR_SDK_COMMON = "common";
    public static final String MONITOR_USER_CENTER = "uc";
    public static final String MONITOR_PAY = "pay";                        // 支付服务端监控模块名
    public static final String MONITOR_PUSH = "push";                      // 推送服务端监控模块名
    public static final String MONITOR_GAME_SUPPORT = "event";             // 游戏运营服务端监控模块名
    public static final String MONITOR_COMMUNITY = "co";                   // 社区模块服务端监控模块名
    public static final String MONITOR_FAQ = "cs";                         // FAQ模块服务端监控模块名
    public static final String MONITOR_AVATAR = "avatar";
    public static final String MONITOR_VOICE = "voice";
    public static final String MONITOR_WEB_API = "webapi";
    public static final String MONITOR_ADVERT_API = "ad";

    /**
     * Only eleven service keys are given a module here, so keys such as AD_REPORT, BILLING,
     * PAY_WEB or the report keys have no monitoring module.
     */
    public static Map<String, String> monitorModuleMap = new HashMap<>(15);
    static {
        // The environment is read once here and drives the whole chain of assignments below; any
        // value other than DEV, DEBUG or BETA falls through to the final branch.
        OneMTSDKHttpEnvironment httpEnvironment = IxriZaCore.getHttpEnvironment();

        if (httpEnvironment == OneMTSDKHttpEnvironment.DEV) {
            DEFAULT_BASE_SDK_COMMON_URL = "https://apisdkcommondev.gamevendor.example/";
            DEFAULT_BASE_USER_CENTER_URL = "https://apiucdev.appnet.example/";
            DEFAULT_BASE_AD_URL = "https://addebug.gamevendor.example/";
            DEFAULT_BASE_PUSH_URL = "https://apipushdebug.appnet.example/";
            DEFAULT_BASE_COMMUNITY_H5_URL = "https://apicosdkdev.gamevendor.example";
            DEFAULT_BASE_FAQ_H5_URL = "https://apicssdkdev.gamevendor.example";
            DEFAULT_BASE_GAME_SUPPORT_URL = "https://eventtest.gamevendor.example/";
            DEFAULT_BASE_COMMUNITY_URL = "https://apicosdkdev.gamevendor.example/";
            DEFAULT_BASE_FAQ_URL = "https://apicssdkdev.gamevendor.example/";
            DEFAULT_BASE_AVATAR_URL = "https://avatarapibeta.appco.example/";
            DEFAULT_BASE_VOICE_URL = "https://fileuploadbeta.gamevendor.example/";
            DEFAULT_BASE_BILLING_URL = "https://rechargedebug.gamevendor.example/";
            DEFAULT_BASE_PAY_URL = "https://rechargetest.gamevendor.example/";
            DEFAULT_BASE_PAY_WEB_URL = "https://rechargetest.gamevendor.example/pay/payment/recharge";
            DEFAULT_BASE_KAFKA_REPORT_URL = "https://gameapidebug.gamevendor.example/";
            DEFAULT_BASE_DATA_REPORT_URL = "https://datareporttest.gamevendor.example/";
            DEFAULT_BASE_CTK_REPORT_URL = "https://dgtest.gamevendor.example/";
            DEFAULT_BASE_LOG_REPORT_URL = "https://sdklogdebug.appnet.example";
            DEFAULT_BASE_WEB_API_URL = "https://testwebapi.gamevendor.example/";
            DEFAULT_BASE_ADVERT_URL = "https://adsdkbeta.appnet.example/";
            DEFAULT_BASE_AVATAR_PREFIX_URL = "https://sdkcoimagedebug.gamevendor.example/";
        } else if (httpEnvironment == OneMTSDKHttpEnvironment.DEBUG) {
            DEFAULT_BASE_SDK_COMMON_URL = "https://sdkcommondebug.appnet.example/";
            DEFAULT_BASE_USER_CENTER_URL = "https://apiucdebug.appnet.example/";
            DEFAULT_BASE_AD_URL = "https://addebug.gamevendor.example/";
            DEFAULT_BASE_PUSH_URL = "https://apipushdebug.appnet.example/";
            DEFAULT_BASE_COMMUNITY_H5_URL = "https://apicosdkdebug.gamevendor.example";
            DEFAULT_BASE_FAQ_H5_URL = "https://apicssdkdebug.gamevendor.example";
            DEFAULT_BASE_GAME_SUPPORT_URL = "https://eventtest.gamevendor.example/";
            DEFAULT_BASE_COMMUNITY_URL = "https://apicosdkdebug.gamevendor.example/";
            DEFAULT_BASE_FAQ_URL = "https://apicssdkdebug.gamevendor.example/";
            DEFAULT_BASE_AVATAR_URL = "https://avatarapibeta.appco.example/";
            DEFAULT_BASE_VOICE_URL = "https://fileuploadbeta.gamevendor.example/";
            DEFAULT_BASE_BILLING_URL = "https://rechargedebug.gamevendor.example/";
            DEFAULT_BASE_PAY_URL = "https://rechargetest.gamevendor.example/";
            DEFAULT_BASE_PAY_WEB_URL = "https://rechargetest.gamevendor.example/pay/payment/recharge";
            DEFAULT_BASE_KAFKA_REPORT_URL = "https://gameapidebug.gamevendor.example/";
            DEFAULT_BASE_DATA_REPORT_URL = "https://datareporttest.gamevendor.example/";
            DEFAULT_BASE_CTK_REPORT_URL = "https://dgtest.gamevendor.example/";
            DEFAULT_BASE_LOG_REPORT_URL = "https://sdklogdebug.appnet.example";
            DEFAULT_BASE_WEB_API_URL = "https://testwebapi.gamevendor.example/";
            DEFAULT_BASE_ADVERT_URL = "https://adsdkbeta.appnet.example/";
            DEFAULT_BASE_AVATAR_PREFIX_URL = "https://sdkcoimagedebug.gamevendor.example/";
        } else if (httpEnvironment == OneMTSDKHttpEnvironment.BETA){
            DEFAULT_BASE_SDK_COMMON_URL = "https://sdkcommonbeta.appnet.example/";
            DEFAULT_BASE_USER_CENTER_URL = "https://apiucbeta.appnet.example/";
            DEFAULT_BASE_AD_URL = "https://adbeta.gamevendor.example/";
            DEFAULT_BASE_PUSH_URL = "https://apipushbeta.appnet.example/";
            DEFAULT_BASE_COMMUNITY_H5_URL = "https://apicosdkbeta.gamevendor.example";
            DEFAULT_BASE_FAQ_H5_URL = "https://apicssdkbeta.gamevendor.example";
            DEFAULT_BASE_GAME_SUPPORT_URL = "https://eventtest.gamevendor.example/";
            DEFAULT_BASE_COMMUNITY_URL = "https://apicosdkbeta.gamevendor.example/";
            DEFAULT_BASE_FAQ_URL = "https://apicssdkbeta.gamevendor.example/";
            DEFAULT_BASE_AVATAR_URL = "https://avatarapibeta.appco.example/";
            DEFAULT_BASE_VOICE_URL = "https://fileuploadbeta.gamevendor.example/";
            DEFAULT_BASE_BILLING_URL = "https://iapdev.appnet.example/";
            DEFAULT_BASE_PAY_URL = "https://rechargetest.gamevendor.example/";
            DEFAULT_BASE_PAY_WEB_URL = "https://rechargetest.gamevendor.example/pay/payment/recharge";
            DEFAULT_BASE_KAFKA_REPORT_URL = "https://gameapidebug.gamevendor.example/";
            DEFAULT_BASE_DATA_REPORT_URL = "https://datareporttest.gamevendor.example/";
            DEFAULT_BASE_CTK_REPORT_URL = "https://dgtest.gamevendor.example/";
            DEFAULT_BASE_LOG_REPORT_URL = "https://sdklogbeta.appnet.example";
            DEFAULT_BASE_WEB_API_URL = "https://testwebapi.gamevendor.example/";
            DEFAULT_BASE_ADVERT_URL = "https://adsdkbeta.appnet.example/";
            DEFAULT_BASE_AVATAR_PREFIX_URL = "https://sdkcoimagedebug.gamevendor.example/";
        } else {
            DEFAULT_BASE_SDK_COMMON_URL = "https://sdkcommon.appnet.example/";
            DEFAULT_BASE_USER_CENTER_URL = "https://apiuc.appnet.example/";
            DEFAULT_BASE_AD_URL = "https://adapi.gamevendor.example/";
            DEFAULT_BASE_PUSH_URL = "https://api.push.appnet.example/";
            DEFAULT_BASE_COMMUNITY_H5_URL = "https://apicosdk.gamevendor.example";
            DEFAULT_BASE_FAQ_H5_URL = "https://apicssdk.gamevendor.example";
            DEFAULT_BASE_GAME_SUPPORT_URL = "https://eventnotice.gamevendor.example/";
            DEFAULT_BASE_COMMUNITY_URL = "https://apicosdk.gamevendor.example/";
            DEFAULT_BASE_FAQ_URL = "https://apicssdk.gamevendor.example/v2/";
            DEFAULT_BASE_AVATAR_URL = "https://avatarapi.appnet.example/";
            DEFAULT_BASE_VOICE_URL = "https://fileupload.gamevendor.example/";
            DEFAULT_BASE_BILLING_URL = "https://iap.appnet.example/";
            DEFAULT_BASE_PAY_URL = "https://pay.gamevendor.example/";
            DEFAULT_BASE_PAY_WEB_URL = "https://pay.gamevendor.example/pay/payment/recharge";
            DEFAULT_BASE_KAFKA_REPORT_URL = "https://gameapi.gamevendor.example/";
            DEFAULT_BASE_DATA_REPORT_URL = "https://datareport.gamevendor.example/";
            DEFAULT_BASE_CTK_REPORT_URL = "https://dgapi.gamevendor.example/";
            DEFAULT_BASE_LOG_REPORT_URL = "https://sdklog.appnet.example";
            DEFAULT_BASE_WEB_API_URL = "https://webapi.gamevendor.example/";
            DEFAULT_BASE_ADVERT_URL = "https://adsdk.appnet.example/";
            DEFAULT_BASE_AVATAR_PREFIX_URL = "https://image.gamevendor.example/";
        }

        // Copies the chosen defaults into the lookup map. A key left out here could never be
        // overridden by init, because init only touches keys already present.
        baseUrlMap.put(SDK_COMMON, DEFAULT_BASE_SDK_COMMON_URL);
        baseUrlMap.put(USER_CENTER, DEFAULT_BASE_USER_CENTER_URL);
        baseUrlMap.put(AD_REPORT, DEFAULT_BASE_AD_URL);
        baseUrlMap.put(PUSH, DEFAULT_BASE_PUSH_URL);
        baseUrlMap.put(COMMUNITY_H5, DEFAULT_BASE_COMMUNITY_H5_URL);
        baseUrlMap.put(FAQ_H5, DEFAULT_BASE_FAQ_H5_URL);
        baseUrlMap.put(GAME_SUPPORT, DEFAULT_BASE_GAME_SUPPORT_URL);
        baseUrlMap.put(COMMUNITY, DEFAULT_BASE_COMMUNITY_URL);
        baseUrlMap.put(FAQ, DEFAULT_BASE_FAQ_URL);
        baseUrlMap.put(AVATAR, DEFAULT_BASE_AVATAR_URL);
        baseUrlMap.put(VOICE, DEFAULT_BASE_VOICE_URL);
        baseUrlMap.put(PAY, DEFAULT_BASE_PAY_URL);
        baseUrlMap.put(BILLING, DEFAULT_BASE_BILLING_URL);
        baseUrlMap.put(PAY_WEB, DEFAULT_BASE_PAY_WEB_URL);
        baseUrlMap.put(KAFKA_REPORT, DEFAULT_BASE_KAFKA_REPORT_URL);
        baseUrlMap.put(DATA_REPORT, DEFAULT_BASE_DATA_REPORT_URL);
        baseUrlMap.put(CTK_REPORT, DEFAULT_BASE_CTK_REPORT_URL);
        baseUrlMap.put(LOG_REPORT, DEFAULT_BASE_LOG_REPORT_URL);
        baseUrlMap.put(WEB_API, DEFAULT_BASE_WEB_API_URL);
        baseUrlMap.put(ADVERT, DEFAULT_BASE_ADVERT_URL);
        baseUrlMap.put(AVATAR_PREFIX, DEFAULT_BASE_AVATAR_PREFIX_URL);

        monitorModuleMap.put(SdkHttpUrlManager.SDK_COMMON, MONITOR_SDK_COMMON);
        monitorModuleMap.put(SdkHttpUrlManager.USER_CENTER, MONITOR_USER_CENTER);
        monitorModuleMap.put(SdkHttpUrlManager.PUSH, MONITOR_PUSH);
        monitorModuleMap.put(SdkHttpUrlManager.GAME_SUPPORT, MONITOR_GAME_SUPPORT);
        monitorModuleMap.put(SdkHttpUrlManager.COMMUNITY, MONITOR_COMMUNITY);
        monitorModuleMap.put(SdkHttpUrlManager.FAQ, MONITOR_FAQ);
        monitorModuleMap.put(AVATAR, MONITOR_AVATAR);
        monitorModuleMap.put(VOICE, MONITOR_VOICE);
        monitorModuleMap.put(PAY, MONITOR_PAY);
        monitorModuleMap.put(WEB_API, MONITOR_WEB_API);
        monitorModuleMap.put(ADVERT, MONITOR_ADVERT_API);
    }

    /**
     * Overlays host addresses from the SDK configuration onto the defaults. A null or empty list
     * does nothing, and in DEV the defaults are kept whatever the list holds. Each entry with a
     * non-empty name that is already a key in baseUrlMap has its value replaced by the address
     * field for the current environment, provided that field is non-empty; unknown names are
     * ignored. For example, a userCenter entry with only url set changes nothing under DEBUG but
     * replaces the address otherwise. If several entries share a name, the last non-empty one
     * wins.
     */
    public static void init(List<SDKConfig.UrlHostConfig> urlConfigs) {
        if (urlConfigs == null || urlConfigs.size() <= 0) {
            return;
        }
        // The environment is read again here rather than reused from the static block, so this
        // branch follows the environment at call time, which can differ from the one the defaults
        // were picked for.
        OneMTSDKHttpEnvironment httpEnvironment = IxriZaCore.getHttpEnvironment();
        if (httpEnvironment == OneMTSDKHttpEnvironment.DEV) {
            return;
        }

        // This flag is set only when a log-report address is actually replaced, so the logger is
        // rebuilt at most once per call and not at all when no such entry applies.
        boolean hasLogReportUrl = false;
        for (SDKConfig.UrlHostConfig urlConfig : urlConfigs) {
            if (urlConfig == null || TextUtils.isEmpty(urlConfig.name)) {
                continue;
            }
            if (baseUrlMap.containsKey(urlConfig.name)) {
                if (httpEnvironment == OneMTSDKHttpEnvironment.DEBUG) {
                    if (!TextUtils.isEmpty(urlConfig.debugUrl)) {
                        baseUrlMap.put(urlConfig.name, urlConfig.debugUrl);
                        // The new log-report address is also written to the matching static field
                        // in LogConfig, so the logger uses the new host and not just this map.
                        if (TextUtils.equals(urlConfig.name, LOG_REPORT)) {
                            hasLogReportUrl = true;
                            LogConfig.URL_DEBUG = urlConfig.debugUrl;
                        }
                    }
                } else if (httpEnvironment == OneMTSDKHttpEnvironment.BETA) {
                    // beta环境 绑定beta域名
                    if (!TextUtils.isEmpty(urlConfig.betaUrl)) {
                        baseUrlMap.put(urlConfig.name, urlConfig.betaUrl);
                        if (TextUtils.equals(urlConfig.name, LOG_REPORT)) {
                            hasLogReportUrl = true;
                            LogConfig.URL_BETA = urlConfig.betaUrl;
                        }
                    }
                } else {
                    // 正式环境 绑定线上域名及重试域名
                    if (!TextUtils.isEmpty(urlConfig.url)) {
                        baseUrlMap.put(urlConfig.name, urlConfig.url);
                        if (TextUtils.equals(urlConfig.name, LOG_REPORT)) {
                            hasLogReportUrl = true;
                            LogConfig.URL_RELEASE = urlConfig.url;
                        }
                    }
                    // The retry address is stored independently of url, so an entry may set a
                    // retry host while leaving the default main host in place.
                    if (!TextUtils.isEmpty(urlConfig.retryUrl)) {
                        baseRetryUrlMap.put(urlConfig.name, urlConfig.retryUrl);
                    }
                }
            }
        }
        if (hasLogReportUrl) {
            // A fresh LoggerConfig supplies the enable flags and batch settings. Its interval is
            // multiplied by the long literal 1000L to give milliseconds, so 30 becomes 30000, and
            // the multiplication is done in long arithmetic.
            LoggerConfig loggerConfig = new LoggerConfig();
            LogConfig config = new LogConfig.Builder()
                .errorEnable(loggerConfig.isErrorEnable())
                .infoEnable(loggerConfig.isInfoEnable())
                .pushThresholdCount(loggerConfig.getLoggerSize())
                .pushIntervalMs(loggerConfig.getLoggerInterval() * 1000L)
                .create();
            IxriZaLogger.updateLogConfig(config);
        }
    }

    /**
     * 获取对应服务器地址
     * @param key {@link #SDK_COMMON}/{@link #USER_CENTER}
     */
    public static String getBaseUrl(String key) {
        // An unknown or null key gives an empty string rather than null, so callers can append a
        // path without a null check; an empty result means the key was never registered.
        String baseUrl = baseUrlMap.get(key);
        if (baseUrl == null) {
            baseUrl = "";
        }
        return baseUrl;
    }

    /**
     * Prefers the avatar prefix from the server configuration and falls back to the AVATAR_PREFIX
     * entry when there is no server config or its prefix is null or empty.
     */
    public static String getAvatarPrefixUrl() {
        ServerConfig serverConfig = ServerConfigManager.getInstance().getServerConfig();
        String prefix = "";
        if (serverConfig != null) {
            prefix = serverConfig.getAvatarPrefix();
        }
        if (TextUtils.isEmpty(prefix)) {
            prefix = getBaseUrl(AVATAR_PREFIX);
        }
        if (prefix == null) {
            return "";
        }
        // A prefix without a trailing slash gets one, so a caller can append an image path
        // directly; a prefix ending in "images" is returned ending in "images/".
        if (!prefix.endsWith("/")) {
            prefix = prefix + "/";
        }
        return prefix;
    }

    /**
     * Uses the same empty-string fallback as getBaseUrl, but reads the retry map, which is filled
     * only by init in release mode.
     */
    public static String getRetryBaseUrl(String key) {
        String baseUrl = baseRetryUrlMap.get(key);
        if (baseUrl == null) {
            baseUrl = "";
        }
        return baseUrl;
    }

    /**
     * Unlike the URL getters, this returns null for a key with no monitoring module, so callers
     * must check the result.
     */
    public static String getMonitorModule(String serviceName) {
        return monitorModuleMap.get(serviceName);
    }


}
