package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Starts the game's activity (which starts the bridge helpers) and reads what reached Lua. */
public abstract class LuaBridgeTest {
    protected ActivityController<AppActivity> controller;
    protected AppActivity activity;

    @Before
    public void startGame() {
        System.clearProperty("org.cocos2dx.lua.channel");
        System.clearProperty("org.cocos2dx.lua.beta");
        restartGame(new Intent());
    }

    /** Starts the game's activity again, as a new launch with this intent. */
    protected void restartGame(Intent intent) {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
        activity = controller.get();
        lua();
    }

    @After
    public void stopGame() {
        controller.pause().stop().destroy();
        AndroidPayment.readyToLanuchPurchase = true;
        AndroidPayment.mWaitPayResume = false;
    }

    /** Runs what the UI thread and then the GL thread have queued, and returns the Lua calls as "function(arg)". */
    protected List<String> lua() {
        shadowOf(Looper.getMainLooper()).idle();
        CountDownLatch gl = new CountDownLatch(1);
        activity.runOnGLThread(gl::countDown);
        try {
            gl.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        List<String> calls = new ArrayList<>();
        for (String[] call : Cocos2dxLuaJavaBridge.takeCalls()) {
            if (!"GLThread".equals(call[2])) {
                throw new AssertionError(call[0] + " reached Lua off the GL thread: " + call[2]);
            }
            calls.add(call[0] + "(" + call[1] + ")");
        }
        return calls;
    }
}
