/*
 * Second step of binding an email to the account. The email comes from the fragment arguments and
 * is shown read-only, while argument flags decide whether a password field, a verification-code
 * field and a forgot-password link appear. setup wires the views and subscribes to
 * emailViewModel's bind and account-check results. The bind button validates input in
 * submitBinding before asking the view model to bind, and a successful bind may open a dialog
 * prompting email verification. The skipNextResult flag links the forgot-password click to
 * onEmailOperationResult, so that the account check does not drive the bind button.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.view.View
import androidx.core.view.isVisible
import androidx.lifecycle.Observer
import com.ixriza.sdk.component.util.StringUtil
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.ResetPwdServiceManager
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.PassportAccountCheckResult
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.hide
import com.ixriza.sdk.user.base.util.hideNavigation
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.postDelayed
import com.ixriza.sdk.user.base.util.showPreviousFromBackStack
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.util.ThrottlerFastClicksHelper
import com.ixriza.sdk.user.base.widget.BaseInputView
import kotlinx.android.synthetic.main.uc_bind_step_two_view.*

class BindEmailStepTwoFragment : BaseEmailFragment() {
    // Read from the arguments in setup and empty when absent; reused for every request, route
    // argument and the success toast.
    private var email: String = ""
    // Set only by the forgot-password click, so the one operation callback that follows leaves
    // btnBind untouched; cleared as soon as it is consumed.
    private var skipNextResult: Boolean = false

    override fun layoutId(): Int = R.layout.uc_bind_step_two_view

    override fun setup() {
        super.setup()
        hideTitle()
        tvContentTitle?.text = getStringById(R.string.sdk_bind_account_for_email_title)
        ivBack?.setOnClickListener {
            showPreviousFromBackStack()
            finish()
        }

        lastVisibleViewOpenedKeyboard = btnBind
        email = arguments?.getString(StringFog.decrypt("")) ?: ""
        // Absent flags fall back to defaults: the password field shows unless explicitly turned
        // off, while verify code, forgot-password and the existing-email hint stay off.
        val needVerifyCode = arguments?.getBoolean(StringFog.decrypt(""), false) ?: false
        val needOldPwd = arguments?.getBoolean(StringFog.decrypt(""), true) ?: true
        val needForgetPwd = arguments?.getBoolean(StringFog.decrypt(""), false) ?: false
        val showExistEmail = arguments?.getBoolean(StringFog.decrypt(""), false) ?: false
        llEmail?.setEmail(email)
        llEmail?.setCanEditable(false)
        llEmail?.toggleExpand(false)
        // Starts disabled; the edit texts registered below through addRelatedEditText are tied to
        // this button.
        btnBind?.isEnabled = false
        llEmailPwd?.setDefaultVisible(true)
        // The alternative hint text only matters when needForgetPwd is true, because the
        // visibility line below hides tvBindPwdHint otherwise.
        if (showExistEmail) {
            tvBindPwdHint?.text = getStringById(R.string.sdk_uc_bind_Account_email_hint)
        }
        tvBindPwdHint?.isVisible = needForgetPwd
        tvForgetPassword?.isVisible = needForgetPwd
        btnBind?.setOnClickListener {
            closeInput()
            submitBinding(needOldPwd, needVerifyCode, needForgetPwd)
        }
        tvForgetPassword?.setOnClickListener {
            closeInput()
            // Throttled so rapid taps send a single account check, whose result arrives in
            // handleCheckResult.
            if (!ThrottlerFastClicksHelper.isEffectiveClick(StringFog.decrypt(""))) return@setOnClickListener
            skipNextResult = true
            emailViewModel.checkPassportAccount(requireActivity(), email, true)
        }
        if (needOldPwd) {
            // 密码
            btnBind?.addRelatedEditText(llEmailPwd?.editText)
            llEmailPwd?.setEditTextFocusChangeListener(object : BaseInputView.EditTextFocusChangeListener {
                override fun onFocusChange(v: View, hasFocus: Boolean) {
                    // When the forgot-password link is shown, tvPwdHint is left alone; otherwise
                    // it is visible only while the password field has focus.
                    if (!needForgetPwd) {
                        tvPwdHint?.isVisible = hasFocus
                    }
                    commonEditTextFocusChangeListener.onFocusChange(v, hasFocus)
                }
            })
        } else {
            llEmailPwd?.isVisible = false
        }
        if (needVerifyCode) {
            llEmailVerifyCode?.isVisible = true
            llEmailVerifyCode?.setEditTextFocusChangeListener(commonEditTextFocusChangeListener)
            btnBind?.addRelatedEditText(llEmailVerifyCode?.editText)
            llEmailVerifyCode?.setSendVerifyAction {
                closeInput()
                requestVerifyCode()
            }
            // A code is also requested automatically one second after setup through
            // runnableTaskHelper, in addition to the manual send action.
            postDelayed(1000L, { requestVerifyCode() }, runnableTaskHelper)
        } else {
            llEmailVerifyCode?.isVisible = false
        }


        // With both fields, Next on the code field moves to the password, and Done on the password
        // triggers btnBind. lastEditText always points at the last field in that chain. If neither
        // field is needed, lastEditText is left unchanged.
        if (needOldPwd && needVerifyCode) {
            // 需要密码和验证码
            llEmailPwd?.setImeActionDoneAndRelatedButton(btnBind)
            llEmailVerifyCode?.setImeActionNext()
            llEmailVerifyCode?.setNextFocusEditText(llEmailPwd?.editText)
            lastEditText = llEmailPwd?.editText
        } else if (needOldPwd) {
            // 仅需要密码
            llEmailPwd?.setImeActionDoneAndRelatedButton(btnBind)
            lastEditText = llEmailPwd?.editText
        } else if (needVerifyCode) {
            // 仅需要验证码
            llEmailVerifyCode?.setImeActionDoneAndRelatedButton(btnBind)
            lastEditText = llEmailVerifyCode?.editText
        }

        // Both observers follow this fragment's lifecycle; bind results go to handleBindResult and
        // account checks go to handleCheckResult.
        emailViewModel.emailBindLiveData.observe(this, Observer {
            handleBindResult(it)
        })
        emailViewModel.accountCheckLiveData.observe(this, Observer {
            handleCheckResult(it)
        })
    }

    // Type 1 starts btnBind and any other type stops it, except for the one call skipped after a
    // forgot-password check.
    override fun onEmailOperationResult(type: Int) {
        if (skipNextResult) {
            skipNextResult = false
            return
        }
        if (type == 1) {
            btnBind?.start()
        } else {
            btnBind?.stop()
        }
    }

    override fun onVerifyCodeSent(type: Int) {
        // Types 2 and 5 both start the code view; every other type is ignored.
        when (type) {
            2 -> {
                llEmailVerifyCode?.start()
            }

            5 -> {
                llEmailVerifyCode?.start()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * 校验密码和验证码规则，若都通过，则请求绑定
     */
    private fun submitBinding(needOldPwd: Boolean, needVerifyCode: Boolean, needForgetPwd: Boolean) {
        // Missing views yield empty strings, which then go through the rule checks like any other
        // input.
        val oldPassword = llEmailPwd?.password ?: ""
        val verifyCode = llEmailVerifyCode?.verifyCode ?: ""
        if (needOldPwd) {
            // With the forgot-password link, the password is checked against the old-password
            // rule; otherwise it is checked against the new-password rule. On failure the field is
            // flagged and nothing is sent.
            if (needForgetPwd) {
                if (!emailViewModel.checkOldPasswordRule(requireActivity(), oldPassword)) {
                    llEmailPwd?.setTextRuleError()
                    return
                }
            } else {
                if (!emailViewModel.checkNewPasswordRule(requireActivity(), oldPassword)) {
                    llEmailPwd?.setTextRuleError()
                    return
                }
            }

        }
        if (needVerifyCode && !emailViewModel.checkVerifyCodeRule(requireActivity(), verifyCode)) {
            llEmailVerifyCode?.setTextRuleError()
            return
        }
        // needForgetPwd is passed as onlyCheckPassLen, matching the rule chosen above. Without a
        // password field, the bind is sent directly with an empty password and whatever code was
        // entered.
        if (needOldPwd) {
            emailViewModel.checkPasswordAndBind(
                requireActivity(),
                email = email,
                password = oldPassword,
                verificationCode = verifyCode,
                onlyCheckPassLen = needForgetPwd,
            )
        } else {
            emailViewModel.bindEmail(requireActivity(),
                email = email,
                password = "",
                verificationCode = verifyCode)
        }
    }

    private fun handleCheckResult(result: PassportAccountCheckResult) {
        // In landscape the current page is hidden before the next screen or dialog opens.
        if (isLandscape()) {
            hide()
        }
        val args = Bundle()
        args.putString(StringFog.decrypt(""), email)
        // A verified account opens a route with the email and an extra string value. An unverified
        // account instead shows the reset-password dialog with the unverified-email hint and false
        // as its flag.
        if (result.isVerifiedFlag) {
            args.putString(StringFog.decrypt(""), StringFog.decrypt(""))
            RouteUtil.open(requireActivity(),
                StringFog.decrypt(""),
                args)
        } else {
            val hint = getStringById(R.string.sdk_uc_unverifyemail_hint)
            ResetPwdServiceManager.showResetPwdDialog(requireActivity(),
                args,
                StringFog.decrypt(""),
                false,
                hint)
        }
    }

    private fun handleBindResult(result: Boolean) {
        // A false result returns immediately, so the form stays as it was.
        if (!result) return
        val accountInfo = accountViewModel.accountInfo
        // A null accountInfo takes the success branch directly, the same as an account whose email
        // is already verified.
        if (accountInfo != null && !accountInfo.hasEmailVerified()) {
            // 需要去邮箱验证
            val dialogFragment = UCCommonTipDialog()
            dialogFragment.setTitle(true, getStringById(R.string.sdk_tips_title))
            dialogFragment.setContent(getStringById(R.string.sdk_uc_dialog_bootVerify_message))
            dialogFragment.setConfirmButton(getStringById(R.string.sdk_uc_btn_verify),
                object : UCCommonTipDialog.OnPositiveButtonClickListener {
                    override fun onClick(v: View?) {
                        // 横屏模式下隐藏当前页面
                        hideNavigation()
                        // Landscape is checked through the dialog here, since the tap comes from
                        // the dialog's button.
                        if (dialogFragment.isLandscape()) {
                            hide()
                        }
                        val args = Bundle()
                        // The route receives the account name rather than the email typed in this
                        // flow, and the same name is reported below.
                        args.putString(StringFog.decrypt(""), accountInfo.name)
                        args.putString(StringFog.decrypt(""), StringFog.decrypt(""))

                        RouteUtil.open(dialogFragment.requireActivity(), StringFog.decrypt(""), args)
                        reportViewModel.reportEmailVerifyForGuide(StringFog.decrypt(""), accountInfo.name)
                    }
                })
            // Refusing and closing both end in completeBinding, which posts the same success
            // signal as the verified branch.
            dialogFragment.setCancelButton(getStringById(R.string.sdk_uc_refused_button), object : UCCommonTipDialog.OnNegativeButtonClickListener {
                override fun onClick(v: View?) {
                    completeBinding()
                }
            })
            dialogFragment.setOnCloseButtonClickListener(object : UCCommonTipDialog.OnCloseButtonClickListener {
                override fun onClick(v: View?) {
                    completeBinding()
                }
            })
            UCCommonTipDialog.show(requireActivity(), dialogFragment)
        } else {
            // 绑定成功，通知结果
            ToastUtil.showToastShort(requireActivity(), StringUtil.documentReplace(getStringById(R.string.sdk_uc_bind_email_suc), email))
            // postValue hands true to emailBindVerifyLiveData observers on the main thread, so
            // this can be called from any thread.
            emailViewModel.emailBindVerifyLiveData.postValue(true)
        }
    }

    private fun completeBinding() {
        hideNavigation()
        emailViewModel.emailBindVerifyLiveData.postValue(true)
        // The reported name comes from accountInfo and may be null.
        reportViewModel.reportEmailVerifyForGuide(StringFog.decrypt(""), accountInfo?.name)
    }

    private fun requestVerifyCode() {
        // Shared by the manual send action and the delayed automatic request scheduled in setup.
        emailViewModel.sendVerifyCodePost(requireActivity(), email)
    }
}
