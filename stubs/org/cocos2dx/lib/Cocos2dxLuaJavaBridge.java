// Stand-in for the Cocos2d-x engine's Cocos2dxLuaJavaBridge, whose native call runs a global function of the game's
// Lua. There is no Lua here: each call is recorded (function name, argument, thread) so a run or a test can read
// what reached Lua.
package org.cocos2dx.lib;

import java.util.ArrayList;
import java.util.List;

public class Cocos2dxLuaJavaBridge {

    private static final List<String[]> CALLS = new ArrayList<>();

    /** Records the call; returns 0, as the engine does when the Lua function returns no number. */
    public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
        synchronized (CALLS) {
            CALLS.add(new String[] {luaFunctionName, value, Thread.currentThread().getName()});
        }
        return 0;
    }

    /** The calls recorded so far, in order, each as {function, argument, thread name}; clears the record. */
    public static List<String[]> takeCalls() {
        synchronized (CALLS) {
            List<String[]> calls = new ArrayList<>(CALLS);
            CALLS.clear();
            return calls;
        }
    }
}
