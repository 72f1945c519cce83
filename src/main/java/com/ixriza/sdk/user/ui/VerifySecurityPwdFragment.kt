/*
 * Shows a dialog-style screen that asks for the security password and verifies it through
 * securityViewModel. setup wires the views: the done button and the IME done action lead to
 * verifyPassword, which checks the input locally before sending it with sourceTag. Results come
 * back through onVerifySecurityPwdResult, which starts or stops the button's progress state and
 * finishes the screen on success. Two links open the close-password route or the reset flow. The
 * screen also finishes when pwdSwitchChangedLiveData reports a successful change.
 */
package com.ixriza.sdk.user.ui

import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.ResetPwdServiceManager
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.UserEventReportManager
import com.ixriza.sdk.user.base.model.SecurityVerifyPasswordResult
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getScreenWidth
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.hide
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.widget.EmailPasswordView
import com.ixriza.sdk.user.base.widget.SendButton

class VerifySecurityPwdFragment : BaseUCFragment() {

    // Source value read from the fragment arguments, passed on when verifying
    private var sourceTag: String? = null

    override fun isDialogStyle(): Boolean {
        return true
    }

    override fun layoutId(): Int {
        return R.layout.uc_verify_security_pwd_fragment
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, including returns from the routed or reset screens, so the
        // password field comes back unfocused.
        view?.findViewById<EmailPasswordView>(R.id.llSecurityPwd)?.editText?.clearFocus()
    }

    /**
     * The else-if order matters: a result flagged both completed and successful only stops the
     * button and does not finish, because isCompleted is checked before isSuccess.
     */
    override fun onVerifySecurityPwdResult(securityVerifyPasswordResult: SecurityVerifyPasswordResult) {
        if (securityVerifyPasswordResult.isStart) {
            view?.findViewById<SendButton>(R.id.btnDone)?.start()
        } else if (securityVerifyPasswordResult.isCompleted) {
            view?.findViewById<SendButton>(R.id.btnDone)?.stop()
        } else if (securityVerifyPasswordResult.isSuccess) {
            finish()
        }
    }

    /**
     * Only the width depends on orientation. For example, a 1000 px screen width gives 410 px in
     * landscape and 810 px in portrait, and the height always wraps its content.
     */
    override fun resetDimension() {
        if (isLandscape()) {
            view?.findViewById<LinearLayout>(R.id.llContent)?.layoutParams?.height =
                ViewGroup.LayoutParams.WRAP_CONTENT
            view?.findViewById<LinearLayout>(R.id.llContent)?.layoutParams?.width =
                (requireActivity().getScreenWidth().toDouble() * 0.41).toInt()
        } else {
            view?.findViewById<LinearLayout>(R.id.llContent)?.layoutParams?.height =
                ViewGroup.LayoutParams.WRAP_CONTENT
            view?.findViewById<LinearLayout>(R.id.llContent)?.layoutParams?.width =
                (requireActivity().getScreenWidth().toDouble() * 0.81).toInt()
        }
    }

    override fun setup() {
        // Null when the fragment has no arguments or no value under the key from
        // StringFog.decrypt.
        sourceTag = arguments?.getString(StringFog.decrypt(""))
        mRootView?.setBackgroundColor(resources.getColor(R.color.uc_login_dialog_mask_bg_color))
        view?.findViewById<LinearLayout>(R.id.llContent)?.setBackgroundResource(R.drawable.uc_login_dialog_bg)
        hideHeader()

        view?.findViewById<ImageView>(R.id.ivDialogClose)?.setOnClickListener {
            finish()
        }

        // The button starts disabled, and the password edit text is registered with it through
        // addRelatedEditText.
        view?.findViewById<SendButton>(R.id.btnDone)?.isEnabled = false
        view?.findViewById<SendButton>(R.id.btnDone)
            ?.addRelatedEditText(view?.findViewById<EmailPasswordView>(R.id.llSecurityPwd)?.editText)
        view?.findViewById<SendButton>(R.id.btnDone)?.setOnClickListener {
            verifyPassword()
        }

        view?.findViewById<EmailPasswordView>(R.id.llSecurityPwd)
            ?.setTextHint(getStringById(R.string.sdk_close_security_pwd_inputbox))
        view?.findViewById<EmailPasswordView>(R.id.llSecurityPwd)?.setDefaultVisible(true)

        view?.findViewById<EmailPasswordView>(R.id.llSecurityPwd)
            ?.setImeActionDoneAndRelatedButton(view?.findViewById<SendButton>(R.id.btnDone))

        view?.findViewById<EmailPasswordView>(R.id.llSecurityPwd)
            ?.setEditTextFocusChangeListener(commonEditTextFocusChangeListener)


        // Hides the keyboard, clears focus and logs the click before navigating. The dialog is
        // hidden only in landscape, then the route is opened in every orientation.
        view?.findViewById<TextView>(R.id.tvCloseSecurityPwd)?.setOnClickListener {
            closeInput()
            view?.findViewById<EmailPasswordView>(R.id.llSecurityPwd)?.clearFocus()

            UserEventReportManager.getInstance().logSecurityCodeClick(
                StringFog.decrypt(""), StringFog.decrypt("")
            )

            if (isLandscape()) {
                hide()
            }

            RouteUtil.open(requireActivity(), StringFog.decrypt(""))
        }

        // When accountInfo is null, the tap only closes the keyboard and clears focus. Otherwise
        // the dialog is hidden before the reset screen is shown.
        view?.findViewById<TextView>(R.id.tvResetSecurityPwd)?.setOnClickListener {
            closeInput()
            view?.findViewById<EmailPasswordView>(R.id.llSecurityPwd)?.clearFocus()
            if (accountInfo != null) {
                hide()
                ResetPwdServiceManager.showResetSecurityPassword(requireActivity(), accountInfo!!, StringFog.decrypt(""))
            }
        }

        // Without a bound passport, the reset link and its divider are removed from the layout
        // entirely.
        if (!hasPassportAndBind()) {
            view?.findViewById<TextView>(R.id.tvResetSecurityPwd)?.visibility = View.GONE
            view?.findViewById<TextView>(R.id.hDivider)?.visibility = View.GONE
        }

        // Bound to this fragment's lifecycle. A successful password-switch change finishes the
        // screen even when it did not come from this verification.
        securityViewModel.pwdSwitchChangedLiveData
            .observe(this, Observer {
                if (it.isSuccess) {
                    finish()
                }
            })
    }

    /**
     * password may be null if the view is gone. The validity check decides between sending the
     * request and showing the field's rule error, and nothing is sent when the check fails.
     */
    private fun verifyPassword() {
        closeInput()
        val password = view?.findViewById<EmailPasswordView>(R.id.llSecurityPwd)?.password
        if (securityViewModel.isVerifySecurityPasswordValid(requireActivity(), password)) {
            securityViewModel.verifySecurityPassword(requireActivity(), password, sourceTag)
        } else {
            view?.findViewById<EmailPasswordView>(R.id.llSecurityPwd)?.setTextRuleError()
        }
    }

}
