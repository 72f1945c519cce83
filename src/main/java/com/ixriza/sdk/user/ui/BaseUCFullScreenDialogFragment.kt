/*
 * Base for full-screen dialogs that runs the subclass setup once the view exists and then sets the
 * window flags. Full screen is applied again on show and on every resume, and navigation is hidden
 * again on dismiss.
 */
package com.ixriza.sdk.user.ui

import android.content.DialogInterface
import android.os.Bundle
import android.view.View
import android.view.WindowManager
import com.ixriza.sdk.user.base.util.fullScreen
import com.ixriza.sdk.user.base.util.hideNavigation

abstract class BaseUCFullScreenDialogFragment : BaseDialogFragment() {

    abstract fun setup()

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        // Runs after the base dismissal so navigation is hidden once the dialog is gone.
        hideNavigation(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setup()

        // Keep the window unfocusable until it is shown, then restore focus and full screen.
        dialog?.window?.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)

        // The listener holds the step that undoes the flag added above, so removing it would leave
        // the window unfocusable.
        dialog?.setOnShowListener {
            dialog?.window?.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
            fullScreen(this)
        }
    }

    override fun onResume() {
        super.onResume()
        fullScreen(this)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Closes this dialog.
     */
    fun closeDialog() {
        // Dismisses without requiring saved-state safety, so closing still works after the host
        // state has been saved.
        dismissAllowingStateLoss()
    }
}
