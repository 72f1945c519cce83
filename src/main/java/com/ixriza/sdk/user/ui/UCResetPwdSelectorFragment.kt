/*
 * A dialog with two choice buttons and a close icon. The static show sets the labels, the
 * cancelable flag and the callback on a new instance before showing it. Each tap dismisses the
 * dialog and then reports one mode.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.annotation.StringRes
import androidx.fragment.app.FragmentActivity
import com.ixriza.sdk.user.base.R

/**
 * Asks how to reset a password: by mobile (first choice) or by email (second choice).
 * Closing it answers [UCResetMode.CANCEL].
 */
class UCResetPwdSelectorFragment : BaseDialogFragment() {

    /**
     * RESET_FROM_MOBILE comes from the first button and RESET_FROM_EMAIL from the second.
     */
    enum class UCResetMode {
        RESET_FROM_EMAIL,
        RESET_FROM_MOBILE,
        CANCEL
    }

    /**
     * These defaults match those of show, and show sets them again before the dialog appears.
     */
    private var firstRes: Int = R.string.sdk_uc_resetSafe_from_mobile
    private var secondRes: Int = R.string.sdk_uc_resetSafe_from_email
    private var callback: ((UCResetMode) -> Unit)? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The style must be set in onCreate, before the dialog is created.
        setStyle(STYLE_NO_TITLE, R.style.uc_dialogFragment_theme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.uc_reset_pwd_selector, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The first button always reports RESET_FROM_MOBILE and the second RESET_FROM_EMAIL,
        // whatever labels firstRes and secondRes give them.
        view.findViewById<Button>(R.id.btnFirst).apply {
            setText(firstRes)
            setOnClickListener { choose(UCResetMode.RESET_FROM_MOBILE) }
        }
        view.findViewById<Button>(R.id.btnSecond).apply {
            setText(secondRes)
            setOnClickListener { choose(UCResetMode.RESET_FROM_EMAIL) }
        }
        view.findViewById<View>(R.id.ivClose).setOnClickListener { choose(UCResetMode.CANCEL) }
    }

    /**
     * The callback runs after dismissal is requested; with no callback, the dialog just closes.
     */
    private fun choose(mode: UCResetMode) {
        dismissAllowingStateLoss()
        callback?.invoke(mode)
    }

    companion object {
        @JvmStatic
        fun show(
            activity: FragmentActivity,
            cancelable: Boolean,
            @StringRes firstRes: Int = R.string.sdk_uc_resetSafe_from_mobile,
            @StringRes secondRes: Int = R.string.sdk_uc_resetSafe_from_email,
            callback: (UCResetMode) -> Unit
        ) {
            UCResetPwdSelectorFragment().apply {
                // When cancelable, back or an outside touch closes the dialog without any
                // callback; only the close icon reports CANCEL.
                this.isCancelable = cancelable
                this.firstRes = firstRes
                this.secondRes = secondRes
                this.callback = callback
                // Tagged with the class's simple name in the activity's fragment manager.
                show(activity.supportFragmentManager, UCResetPwdSelectorFragment::class.java.simpleName)
            }
        }
    }
}
