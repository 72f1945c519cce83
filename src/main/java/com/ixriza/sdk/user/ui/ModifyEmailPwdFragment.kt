/*
 * Shows a change-password form with current, new and re-entered password fields, and sends the
 * change through emailViewModel only after every check passes on Done. setup links the three
 * fields into a focus chain and ties them to the Done button. It also registers observers whose
 * results either drive the button's progress state or close the screen. The forgot-password link
 * picks a reset flow from the integrated login types and whether accountInfo holds an email or
 * mobile. Every view lookup goes through view?, so a missing view turns that call into a no-op.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import com.ixriza.sdk.user.base.LoginTypeMananger
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.ResetPwdServiceManager
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.EmailModifyPasswordResult
import com.ixriza.sdk.user.base.model.PassportResetPasswordResult
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.hide
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.widget.BaseInputView
import com.ixriza.sdk.user.base.widget.EmailPasswordView
import com.ixriza.sdk.user.base.widget.SendButton

/**
 * 修改邮箱密码
 */
internal class ModifyEmailPwdFragment : BaseEmailFragment() {

    /**
     * Shared by the email and mobile view models' reset-password live data. Only a successful
     * result closes the screen; other results are ignored.
     */
    private val resetPasswordObserver = Observer<PassportResetPasswordResult> {
        if (it.isSuccess) {
            finish()
        }
    }

    override fun layoutId(): Int {
        return R.layout.uc_email_change_password_fragment
    }

    override fun setup() {
        val btnDone = view?.findViewById<SendButton>(R.id.btnDone)

        val llOldPwd = view?.findViewById<EmailPasswordView>(R.id.llOldPwd)
        val llNewPwd = view?.findViewById<EmailPasswordView>(R.id.llNewPwd)
        val llReNewPwd = view?.findViewById<EmailPasswordView>(R.id.llReNewPwd)

        // Both are base-fragment fields; here they point at the Done button and the confirm field,
        // the last items of the form.
        lastVisibleViewOpenedKeyboard = btnDone
        lastEditText = llReNewPwd?.editText
        hideTitle()
        view?.findViewById<TextView>(R.id.tvContentTitle)?.text =
            getStringById(this, R.string.sdk_change_password_title)

        llOldPwd?.setTextHint(getStringById(this, R.string.sdk_current_password_inputbox))
        llNewPwd?.setTextHint(getStringById(this, R.string.sdk_new_password_inputbox))
        llReNewPwd?.setTextHint(getStringById(this, R.string.sdk_reenter_password_inputbox))

        // Focus chain runs old to new to confirm. The confirm field has no next target and ends
        // with the Done action instead.
        llOldPwd?.setNextFocusEditText(llNewPwd?.editText)
        llNewPwd?.setNextFocusEditText(llReNewPwd?.editText)

        // Only the two new-password fields get focusChangeListener, which also toggles the rule
        // hint and the forget link. The current-password field gets just the common listener.
        llOldPwd?.setEditTextFocusChangeListener(commonEditTextFocusChangeListener)
        llNewPwd?.setEditTextFocusChangeListener(focusChangeListener)
        llReNewPwd?.setEditTextFocusChangeListener(focusChangeListener)

        // Each field starts with setDefaultVisible(false) and is registered with the Done button.
        // The confirm field gets the Done IME action tied to btnDone, the others get Next. The !!
        // throws if any of the three views is absent.
        for (emailPasswordView in listOf(llOldPwd, llNewPwd, llReNewPwd)) {
            emailPasswordView!!.setDefaultVisible(false)
            if (emailPasswordView === llReNewPwd) {
                emailPasswordView.setImeActionDoneAndRelatedButton(btnDone)
            } else {
                emailPasswordView.setImeActionNext()
            }
            btnDone?.addRelatedEditText(emailPasswordView.editText)
        }

        // Starts disabled; any later enabling depends on how SendButton handles the related edit
        // texts added above.
        btnDone?.isEnabled = false
        // Closes the keyboard and, in landscape, hides this fragment before choosing a reset flow.
        view?.findViewById<TextView>(R.id.tvForgetPassword)?.setOnClickListener {
            closeInput(this)
            if (isLandscape(this)) {
                hide(this)
            }
            if (accountInfo == null) {
                // With no account info, opens the generic reset screen with an empty bundle.
                ResetPwdServiceManager.showResetPassword(requireActivity(), Bundle())
            } else {
                accountInfo!!.let { accountInfo ->
                    val bundle = Bundle()
                    bundle.putBoolean(StringFog.decrypt(""), false)
                    bundle.putString(StringFog.decrypt(""), StringFog.decrypt(""))
                    // When email and mobile are both integrated and both present on the account,
                    // the user chooses through the selector. Otherwise the code falls through to
                    // whichever single channel is available.
                    if (LoginTypeMananger.hasEmailIntegrated()
                        && !accountInfo.email.isNullOrEmpty()
                        && LoginTypeMananger.hasMobileIntegrated()
                        && !accountInfo.mobile.isNullOrEmpty()
                    ) {
                        ResetPwdServiceManager.showResetPwdSelector(requireActivity(), bundle)
                    } else if (LoginTypeMananger.hasEmailIntegrated()
                        && !accountInfo.email.isNullOrEmpty()
                    ) {
                        RouteUtil.open(
                            requireActivity(),
                            StringFog.decrypt(""),
                            bundle
                        )
                    } else if (LoginTypeMananger.hasMobileIntegrated()
                        && !accountInfo.mobile.isNullOrEmpty()
                    ) {
                        RouteUtil.open(requireActivity(), StringFog.decrypt(""), bundle)
                    } else {
                        // Neither channel is usable here. With a bound email, the dialog gets the
                        // account name, the FAQ message and true. Otherwise it gets an empty
                        // bundle, false and a message chosen by whether mobile login is
                        // integrated.
                        if (accountInfo.hasBoundEmail()) {
                            val resetPwdArgs = Bundle()
                            resetPwdArgs.putString(StringFog.decrypt(""), accountInfo.name)
                            val errorMessage = getStringById(this, R.string.sdk_uc_dialog_faq_message)
                            ResetPwdServiceManager.showResetPwdDialog(
                                requireActivity(),
                                resetPwdArgs,
                                StringFog.decrypt(""),
                                true,
                                errorMessage
                            )
                        } else {
                            val errorMessage = if (!LoginTypeMananger.hasMobileIntegrated()) {
                                getStringById(this, R.string.sdk_uc_unverifyemail_hint)
                            } else {
                                getStringById(this, R.string.sdk_uc_unverifyemail_unboundmobile_hint)
                            }
                            ResetPwdServiceManager.showResetPwdDialog(
                                requireActivity(),
                                Bundle(),
                                StringFog.decrypt(""),
                                false,
                                errorMessage
                            )
                        }
                    }
                }
            }
        }

        // Checks run in order and stop at the first failure: current rule, new rule, confirm rule,
        // then new equals confirm. The failing field gets a rule error and the other two get
        // changeBoxFrameResource(false). Example: a valid current password with a new one failing
        // checkNewPasswordRule marks llNewPwd, and the confirm field is never checked.
        btnDone?.setOnClickListener {
            closeInput(this)
            val oldPassword = llOldPwd?.password
            val newPassword = llNewPwd?.password
            val reNewPassword = llReNewPwd?.password

            if (!emailViewModel.checkOldPasswordRule(requireActivity(), oldPassword)) {
                llOldPwd?.setTextRuleError()
                llNewPwd?.changeBoxFrameResource(false)
                llReNewPwd?.changeBoxFrameResource(false)
                return@setOnClickListener
            }
            if (!emailViewModel.checkNewPasswordRule(requireActivity(), newPassword)) {
                llNewPwd?.setTextRuleError()
                llOldPwd?.changeBoxFrameResource(false)
                llReNewPwd?.changeBoxFrameResource(false)
                return@setOnClickListener
            }
            if (!emailViewModel.checkNewPasswordRule(requireActivity(), reNewPassword)) {
                llReNewPwd?.setTextRuleError()
                llOldPwd?.changeBoxFrameResource(false)
                llNewPwd?.changeBoxFrameResource(false)
                return@setOnClickListener
            }
            if (!emailViewModel.checkPasswordEqualsRule(requireActivity(), newPassword, reNewPassword)) {
                llReNewPwd?.setTextRuleError()
                llOldPwd?.changeBoxFrameResource(false)
                llNewPwd?.changeBoxFrameResource(false)
                return@setOnClickListener
            }
            // Reached only when all four checks pass; the result comes back through
            // emailModifyPasswordLiveData.
            emailViewModel.modifyPassword(requireActivity(), oldPassword, newPassword, reNewPassword)
        }

        emailViewModel.emailModifyPasswordLiveData.observe(this) {
            handleModifyResult(it)
        }

        emailViewModel.resetPasswordLiveData.observe(this, resetPasswordObserver)
        // Closes the screen only when the value is true.
        emailViewModel.finishLiveData.observe(this) {
            if (it) {
                finish()
            }
        }
        // Registers the same observer, so a successful reset through either view model closes this
        // screen.
        mobileViewModel.resetPasswordLiveData.observe(this, resetPasswordObserver)
    }

    /**
     * Updates the hint before delegating to the common listener.
     */
    private val focusChangeListener = object : BaseInputView.EditTextFocusChangeListener {
        override fun onFocusChange(view: View, hasFocus: Boolean) {
            updatePasswordHints(hasFocus)
            commonEditTextFocusChangeListener.onFocusChange(view, hasFocus)
        }
    }

    /**
     * 处理修改密码请求的反馈结果
     */
    private fun handleModifyResult(resultState: EmailModifyPasswordResult) {
        // The branches are exclusive and checked in priority order. isStart starts the button's
        // progress and isCompleted stops it. finish runs only when neither flag is set and
        // isSuccess is true. A result with both isCompleted and isSuccess only stops the button.
        if (resultState.isStart) {
            view?.findViewById<SendButton>(R.id.btnDone)?.start()
        } else if (resultState.isCompleted) {
            view?.findViewById<SendButton>(R.id.btnDone)?.stop()
        } else if (resultState.isSuccess) {
            finish()
        }
    }

    /**
     * 输入框获取焦点时的处理
     * 1.显示密码规则提示
     * 2.隐藏忘记密码按钮
     */
    private fun updatePasswordHints(hasFocus: Boolean) {
        // The hint and the forget link swap visibility. Focus shows the hint and hides the link;
        // losing focus does the reverse.
        view?.findViewById<TextView>(R.id.tvPwdHint)?.visibility = if (hasFocus) View.VISIBLE else View.GONE
        view?.findViewById<TextView>(R.id.tvForgetPassword)?.visibility = if (hasFocus) View.GONE else View.VISIBLE
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
