// Stand-in for the game's build target settings: the store channel ("ar", "fa", "ko_android", "ko_onestore", ...)
// and whether the build is a beta. Both are settings of the host: the system properties
// org.cocos2dx.lua.channel (default "ar", the Arabic build this app package is) and org.cocos2dx.lua.beta.
package org.cocos2dx.lua;

public class TargetConfigure {

    public static String getChannel() {
        return System.getProperty("org.cocos2dx.lua.channel", "ar");
    }

    public static boolean isBeta() {
        return Boolean.getBoolean("org.cocos2dx.lua.beta");
    }
}
