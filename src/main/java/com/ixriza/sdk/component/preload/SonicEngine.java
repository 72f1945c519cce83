package com.ixriza.sdk.component.preload;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps one preload session per H5 page pattern and version.
 */
public class SonicEngine {

    private static final SonicEngine INSTANCE = new SonicEngine();

    private final Map<String, SonicSession> sessions = new ConcurrentHashMap<>();

    public static SonicEngine getInstance() {
        return INSTANCE;
    }

    public SonicSession getSession(String matchKey, String version) {
        String key = matchKey + "@" + version;
        SonicSession session = sessions.get(key);
        if (session == null) {
            session = new SonicSession(matchKey, version);
            sessions.put(key, session);
        }
        return session;
    }
}
