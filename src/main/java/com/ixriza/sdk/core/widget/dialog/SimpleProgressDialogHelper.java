/*
 * Holds at most one non-cancelable spinner dialog; show replaces any earlier one, and dismiss
 * closes it and forgets it.
 */
package com.ixriza.sdk.core.widget.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

/**
 * A modal spinner shown over an activity while a request runs.
 */
public class SimpleProgressDialogHelper {

    private Dialog dialog;

    public void show(Activity activity) {
        // Skips an activity that is finishing, whose window may no longer accept a dialog.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // Closes a dialog left from an earlier show, so only one spinner stays on screen.
        dismiss();
        dialog = new Dialog(activity);
        dialog.setCancelable(false);
        dialog.setContentView(new ProgressBar(activity));
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even when the dialog was already hidden, so a later dismiss does nothing.
        dialog = null;
    }
}
