/*
 * Runs the email registration page inside a parent email fragment, reusing the parent's email
 * field and adding password and optional verification-code fields. A boolean argument read once
 * decides whether the code row is shown. When it is shown, a code request goes out one second
 * after setup and again on demand. The register click validates the fields and hands them to the
 * shared view model, whose LiveData results drive the button and the code countdown. Typing in the
 * email field or picking a saved account posts a page change to the same view model.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.LoginSwitchPageChangeOptions
import com.ixriza.sdk.user.base.model.UserListInfo
import com.ixriza.sdk.user.base.util.AnalyticsPVName
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.postDelayed
import com.ixriza.sdk.user.base.widget.BaseInputView
import com.ixriza.sdk.user.base.widget.EmailInputView
import com.ixriza.sdk.user.base.widget.EmailPasswordView
import com.ixriza.sdk.user.base.widget.EmailVerifyCodeView
import com.ixriza.sdk.user.base.widget.SendButton

@AnalyticsPVName(pvName = "emailregview")
class LoginSwitchEmailRegisterFragment : BaseLoginSwitchFragment() {
    /**
     * Read from the arguments on first use only; missing arguments or a missing key give false,
     * which hides the code row.
     */
    private val needVerifyLazy by lazy {
        arguments?.getBoolean(StringFog.decrypt("")) ?: false
    }
    /**
     * Set only when the parent is a LoginSwitchEmailFragment; otherwise it stays null and every
     * safe call on it is skipped.
     */
    private var emailInputView: EmailInputView? = null

    override fun layoutId() = R.layout.uc_login_switch_email_register

    override fun setup() {
        super.setup()
        val btnReg = view?.findViewById<SendButton>(R.id.btnReg)
        val llEmailPwd = view?.findViewById<EmailPasswordView>(R.id.llEmailPwd)
        val llEmailVerifyCode = view?.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)
        lastVisibleViewOpenedKeyboard = btnReg
        lastEditText = llEmailPwd?.editText
        if (parentFragment is LoginSwitchEmailFragment) {
            emailInputView = (parentFragment as LoginSwitchEmailFragment).emailView
            emailInputView?.setImeActionDoneAndRelatedButton(btnReg)
            emailInputView?.setEmailSelectedListener(object : EmailInputView.EmailSelectedListener {
                override fun onEmailSelected(userListInfo: UserListInfo) {
                    // Removes the text watcher set below before handing the account on, so no
                    // page-3 change is posted for this selection.
                    this@LoginSwitchEmailRegisterFragment.closeInput()
                    emailInputView?.setEditTextAfterTextChanged(null)
                    this@LoginSwitchEmailRegisterFragment.setSelectedUserInfo(userListInfo)
                }
            })
            emailInputView?.setEditTextAfterTextChanged(object :
                BaseInputView.EditTextAfterTextChanged {
                override fun onAfterTextChanged(s: String?) {
                    // Each edit of the email text posts page option 3 to the shared LiveData.
                    emailViewModel.loginSwitchEmailPageChangeLiveData.value =
                        LoginSwitchPageChangeOptions(3)
                }
            })
            emailInputView?.setImeActionNext()
        }

        llEmailPwd?.setDefaultVisible(true)
        btnReg?.isEnabled = false

        btnReg?.addRelatedEditText(emailInputView?.editText)
        btnReg?.addRelatedEditText(llEmailPwd?.editText)

        // With verification the focus order is email, then code, then password; without it, email
        // goes straight to password.
        if (needVerify()) {
            emailInputView?.setNextFocusEditText(llEmailVerifyCode?.editText)
            llEmailVerifyCode?.setImeActionNext()
            // The non-null assertion throws if the layout lacks the password view.
            llEmailVerifyCode?.setNextFocusEditText(llEmailPwd!!.editText)
            llEmailVerifyCode?.visibility = View.VISIBLE
            llEmailVerifyCode?.countDownSec = 60
            // A manual resend also closes the keyboard before asking the view model for a code for
            // the current email.
            llEmailVerifyCode?.setSendVerifyAction {
                this@LoginSwitchEmailRegisterFragment.closeInput()
                emailViewModel.sendVerifyCodeSilently(
                    requireActivity(),
                    emailInputView?.email,
                )
            }
            // request the first verify code shortly after the page is shown
            postDelayed(1000L, {
                emailViewModel.sendVerifyCodeSilently(
                    requireActivity(),
                    emailInputView?.email,
                )
            }, runnableTaskHelper)
            // The code field is tied to the button only in verification mode.
            btnReg?.addRelatedEditText(llEmailVerifyCode?.editText)
            requestEditFocusAndOpenKeyboard(
                llEmailVerifyCode?.editText
            )
        } else {
            llEmailVerifyCode?.visibility = View.GONE
            emailInputView?.setNextFocusEditText(llEmailPwd?.editText)
            requestEditFocusAndOpenKeyboard(llEmailPwd?.editText)
        }

        llEmailPwd?.setImeActionDoneAndRelatedButton(btnReg)

        llEmailPwd?.setEditTextFocusChangeListener(object :
            BaseInputView.EditTextFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                // The password hint shows only while the password field has focus; the event is
                // then forwarded so the base focus handling still runs.
                val tvPwdHint = this@LoginSwitchEmailRegisterFragment.view?.findViewById<TextView>(R.id.tvPwdHint)
                tvPwdHint?.visibility = if (hasFocus) View.VISIBLE else View.GONE
                onLastEditTextFocusChangeListener.onFocusChange(view, hasFocus)
            }
        })

        btnReg?.setOnClickListener {
            this@LoginSwitchEmailRegisterFragment.closeInput()
            register()
        }

        // Both observers are registered on each setup call and are bound to the fragment itself as
        // lifecycle owner.
        emailViewModel.emailOperationResultLiveData.observe(
            this,
            emailOperationObserver
        )
        emailViewModel.emailSendVerifyCodeLiveData.observe(this) {
            onVerifyCodeSent(it)
        }
    }

    private fun needVerify() = needVerifyLazy

    private val emailOperationObserver = Observer<Int> { operationCode ->
        onEmailOperationResult(operationCode)
    }


    fun onEmailOperationResult(operationCode: Int) {
        // Result 1 calls start on the register button; any other value, for example 0 or 3, calls
        // stop.
        if (operationCode == 1) {
            view?.findViewById<SendButton>(R.id.btnReg)?.start()
        } else {
            view?.findViewById<SendButton>(R.id.btnReg)?.stop()
        }
    }

    fun onVerifyCodeSent(operationCode: Int) {
        // Results 2 and 5 both start the code countdown; every other result is ignored.
        if (operationCode == 2) {
            view?.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.start()
        } else if (operationCode == 5) {
            view?.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)?.start()
        }
    }

    /**
     * The checks run in order (email, password, then the code only when needed) and stop at the
     * first failure, marking just that field. For example, a bad email with a bad password marks
     * only the email field. The code value is read and passed on even when verification is off.
     */
    private fun register() {
        reportViewModel.reportPageBtnClick(StringFog.decrypt(""), pageNameForPV)
        val email = emailInputView?.email
        val llEmailPwd = view?.findViewById<EmailPasswordView>(R.id.llEmailPwd)
        val password = llEmailPwd?.password
        val llEmailVerifyCode = view?.findViewById<EmailVerifyCodeView>(R.id.llEmailVerifyCode)
        val verifyCode = llEmailVerifyCode?.verifyCode
        if (!emailViewModel.validateEmail(requireActivity(), email)) {
            emailInputView?.setTextRuleError()
            return
        }

        if (!emailViewModel.checkNewPasswordRule(requireActivity(), password)) {
            llEmailPwd?.setTextRuleError()
            return
        }

        if (needVerify() && !emailViewModel.checkVerifyCodeRule(
                requireActivity(),
                verifyCode
            )
        ) {
            llEmailVerifyCode?.setTextRuleError()
            return
        }

        emailViewModel.registerWithEmail(
            requireActivity(),
            email,
            password,
            verifyCode,
            pageNameForPV,
        )
    }

    /**
     * Only accounts with a non-null name are taken. For those, the account is stored and page 4 is
     * posted with it. Other input leaves the current selection as it was.
     */
    override fun setSelectedUserInfo(userListInfo: UserListInfo?) {
        if (userListInfo?.name != null) {
            currentSelectedUser = userListInfo
            val bundle = Bundle().also {
                it.putString(StringFog.decrypt(""), currentSelectedUser?.userid)
            }
            emailViewModel.loginSwitchEmailPageChangeLiveData.value =
                LoginSwitchPageChangeOptions(
                    page = 4,
                    selectedUser = currentSelectedUser
                )
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
