/*
 * Checks VoiceChatSDKManager's first answers, and that calls made from another thread are queued
 * to the main looper instead of running at once. It also checks that toastOnUIThread shows a toast
 * only when the beta property is "true", and the JSON form of call2Lua.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VoiceChatSDKManagerTest extends LuaBridgeTest {

    @Test
    public void callsRunOnTheUiThreadAndAnswerAsWritten() throws Exception {
        assertTrue(VoiceChatSDKManager.getIsInitSuccess());
        assertFalse(VoiceChatSDKManager.isSpeakerphoneEnabled());
        assertFalse(VoiceChatSDKManager.getIsPermissionAllow());

        // Lua calls come from the GL thread: each voice call is handed to the UI thread.
        Thread gl = new Thread(() -> {
            VoiceChatSDKManager.joinChannel("7", "1001");
            VoiceChatSDKManager.openMic();
            VoiceChatSDKManager.toastOnUIThread("not in release");
            System.setProperty("org.cocos2dx.lua.beta", "true");
            VoiceChatSDKManager.toastOnUIThread("beta only");
        });
        gl.start();
        gl.join();
        // The worker thread has finished, but its work still waits on the main looper. Only one
        // toast appears after idling, so the beta property is checked when toastOnUIThread is
        // called, not when the queued work runs.
        assertFalse(shadowOf(Looper.getMainLooper()).isIdle());
        assertNull(ShadowToast.getLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("beta only", ShadowToast.getTextOfLatestToast());

        // The null third argument is left out of the JSON, leaving only method and arg0.
        VoiceChatSDKManager.call2Lua("join", "7", null);
        assertEquals(Collections.singletonList("VoiceChatSDKManager_Common_Callback({\"method\":\"join\",\"arg0\":\"7\"})"),
                lua());
    }
}
