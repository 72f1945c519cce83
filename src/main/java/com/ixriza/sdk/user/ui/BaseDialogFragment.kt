/*
 * A base dialog fragment that reapplies the game language on creation and on configuration
 * changes. It can also reveal the fragment named by the top back-stack entry.
 */
package com.ixriza.sdk.user.ui

import android.content.res.Configuration
import android.os.Bundle
import androidx.fragment.app.DialogFragment
import com.ixriza.sdk.core.IxriZaCore

abstract class  BaseDialogFragment : DialogFragment() {

    override fun onConfigurationChanged(newConfig: Configuration) {
        // The language is reset before super runs, so the changed configuration is handled with
        // the game language in place.
        IxriZaCore.setGameLanguage(IxriZaCore.getGameLanguage());
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        IxriZaCore.setGameLanguage(IxriZaCore.getGameLanguage());
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Treats the top back-stack entry's name as a fragment tag and shows that fragment only if it
     * is currently hidden. Any exception is printed and ignored, such as requireFragmentManager
     * throwing when the fragment is detached.
     */
    fun showTopBackStackFragment() {
        try {
            if (requireFragmentManager().backStackEntryCount > 0) {
                val backStackEntryAt = requireFragmentManager().getBackStackEntryAt(
                    requireFragmentManager().backStackEntryCount - 1
                )
                val tag = backStackEntryAt.name
                val hiddenFragment = requireFragmentManager().findFragmentByTag(tag)
                if (hiddenFragment != null && hiddenFragment.isHidden) {
                    requireFragmentManager().beginTransaction().show(hiddenFragment).commit()
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }
}
