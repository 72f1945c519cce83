package com.ixriza.sdk.core.widget.activity;

import android.os.Build;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.util.LanguageUtil;

/**
 * Base of the SDK's screens: they follow the game's language, and a subclass builds its screen in
 * {@link #onCreateActivity}.
 */
public abstract class BaseActivity extends FragmentActivity {

    /** Whether the screen lays itself out around a display cutout. */
    protected boolean needNotchScreenAdapter = true;
    /** Meizu devices need the short-edges cutout mode set explicitly. */
    protected boolean isMeizuShortEdges = "meizu".equalsIgnoreCase(Build.MANUFACTURER);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LanguageUtil.updateLanguage(this, IxriZaCore.getGameLanguage());
        super.onCreate(savedInstanceState);
        onCreateActivity(savedInstanceState);
    }

    public abstract void onCreateActivity(Bundle savedInstanceState);
}
