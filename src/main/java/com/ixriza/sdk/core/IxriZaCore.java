/*
 * Keeps the SDK's shared static state: the application context, the game's settings held by
 * SDKConfigManager, the language, the HTTP environment and a player extension. init has to run
 * first; it stores the context and settings, registers the activity tracker, sets up the router
 * and URL hosts and requests the server config. The tracker then takes the first activity created
 * as the game activity, starts each module route on it, and counts started activities for the
 * background check. The player and game getters read the settings object SDKConfigManager holds,
 * so they depend on init having stored one.
 */
package com.ixriza.sdk.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.alibaba.android.arouter.launcher.ARouter;
import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.core.config.SDKConfig;
import com.ixriza.sdk.core.config.SDKConfigManager;
import com.ixriza.sdk.core.http.OneMTSDKHttpEnvironment;
import com.ixriza.sdk.core.http.SdkHttpUrlManager;
import com.ixriza.sdk.core.serverconfig.ServerConfigManager;
import com.ixriza.sdk.core.util.LanguageUtil;

import global.framework.base.engine.bridge.ProviderLocator;

import java.util.Locale;

import kotlin.jvm.JvmClassMappingKt;
import kotlin.reflect.KClass;

/**
 * The SDK's entry: a game's Application calls {@link #init} once. It keeps the application context,
 * the game's settings and the HTTP environment, applies the URL hosts, fetches the server config
 * and starts the SDK's modules with the game's first activity.
 */
public final class IxriZaCore {

    public static final String SDK_VERSION = "1.0.0";

    /** The route of each module this SDK holds; a module left out of the game is skipped. */
    static final String[] MODULE_PATHS = {"/omt_sdk_push_base/init", "/omt_sdk_social/init", "/omt_sdk_user_base/init"};

    private static Context applicationContext;
    private static Activity gameActivity;
    /**
     * Raised in onActivityStarted and lowered in onActivityStopped, so it counts the activities
     * between those two calls.
     */
    private static int startedActivityCount;
    /**
     * Starts as the device locale at class load; init or setGameLanguage replaces it.
     */
    private static Locale gameLanguage = Locale.getDefault();
    /**
     * RELEASE unless the settings passed to init name an environment.
     */
    private static OneMTSDKHttpEnvironment httpEnvironment = OneMTSDKHttpEnvironment.RELEASE;
    private static String gamePlayerExtension;

    private IxriZaCore() {
    }

    public static void init(Application application, SDKConfig sdkConfig) {
        applicationContext = application.getApplicationContext();
        SDKConfigManager.setSDKConfig(sdkConfig);
        // A null field in the settings leaves the current value in place.
        if (sdkConfig.httpEnvironment != null) {
            httpEnvironment = sdkConfig.httpEnvironment;
        }
        if (sdkConfig.gameLanguage != null) {
            gameLanguage = sdkConfig.gameLanguage;
        }
        // Cleared so the next activity created after init becomes the game activity and starts the
        // modules.
        gameActivity = null;
        startedActivityCount = 0;
        // Only activities created after this call reach the tracker.
        application.registerActivityLifecycleCallbacks(new ActivityTracker());
        // The router is ready before any tracked activity can make startModules resolve a route.
        ARouter.init(application);
        SdkHttpUrlManager.init(sdkConfig.urlHostConfigs);
        ServerConfigManager.getInstance().requestServerConfig();
    }

    private static void startModules(Activity activity) {
        for (String path : MODULE_PATHS) {
            // Each route is resolved against the activity; a module not built into the game gives
            // something that is not an IModuleService and is logged and skipped, while the others
            // start in MODULE_PATHS order with the current settings.
            Object module = ARouter.getInstance().build(path).navigation(activity);
            if (module instanceof IModuleService) {
                ((IModuleService) module).initModule(activity, SDKConfigManager.getSDKConfig());
            } else {
                LogUtil.e("IxriZaCore", "module not found: " + path);
            }
        }
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static Activity getGameActivity() {
        return gameActivity;
    }

    public static String getGameAppId() {
        return SDKConfigManager.getSDKConfig().gameAppId;
    }

    public static Locale getGameLanguage() {
        return gameLanguage;
    }

    /** Keeps the game's language and applies it to the application's and the game's resources. */
    public static void setGameLanguage(Locale language) {
        // Stored even before init, but applied to the application context only once init has set
        // one.
        gameLanguage = language;
        if (applicationContext != null) {
            LanguageUtil.updateLanguage(applicationContext, language);
        }
        if (gameActivity != null) {
            LanguageUtil.updateLanguage(gameActivity, language);
        }
    }

    public static String getGameLanguageStr() {
        // For example Locale.US gives en-US.
        return gameLanguage.toLanguageTag();
    }

    public static boolean isRTL() {
        // Arabic or Hebrew locales give RTL, for example.
        return TextUtils.getLayoutDirectionFromLocale(gameLanguage) == View.LAYOUT_DIRECTION_RTL;
    }

    public static boolean getChinaVersion() {
        return SDKConfigManager.getSDKConfig().chinaVersion;
    }

    public static boolean isGameReviewing() {
        return SDKConfigManager.getSDKConfig().gameReviewing;
    }

    public static String getSdkVersion() {
        return SDK_VERSION;
    }

    public static String getAppVersion() {
        try {
            return applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Falls back to an empty string when the package lookup fails.
            return "";
        }
    }

    public static OneMTSDKHttpEnvironment getHttpEnvironment() {
        return httpEnvironment;
    }

    public static boolean isHttpEnvironmentReleaseMode() {
        return httpEnvironment == OneMTSDKHttpEnvironment.RELEASE;
    }

    public static String getGamePlayerId() {
        return SDKConfigManager.getSDKConfig().gamePlayerId;
    }

    public static String getGamePlayerName() {
        return SDKConfigManager.getSDKConfig().gamePlayerName;
    }

    public static String getGameServerId() {
        return SDKConfigManager.getSDKConfig().gameServerId;
    }

    public static void setGamePlayerExtension(String extension) {
        gamePlayerExtension = extension;
    }

    /** Forgets the player, as on a logout or a game reload. */
    public static void clearGameUserInfo() {
        SDKConfig sdkConfig = SDKConfigManager.getSDKConfig();
        // Cleared on the shared settings object, so later getGamePlayerId, getGamePlayerName and
        // getGameServerId calls return null.
        sdkConfig.gamePlayerId = null;
        sdkConfig.gamePlayerName = null;
        sdkConfig.gameServerId = null;
        gamePlayerExtension = null;
    }

    /** Sends the log records still waiting, as before a game reload. */
    public static void release() {
        IxriZaLogger.flush();
    }

    public static <T> T getService(KClass<T> service) {
        // Converts the Kotlin class to its Java class for the locator; isServiceExistsWithoutLogin
        // treats a null answer as no service.
        return ProviderLocator.getService(JvmClassMappingKt.getJavaClass(service));
    }

    public static boolean isServiceExistsWithoutLogin(KClass<?> service) {
        return getService(service) != null;
    }

    public static boolean isAppRunningOnBackground() {
        // Example: A starts (1), B starts (2), A stops (1) is foreground; B stops (0) is
        // background.
        return startedActivityCount <= 0;
    }

    /** Takes the game's first activity to start the modules, and counts the visible activities. */
    private static final class ActivityTracker implements Application.ActivityLifecycleCallbacks {

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            // Only the first activity after init, or the first one created after the game activity
            // was destroyed, is taken; in that second case the modules are started again.
            if (gameActivity == null) {
                gameActivity = activity;
                startModules(activity);
            }
        }

        @Override
        public void onActivityStarted(Activity activity) {
            startedActivityCount++;
        }

        @Override
        public void onActivityResumed(Activity activity) {
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            startedActivityCount--;
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            // Clearing here lets the next activity created become the game activity and keeps no
            // destroyed activity around.
            if (activity == gameActivity) {
                gameActivity = null;
            }
        }
    }
}
