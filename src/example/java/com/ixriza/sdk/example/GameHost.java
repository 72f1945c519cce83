package com.ixriza.sdk.example;

import android.app.Application;
import android.content.Context;
import android.os.Looper;

import com.ixriza.sdk.core.config.SDKConfig;
import com.ixriza.sdk.core.http.SdkHttpUrlManager;
import com.ixriza.sdk.stub.StubServer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The game's part of hosting the SDK under Robolectric: ARouter's route tables, the game's settings
 * with the SDK's hosts on the stand-in server, and waiting on the main thread.
 */
public final class GameHost {

    private GameHost() {
    }

    /** Seeds ARouter's route cache with the tables the build generated (Robolectric has no dex to scan). */
    public static void seedRoutes(Application application) {
        application.getSharedPreferences("SP_AROUTER_CACHE", Context.MODE_PRIVATE).edit()
                .putStringSet("ROUTER_MAP", new HashSet<>(Arrays.asList(
                        "com.alibaba.android.arouter.routes.ARouter$$Root$$ixrizasdk",
                        "com.alibaba.android.arouter.routes.ARouter$$Providers$$ixrizasdk",
                        "com.alibaba.android.arouter.routes.ARouter$$Root$$arouterapi",
                        "com.alibaba.android.arouter.routes.ARouter$$Providers$$arouterapi")))
                .putString("LAST_VERSION_NAME", "1.0").putInt("LAST_VERSION_CODE", 1).commit();
    }

    /** The game's settings, with the common, user center, push and log hosts on the stand-in server. */
    public static SDKConfig sdkConfig(StubServer server) {
        SDKConfig config = new SDKConfig();
        config.gameAppId = "10001";
        config.gameLanguage = Locale.ENGLISH;
        config.urlHostConfigs = new ArrayList<>();
        for (String name : new String[]{SdkHttpUrlManager.SDK_COMMON, SdkHttpUrlManager.USER_CENTER,
                SdkHttpUrlManager.PUSH, SdkHttpUrlManager.LOG_REPORT}) {
            config.urlHostConfigs.add(host(name, server.url("")));
        }
        return config;
    }

    public static SDKConfig.UrlHostConfig host(String name, String url) {
        SDKConfig.UrlHostConfig host = new SDKConfig.UrlHostConfig();
        host.name = name;
        host.url = url;
        return host;
    }

    /** Runs the main looper until the condition holds; false when it does not within the time. */
    public static boolean awaitMain(Callable<Boolean> condition, long timeoutMs) throws Exception {
        long end = System.currentTimeMillis() + timeoutMs;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return true;
            }
            Thread.sleep(20);
        }
        return false;
    }
}
