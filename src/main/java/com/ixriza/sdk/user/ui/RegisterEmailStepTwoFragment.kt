/*
 * Builds the second email registration screen inside the stub it inflates: a password field, an
 * optional verification-code field and a register button, all wired to emailViewModel. When
 * needVerify is true, the code field is shown and a code is sent as soon as the views are set up,
 * so the user enters the code alongside the password. Otherwise the code field is hidden and the
 * password field's done action goes to the button. The view model reports back through
 * onEmailOperationResult and onVerifyCodeSent, which call start or stop on the button and the code
 * view.
 */
package com.ixriza.sdk.user.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.showPreviousFromBackStack
import com.ixriza.sdk.user.base.widget.EmailPasswordView
import com.ixriza.sdk.user.base.widget.EmailVerifyCodeView
import com.ixriza.sdk.user.base.widget.SendButton

class RegisterEmailStepTwoFragment : BaseRegisterFragment() {
    /**
     * Arguments are read once, on first access; a missing bundle or key gives an empty email, so
     * later uses always get a non-null string.
     */
    private val email by lazy { arguments?.getString(StringFog.decrypt("")) ?: "" }
    /**
     * A missing flag falls back to false, which takes the branch without a verification code.
     */
    private val needVerify by lazy { arguments?.getBoolean(StringFog.decrypt("")) ?: false }

    override fun inflateStub() {
        // The stub must be inflated first, because every findViewById below searches the inflated
        // layout; each lookup is null-safe, so an absent view is silently skipped.
        vsStepTwo?.inflate()
        view?.findViewById<EmailPasswordView?>(R.id.llEmailPwd)
            ?.setDefaultVisible(true)
        view?.findViewById<EmailPasswordView?>(R.id.llEmailPwd)
            ?.setEditTextFocusChangeListener(commonEditTextFocusChangeListener)
        // The button starts disabled and is tied to the password field, and also to the code field
        // when needVerify is set.
        view?.findViewById<SendButton?>(R.id.btnReg)?.isEnabled = false
        view?.findViewById<SendButton?>(R.id.btnReg)
            ?.addRelatedEditText(view?.findViewById<EmailPasswordView?>(R.id.llEmailPwd)?.editText)
        if (needVerify) {
            // Because a code field follows, the password keyboard's action moves focus to the code
            // field instead of pressing the button.
            view?.findViewById<EmailPasswordView?>(R.id.llEmailPwd)?.setImeActionNext()
            view?.findViewById<EmailPasswordView?>(R.id.llEmailPwd)
                ?.setNextFocusEditText(view?.findViewById<EmailVerifyCodeView?>(R.id.llEmailVerifyCode)?.editText)
            view?.findViewById<TextView?>(R.id.tvCodeHint)?.visibility = View.VISIBLE
            view?.findViewById<TextView?>(R.id.tvCodeHint)
                ?.text = getStringById(R.string.sdk_verification_code_will_be_sent_tooltip)
            view?.findViewById<EmailVerifyCodeView?>(R.id.llEmailVerifyCode)?.visibility =
                View.VISIBLE
            // set email verify code count down seconds
            view?.findViewById<EmailVerifyCodeView?>(R.id.llEmailVerifyCode)
                ?.countDownSec = 60
            view?.findViewById<EmailVerifyCodeView?>(R.id.llEmailVerifyCode)
                ?.setSendVerifyAction {
                    // Each resend from the code view asks for a new code for the same email.
                    emailViewModel.sendVerifyCodeSilently(requireActivity(), email)
                }
            view?.findViewById<EmailVerifyCodeView?>(R.id.llEmailVerifyCode)
                ?.setEditTextFocusChangeListener(commonEditTextFocusChangeListener)
            view?.findViewById<EmailVerifyCodeView?>(R.id.llEmailVerifyCode)
                ?.setImeActionDoneAndRelatedButton(view?.findViewById<SendButton?>(R.id.btnReg))
            // after UI show, start sending the verify code
            emailViewModel.sendVerifyCodeSilently(requireActivity(), email)
            view?.findViewById<SendButton?>(R.id.btnReg)
                ?.addRelatedEditText(view?.findViewById<EmailVerifyCodeView?>(R.id.llEmailVerifyCode)?.editText)
        } else {
            view?.findViewById<EmailVerifyCodeView?>(R.id.llEmailVerifyCode)?.visibility =
                View.GONE
            view?.findViewById<EmailPasswordView?>(R.id.llEmailPwd)
                ?.setImeActionDoneAndRelatedButton(view?.findViewById<SendButton?>(R.id.btnReg))
        }
        view?.findViewById<TextView?>(R.id.tvEmail)?.text = email
        view?.findViewById<SendButton?>(R.id.btnReg)?.setOnClickListener {
            closeInput()
            // The code is read from the code view even when that view is hidden, and the last
            // argument is always an empty string.
            emailViewModel.registerWithEmail(
                requireActivity(),
                email,
                view?.findViewById<EmailPasswordView?>(R.id.llEmailPwd)?.password,
                view?.findViewById<EmailVerifyCodeView?>(R.id.llEmailVerifyCode)?.verifyCode,
                ""
            )
        }
        view?.findViewById<ImageView?>(R.id.ivBack)?.setOnClickListener {
            // The previous fragment is shown before this one is finished.
            showPreviousFromBackStack()
            finish()
        }
    }

    override fun onEmailOperationResult(result: Int) {
        when (result) {
            // Result 1 calls start on the register button; 2 and any other value call stop.
            1 -> view?.findViewById<SendButton?>(R.id.btnReg)?.start()
            2 -> view?.findViewById<SendButton?>(R.id.btnReg)?.stop()
            else -> view?.findViewById<SendButton?>(R.id.btnReg)?.stop()
        }
    }

    override fun onVerifyCodeSent(result: Int) {
        when (result) {
            // Results 5 and 2 both start the code view; only 2 also shows a toast, and any other
            // result does nothing.
            5 -> {
                view?.findViewById<EmailVerifyCodeView?>(R.id.llEmailVerifyCode)?.start()
            }
            // send verify code success
            2 -> {
                ToastUtil.showToastShort(
                    context,
                    R.string.sdk_verification_code_has_been_sent_message
                )
                view?.findViewById<EmailVerifyCodeView?>(R.id.llEmailVerifyCode)?.start()
            }
        }
    }
}
