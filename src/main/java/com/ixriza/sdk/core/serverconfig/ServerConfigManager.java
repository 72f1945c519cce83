/*
 * Keeps one process-wide ServerConfig in memory, backed by a JSON string stored under a single
 * SharedPreferences key, and refreshes it from the server. Construction loads the cached JSON and
 * falls back to defaultServerConfig when the cache is empty or cannot be parsed.
 * requestServerConfig sends the current updateTime. On success it either merges a reply that
 * carries only currentRegionCode into the existing config, or replaces both memory and cache with
 * a full config whose updateTime is positive. When the request's observer completes, listeners are
 * notified through EventBus and the SDK logger settings are rebuilt from the current config.
 */
package com.ixriza.sdk.core.serverconfig;

import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.ixriza.sdk.component.http.IAsyncObservableGenerator;
import com.ixriza.sdk.component.http.IxriZaHttp;
import com.ixriza.sdk.component.logger.LogConfig;
import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.component.util.NetworkUtil;
import com.ixriza.sdk.component.util.SharedPrefUtil;
import com.ixriza.sdk.component.util.StringUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.http.SdkHttpUrlManager;
import com.ixriza.sdk.core.http.SdkRequestBodyFactory;
import com.ixriza.sdk.core.http.model.SdkHttpResult;
import com.ixriza.sdk.core.http.observer.SdkHttpResultObserver;
import com.ixriza.sdk.core.util.GsonUtil;

import sdk.common.base.module.event.ServerConfigUpdateEvent;

import io.reactivex.Observable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

/**
 * Server configuration management
 *
 */

public class ServerConfigManager {

    /**
     * Store for the cached config JSON under configKey in the "SdkServerConfig" preferences file.
     */
    public SharedPrefUtil prefUtil;
    public static String prefsName = "SdkServerConfig";
    public static String configKey = "ServerConfig";

    /**
     * Current in-memory config. getServerConfig reloads it from the cache whenever it is null.
     */
    public ServerConfig serverConfig;


    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed manager
     * to other threads.
     */
    public static volatile ServerConfigManager instance;


    /**
     * Double-checked locking: the unsynchronized check avoids taking the lock once the instance
     * exists, and the second check inside the lock stops two racing threads from each building
     * one.
     */
    public static ServerConfigManager getInstance() {
        if (instance == null) {
            synchronized (ServerConfigManager.class) {
                if (instance == null) {
                    instance = new ServerConfigManager();
                }
            }
        }

        return instance;
    }


    public ServerConfigManager() {
        // Builds the preferences store from the context IxriZaCore holds, then loads the cache, so
        // the first getInstance call needs that context to be available.
        prefUtil = new SharedPrefUtil(IxriZaCore.getApplicationContext(), prefsName);
        loadServerConfig();
    }

    public void cleanServerConfigCache() {
        // Writes an empty string rather than removing the key. loadServerConfig treats empty as no
        // cache and uses defaults, and the in-memory config is left unchanged.
        prefUtil.putString(configKey, "");
    }

    public  void cleanServerConfigJsonStr(){
        // Same effect as cleanServerConfigCache.
        prefUtil.putString(configKey, "");
    }

    /**
     * Fallback config used when no valid config can be loaded or fetched
     */
    public ServerConfig defaultServerConfig() {
        // Builds API logging rules: every "uc" API ("all") and the "common" config/getConfig call.
        // The log rate is set to 1, and every other field keeps its declared default.
        Map<String, List<String>> urls = new HashMap<>();
        List<String> uc_urls = new ArrayList<>();
        uc_urls.add("all");
        urls.put("uc", uc_urls);
        List<String> common_urls = new ArrayList<>();
        common_urls.add("config/getConfig");
        urls.put("common", common_urls);
        ServerConfig cfg = new ServerConfig();
        cfg.setApiLogRate(1);
        cfg.setApiLogList(urls);
        return cfg;

    }

    public ServerConfig getServerConfig() {
        // Lazily reloads from the cache if the in-memory config was never set or was cleared.
        if (serverConfig == null) {
            loadServerConfig();
        }

        return serverConfig;
    }

    public String getServerConfigJsonStr() {
        return prefUtil.getString(configKey, "");
    }

    public void requestServerConfig() {
        final String baseUrl = SdkHttpUrlManager.getBaseUrl("sdkCommon");
        // Read once when the request is set up, so the stamp sent is the one current at call time,
        // not when the observable is generated.
        final long updateTime = getServerConfig().getUpdateTime();
        IxriZaHttp.execute(new IAsyncObservableGenerator<SdkHttpResult>() {
            @Override
            public Observable<SdkHttpResult> generateObservable() {
                ServerConfigApiService apiService = IxriZaHttp.getApiService(baseUrl, ServerConfigApiService.class);

                Map<String, Object> signaturePairs = new HashMap<>();
                signaturePairs.put("clientversion", IxriZaCore.getSdkVersion());
                signaturePairs.put("gameversion", IxriZaCore.getAppVersion());

                Map<String, Object> paramsPairs = new HashMap<>();
                paramsPairs.put("appId", IxriZaCore.getGameAppId());
                // Negative stamps are sent as 0.
                paramsPairs.put("updateTime", updateTime < 0 ? 0 : updateTime);

                // The carrier parameter is added only when readCarrier returns non-empty text, so
                // a lookup failure simply omits it.
                String carrier = readCarrier();
                if (!TextUtils.isEmpty(carrier)) {
                    paramsPairs.put("carrier", carrier);
                }

                return apiService.getServerConfig(SdkRequestBodyFactory.createRequestBody(signaturePairs, paramsPairs, false));
            }
        }, new SdkHttpResultObserver(false) {
            @Override
            public void doOnComplete() {
                super.doOnComplete();
                // Posted without checking whether the response changed the config.
                EventBus.getDefault().post(new ServerConfigUpdateEvent());
                // Rebuilds logger settings from whatever config is in memory now, whether freshly
                // fetched, merged or left unchanged.
                if (serverConfig != null) {
                    // Update log config for Sdk
                    updateLogConfig(serverConfig.getSdkLogger());
                }

            }

            @Override
            public void onSuccess(String json) throws Exception {
                try {
                    // An empty body or "{}" keeps the current config and cache as they are.
                    if (TextUtils.isEmpty(json) || "{}".equals(json)) {
                        return;
                    }
                    Gson gson = new Gson();
                    // A reply that holds only currentRegionCode is merged first. Anything else is
                    // parsed as a complete config.
                    if (!applyRegionCodeJson(json)) {
                        ServerConfig newConfig = gson.fromJson(json, ServerConfig.class);
                        // A missing or zero updateTime leaves both memory and cache untouched, so
                        // a reply without the stamp is ignored.
                        if (newConfig.getUpdateTime() > 0) {
                            setServerConfig(newConfig);
                            // Caches the raw response text rather than re-serializing newConfig,
                            // so the stored JSON matches exactly what the server sent.
                            prefUtil.putString(configKey, json);
                        }
                    }
                } catch (Exception e) {
                    // Any parse or merge error installs the fallback only when nothing is loaded
                    // yet. An existing config is kept.
                    if (serverConfig == null) {
                        setServerConfig(defaultServerConfig());
                    }
                    Map<String, String> map = new HashMap<>();
                    map.put("where", "ServerConfigManager|requestServerConfig|onSuccess");
                    map.put("what", json);
                    map.put("exception", Log.getStackTraceString(e));
                    IxriZaLogger.logInfo("sdkServerConig", map);
                }
            }

            @Override
            public void onFailed(Throwable throwable) {
                super.onFailed(throwable);
                // On request failure, as on a parse error, the fallback replaces only a missing
                // config.
                if (serverConfig == null) {
                    setServerConfig(defaultServerConfig());
                }
                Map<String, String> attributes = new HashMap<>();
                // The logged URL is the base URL with the config path appended.
                attributes.put("url", baseUrl + "config/getConfig");
                Map<String, Object> exceptions = new HashMap<>();
                exceptions.put("where", "ServerConfigManager|requestServerConfig|onFailed");
                IxriZaLogger.logFatal("common", throwable, attributes, exceptions, "getCommonConfigError", Log.getStackTraceString(throwable));
            }
        });
    }

    public void updateConfig(ServerConfig serverConfig) {
        if (serverConfig == null) {
            return;
        }
        // Writes only the cache. The in-memory serverConfig is not replaced until the next load.
        String serverConfigJson = GsonUtil.toJsonStr(serverConfig);
        prefUtil.putString(configKey, serverConfigJson);
    }

    private String readCarrier() {
        String carrier = "";
        try {
            // Catches Throwable, so any failure in the carrier lookup leaves the empty default and
            // the request goes on without it.
            carrier = NetworkUtil.getCarrier(IxriZaCore.getApplicationContext());
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
        return carrier;
    }

    private void loadServerConfig() {
        try {
            String serverConfigJson = getServerConfigJsonStr();
            // No cache at all means defaults, and storage is left untouched.
            if (StringUtil.isEmpty(serverConfigJson)) {
                serverConfig = defaultServerConfig();
            } else {
                serverConfig = new Gson().fromJson(serverConfigJson, ServerConfig.class);
            }
        } catch (Exception e) {
            LogUtil.e(Log.getStackTraceString(e));
            serverConfig = defaultServerConfig();
            // Clears the unreadable cache so later loads go straight to defaults instead of
            // failing again.
            prefUtil.putString(configKey, "");
            Map<String, String> map = new HashMap<>();
            map.put("where", "ServerConfigManager|loadServerConfig");
            map.put("exception", Log.getStackTraceString(e));
            IxriZaLogger.logInfo("sdkServerConig", map);
        }
    }

    private void setServerConfig(ServerConfig serverConfig) {
        this.serverConfig = serverConfig;
    }

    private void updateLogConfig(LoggerConfig loggerConfig) {
        if (loggerConfig == null) {
            return;
        }
        LogConfig logConfig = new LogConfig.Builder()
                .errorEnable(loggerConfig.isErrorEnable())
                .infoEnable(loggerConfig.isInfoEnable())
                .pushThresholdCount(loggerConfig.getLoggerSize())
                .pushIntervalMs(loggerConfig.getLoggerInterval() * 1000L)
                .create();
        IxriZaLogger.updateLogConfig(logConfig);
    }

    /**
     * Handles a response that only carries currentRegionCode by merging it into the cached config.
     */
    private boolean applyRegionCodeJson(String json) {
        // Parses into a generic map so the set of top-level keys can be inspected before mapping
        // to ServerConfig.
        Map<String, Object> map = new Gson().fromJson(json, new TypeToken<Map<String, Object>>() {
        }.getType());
        if (map != null && map.containsKey("currentRegionCode")) {
            // A region value that is not a string throws ClassCastException, which the catch in
            // onSuccess handles.
            String region = (String) map.get("currentRegionCode");
            map.remove("currentRegionCode");
            // Only a reply whose sole key was currentRegionCode counts as a region update. For
            // example, {"currentRegionCode":"EU"} is merged, while the same key plus updateTime
            // falls through to the full-config path.
            if (map.size() == 0) {
                if (serverConfig != null) {
                    serverConfig.setCurrentRegionCode(region);
                }
                String oldJson = getServerConfigJsonStr();
                // With no cached JSON, only the in-memory config gets the new region.
                if (!StringUtil.isEmpty(oldJson)) {
                    JsonObject object = GsonUtil.parseToJsonObject(oldJson);
                    if (object != null) {
                        object.addProperty("currentRegionCode", region);
                        prefUtil.putString(configKey, object.toString());
                    }
                }
                // Returns true even when neither a memory config nor a cache existed, so the reply
                // is never treated as a full config.
                return true;
            }
        }
        return false;
    }
}
