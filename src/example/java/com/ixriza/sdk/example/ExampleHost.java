/*
 * Runs the SDK inside a Robolectric test against a local HTTP server. The server gets the core
 * routes and a config map, and the app gets ARouter's route cache and registered services.
 * IxriZaCore.init then starts the SDK while an EventBus listener waits for the config update.
 * Afterwards the test reads the config back from ServerConfigManager and prints it. It then opens
 * a route from a FragmentActivity and replays the recorded intent into UCProxyActivity to see
 * which fragment it shows.
 */
package com.ixriza.sdk.example;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.serverconfig.ServerConfig;
import com.ixriza.sdk.core.serverconfig.ServerConfigManager;
import com.ixriza.sdk.stub.CoreRoutes;
import com.ixriza.sdk.stub.StandInServices;
import com.ixriza.sdk.stub.StubServer;
import com.ixriza.sdk.user.base.util.RouteUtil;
import com.ixriza.sdk.user.ui.UCProxyActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import sdk.common.base.module.event.ServerConfigUpdateEvent;

/**
 * A game hosting the SDK: its Application starts the SDK with the hosts on the stand-in server, its
 * first activity opens, and it prints the server config the SDK fetched; then it opens the user center on a route.
 * Run: {@code mvn -q test -Dtest=ExampleHost}
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {

    public static class ConfigListener {
        /**
         * Volatile because the test thread polls it, while the event may set it from whichever
         * thread posts it.
         */
        volatile boolean done;

        @Subscribe
        public void onEvent(ServerConfigUpdateEvent event) {
            done = true;
        }
    }

    @Test
    public void run() throws Exception {
        StubServer server = new StubServer();
        CoreRoutes routes = CoreRoutes.install(server);
        server.start();
        // Served before init so that the SDK's first config request gets this map.
        routes.serveConfig(serverSideConfig());

        Application application = RuntimeEnvironment.getApplication();
        GameHost.seedRoutes(application);
        StandInServices.register();
        ConfigListener listener = new ConfigListener();
        // Registered before init so that an update posted during startup is not missed.
        EventBus.getDefault().register(listener);

        IxriZaCore.init(application, GameHost.sdkConfig(server));
        Robolectric.buildActivity(Activity.class).setup();

        // Idles the main looper every 20 ms for up to 15000 ms; on timeout fetched is false, but
        // the printing still goes on.
        boolean fetched = GameHost.awaitMain(() -> listener.done, 15000);
        EventBus.getDefault().unregister(listener);
        ServerConfig config = ServerConfigManager.getInstance().getServerConfig();
        System.out.println("server config fetched: " + fetched);
        System.out.println("  cached: " + ServerConfigManager.getInstance().getServerConfigJsonStr());
        System.out.println("  updateTime=" + config.getUpdateTime() + " region=" + config.getCurrentRegionCode()
                + " apiLogRate=" + config.getApiLogRate() + " apiLogList=" + config.getApiLogList()
                + " h5Domain=" + config.getH5Domain());

        // the game opens the user center on a route, with arguments
        FragmentActivity game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Bundle arguments = new Bundle();
        arguments.putString("email", "player@game.example");
        RouteUtil.open(game, RouteUtil.LOGIN_SWITCH_EMAIL_SIGN_IN, arguments);
        // Robolectric records the intent instead of launching it; building UCProxyActivity from
        // getNextStartedActivity replays that launch with its extras.
        UCProxyActivity userCenter = Robolectric.buildActivity(UCProxyActivity.class,
                Shadows.shadowOf(game).getNextStartedActivity()).setup().get();
        // The fragment is looked up with the route string as its tag; a null result makes the next
        // line throw.
        Fragment screen = userCenter.getSupportFragmentManager().findFragmentByTag(RouteUtil.LOGIN_SWITCH_EMAIL_SIGN_IN);
        System.out.println("user center shows: " + screen + " with arguments " + screen.getArguments()
                + " (route and bundle travel under the same hidden extra name)");
        server.shutdown();
    }

    /** What the stand-in server hands out as the SDK's server config. */
    private static Map<String, Object> serverSideConfig() {
        Map<String, Object> config = new LinkedHashMap<>();
        // Seconds, not milliseconds: for example, 5000 ms becomes 5.
        config.put("updateTime", System.currentTimeMillis() / 1000);
        config.put("currentRegionCode", "US");
        config.put("apiLogRate", 10);
        config.put("apiLogList", Collections.singletonMap("common", Arrays.asList("config/getConfig")));
        config.put("h5Domain", Collections.singletonList("https://h5.game.example"));
        return config;
    }
}
