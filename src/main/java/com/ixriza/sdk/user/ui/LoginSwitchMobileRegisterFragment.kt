/*
 * Registration screen for signing up with a mobile number, a verification code and a password. It
 * is shown inside LoginSwitchMobileFragment and uses that parent's area-code mobile field instead
 * of one of its own. setup() connects the fields, the register button and two LiveData observers
 * on the shared mobileViewModel, then requests a verification code one second later. Tapping
 * register validates the mobile number, then the password, then the code, and only then calls
 * registerWithMobile. Results posted by the view model start or stop the register button and the
 * verification-code view.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.view.View
import androidx.lifecycle.Observer
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.CountryMobileAreaCodeInfo
import com.ixriza.sdk.user.base.model.LoginSwitchPageChangeOptions
import com.ixriza.sdk.user.base.model.UserListInfo
import com.ixriza.sdk.user.base.util.AnalyticsPVName
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.postDelayed
import com.ixriza.sdk.user.base.widget.AreaMobileInputView
import com.ixriza.sdk.user.base.widget.BaseInputView
import com.ixriza.sdk.user.base.widget.EmailInputView
import com.ixriza.sdk.user.base.widget.EmailPasswordView
import com.ixriza.sdk.user.base.widget.EmailVerifyCodeView
import com.ixriza.sdk.user.base.widget.SendButton
import kotlinx.android.synthetic.main.uc_login_switch_mobile_register.*

@AnalyticsPVName("mobileregview")
internal class LoginSwitchMobileRegisterFragment : BaseLoginSwitchFragment() {

    // Read once from the parent's mobile view in setup(). It supplies the region code and regex
    // for validation, sending and registering, and stays null when the parent is not
    // LoginSwitchMobileFragment.
    private var areaCodeInfo: CountryMobileAreaCodeInfo? = null
    // Belongs to the parent fragment's layout. It is null when the parent is not
    // LoginSwitchMobileFragment.
    private var mobileInputView: AreaMobileInputView? = null

    // Kept in a field so that setup() registers one fixed observer instance.
    private val sendStateObserver = Observer<Int> { state ->
        updateSendButton(state)
    }

    override fun layoutId(): Int {
        return R.layout.uc_login_switch_mobile_register
    }

    // Acts only for a user with a non-null mobile. Any other input leaves currentSelectedUser
    // unchanged and posts nothing. A match posts page-change option 7 carrying the selected user.
    override fun setSelectedUserInfo(userListInfo: UserListInfo?) {
        if (userListInfo?.mobile != null) {
            currentSelectedUser = userListInfo
            val bundle = Bundle()
            bundle.putString(StringFog.decrypt(""), currentSelectedUser?.userid)
            mobileViewModel.loginSwitchMobilePageChangeLiveData.value =
                LoginSwitchPageChangeOptions(
                    7,
                    selectedUser = currentSelectedUser
                )
        }
    }

    override fun setup() {
        super.setup()
        lastVisibleViewOpenedKeyboard = btnReg
        lastEditText = llPwd?.editText

        // All mobile-field wiring depends on this check. With any other parent, btnReg is never
        // related to a mobile field and the requests receive null mobile values.
        if (parentFragment is LoginSwitchMobileFragment) {
            (parentFragment as LoginSwitchMobileFragment).run {
                mobileInputView = areaInputView
            }

            mobileInputView?.setImeActionDoneAndRelatedButton(btnReg)
            mobileInputView?.setSelectedListener(object : EmailInputView.EmailSelectedListener {
                override fun onEmailSelected(info: UserListInfo) {
                    closeInput()
                    // Removes the after-text-changed listener set below, so later edits no longer
                    // post option 6 once a user has been picked.
                    mobileInputView?.setEditTextAfterTextChanged(null)
                    setSelectedUserInfo(info)
                }
            })

            mobileInputView?.setEditTextAfterTextChanged(object :
                BaseInputView.EditTextAfterTextChanged {
                override fun onAfterTextChanged(s: String?) {
                    // Posts option 6 without a user on every text change in the mobile field.
                    mobileViewModel.loginSwitchMobilePageChangeLiveData.value =
                        LoginSwitchPageChangeOptions(6)
                }
            })
            mobileInputView?.setImeActionNext()
            // The IME "next" chain runs from mobile to verification code to password.
            mobileInputView?.setNextFocusEditText(llVerifyCode?.editText)

            areaCodeInfo = mobileInputView?.country
        }
        llPwd?.setDefaultVisible(true)
        llPwd?.setEditTextFocusChangeListener(object : BaseInputView.EditTextFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                // The password hint is visible only while the password field has focus. The event
                // is also forwarded so the base class's focus handling still runs.
                tvPwdHint?.visibility = if (hasFocus) View.VISIBLE else View.GONE
                onLastEditTextFocusChangeListener.onFocusChange(view, hasFocus)
            }
        })
        llPwd?.setImeActionDoneAndRelatedButton(btnReg)
        llVerifyCode?.setSendText(getStringById(this, R.string.sdk_send_button))
        llVerifyCode?.editText?.hint = getStringById(this, R.string.sdk_uc_mobileCode_inputbox)
        llVerifyCode?.setImeActionNext()
        llVerifyCode?.setNextFocusEditText(llPwd?.editText)
        llVerifyCode?.setSendVerifyAction {
            closeInput()
            requestVerifyCode()
        }
        // Starts disabled. The three related edit texts are then attached to the button.
        btnReg?.isEnabled = false
        btnReg?.addRelatedEditText(mobileInputView?.editText)
        btnReg?.addRelatedEditText(llVerifyCode?.editText)
        btnReg?.addRelatedEditText(llPwd?.editText)
        btnReg?.setOnClickListener(
            object : View.OnClickListener {
                override fun onClick(v: View?) {
                    closeInput()
                    submitRegistration()
                }
            }
        )
        // Both observers use the fragment itself as lifecycle owner.
        mobileViewModel.mobileOperationResultLiveData.observe(this, sendStateObserver)
        mobileViewModel.mobileSendVerifyCodeLiveData.observe(this,
            Observer<Int> { result ->
                onVerifyCodeSent(result)
            }
        )
        // Request a verification code automatically shortly after the page is shown
        postDelayed(this, 1000, { requestVerifyCode() }, runnableTaskHelper)
        // Focus goes to the code field rather than the mobile field, because a code is requested
        // automatically.
        requestEditFocusAndOpenKeyboard(llVerifyCode?.editText)
    }

    // Each check returns on its first failure and marks only that field. For example, with an
    // invalid mobile and an invalid password, only the mobile field is flagged.
    private fun submitRegistration() {
        reportViewModel.reportPageBtnClick(StringFog.decrypt(""), pageNameForPV)
        val areaCode = mobileInputView?.areaCode
        val mobile = mobileInputView?.mobile
        val password = llPwd?.password
        val verifyCode = llVerifyCode?.verifyCode

        if (!mobileViewModel.isMobileValid(requireActivity(),
                areaCode,
                mobile,
                areaCodeInfo?.regionCode,
                areaCodeInfo?.regex)) {
            mobileInputView?.setTextRuleError()
            return
        }

        if (!mobileViewModel.checkNewPasswordRule(requireActivity(), password)) {
            llPwd?.setTextRuleError()
            return
        }

        if (!mobileViewModel.checkVerifyCodeRule(requireActivity(), verifyCode)) {
            llVerifyCode?.setTextRuleError()
            return
        }
        mobileViewModel.registerWithMobile(requireActivity(),
            areaCode,
            mobile,
            areaCodeInfo?.regionCode,
            password,
            verifyCode,
            pageNameForPV)
    }

    // Only 1 starts the button. Every other value, including unexpected ones, stops it.
    private fun updateSendButton(result: Int) {
        when (result) {
            1 -> btnReg?.start()
            else -> btnReg?.stop()
        }
    }

    // Reads the mobile field's current contents at call time, so the delayed automatic request
    // uses whatever is in the field after one second. The mobile is passed before the area code
    // here.
    private fun requestVerifyCode() {
        mobileViewModel.sendMobileVerifyCodeAgain(requireActivity(),
            mobileInputView?.mobile,
            mobileInputView?.areaCode,
            areaCodeInfo?.regionCode,
            IxriZaCore.getGamePlayerName(),
            areaCodeInfo?.regex)
    }

    // Only 2 and 5 start the verification-code view. Any other result leaves it as it is.
    private fun onVerifyCodeSent(result: Int) {
        when (result) {
            2 -> llVerifyCode?.start()
            5 -> llVerifyCode?.start()
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
