package com.ixriza.sdk.user.base.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.fragment.app.Fragment;

/**
 * Tells a fragment when the soft keyboard opens or closes: the visible part of its root view shrinks by more than
 * a quarter of the screen while the keyboard is up.
 */
public class KeyboardStatusDetector {

    private View rootView;
    private KeyboardVisibilityListener mVisibilityListener;
    private boolean keyboardVisible;

    public interface KeyboardVisibilityListener {
        void onVisibilityChanged(boolean keyboardVisible);
    }

    private final ViewTreeObserver.OnGlobalLayoutListener layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (rootView == null) {
                return;
            }
            Rect visible = new Rect();
            rootView.getWindowVisibleDisplayFrame(visible);
            int screenHeight = rootView.getRootView().getHeight();
            boolean visibleNow = screenHeight - visible.bottom > screenHeight / 4;
            if (visibleNow != keyboardVisible) {
                keyboardVisible = visibleNow;
                if (mVisibilityListener != null) {
                    mVisibilityListener.onVisibilityChanged(visibleNow);
                }
            }
        }
    };

    /**
     * Watches the fragment's view (call it once the view exists).
     */
    public KeyboardStatusDetector registerFragment(Fragment fragment) {
        unregister();
        rootView = fragment.getView();
        if (rootView != null) {
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        }
        return this;
    }

    public KeyboardStatusDetector setmVisibilityListener(KeyboardVisibilityListener listener) {
        this.mVisibilityListener = listener;
        return this;
    }

    public void unregister() {
        if (rootView != null) {
            rootView.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            rootView = null;
        }
    }
}
