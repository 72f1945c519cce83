/*
 * Extension helpers let fragments and dialog fragments hide or show the soft keyboard, commit or
 * cancel autofill, set system bar flags, hide, show or close fragments, and post or cancel delayed
 * work on the root view. Most helpers wrap their work in runCatching or try and only print or log
 * failures, so a detached fragment or missing window does not crash the caller. Closing and
 * back-stack helpers assume each back-stack entry is named with the same tag as its fragment.
 * postDelayed and removeCallbacks share a RunnableTaskHelper, so work posted through one can be
 * cancelled through the other.
 */
package com.ixriza.sdk.user.base.util

import android.os.Build
import android.util.Log
import android.view.View
import android.view.autofill.AutofillManager
import androidx.annotation.IdRes
import androidx.annotation.NonNull
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentTransaction
import com.ixriza.sdk.component.util.AppUtil
import com.ixriza.sdk.component.util.LogUtil
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.core.util.NetWorkUtil
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.ui.BaseUCFragment

fun Fragment.closeInput() {
    kotlin.runCatching {
        val activity = this.activity
        // With no activity or window there is no decor view to close the keyboard on, so the
        // function returns early; the return leaves closeInput because the runCatching lambda is
        // inline.
        if (activity?.window == null) {
            return
        }

        AppUtil.closeInputMethod(requireActivity().window.decorView)
    }
}

fun Fragment.openInput(view: View?) {
    kotlin.runCatching {
        if (view != null || activity?.window != null) {
            AppUtil.openInputMethod(view)
        }
    }
}

fun Fragment.showSaveAutofillDialog() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        try {
            // getSystemService may return null, and autofill only exists from API 26, which the
            // version check above guards.
            val afm = activity?.getSystemService(AutofillManager::class.java)
            if (afm != null) {
                if (afm.isEnabled) {
                    // commit ends the autofill session so the system can offer to save the entered
                    // values, while cancel below ends it without that offer.
                    afm.commit()
                }
            }
        } catch (e: Exception) {
            LogUtil.e(Log.getStackTraceString(e))
        }
    }
}

fun Fragment.cancelSaveAutofillDialog() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        try {
            val afm = activity?.getSystemService(AutofillManager::class.java)
            if (afm != null) {
                if (afm.isEnabled) {
                    afm.cancel()
                }
            }
        } catch (e: Exception) {
            LogUtil.e(Log.getStackTraceString(e))
        }
    }
}

fun <T : View> Fragment.findView(@IdRes id: Int): T? {
    // The cast is unchecked, so a view of another type only fails when the caller uses it as T.
    @Suppress("UNCHECKED_CAST")
    return if (view == null) null else view?.findViewById<View>(id) as T?
}

fun DialogFragment.fullScreen() {
    kotlin.runCatching {
        // These flags hide both the status and navigation bars with sticky immersive mode, but
        // only on the dialog's own window, not the activity's.
        dialog?.window?.decorView?.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
    }.onFailure {
        it.printStackTrace()
    }
}

/**
 * from Activity to fragment jump to another fragment, the new fragment is not on the top,
 * that is, insert a fragment, if this method is called, then close the method, the previous fragment will be displayed
 */
fun Fragment.showPreviousFromBackStack() {
    kotlin.runCatching {
        val fragmentCount = requireFragmentManager().backStackEntryCount
        if (fragmentCount < 2) return

        // Example: with entries named A then B and this fragment tagged B, B is on top, so the
        // fragment tagged A is shown if it is hidden; if another entry is on top, nothing changes.
        val topFragment = requireFragmentManager().getBackStackEntryAt(requireFragmentManager().backStackEntryCount - 1)
        if (topFragment.name?.equals(tag) == true) {
            val lastFragmentName = requireFragmentManager().getBackStackEntryAt(requireFragmentManager().backStackEntryCount - 2).name
            if (lastFragmentName.isNullOrEmpty()) return

            val lastFragment = requireFragmentManager().findFragmentByTag(lastFragmentName)
            if (lastFragment != null && lastFragment.isHidden) {
                requireFragmentManager().beginTransaction().show(lastFragment).commit()
            }
        }
    }.onFailure {
        it.printStackTrace()
    }

}

fun Fragment.hide() {
    kotlin.runCatching {
        val fragmentTransaction: FragmentTransaction = requireFragmentManager().beginTransaction()
        fragmentTransaction.hide(this).commit()
    }.onFailure {
        it.printStackTrace()
    }

}

/**
 * close self
 */
fun Fragment.finish() {
    kotlin.runCatching {
        // Marks the fragment as finished before the removal is committed.
        if (this is BaseUCFragment) {
            this.finished = true
        }
        val fragmentTransaction: FragmentTransaction = requireFragmentManager().beginTransaction()
        // The close transition is only set when FragmentAnimationUtil reports one for this tag in
        // the activity.
        val explicitFinishAnim = FragmentAnimationUtil.isAddTransitAnimation(requireActivity(), tag)
        if (explicitFinishAnim) {
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_CLOSE)
        }
        fragmentTransaction.remove(this).commit()
        // The fragment is removed in its own transaction and then one back-stack entry is popped.
        requireFragmentManager().popBackStack()
    }.onFailure {
        it.printStackTrace()
    }

    kotlin.runCatching {
        // The list is scanned from the end for this fragment's tag, and the fragment just before
        // it gets root view focus; if that fragment is not a BaseUCFragment, nothing gets focus.
        val all = requireFragmentManager().fragments
        if (all.isNullOrEmpty()) return
        for (i in all.size - 1 downTo 0) {
            val current = all[i]
            if (current.tag == tag) {
                if (i - 1 >= 0) {
                    val fragment = all[i - 1]
                    if (fragment is BaseUCFragment) {
                        fragment.requestRootViewFocus()
                        // This return leaves finish itself, ending the scan after the first focus
                        // request.
                        return
                    }
                }
            }
        }
    }.onFailure {
        it.printStackTrace()
    }
}

fun Fragment.showSubFragmentAndHideOthersByTag(showTag: String, @NonNull vararg hideTag: String) {
    // Only this fragment's child fragment manager is searched; an unknown showTag commits nothing,
    // and unknown hide tags are skipped.
    val showFragment = childFragmentManager.findFragmentByTag(showTag)
    if (showFragment == null) {
        return
    }
    val transaction = childFragmentManager.beginTransaction()
    transaction.show(showFragment)

    for (tag in hideTag) {
        val targetFragment = childFragmentManager.findFragmentByTag(tag)
        if (targetFragment != null) {
            transaction.hide(targetFragment)
        }
    }
    transaction.commit()
}

fun Fragment.hideFragmentsByTag(@NonNull vararg hideTag: String) {
    val transaction = childFragmentManager.beginTransaction()
    for (tag in hideTag) {
        val targetFragment = childFragmentManager.findFragmentByTag(tag)
        if (targetFragment != null) {
            transaction.hide(targetFragment)
        }
    }

    transaction.commit()
}

fun Fragment.hideNavigation() {
    runCatching {
        // Without the isAdded check, requireActivity would throw for a detached fragment.
        if (!isAdded) return
        requireActivity().window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
    }.onFailure {
        it.printStackTrace()
    }

}

fun Fragment.showNavigation() {
    runCatching {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val navigationBarBackground = requireActivity().findViewById<View>(android.R.id.navigationBarBackground)
            navigationBarBackground?.visibility = View.VISIBLE
        }
        // HIDE_NAVIGATION is left out, so the navigation bar reappears while the layout stays
        // full-screen and the status bar stays hidden.
        requireActivity().window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                )
        view?.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        or View.SYSTEM_UI_FLAG_FULLSCREEN
                )
    }.onFailure {
        it.printStackTrace()
    }

}

fun Fragment.isNetworkConnected(): Boolean {
    if (!NetWorkUtil.isConnected()) {
        // A short toast tells the user why false is returned.
        ToastUtil.showToastShort(requireActivity(), getStringById(R.string.sdk_hint_no_signal))
        return false
    }
    return true
}

fun Fragment.postDelayed(delayMillis: Long, actionCallback: () -> Unit, runnableTaskHelper: RunnableTaskHelper? = null) {
    val runnable = object : Runnable {
        override fun run() {
            // Must perform null processing
            if (activity != null) {
                // The check runs when the delay ends, not when posting, so the callback is skipped
                // if the fragment has lost its activity.
                actionCallback.invoke()
            }
        }
    }

    // The runnable is registered even when view is null, in which case it is never posted.
    runnableTaskHelper?.addRunnable(runnable)
    view?.postDelayed(runnable, delayMillis)
}

fun Fragment.removeCallbacks(runnableTaskHelper: RunnableTaskHelper) {
    view?.let { rootView ->
        for (runnableRef in runnableTaskHelper.getRunnables()) {
            // Cleared references are skipped, and nothing is removed when the fragment has no
            // view.
            runnableRef.get()?.let { runnable ->
                rootView.removeCallbacks(runnable)
            }
        }
    }
}
