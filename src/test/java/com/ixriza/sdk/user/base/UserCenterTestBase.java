/*
 * Base class for the user-center Robolectric tests. Before each test it installs the core and
 * user-center routes on a StubServer, starts the server, seeds GameHost and registers
 * StandInServices. It then initialises IxriZaCore with the config GameHost builds from the server,
 * builds a first FragmentActivity and clears any stored account. After each test the server is
 * shut down. Subclasses use server, routes and activity, wait with await, and record callback
 * stages with Stages.
 */
package com.ixriza.sdk.user.base;

import android.app.Application;

import androidx.fragment.app.FragmentActivity;

import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.example.GameHost;
import com.ixriza.sdk.stub.CoreRoutes;
import com.ixriza.sdk.stub.StandInServices;
import com.ixriza.sdk.stub.StubServer;
import com.ixriza.sdk.stub.UserCenterRoutes;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertTrue;

/**
 * The game's part: the SDK started with its hosts on the stand-in servers and a first activity, which starts the
 * account module; no account logged in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UserCenterTestBase {

    protected StubServer server;
    protected UserCenterRoutes routes;
    protected FragmentActivity activity;

    @Before
    public void startSdk() throws Exception {
        server = new StubServer();
        // Routes go onto the server before start; UserCenterRoutes.install returns a handle kept
        // in routes for the tests.
        CoreRoutes.install(server);
        routes = UserCenterRoutes.install(server);
        server.start();
        Application application = RuntimeEnvironment.getApplication();
        GameHost.seedRoutes(application);
        StandInServices.register();
        // Init runs after the server has started, with a config GameHost derives from that server.
        IxriZaCore.init(application, GameHost.sdkConfig(server));
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The account is cleared last, so each test begins with no account logged in.
        AccountManager.getInstance().reset();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    protected static void await(Callable<Boolean> condition) throws Exception {
        // Waits up to 10000 ms through GameHost.awaitMain and fails with "timed out" if the
        // condition never holds.
        assertTrue("timed out", GameHost.awaitMain(condition, 10000));
    }

    /** Keeps the stages a request went through, in order; server codes as "error:code". */
    protected static class Stages extends SyncUserInfoApiActionCallback {
        /**
         * A copy-on-write list means await can read the stages while callbacks append without a
         * concurrent-modification failure.
         */
        final List<String> seen = new CopyOnWriteArrayList<>();

        @Override
        public void onStart() {
            seen.add("start");
        }

        @Override
        public void onSuccess() {
            seen.add("success");
        }

        @Override
        public void onFailed() {
            seen.add("failed");
        }

        @Override
        public void onComplete() {
            seen.add("complete");
        }

        @Override
        public void onAccountDelete() {
            seen.add("deleted");
        }

        @Override
        public boolean onServerError(String errorCode, String errorMessage) {
            // Server errors are recorded as "error:" plus the code, so tests can compare whole
            // stage sequences as strings.
            seen.add("error:" + errorCode);
            return false;
        }

        List<String> awaited() throws Exception {
            // Waits for "complete" and returns every stage seen up to then, in arrival order.
            await(() -> seen.contains("complete"));
            return seen;
        }
    }

    /** Registers an email account on the server through the SDK; it is logged in afterwards. */
    protected Stages registerEmail() throws Exception {
        Stages stages = new Stages();
        // Registers with the verification code "123456" and source "page"; awaited blocks until
        // the request completes, and the returned stages let callers check how it went.
        EmailApiManager.getInstance().registerWithEmail(activity, "a@game.example", "secret1", "123456", "page", stages);
        stages.awaited();
        return stages;
    }
}
