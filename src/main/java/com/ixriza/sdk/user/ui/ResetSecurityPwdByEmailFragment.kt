/*
 * Runs a screen that resets a security password with an email verification code. setup fills a
 * read-only email box from the account name and wires the code input, the new-password input and
 * the confirm button. It also registers two securityViewModel LiveData observers, owned by this
 * fragment. Tapping confirm runs local checks and then asks the view model to reset the password.
 * The view model's results drive the button's progress state and, on success, the same back
 * navigation the back arrow uses.
 */
package com.ixriza.sdk.user.ui

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import androidx.lifecycle.Observer
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.model.SecurityResetPasswordResult
import com.ixriza.sdk.user.base.util.EditTextUtil
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.postDelayed
import com.ixriza.sdk.user.base.util.showPreviousFromBackStack
import com.ixriza.sdk.user.base.widget.BaseInputView
import kotlinx.android.synthetic.main.uc_security_pwd_reset_by_email_fragment.*

/**
 * 重置密码
 */
class ResetSecurityPwdByEmailFragment : BaseEmailFragment() {

    private var email: String? = null

    // Resolved once, on first read: it prefers accountInfo and falls back to the account loaded
    // through AccountManager, so later changes to accountInfo are not picked up.
    private val userInfo: AccountInfo? by lazy {
        return@lazy if (accountInfo == null) {
            AccountManager.getInstance().accountFromSp
        } else {
            accountInfo
        }
    }

    override fun layoutId(): Int {
        return R.layout.uc_security_pwd_reset_by_email_fragment
    }

    override fun setup() {
        hideTitle()
        tvContentTitle?.apply {
            text = getStringById(R.string.sdk_uc_reset_security_password_title)
        }
        ivBack?.apply {
            // Back returns to the previous fragment on the back stack and then finishes;
            // handleResult reuses this path on success by calling performClick.
            setOnClickListener {
                showPreviousFromBackStack()
                finish()
            }
        }

        lastVisibleViewOpenedKeyboard = btnConfirm
        lastEditText = llNewPwd?.editText
        if (isLandscape()) {
            hideTitle()
        }

        email = arguments?.getString(StringFog.decrypt(""))

        // In right-to-left layouts the hint and title texts are right-aligned explicitly.
        if (isRtl) {
            tvHint?.apply {
                gravity = Gravity.RIGHT
            }
            tvPwdHint?.apply {
                gravity = Gravity.RIGHT
            }
            tvContentTitle?.apply {
                gravity = Gravity.RIGHT
            }
        }

        // A missing account name becomes an empty string, which both fills the email box and turns
        // off the automatic code request at the end of setup.
        val address = userInfo?.name ?: ""
        llEmail?.apply {
            setCanEditable(false)
        }
        llEmail?.apply {
            toggleExpand(false)
        }
        llEmail?.apply {
            editText?.hint = getStringById(R.string.sdk_uc_email_inputbox)
        }
        llEmail?.apply {
            setEmail(address)
        }
        llEmail?.apply {
            setImeActionNext()
        }
        llEmail?.apply {
            setEditTextFocusChangeListener(commonEditTextFocusChangeListener)
        }
        EditTextUtil.setAutoFill(llEmail?.editText, View.IMPORTANT_FOR_AUTOFILL_NO)

        llNewPwd?.apply {
            setTextHint(getStringById(R.string.sdk_modify_security_pwd_new_inputbox))
        }
        llNewPwd?.apply {
            setDefaultVisible(true)
        }
        llNewPwd?.apply {
            setImeActionDoneAndRelatedButton(btnConfirm)
        }
        llNewPwd?.apply {
            // Shows the password rule hint only while the new-password box has focus, then
            // forwards to the shared listener so the common focus handling still runs.
            setEditTextFocusChangeListener(object : BaseInputView.EditTextFocusChangeListener {
                override fun onFocusChange(view: View, isFocused: Boolean) {
                    tvPwdHint?.apply {
                        visibility = if (isFocused) View.VISIBLE else View.GONE
                    }
                    commonEditTextFocusChangeListener.onFocusChange(view, isFocused)
                }
            })
        }

        llEmailVerifyCode?.apply {
            setNextFocusEditText(llNewPwd?.editText)
        }
        llEmailVerifyCode?.apply {
            setImeActionNext()
        }
        llEmailVerifyCode?.apply {
            setEditTextFocusChangeListener(commonEditTextFocusChangeListener)
        }

        btnConfirm?.apply {
            addRelatedEditText(llEmail?.editText)
        }
        btnConfirm?.apply {
            addRelatedEditText(llNewPwd?.editText)
        }
        btnConfirm?.apply {
            addRelatedEditText(llEmailVerifyCode?.editText)
        }
        // The button starts disabled; the three inputs registered just above are attached to it as
        // related edit texts.
        btnConfirm?.apply {
            isEnabled = false
        }
        btnConfirm?.apply {
            setOnClickListener {
                submitReset()
            }
        }

        llEmailVerifyCode?.apply {
            setSendVerifyAction {
                // The keyboard is closed before a manual code request; the automatic delayed
                // request does not close it.
                closeInput()
                sendVerifyCode()
            }
        }

        securityViewModel.verifyCodeSendLiveData.observe(this, Observer {
            handleCodeStatus(it)
        })

        securityViewModel.securityResetPasswordLiveData.observe(this, Observer {
            handleResult(it)
        })

        // With a known address the first code request fires on its own after 1000 ms, scheduled
        // through runnableTaskHelper.
        if (!TextUtils.isEmpty(address)) {
            postDelayed(1000, {
                sendVerifyCode()
            }, runnableTaskHelper)
        }
    }

    private fun submitReset() {
        closeInput()

        val password = llNewPwd?.password
        val verifyCode = llEmailVerifyCode?.verifyCode

        // Checks run in order, password first: the first failing rule marks only that input and
        // returns, so the reset request is sent only when both pass.
        if (!securityViewModel.isResetSecurityPasswordValid(requireActivity(), password)) {
            llNewPwd?.setTextRuleError()
            return
        }

        if (!securityViewModel.isSecurityPwdVerifyCodeValid(requireActivity(), verifyCode)) {
            llEmailVerifyCode?.setTextRuleError()
            return
        }

        securityViewModel.resetSecurityPassword(requireActivity(), StringFog.decrypt(""), password, verifyCode)
    }

    private fun handleResult(result: SecurityResetPasswordResult) {
        // Only the first matching flag is acted on, tested as start, then completed, then success;
        // a result with both isCompleted and isSuccess set only stops the button and does not
        // navigate back.
        if (result.isStart){
            btnConfirm?.apply {
                start()
            }
        } else if (result.isCompleted) {
            btnConfirm?.apply {
                stop()
            }
        } else if (result.isSuccess) {
            ivBack?.apply {
                performClick()
            }
        }
    }

    private fun handleCodeStatus(status: Int) {
        // Status 2 and status 5 both call start on the code input; every other status is ignored.
        when (status) {
            2 -> {
                llEmailVerifyCode?.apply {
                    start()
                }
            }
            5 -> {
                llEmailVerifyCode?.apply {
                    start()
                }
            }
        }
    }

    private fun sendVerifyCode() {
        securityViewModel.requestSafePassVc(requireActivity(), StringFog.decrypt(""), StringFog.decrypt(""))
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
