/*
 * Dialog-style base fragment that inflates one shared dialog layout the first time its view is
 * requested. Later calls return that same root view.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.ixriza.sdk.user.base.R

internal abstract class BaseUCDialogFragment : BaseUCFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Reusing mRootView stops the layout from being inflated again when the view is recreated.
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.uc_common_base_dialog, container, false)
            // Consume touches on the dialog root
            mRootView?.setOnTouchListener { _, _ -> true }
        }
        return mRootView
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
