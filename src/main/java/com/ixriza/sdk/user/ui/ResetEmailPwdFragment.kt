/*
 * Runs a password reset by email. It fills the email field from the fragment arguments or from the
 * stored account, and wires up the verification code field, the new password field and the confirm
 * button. When an email is present it sends a code automatically one second after setup. Confirm
 * checks the email, the password rule and the code, in that order, before asking the email view
 * model to reset and reporting the attempt. Two LiveData observers send results back: reset
 * results drive the confirm button's progress and the next screen, and code-send states drive the
 * code field and may open the reset dialog.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.View

import androidx.lifecycle.Observer

import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.ResetPwdServiceManager
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.model.PassportResetPasswordResult
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.hide
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.postDelayed
import com.ixriza.sdk.user.base.util.showPreviousFromBackStack
import com.ixriza.sdk.user.base.widget.BaseInputView


import kotlinx.android.synthetic.main.uc_email_pwd_reset_fragment.*

class ResetEmailPwdFragment : BaseEmailFragment() {

    // Read from the arguments in setup and null when there are none. It is passed to reporting and
    // to the reset dialog, and compared on success to choose where to go next.
    private var source: String? = null

    override fun layoutId(): Int {
        return R.layout.uc_email_pwd_reset_fragment
    }

    // Resolved once, on first read. It prefers accountInfo when that is non-null and otherwise
    // uses the account saved through AccountManager, so later changes to accountInfo are not
    // picked up.
    private val userInfoLazy = lazy {
        if (accountInfo == null) {
            AccountManager.getInstance().accountFromSp
        } else {
            accountInfo
        }
    }
    private val userInfo: AccountInfo? by userInfoLazy

    override fun setup() {
        hideTitle()
        tvContentTitle?.text = getStringById(R.string.sdk_reset_password_title)
        ivBack?.setOnClickListener {
            showPreviousFromBackStack()
            finish()
        }
        lastVisibleViewOpenedKeyboard = btnConfirm
        lastEditText = llNewPwd?.editText
        source = arguments?.getString(StringFog.decrypt(""))
        // Fall back to the stored account's name when no usable email was passed in
        val email = arguments?.getString(StringFog.decrypt(""))
            .let { if (it.isNullOrEmpty() || it.toLongOrNull() != null) userInfo?.name ?: "" else it }
        // Defaults to true both when the key is missing and when arguments is null. When false,
        // the email field is locked and left out of the Next chain and the confirm button's
        // related fields.
        val canEditable = arguments?.getBoolean(StringFog.decrypt(""), true) ?: true
        llEmail?.run {
            setEmail(email)
            toggleExpand(false)
            editText?.hint = getStringById(R.string.sdk_uc_email_inputbox)
            setCanEditable(canEditable)
        }
        // Starts disabled. The fields registered below through addRelatedEditText are linked to
        // this button.
        btnConfirm?.isEnabled = false
        btnConfirm?.setOnClickListener {
            handleConfirmClick()
        }
        llEmailVerifyCode?.run {
            setSendVerifyAction {
                closeInput()
                sendVerifyCode()
            }
            setNextFocusEditText(llNewPwd?.editText)
            setEditTextFocusChangeListener(commonEditTextFocusChangeListener)
        }
        llNewPwd?.run {
            setTextHint(getStringById(R.string.sdk_new_password_inputbox))
            setDefaultVisible(true)
            setEditTextFocusChangeListener(object : BaseInputView.EditTextFocusChangeListener {
                override fun onFocusChange(view: View, hasFocus: Boolean) {
                    // Shows the password rule hint only while the new password field has focus,
                    // then passes the event on so the shared focus handling still runs.
                    tvPwdHint?.visibility = if (hasFocus) View.VISIBLE else View.GONE
                    commonEditTextFocusChangeListener.onFocusChange(view, hasFocus)
                }
            })
        }
        // The new password field gets a Done action tied to confirm and the code field gets Next.
        // Both are registered with the confirm button.
        listOf<BaseInputView>(llNewPwd, llEmailVerifyCode).forEach {
            if (it == llNewPwd) {
                it.setImeActionDoneAndRelatedButton(btnConfirm)
            } else {
                it.setImeActionNext()
            }
            btnConfirm?.addRelatedEditText(it.editText)
        }

        // Both observers are bound to this fragment's lifecycle, so results arriving after it is
        // destroyed are not delivered.
        emailViewModel.resetPasswordLiveData.observe(this, Observer { result ->
            onResetResultChanged(result)
        })
        emailViewModel.emailSendVerifyCodeLiveData.observe(this, Observer {
            onVerifyStateChanged(it)
        })
        if (canEditable) {
            llEmail?.setImeActionNext()
            llEmail?.setEditTextFocusChangeListener(commonEditTextFocusChangeListener)
            llEmail?.setNextFocusEditText(llEmailVerifyCode?.editText)
            btnConfirm?.addRelatedEditText(llEmail?.editText)
        }
        // With a prefilled email such as one taken from the stored account, a code is sent 1000 ms
        // later through runnableTaskHelper. An empty email skips the automatic send.
        if (!TextUtils.isEmpty(llEmail?.email)) {
            postDelayed(1000L, {
                sendVerifyCode()
            }, runnableTaskHelper)
        }
    }

    // The checks run in a fixed order, and the first failure marks only its own field and stops.
    // For example, a bad email hides any password or code error until the email passes.
    private fun handleConfirmClick() {
        closeInput()
        val newPassword = llNewPwd?.password
        val verifyCode = llEmailVerifyCode?.verifyCode
        val email = llEmail?.email
        if (!emailViewModel.validateEmail(requireActivity(), email)) {
            llEmail?.setTextRuleError()
            return
        }
        if (!emailViewModel.checkNewPasswordRule(requireActivity(), newPassword)) {
            llNewPwd?.setTextRuleError()
            return
        }
        if (!emailViewModel.checkVerifyCodeRule(requireActivity(), verifyCode)) {
            llEmailVerifyCode?.setTextRuleError()
            return
        }
        emailViewModel.resetPassword(requireActivity(), email, verifyCode, newPassword)
        // Reported as soon as the request is made, before any result arrives.
        reportViewModel.reportRestPwd(source, StringFog.decrypt(""), llEmail?.email)
    }

    // Only one branch runs for each emission. isStart wins over isCompleted, and isCompleted wins
    // over isSuccess, so an emission with both isCompleted and isSuccess only stops the button. On
    // success, a matching source opens a route carrying the email, and any other source goes back
    // through the back button's handler.
    private fun onResetResultChanged(result: PassportResetPasswordResult) {
        if (result.isStart) {
            btnConfirm?.start()
        } else if (result.isCompleted) {
            btnConfirm?.stop()
        } else if (result.isSuccess) {
            if (TextUtils.equals(source, StringFog.decrypt(""))) {
                val email = llEmail?.email
                val bundle = Bundle()
                bundle.putString(StringFog.decrypt(""), email)
                bundle.putString(StringFog.decrypt(""), StringFog.decrypt(""))
                RouteUtil.open(requireActivity(), StringFog.decrypt(""), bundle, false)
            } else {
                ivBack?.performClick()
            }
        }
    }

    // Reacts to the verification code send state reported by the view model
    private fun onVerifyStateChanged(state: Int) {
        // States 1 and 4 disable and re-enable the code field, 2 and 5 start it, and any other
        // value, such as 3, is ignored.
        when (state) {
            1 -> {
                llEmailVerifyCode?.setEnable(false)
            }
            2 -> {
                llEmailVerifyCode?.start()
            }
            4 -> {
                llEmailVerifyCode?.setEnable(true)
            }
            5 -> {
                llEmailVerifyCode?.start()
            }
            6 -> {
                llEmailVerifyCode?.setEnable(true)
                // In landscape the fragment is hidden before the dialog is shown
                if (isLandscape()) {
                    hide()
                }
                val email = llEmail?.email
                val bundle = Bundle()
                bundle.putString(StringFog.decrypt(""), email)

                // Decides between the FAQ message and the unverified email hint by comparing the
                // stored account name with the entered email.
                val sameAccount = userInfo?.name == email
                val faqText = if (sameAccount) {
                    getStringById(R.string.sdk_uc_dialog_faq_message)
                } else {
                    getStringById(R.string.sdk_uc_unverifyemail_hint)
                }

                ResetPwdServiceManager.showResetPwdDialog(requireActivity(),
                    bundle,
                    source,
                    sameAccount,
                    faqText)
            }
        }
    }

    // An invalid email marks the field and sends nothing. Both the automatic send and the send
    // action pass through this check.
    private fun sendVerifyCode() {
        val email = llEmail?.email
        if (!emailViewModel.validateEmail(requireActivity(), email)) {
            llEmail?.setTextRuleError()
            return
        }
        emailViewModel.sendEmailVerifyCode(requireActivity(), email)
    }

    // Only calls super. It adds no cleanup of its own.
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
