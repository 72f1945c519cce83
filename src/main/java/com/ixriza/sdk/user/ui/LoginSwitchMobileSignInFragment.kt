/*
 * Runs a mobile-number-and-password sign-in form inside a parent LoginSwitchMobileFragment,
 * borrowing the parent's area input view rather than owning one. Picking a saved user fills in the
 * country and, when a stored auto-login session exists, a placeholder password. Submitting either
 * verifies that stored session or logs in with the typed or the encrypted mobile. The flags
 * isAutoLogin, isRemoveAll and isResetPassword are shared by the text watcher, the key listener,
 * the reset-password observers and submitLogin. setup must run first, because until then
 * mobileInputView is null and every call through it does nothing.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.View
import androidx.lifecycle.Observer
import com.ixriza.sdk.component.util.LogUtil
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.LoginTypeMananger
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.country.CountryManager
import com.ixriza.sdk.user.base.model.LoginSwitchPageChangeOptions
import com.ixriza.sdk.user.base.model.PassportResetPasswordResult
import com.ixriza.sdk.user.base.model.UserListInfo
import com.ixriza.sdk.user.base.util.AnalyticsPVName
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.isNetworkConnected
import com.ixriza.sdk.user.base.widget.AreaMobileInputView
import com.ixriza.sdk.user.base.widget.BaseInputView
import com.ixriza.sdk.user.base.widget.EmailInputView
import kotlinx.android.synthetic.main.uc_login_switch_mobile_sign_in.*

@AnalyticsPVName(pvName = "mobileloginview")
class LoginSwitchMobileSignInFragment : BaseLoginSwitchSignInFragment() {

    // Set only in setup when the parent is a LoginSwitchMobileFragment; otherwise it stays null.
    private var mobileInputView: AreaMobileInputView? = null

    val hasPassportIntegrated = LoginTypeMananger.hasPassportIntegrated()

    // Holds the number in the parent input at setup time, so that with no selected user only a
    // real edit triggers handleBackNavigation.
    private var savedMobile: String? = null

    // When the reset is for a different user than the selection, isResetPassword is set before
    // setMobile. If setMobile fires the text-change callback, handleBackNavigation then consumes
    // the flag instead of switching page. The country is applied after any successful reset with a
    // non-empty name.
    private val resetPasswordObserver = object : Observer<PassportResetPasswordResult> {
        override fun onChanged(resetPasswordResult: PassportResetPasswordResult) {
            if (resetPasswordResult.isSuccess) {
                if (resetPasswordResult.userName == null || resetPasswordResult.userName!!.isEmpty()) {
                    return
                }
                if (TextUtils.equals(currentSelectedEmail, resetPasswordResult.userName)) {
                    if (isAutoLogin) {
                        clearPasswordAndAutoLogin()
                    }
                } else {
                    isResetPassword = true
                    mobileInputView?.setMobile(resetPasswordResult.userName)
                }
                mobileInputView?.country = resetPasswordResult.country
            }
        }
    }

    override fun layoutId() = R.layout.uc_login_switch_mobile_sign_in

    override fun setup() {
        super.setup()
        lastVisibleViewOpenedKeyboard = btnSignIn
        lastEditText = llEmailPwd?.editText
        val mobileFragment = parentFragment
        if (mobileFragment is LoginSwitchMobileFragment) {
            mobileInputView = mobileFragment.areaInputView
            savedMobile = mobileInputView?.mobile
        }
        mobileInputView?.setSelectedListener(object : EmailInputView.EmailSelectedListener {
            override fun onEmailSelected(info: UserListInfo) {
                closeInput()
                setSelectedUserInfo(info)
            }
        })
        // With a selected user, typing away from the stored mobile drops the filled-in password
        // and switches page. Returning to exactly that mobile re-arms isAutoLogin and isRemoveAll,
        // so the next backspace wipes the password. For example, the selection "1234" becomes
        // "12345" after one extra digit, which no longer matches.
        mobileInputView?.setEditTextAfterTextChanged(object : BaseInputView.EditTextAfterTextChanged {
            override fun onAfterTextChanged(text: String?) {
                if (currentSelectedEmail != null) {
                    if (!TextUtils.equals(mobileInputView?.mobile, currentSelectedEmail)) {
                        if (isAutoLogin) {
                            clearPasswordAndAutoLogin()
                        }
                        handleBackNavigation()
                    } else {
                        llEmailPwd?.clearFocus()
                        isAutoLogin = true
                        isRemoveAll = true
                    }
                } else if (!TextUtils.equals(savedMobile, mobileInputView?.mobile)) {
                    handleBackNavigation()
                }
            }
        })
        mobileInputView?.setImeActionNext()
        mobileInputView?.setNextFocusEditText(llEmailPwd?.editText)
        llEmailPwd?.setDefaultVisible(false)
        llEmailPwd?.setToggleVisible(false)
        llEmailPwd?.setEditTextKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                // Backspace on an auto-filled password wipes it and drops the saved session.
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (isRemoveAll) {
                        // Returning false lets the edit text still handle the key. When
                        // isRemoveAll is false, backspace only refocuses the field.
                        llEmailPwd.setPassword("")
                        isRemoveAll = false
                        isAutoLogin = false
                        removeAutoLoginSession(currentSelectedUser)
                        currentSelectedEmail = null
                    }
                    llEmailPwd?.setEditTextRequestFocus()
                }
                return false
            }
        })
        llEmailPwd?.setEditTextFocusChangeListener(onLastEditTextFocusChangeListener)
        llEmailPwd?.setImeActionDoneAndRelatedButton(btnSignIn)
        // The button starts disabled, and both edit texts are registered with it.
        btnSignIn?.setEnabled(false)
        btnSignIn?.addRelatedEditText(mobileInputView?.editText)
        btnSignIn?.addRelatedEditText(llEmailPwd?.editText)
        btnSignIn?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                closeInput()
                // When isNetworkConnected returns false, the keyboard closes and submitLogin is
                // not reached.
                if (!isNetworkConnected()) {
                    return
                }
                submitLogin()
            }
        })
        setupForgetPasswordClick()
        mobileViewModel.resetPasswordLiveData.observe(this, resetPasswordObserver)
        // This observer matches the reset against currentSelectedUser's name, not the mobile held
        // in currentSelectedEmail. It only clears the auto-fill.
        emailViewModel.resetPasswordLiveData.observe(this, object: Observer<PassportResetPasswordResult> {
            override fun onChanged(resetPasswordResult: PassportResetPasswordResult) {
                if (resetPasswordResult.isSuccess) {
                    val userName = resetPasswordResult.userName
                    if (userName != null && userName.isNotEmpty()) {
                        val currentUserName = currentSelectedUser?.name
                        if (resetPasswordResult.userName == currentUserName && isAutoLogin) {
                            clearPasswordAndAutoLogin()
                        }
                    }
                }
            }
        })

        // The area code and icon are cleared before the lookup. setSelectedUserInfo restores the
        // country only when the found user has a mobile; a null result leaves them cleared.
        var selectUserId = selectUserId
        if (!selectUserId.isNullOrEmpty()) {
            mobileInputView?.setAreaCode("")
            mobileInputView?.setAreaIcon(null)
            val selectUserInfo = mobileInputView?.findUserInfoById(selectUserId)
            setSelectedUserInfo(selectUserInfo)
        }

        requestEditFocusAndOpenKeyboard(llEmailPwd?.editText)
    }

    // The number, region code and area code go into the arguments only when the input is
    // non-empty. The encrypted mobile is added only when the typed number equals the selected
    // user's plain mobile, and it falls back to an empty string.
    private fun setupForgetPasswordClick() {
        tvForgetPassword?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {
                closeInput()
                val args = Bundle()
                val mobile = mobileInputView?.mobile
                if (!mobile.isNullOrEmpty()) {
                    args.putString(StringFog.decrypt(""), mobile)
                    args.putString(StringFog.decrypt(""), currentSelectedUser?.regionCode)
                    args.putString(StringFog.decrypt(""), mobileInputView?.areaCode)
                    if (TextUtils.equals(mobile, currentSelectedUser?.mobile)) {
                        args.putString(StringFog.decrypt(""), currentSelectedUser?.encryptMobile ?: "")
                    }
                }
                args.putString(StringFog.decrypt(""), StringFog.decrypt(""))
                RouteUtil.open(requireActivity(), StringFog.decrypt(""), args)
                reportViewModel.reportPageBtnClick(StringFog.decrypt(""), pageNameForPV)
            }
        })
    }

    // Checks run in order, and each failure returns early. A number equal to the selected user's
    // saved mobile skips the format check. The placeholder password also goes through
    // checkLoginPasswordRule, so the session path is reached only if defaultPassword satisfies
    // that rule.
    private fun submitLogin() {
        reportViewModel.reportPageBtnClick(StringFog.decrypt(""), pageNameForPV)
        val mobile = mobileInputView?.mobile
        val password = llEmailPwd?.password

        if (!TextUtils.equals(mobile, currentSelectedUser?.mobile)) {
            if (!mobileViewModel.isMobileNumberValid(requireActivity(), mobile)) {
                mobileInputView?.setTextRuleError()
                return
            }
        }

        if (!mobileViewModel.checkLoginPasswordRule(requireActivity(), password)) {
            llEmailPwd?.setTextRuleError()
            return
        }
        val loginAccountInfo = AccountManager.getInstance().getLoginedAccount()
        val loginMobile = loginAccountInfo?.mobile
        // Unless isLaunchLogin is set, logging in as the account that is already logged in is
        // refused. The check compares both the plain and the encrypted form of the mobile.
        if (!isLaunchLogin && (TextUtils.equals(mobile, loginMobile)
                || TextUtils.equals(encryptMobile(mobile), loginAccountInfo?.encryptMobile))) {
            ToastUtil.showToastLong(requireActivity(), R.string.sdk_mobile_is_logged_in_tooltip)
            return
        }

        if (isAutoLogin && TextUtils.equals(defaultPassword, password)) {
            emailViewModel.verifySession(activity, currentSelectedUser?.encryptMobile, autoUserId, autoSessionId, true, true, pageNameForPV)
            return
        }
        // This is set before the request, so that after a failed login one backspace clears the
        // whole password.
        isRemoveAll = true
        // A saved user logs in with its encrypted mobile and the flag false. A newly typed number
        // is sent as typed with the flag true.
        if (TextUtils.equals(mobile, currentSelectedUser?.mobile)) {
            mobileViewModel.loginWithMobile(requireActivity(), false,
                "", currentSelectedUser?.encryptMobile, password, pageNameForPV)
        } else {
            mobileViewModel.loginWithMobile(requireActivity(), true, "", mobile, password, pageNameForPV)
        }
    }

    // Result 1 calls start on the button and result 4 only clears the password, leaving the button
    // untouched. Every other value calls stop.
    override fun loginOperationResult(result: Int) {
        when (result) {
            1 -> {
                btnSignIn?.start()
            }

            4 -> {
                llEmailPwd?.setPassword(null)
            }

            else -> {
                btnSignIn?.stop()
            }
        }
    }

    // Only users with a mobile replace the selection, and their mobile is stored in
    // currentSelectedEmail. A user without one clears the area code and icon but keeps the
    // previous selection.
    override fun setSelectedUserInfo(userListInfo: UserListInfo?) {
        val mobile = userListInfo?.getMobile()
        if (mobile != null) {
            currentSelectedUser = userListInfo
            currentSelectedEmail = mobile
            val session = getAutoLoginSession(userListInfo)

            if (TextUtils.isEmpty(session)) {
                llEmailPwd?.setPassword(null)
                isAutoLogin = false
                isRemoveAll = true
            } else {
                try {
                    // The session string is split on a separator: the first part is the user id
                    // and the second is the session id. A string with no separator throws on
                    // get(1). That exception is logged and the stored session removed, and the
                    // emptiness check below then decides the mode from whatever the two fields
                    // hold.
                    autoUserId = session?.split(StringFog.decrypt(""))?.get(0)
                    autoSessionId = session?.split(StringFog.decrypt(""))?.get(1)
                } catch (exception: Exception) {
                    LogUtil.e(Log.getStackTraceString(exception))
                    removeAutoLoginSession(userListInfo)
                }
                if (TextUtils.isEmpty(autoUserId) || TextUtils.isEmpty(autoSessionId)) {
                    llEmailPwd?.setPassword(null)
                    isAutoLogin = false
                    isRemoveAll = true
                } else {
                    // The placeholder password marks auto-login mode. submitLogin recognises it by
                    // comparing the field against defaultPassword.
                    llEmailPwd?.setPassword(defaultPassword)
                    llEmailPwd?.clearFocus()
                    isAutoLogin = true
                    isRemoveAll = true
                }
            }
            // The country is looked up from the user's region code and applied whether or not a
            // session was found.
            val country = CountryManager.getInstance().getCountryByRegionCode(userListInfo?.getRegionCode())
            mobileInputView?.country = country
        } else {
            mobileInputView?.setAreaCode("")
            mobileInputView?.setAreaIcon(null)
        }
    }

    // Unlike the backspace path, this keeps the stored session and the current selection.
    private fun clearPasswordAndAutoLogin() {
        llEmailPwd?.setPassword(null)
        isRemoveAll = false
        isAutoLogin = false
    }

    // A pending isResetPassword swallows exactly one call. The keyboard is closed only when the
    // mobile field lacks focus, so someone typing in it keeps the keyboard. The page-change option
    // is posted to loginSwitchMobilePageChangeLiveData for its observers.
    private fun handleBackNavigation() {
        if (isResetPassword) {
            isResetPassword = false
            return
        }
        if (mobileInputView?.editText?.isFocused == false) {
            llEmailPwd?.editText?.clearFocus()
            closeInput()
        }
        mobileViewModel.loginSwitchMobilePageChangeLiveData.value =
            LoginSwitchPageChangeOptions(6)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
