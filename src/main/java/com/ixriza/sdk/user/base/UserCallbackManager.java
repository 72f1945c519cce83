/*
 * Keeps one process-wide holder of the game's OnUserCallbackListener and forwards bind events to
 * it, ignoring them while no listener is set.
 */
package com.ixriza.sdk.user.base;

/**
 * Holds the game's {@link OnUserCallbackListener}.
 */
public class UserCallbackManager {

    private volatile OnUserCallbackListener onUserCallbackListener;

    private UserCallbackManager() {
    }

    public static UserCallbackManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void setOnUserCallbackListener(OnUserCallbackListener listener) {
        this.onUserCallbackListener = listener;
    }

    public OnUserCallbackListener getOnUserCallbackListener() {
        return onUserCallbackListener;
    }

    public void onUserBound(int type) {
        // Copying the field to a local keeps the null check and the call on the same listener,
        // even if another thread replaces it between them.
        OnUserCallbackListener listener = onUserCallbackListener;
        if (listener != null) {
            listener.onUserBound(type);
        }
    }

    private static final class SingletonHolder {
        private static final UserCallbackManager INSTANCE = new UserCallbackManager();
    }
}
