/*
 * Lets the logged-in user turn off the security password by confirming a code sent to their email.
 * setup shows the account email read-only and links the code field to the confirm button. It
 * observes three securityViewModel LiveData streams and requests a code automatically after one
 * second. Confirm validates the code locally first and calls closeSecurityPasswordByEmail only if
 * it passes. The button's busy state follows the request's start and completion, and the fragment
 * finishes once the password switch reports success.
 */
package com.ixriza.sdk.user.ui

import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.ixriza.sdk.component.util.StringUtil
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.SecurityClosePasswordByEmailResult
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.forceLTRInRTLLanguage
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.postDelayed
import com.ixriza.sdk.user.base.util.showPreviousFromBackStack
import com.ixriza.sdk.user.base.widget.EmailInputView
import com.ixriza.sdk.user.base.widget.EmailVerifyCodeView
import com.ixriza.sdk.user.base.widget.SendButton

class CloseSecurityPwdByEmailFragment : BaseUCFragment() {

    override fun layoutId(): Int {
        return R.layout.uc_close_security_pwd_by_email_fragment
    }

    override fun setup() {
        hideTitle()
        view?.findViewById<TextView>(R.id.tvContentTitle)?.let {
            it.text = getStringById(R.string.sdk_close_security_pwd_title)
        }
        view?.findViewById<ImageView>(R.id.ivBack)
            ?.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The previous fragment is shown from the back stack before this one is
                    // finished.
                    showPreviousFromBackStack(this@CloseSecurityPwdByEmailFragment)
                    finish(this@CloseSecurityPwdByEmailFragment)
                }
            })

        lastVisibleViewOpenedKeyboard = view?.findViewById<SendButton>(R.id.btnConfirm)
        view?.findViewById<SendButton>(R.id.btnConfirm)?.let {
            // The button starts disabled. The code field's EditText is registered with it next.
            it.isEnabled = false
        }
        view?.findViewById<SendButton>(R.id.btnConfirm)?.let {
            var editText: EditText? = null
            view?.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.let {
                editText = it.editText
            }
            // If the code view is absent, null is passed.
            it.addRelatedEditText(editText)
        }
        view?.findViewById<SendButton>(R.id.btnConfirm)?.setOnClickListener {
            submitVerifyCode()
        }
        // Falls back to an empty string when there is no logged-in account or it has no email.
        var email = AccountManager.getInstance().getLoginedAccount()?.email ?: ""
        // The email is wrapped with forceLTRInRTLLanguage before it is inserted into the localized
        // hint.
        val hintContent = StringUtil.documentReplace(
            getStringById(R.string.sdk_close_security_pwd_by_email_hint),
            forceLTRInRTLLanguage(email)
        )
        view?.findViewById<TextView>(R.id.tvCloseSecurityPwdHint)
            ?.setText(hintContent)
        view?.findViewById<EmailInputView>(R.id.llEmail)?.let {
            it.setEmail(email)
        }
        view?.findViewById<EmailInputView>(R.id.llEmail)?.let {
            // The address is displayed but cannot be edited, so codes always target the logged-in
            // account's email.
            it.setCanEditable(false)
        }
        view?.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)
            ?.countDownSec = 60
        // A manual resend closes the keyboard first, then reuses the same request as the automatic
        // send.
        view?.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.setSendVerifyAction {
            closeInput(this)
            sendVerifyCode()
        }
        view?.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)
            ?.setImeActionDoneAndRelatedButton(view?.findViewById<SendButton>(R.id.btnConfirm))
        view?.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)
            ?.setEditTextFocusChangeListener(commonEditTextFocusChangeListener)
        lastEditText = view?.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.editText
        // Drives the confirm button's busy state from the close request's progress.
        securityViewModel.closePasswordByEmailLiveData.observe(this, Observer{
            updateConfirmButton(it)
        })
        securityViewModel.verifyCodeSendLiveData.observe(this, Observer{
            // The integer state decides whether the resend countdown starts.
            startVerifyCountdown(it)
        })
        securityViewModel.pwdSwitchChangedLiveData.observe(this, Observer {
            // Only a successful switch change closes the screen; any other result leaves it open.
            if (it.isSuccess) {
                finish(this)
            }
        })
        // The first code is requested automatically 1000 ms after setup, scheduled through
        // runnableTaskHelper.
        postDelayed(this, 1000, {
            sendVerifyCode()
        }, runnableTaskHelper)
    }

    private fun submitVerifyCode() {
        closeInput(this)
        var pwdSafeVc: String? = null
        view?.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.let {
            pwdSafeVc = it.verifyCode
        }
        // If the local check fails, the field shows a rule error and no request is sent.
        val ret = securityViewModel.isSecurityPwdVerifyCodeValid(requireActivity(), pwdSafeVc)
        if (!ret) {
            view?.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.let {
                it.setTextRuleError()
            }
            return
        }

        // pwdSafeVc has already passed isSecurityPwdVerifyCodeValid by this point.
        securityViewModel.closeSecurityPasswordByEmail(requireActivity(), StringFog.decrypt(""), pwdSafeVc)
    }

    private fun updateConfirmButton(closePwdResult: SecurityClosePasswordByEmailResult) {
        // A result that is neither starting nor completed leaves the button unchanged.
        if (closePwdResult.isStart) {
            view?.findViewById<SendButton>(R.id.btnConfirm)?.start()
        } else if (closePwdResult.isCompleted) {
            view?.findViewById<SendButton>(R.id.btnConfirm)?.stop()
        }
    }

    private fun startVerifyCountdown(state: Int) {
        // Only states 2 and 5 start the countdown; every other value leaves it untouched.
        when (state) {
            2 -> {
                view?.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)
                    ?.start()
            }
            5 -> {
                view?.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)
                    ?.start()
            }
        }
    }

    private fun sendVerifyCode() {
        // Called both by the delayed automatic send and by the view's send action.
        securityViewModel.requestSafePassVc(requireActivity(), StringFog.decrypt(""), StringFog.decrypt(""))
    }
}
