// Stand-in for the Cocos2d-x engine's Cocos2dxActivity: the game's Activity whose GL thread owns the Lua state.
// Only runOnGLThread is the engine's own; here the GL thread is one plain handler thread shared by the game.
package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;

public class Cocos2dxActivity extends Activity {

    private static Handler glHandler;

    /** Queues the task on the GL thread, in order, as the engine's GLSurfaceView.queueEvent does. */
    public void runOnGLThread(Runnable runnable) {
        synchronized (Cocos2dxActivity.class) {
            if (glHandler == null) {
                HandlerThread glThread = new HandlerThread("GLThread");
                glThread.start();
                glHandler = new Handler(glThread.getLooper());
            }
        }
        glHandler.post(runnable);
    }
}
