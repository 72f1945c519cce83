/*
 * Shows the given view while the watched text is non-empty and sets it to GONE once the text is
 * emptied. Only afterTextChanged acts, and a null view makes the watcher a no-op.
 */
package com.ixriza.sdk.user.base.util

import android.text.Editable
import android.text.TextWatcher
import android.view.View

internal class DeleteButtonTextWatcher(private val delView: View?) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
    }

    override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
    }

    override fun afterTextChanged(s: Editable) {
        if (android.text.TextUtils.isEmpty(s.toString())) {
            delView?.visibility = View.GONE
        } else {
            delView?.visibility = View.VISIBLE
        }
    }
}
