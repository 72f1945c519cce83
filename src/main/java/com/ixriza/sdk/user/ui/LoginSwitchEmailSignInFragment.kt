/*
 * Email sign-in form shown inside a parent email fragment, whose email field it borrows and pairs
 * with its own password field and sign-in button. A chosen stored account may carry a saved
 * session; the password box then holds a placeholder so that tapping sign-in verifies the session
 * rather than sending a password. The isAutoLogin and isRemoveAll flags tie these parts together:
 * selecting an account, editing the email, pressing delete and password-reset results each set or
 * clear them. Clicks lead through validation to view-model calls, and LiveData results from those
 * view models lead back into this form.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.ixriza.sdk.component.util.LogUtil
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.LoginTypeMananger
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.ResetPwdServiceManager
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.LoginSwitchPageChangeOptions
import com.ixriza.sdk.user.base.model.PassportAccountCheckResult
import com.ixriza.sdk.user.base.model.PassportResetPasswordResult
import com.ixriza.sdk.user.base.model.UserListInfo
import com.ixriza.sdk.user.base.util.AnalyticsPVName
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.isNetworkConnected
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.util.ThrottlerFastClicksHelper
import com.ixriza.sdk.user.base.widget.BaseInputView
import com.ixriza.sdk.user.base.widget.EmailInputView
import com.ixriza.sdk.user.base.widget.EmailPasswordEnableAutofillView
import com.ixriza.sdk.user.base.widget.EmailPasswordView
import com.ixriza.sdk.user.base.widget.SendButton

@AnalyticsPVName(pvName = "emailloginview")
open class LoginSwitchEmailSignInFragment : BaseLoginSwitchSignInFragment() {
    /**
     * Taken from the parent LoginSwitchEmailFragment in setup; stays null when the parent is
     * another type, and every use then does nothing.
     */
    private var emailInput: EmailInputView? = null
    /**
     * Email present when setup ran, used to spot edits when no stored account is selected.
     */
    private var initialEmail: String? = null
    private val resetPasswordObserver = Observer<PassportResetPasswordResult> {
        if (it.isSuccess && !it.userName.isNullOrEmpty()) {
            // A reset for the account already selected only drops its auto-login; a reset for
            // another account puts that email into the field instead.
            if (TextUtils.equals(currentSelectedEmail, it.userName)) {
                if (isAutoLogin) {
                    removeAutoLoginState()
                }
            } else {
                // Set before setEmail so that handleBackPress, reached from the email text
                // watcher, sees the flag and returns once without switching pages.
                isResetPassword = true
                emailInput?.setEmail(it.userName)
            }
        }
    }

    private fun setupForgotPasswordListener() {
        view?.findViewById<TextView>(R.id.tvForgetPassword)?.setOnClickListener {
            // Fast repeated taps are ignored.
            if (!ThrottlerFastClicksHelper.isEffectiveClick(StringFog.decrypt(""))){
                return@setOnClickListener
            }
            closeInput(this@LoginSwitchEmailSignInFragment)
            // The outcome comes back through accountCheckLiveData to handleAccountCheck.
            emailViewModel.checkPassportAccount(requireActivity(), emailInput?.email, true)
            reportViewModel.reportPageBtnClick(StringFog.decrypt(""), pageNameForPV)
        }

    }

    private fun attemptLogin() {
        reportViewModel.reportPageBtnClick(StringFog.decrypt(""), pageNameForPV)
        val email = emailInput?.email
        val password = view?.findViewById<EmailPasswordEnableAutofillView>(R.id.llEmailPwd)?.password
        // Email is checked before password, so only the first failing field is marked with an
        // error.
        if (!emailViewModel.validateEmail(requireActivity(), email)) {
            emailInput?.setTextRuleError()
            return
        }
        if (!emailViewModel.checkLoginPasswordRule(requireActivity(), password)) {
            view?.findViewById<EmailPasswordEnableAutofillView>(R.id.llEmailPwd)?.setTextRuleError()
            return
        }
        val currentAccountInfo = AccountManager.getInstance().loginedAccount
        // Outside launch login, signing in again to the account already logged in is refused when
        // the entry matches its name, its mobile, or the encrypted form of its mobile.
        if (!isLaunchLogin && ((TextUtils.equals(email, currentAccountInfo?.name) || TextUtils.equals(email, currentAccountInfo?.mobile)) || TextUtils.equals(encryptMobile(email), currentAccountInfo?.encryptMobile))) {
            ToastUtil.showToastLong(requireActivity(), R.string.sdk_email_is_logged_in_tooltip)
            return
        }
        // An unchanged placeholder password means a stored session is reused through
        // verifySession; any other password goes to a normal login.
        if (isAutoLogin && TextUtils.equals(defaultPassword, password)) {
            emailViewModel.verifySession(activity, email, autoUserId, autoSessionId, true, true, pageNameForPV)
        } else {
            isRemoveAll = true
            emailViewModel.login(requireActivity(), email, password, pageNameForPV)
        }
    }

    private fun handleAccountCheck(result: PassportAccountCheckResult){
        val arg = Bundle()
        val email = emailInput?.email
        arg.putString(StringFog.decrypt(""), email)
        // A verified account opens a route with the email in the bundle; otherwise a reset dialog
        // is shown, with its message depending on whether the email is the current account's name.
        if (result.isVerifiedFlag){
            arg.putString(StringFog.decrypt(""), StringFog.decrypt(""))
            RouteUtil.open(requireActivity(), StringFog.decrypt(""), arg)
        }else{
            val resetPwdArg = Bundle()
            resetPwdArg.putString(StringFog.decrypt(""), email)
            val isRealName = accountViewModel.accountInfo?.name == email
            val message = if (isRealName) {
                getStringById(R.string.sdk_uc_dialog_faq_message)
            } else {
                getStringById(R.string.sdk_uc_unverifyemail_hint)
            }
            ResetPwdServiceManager.showResetPwdDialog(requireActivity(), resetPwdArg, StringFog.decrypt(""), isRealName, message)
        }
    }

    /**
     * Evaluated once, when the fragment is constructed.
     */
    val hasPassportIntegrated: Boolean = LoginTypeMananger.hasPassportIntegrated()

    override fun layoutId(): Int {
        return R.layout.uc_login_switch_email_sign_in
    }

    /**
     * Code 1 starts the button's progress state, code 4 clears the password, and any other code
     * stops the button.
     */
    override fun loginOperationResult(operateType: Int) {
        when(operateType){
            1 -> {
                view?.findViewById<SendButton>(R.id.btnSignIn)?.start()
            }
            4 -> {
               view?.findViewById<EmailPasswordEnableAutofillView>(R.id.llEmailPwd)?.setPassword(null)
            }
            else -> {
                view?.findViewById<SendButton>(R.id.btnSignIn)?.stop()
            }
        }
    }

    /**
     * Accounts without a name are ignored, which keeps the earlier selection and flags.
     */
    override fun setSelectedUserInfo(selectedUserInfo: UserListInfo?) {
        if (selectedUserInfo?.name == null) {
            return
        }
        currentSelectedUser = selectedUserInfo
        currentSelectedEmail = selectedUserInfo.name
        val sessionValue = getAutoLoginSession(selectedUserInfo)
        // With no stored session the password is cleared and auto-login is off; isRemoveAll is
        // still set.
        if (TextUtils.isEmpty(sessionValue)) {
            view?.findViewById<EmailPasswordEnableAutofillView>(R.id.llEmailPwd)?.setPassword(null)
            isAutoLogin = false
            isRemoveAll = true
        } else {
            // A session value that splits into fewer than two parts throws here; the catch logs
            // the error and deletes the stored session, and the emptiness check below decides the
            // result.
            try {
                val sessions = sessionValue?.split(StringFog.decrypt(""))?.toTypedArray()
                autoUserId = sessions?.get(0)
                autoSessionId = sessions?.get(1)
            }catch (e: Exception){
                LogUtil.e(Log.getStackTraceString(e))
                removeAutoLoginSession(selectedUserInfo)
            }

            if (TextUtils.isEmpty(autoUserId) || TextUtils.isEmpty(autoSessionId)) {
                view?.findViewById<EmailPasswordEnableAutofillView>(R.id.llEmailPwd)?.setPassword(null)
                isAutoLogin = false
                isRemoveAll = true
                return
            }
            // The placeholder fills the password field and attemptLogin later compares against it;
            // focus is cleared so the keyboard does not edit it.
            view?.findViewById<EmailPasswordEnableAutofillView>(R.id.llEmailPwd)?.setPassword(defaultPassword)
            view?.findViewById<LinearLayout>(R.id.llEmailPwd)?.clearFocus()
            isAutoLogin = true
            isRemoveAll = true
        }
    }

    override fun setup() {
        super.setup()
        lastVisibleViewOpenedKeyboard = view?.findViewById<SendButton>(R.id.btnSignIn)
        lastEditText = view?.findViewById<BaseInputView>(R.id.llEmailPwd)?.editText
        // Everything below that uses emailInput depends on this lookup happening first.
        if (parentFragment is LoginSwitchEmailFragment) {
            emailInput = (parentFragment as LoginSwitchEmailFragment).emailView
            initialEmail = emailInput?.email
        }
        emailInput?.setEmailSelectedListener(object : EmailInputView.EmailSelectedListener {
            override fun onEmailSelected(info: UserListInfo) {
                closeInput(this@LoginSwitchEmailSignInFragment)
                setSelectedUserInfo(info)
            }
        })
        // Changing the selected email away from its account drops auto-login and asks to switch
        // pages, while typing it back restores auto-login; with no selection, any change from
        // initialEmail asks to switch.
        emailInput?.setEditTextAfterTextChanged(object : BaseInputView.EditTextAfterTextChanged {
            override fun onAfterTextChanged(s: String?) {
                if (currentSelectedEmail != null) {
                    if (!TextUtils.equals(emailInput?.email, currentSelectedEmail)) {
                        if (isAutoLogin) {
                            removeAutoLoginState()
                        }
                        handleBackPress()
                    } else {
                        view?.findViewById<LinearLayout>(R.id.llEmailPwd)?.clearFocus()
                        isAutoLogin = true
                        isRemoveAll = true
                    }
                } else {
                    if (!TextUtils.equals(initialEmail, emailInput?.email)) {
                        handleBackPress()
                    }
                }
            }

        })

        emailInput?.setImeActionNext()
        emailInput?.setNextFocusEditText(view?.findViewById<BaseInputView>(R.id.llEmailPwd)?.editText)
        // The password's default and visibility toggles are hidden.
        view?.findViewById<EmailPasswordView?>(R.id.llEmailPwd)?.setDefaultVisible(false)
        view?.findViewById<EmailPasswordView?>(R.id.llEmailPwd)?.setToggleVisible(false)
        view?.findViewById<EmailPasswordView>(R.id.llEmailPwd)?.setEditTextKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    // The first delete in auto-login mode wipes the whole placeholder instead of
                    // one character and forgets the stored session and selected email, so the
                    // field cannot hold a partly edited placeholder.
                    if (isRemoveAll) {
                        requireView().findViewById<EmailPasswordEnableAutofillView>(R.id.llEmailPwd)!!.setPassword("")
                        isRemoveAll = false
                        isAutoLogin = false
                        removeAutoLoginSession(currentSelectedUser)
                        currentSelectedEmail = null
                    }
                    view?.findViewById<EmailPasswordView>(R.id.llEmailPwd)?.setEditTextRequestFocus()
                }
                // Returning false lets the edit text process the key normally as well.
                return false
            }
        })
        view?.findViewById<BaseInputView>(R.id.llEmailPwd)?.setEditTextFocusChangeListener(onLastEditTextFocusChangeListener)
        view?.findViewById<BaseInputView>(R.id.llEmailPwd)?.setImeActionDoneAndRelatedButton(view?.findViewById<SendButton>(R.id.btnSignIn))
        // Starts disabled; both edit texts are registered with the button.
        view?.findViewById<SendButton>(R.id.btnSignIn)?.isEnabled = false
        view?.findViewById<SendButton>(R.id.btnSignIn)?.addRelatedEditText(emailInput?.editText)
        view?.findViewById<SendButton>(R.id.btnSignIn)?.addRelatedEditText(view?.findViewById<BaseInputView>(R.id.llEmailPwd)?.editText)
        // Without a network connection the tap only closes the keyboard.
        view?.findViewById<SendButton>(R.id.btnSignIn)?.setOnClickListener {
            closeInput(this@LoginSwitchEmailSignInFragment)
            if (!isNetworkConnected(this@LoginSwitchEmailSignInFragment)) {
                return@setOnClickListener
            }
            attemptLogin()
        }

        setupForgotPasswordListener()
        // Observers are bound to the fragment itself, not to its view lifecycle.
        emailViewModel.resetPasswordLiveData.observe(this, resetPasswordObserver)
        emailViewModel.accountCheckLiveData.observe(this, Observer {
            handleAccountCheck(it)
        })
        // A successful mobile-number reset for the selected account's encrypted mobile also ends
        // its auto-login.
        mobileViewModel.resetPasswordLiveData.observe(this, Observer {
            if(it.isSuccess && (!it.encryptMobile.isNullOrEmpty()) && it.encryptMobile == currentSelectedUser?.encryptMobile) {
                if (isAutoLogin) {
                    removeAutoLoginState()
                }
            }
        })

        // Preselection runs after all listeners are installed, so the selected account gets the
        // same handling as a manual pick.
        val selectUserId = selectUserId
        if (!selectUserId.isNullOrEmpty()) {
            emailInput?.findUserInfoById(selectUserId)?.let {
                setSelectedUserInfo(it)
            }
        }
        requestEditFocusAndOpenKeyboard(view?.findViewById<BaseInputView>(R.id.llEmailPwd)?.editText)
    }

    /**
     * Clears the password, auto-login and isRemoveAll; the selected email and stored session are
     * kept.
     */
    private fun removeAutoLoginState() {
        view?.findViewById<EmailPasswordEnableAutofillView>(R.id.llEmailPwd)?.setPassword(null)
        isRemoveAll = false
        isAutoLogin = false
    }

    /**
     * When isResetPassword is set, the call only clears the flag.
     */
    private fun handleBackPress(){
        val isBackToUserListPage = isResetPassword
        if (isBackToUserListPage) {
            isResetPassword = false
            return
        }
        // The password focus and keyboard are dropped only when the email field is not the one
        // focused.
        if (emailInput?.editText?.isFocused == false) {
            view?.findViewById<BaseInputView?>(R.id.llEmailPwd)?.editText?.clearFocus()
            closeInput(this@LoginSwitchEmailSignInFragment)
        }
        // Page change request sent through shared LiveData; the page to show is chosen by whoever
        // observes it.
        emailViewModel.loginSwitchEmailPageChangeLiveData.value = LoginSwitchPageChangeOptions(3)
    }
}
