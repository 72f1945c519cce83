/*
 * Hands out the cached session of a preload key, making a new one when there is none or the kept
 * one has another version. Making one deletes every other version folder under the key's folder,
 * so the disk holds one version per key, at cacheDir/sonic/md5(key)/md5(version). All sessions
 * share one HTTP client.
 */
package com.ixriza.sdk.component.preload;

import com.ixriza.sdk.component.util.EncryptUtil;
import com.ixriza.sdk.core.IxriZaCore;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.OkHttpClient;

/**
 * The web preload cache: one {@link SonicSession} per preload key (a URL pattern of the server
 * config's preload list), whose resources are kept on disk for the key's version. A new version
 * drops what the older one kept.
 */
public class SonicEngine {

    private static final String CACHE_FOLDER = "sonic";

    /**
     * Volatile so the double-checked locking in getInstance sees a fully built engine.
     */
    private static volatile SonicEngine instance;

    private final Map<String, SonicSession> sessions = new ConcurrentHashMap<>();
    private final OkHttpClient client = new OkHttpClient();

    public static SonicEngine getInstance() {
        if (instance == null) {
            synchronized (SonicEngine.class) {
                if (instance == null) {
                    instance = new SonicEngine();
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized so two calls for one key cannot both clear folders and replace each other's
     * session.
     */
    public synchronized SonicSession getSession(String key, String version) {
        SonicSession session = sessions.get(key);
        if (session != null && session.isVersion(version)) {
            return session;
        }
        File keyFolder = new File(new File(IxriZaCore.getApplicationContext().getCacheDir(), CACHE_FOLDER), EncryptUtil.md5(key));
        // String.valueOf makes a null version hash as the text null.
        String versionName = EncryptUtil.md5(String.valueOf(version));
        // Null when the key's folder does not exist yet, as on its first use.
        File[] kept = keyFolder.listFiles();
        if (kept != null) {
            for (File folder : kept) {
                if (!folder.getName().equals(versionName)) {
                    delete(folder);
                }
            }
        }
        session = new SonicSession(key, version, new File(keyFolder, versionName), client);
        sessions.put(key, session);
        return session;
    }

    /**
     * Children go first because File.delete removes only empty directories; failures are ignored.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
