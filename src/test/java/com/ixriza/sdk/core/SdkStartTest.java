/*
 * Tests the SDK start around the server config, served by a StubServer. Init fetches the config
 * and the manager keeps it. A new manager instance reads the cached copy back, and a failed fetch
 * keeps the loaded config or the defaults. The EventBus listener counts the end of every fetch,
 * successful or not, and tests wait on that count on the main looper. setUp clears
 * ServerConfigManager.instance so each test starts without a loaded manager.
 */
package com.ixriza.sdk.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.ixriza.sdk.core.serverconfig.ServerConfig;
import com.ixriza.sdk.core.serverconfig.ServerConfigManager;
import com.ixriza.sdk.example.GameHost;
import com.ixriza.sdk.stub.CoreRoutes;
import com.ixriza.sdk.stub.StubServer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sdk.common.base.module.event.ServerConfigUpdateEvent;

/** Job 1: the start fetches the server config, caches it, reads it back after a restart, keeps it or the defaults when a fetch fails. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {

    public static class Listener {
        /**
         * Volatile so the wait condition sees increments made on the thread that posts the event.
         */
        volatile int events;

        @Subscribe
        public void onEvent(ServerConfigUpdateEvent event) {
            events++;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final Listener listener = new Listener();
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh stub server per test, shut down again in tearDown.
        server = new StubServer().start();
        // Routes are seeded before init, which fetches the config from them.
        GameHost.seedRoutes(app);
        // Clearing the singleton makes the next getInstance() build a new manager.
        ServerConfigManager.instance = null;
        EventBus.getDefault().register(listener);
    }

    @After
    public void tearDown() throws Exception {
        EventBus.getDefault().unregister(listener);
        server.shutdown();
    }

    private void startAndAwaitEvents(int events) throws Exception {
        IxriZaCore.init(app, GameHost.sdkConfig(server));
        // Waits up to 10 seconds for exactly the given number of fetch-end events.
        assertTrue(GameHost.awaitMain(() -> listener.events == events, 10000));
    }

    @Test
    public void startFetchesCachesAndReadsBackTheServerConfig() throws Exception {
        Map<String, Object> served = new LinkedHashMap<>();
        served.put("updateTime", 1700000000L);
        served.put("currentRegionCode", "EG");
        // 50 is served, but the value read back below is expected to be
        // ServerConfig.MAX_NET_PING_COUNT.
        served.put("netPingCount", 50);
        CoreRoutes.install(server).serveConfig(served);

        startAndAwaitEvents(1);
        ServerConfig config = ServerConfigManager.getInstance().getServerConfig();
        assertEquals(1700000000L, config.getUpdateTime());
        assertEquals("EG", config.getCurrentRegionCode());
        assertEquals(ServerConfig.MAX_NET_PING_COUNT, config.getNetPingCount());

        // a restart reads the cached config back before any fetch
        ServerConfigManager.instance = null;
        // The new instance already holds the fetched update time and region, taken from the cached
        // copy.
        ServerConfig restarted = ServerConfigManager.getInstance().getServerConfig();
        assertEquals(1700000000L, restarted.getUpdateTime());
        assertEquals("EG", restarted.getCurrentRegionCode());

        // a failed fetch keeps what is loaded; its end is still announced
        server.shutdown();
        // With the server down this fetch fails. The event count still moves to 2 and the region
        // stays "EG".
        ServerConfigManager.getInstance().requestServerConfig();
        assertTrue(GameHost.awaitMain(() -> listener.events == 2, 10000));
        assertEquals("EG", ServerConfigManager.getInstance().getServerConfig().getCurrentRegionCode());
    }

    @Test
    public void failedFirstFetchKeepsTheDefaults() throws Exception {
        // no config route: the server answers 404
        startAndAwaitEvents(1);
        ServerConfig config = ServerConfigManager.getInstance().getServerConfig();
        // The defaults after a failed first fetch: update time 0, API log rate 1, and a "uc" entry
        // containing "all".
        assertEquals(0, config.getUpdateTime());
        assertEquals(1, config.getApiLogRate());
        assertTrue(config.getApiLogList().get("uc").contains("all"));
        // No fetch succeeded, so the raw config JSON string is empty.
        assertEquals("", ServerConfigManager.getInstance().getServerConfigJsonStr());
    }
}
