/*
 * Runs the mobile-number step of a login switch flow. It reuses the parent fragment's area-code
 * input view, checks whether an account exists for the entered number, and posts numbered
 * page-change options to the view model's LiveData. inflateStub wires the views and observers.
 * Tapping btnNext runs submitMobile, which passes gates before asking mobileViewModel for a check.
 * The answer reaches handleCheckResult through accountCheckLiveData, and loading states reach
 * handleLoadingState. The input view's tag holds the last checked encrypted number, so edits
 * between checks can be reported.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.lifecycle.Observer
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.LoginSwitchPageChangeOptions
import com.ixriza.sdk.user.base.model.PassportAccountCheckResult
import com.ixriza.sdk.user.base.model.UserListInfo
import com.ixriza.sdk.user.base.util.AnalyticsPVName
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.encrypt
import com.ixriza.sdk.user.base.util.isNetworkConnected
import com.ixriza.sdk.user.base.widget.AreaMobileInputView
import com.ixriza.sdk.user.base.widget.EmailInputView
import com.ixriza.sdk.user.base.widget.PrivacyAgreementAcceptView
import com.ixriza.sdk.user.base.widget.SendButton

@AnalyticsPVName(pvName = "mobileinputview")
class LoginSwitchMobileCheckFragment : BaseLoginSwitchCheckFragment() {

    /**
     * Read from arguments on first access only. Missing arguments or a missing key give false.
     */
    private val canChangeLazy = lazy { arguments?.getBoolean(StringFog.decrypt(""), false) ?: false }
    private val launchLoginLazy = lazy { arguments?.getBoolean(StringFog.decrypt(""), false) ?: false }
    /**
     * Set only in inflateStub when the parent is a LoginSwitchMobileFragment. Otherwise it stays
     * null, and the country, area code and mobile passed on are null.
     */
    var mobileInputView: AreaMobileInputView? = null

    /**
     * Held in a field so the same observer instance is registered each time.
     */
    private val loadingStateObserver = Observer<Int> { handleLoadingState(it) }

    /**
     * The gates run in order (network, click report, privacy terms, format, already logged in).
     * Any failing gate returns before the account check is requested.
     */
    private fun submitMobile() {
        if (!isNetworkConnected()) return
        reportViewModel.reportPageBtnClick(StringFog.decrypt(""), pageNameForPV)
        // Blocks only when the terms view exists and is not accepted. A layout without that view
        // does not block.
        if (view?.findViewById<PrivacyAgreementAcceptView>(R.id.loginPrivacyTerms) != null && !view?.findViewById<PrivacyAgreementAcceptView>(R.id.loginPrivacyTerms)!!.isAcceptPrivacyTerms()) {
            return
        }
        val country = mobileInputView?.country
        val areaCode = mobileInputView?.areaCode
        val mobile = mobileInputView?.mobile
        // On a format failure the input shows a rule error and no check request is made.
        if (!mobileViewModel.isMobileValid(requireActivity(), areaCode, mobile, country?.regionCode, country?.regex)) {
            mobileInputView?.setTextRuleError()
            return
        }
        val accountManager = AccountManager.getInstance()
        val loginedAccount = accountManager.loginedAccount
        // Outside a launch login, the entered number is compared in both plain and encrypted form
        // with the logged-in account. Either match shows a toast and stops.
        if (!isLaunchLogin() && (TextUtils.equals(mobile, loginedAccount?.mobile)
                    || TextUtils.equals(encryptMobile(mobile), loginedAccount?.encryptMobile))
        ) {
            ToastUtil.showToastLong(requireActivity(), R.string.sdk_mobile_is_logged_in_tooltip)
            return
        }
        // The result arrives later through accountCheckLiveData, which drives handleCheckResult.
        mobileViewModel.checkMobileAccount(requireActivity(), areaCode, mobile, country?.regionCode, country?.regex)
    }


    private fun handleCheckResult(result: PassportAccountCheckResult) {
        // Re-enables the email link, which handleLoadingState disables while loading.
        view?.findViewById<TextView>(R.id.tvLoginForEmail)?.isEnabled = true
        // The tag holds the encrypted number from the previous check, so it is null on the first
        // check.
        val beforeAccount = mobileInputView?.tag as? String
        // If encryption throws, an empty string is used so the comparison and the tag still get a
        // value.
        val account = try {
            mobileInputView?.mobile?.let { encrypt(it) }
        } catch (e: java.lang.Exception) {
            ""
        }
        // For example, a tag of "A" and a new value of "B" gives changed true, and a modification
        // is reported. Equal values report nothing.
        val changed = !TextUtils.equals(beforeAccount, account)
        mobileInputView?.tag = account
        // A created passport posts option 7. Otherwise the edit text loses focus and option 8 is
        // posted, each carrying the result.
        if (result.isPassportCreated) {
            if (changed) {
                reportViewModel.reportAccountModify(StringFog.decrypt(""), StringFog.decrypt(""), beforeAccount, account)
            }
            mobileViewModel.loginSwitchMobilePageChangeLiveData.value = LoginSwitchPageChangeOptions(7, result)
        } else {
            mobileInputView?.editText?.clearFocus()
            if (changed) {
                reportViewModel.reportAccountModify(StringFog.decrypt(""), StringFog.decrypt(""), beforeAccount, account)
            }
            mobileViewModel.loginSwitchMobilePageChangeLiveData.value = LoginSwitchPageChangeOptions(8, result)
        }
    }

    private fun handleLoadingState(state: Int) {
        // State 1 disables the email link and starts the button. States 3 and 4 undo both. Any
        // other value is ignored.
        when (state) {
            1 -> {
                view?.findViewById<TextView>(R.id.tvLoginForEmail)?.isEnabled = false
                view?.findViewById<SendButton>(R.id.btnNext)?.start()
            }
            3, 4 -> {
                view?.findViewById<TextView>(R.id.tvLoginForEmail)?.isEnabled = true
                view?.findViewById<SendButton>(R.id.btnNext)?.stop()
            }
        }
    }

    override fun inflateStub() {
        // The stub must be inflated before the lookups below can find btnNext and tvLoginForEmail.
        vsPhone?.inflate()
        if (parentFragment is LoginSwitchMobileFragment) {
            mobileInputView = (parentFragment as LoginSwitchMobileFragment).areaInputView
            mobileInputView?.setImeActionDoneAndRelatedButton(view?.findViewById(R.id.btnNext))
            mobileInputView?.setSelectedListener(object : EmailInputView.EmailSelectedListener {
                override fun onEmailSelected(emailLoginInfo: UserListInfo) {
                    closeInput(this@LoginSwitchMobileCheckFragment)
                    setSelectedUserInfo(emailLoginInfo)
                }
            })
            mobileInputView?.setEditTextFocusChangeListener(onLastEditTextFocusChangeListener)
        }
        view?.findViewById<SendButton>(R.id.btnNext)?.let {
            // Sets the initial enabled state from the current text. addRelatedEditText then links
            // the button to that edit text.
            it.isEnabled = !mobileInputView?.mobile.isNullOrEmpty()
        }
        view?.findViewById<SendButton>(R.id.btnNext)?.addRelatedEditText(mobileInputView?.editText)
        view?.findViewById<SendButton>(R.id.btnNext)?.setOnClickListener {
            submitMobile()
        }
        // Hidden when the arguments do not allow switching to email.
        view?.findViewById<TextView>(R.id.tvLoginForEmail)?.visibility = if (canChange().not()) View.GONE else View.VISIBLE
        view?.findViewById<TextView>(R.id.tvLoginForEmail)?.setOnClickListener {
            closeInput(this@LoginSwitchMobileCheckFragment)
            mobileViewModel.loginSwitchPageChangeLiveData.value = LoginSwitchPageChangeOptions(1)
        }
        // Both observers use this fragment as the LifecycleOwner.
        mobileViewModel.accountCheckLiveData.observe(this) { handleCheckResult(it) }
        mobileViewModel.mobileOperationResultLiveData.observe(this, loadingStateObserver)
        // Gives the base class the views it uses for its keyboard handling.
        lastVisibleViewOpenedKeyboard = view?.findViewById(R.id.tvLoginForEmail)
        lastEditText = mobileInputView?.editText
    }

    override fun onResume() {
        super.onResume()
        // The scroll is recomputed on resume only if the number field still has focus.
        if (mobileInputView?.editText?.isFocused == true) {
            delayComputeScrollY()
        }
    }

    override fun setSelectedUserInfo(userListInfo: UserListInfo?) {
        // Only a user with a mobile number is taken. Otherwise nothing is posted, and
        // currentSelectedUser is unchanged.
        if (userListInfo?.mobile != null) {
            currentSelectedUser = userListInfo
            val bundle = Bundle()
            bundle.putString(StringFog.decrypt(""), currentSelectedUser?.userid)
            // Option 7 is posted with a null check result and the selected user.
            mobileViewModel.loginSwitchMobilePageChangeLiveData.value = LoginSwitchPageChangeOptions(7, null, currentSelectedUser)
        }
    }

    /**
     * Both wrappers read the lazy flags, so the arguments are read at most once each.
     */
    private fun canChange() = canChangeLazy.value
    private fun isLaunchLogin() = launchLoginLazy.value

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
