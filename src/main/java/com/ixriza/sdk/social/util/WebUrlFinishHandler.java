/*
 * Keeps a process-wide list of listeners and calls each one, in the order added, with the URL
 * passed to handleFinish.
 */
package com.ixriza.sdk.social.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whoever listens that the H5 page screen of a URL has closed.
 */
public class WebUrlFinishHandler {

    public interface OnWebUrlFinishListener {
        void onWebUrlFinish(String url);
    }

    /**
     * Copy-on-write, so a listener may add or remove listeners during handleFinish while the loop
     * still walks the list as it was when it began.
     */
    private static final List<OnWebUrlFinishListener> LISTENERS = new CopyOnWriteArrayList<>();

    public static void addListener(OnWebUrlFinishListener listener) {
        LISTENERS.add(listener);
    }

    public static void removeListener(OnWebUrlFinishListener listener) {
        LISTENERS.remove(listener);
    }

    public static void handleFinish(String url) {
        for (OnWebUrlFinishListener listener : LISTENERS) {
            listener.onWebUrlFinish(url);
        }
    }
}
