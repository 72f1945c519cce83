package com.ixriza.sdk.component.preload;

import com.ixriza.sdk.core.IxriZaCore;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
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

    public synchronized SonicSession getSession(String key, String version) {
        SonicSession session = sessions.get(key);
        if (session != null && session.isVersion(version)) {
            return session;
        }
        File keyFolder = new File(new File(IxriZaCore.getApplicationContext().getCacheDir(), CACHE_FOLDER), hash(key));
        String versionName = hash(String.valueOf(version));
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

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    /** The MD5 of {@code text} in hex: a file name for a key, version or URL. */
    static String hash(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(Charset.forName("UTF-8")));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
