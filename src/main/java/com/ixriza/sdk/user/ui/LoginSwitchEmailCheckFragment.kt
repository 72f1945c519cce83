/*
 * Runs the email-entry step of the login switch flow inside a LoginSwitchEmailFragment parent,
 * borrowing that parent's email view rather than owning one. inflateStub wires the views and
 * subscribes to the shared emailViewModel. The next button runs submitEmail's checks and then asks
 * the view model to check the account. The answer comes back through accountCheckLiveData and
 * applyCheckResult, which posts page option 4 or 5 on loginSwitchEmailPageChangeLiveData. Picking
 * a listed user skips the check and posts option 4 directly, while emailOperationResultLiveData
 * drives the button's busy state.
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
import com.ixriza.sdk.user.base.util.isNetworkConnected
import com.ixriza.sdk.user.base.widget.EmailInputView
import com.ixriza.sdk.user.base.widget.PrivacyAgreementAcceptView
import com.ixriza.sdk.user.base.widget.SendButton

@AnalyticsPVName(pvName = "emailinputview")
class LoginSwitchEmailCheckFragment : BaseLoginSwitchCheckFragment() {

    /**
     * Set only when the parent is a LoginSwitchEmailFragment; otherwise it stays null and every
     * safe call on it does nothing.
     */
    private var emailInputView: EmailInputView? = null

    /**
     * Each access looks the view up again, so these getters return null before the view exists or
     * after it is destroyed.
     */
    private val btnNext: SendButton?
        get() = view?.findViewById(R.id.btnNext)

    private val tvLoginForPhone: TextView?
        get() = view?.findViewById(R.id.tvLoginForPhone)

    private val loginPrivacyTerms: PrivacyAgreementAcceptView?
        get() = view?.findViewById(R.id.loginPrivacyTerms)

    /**
     * Read once on first use; missing arguments or a missing key give false.
     */
    private val canChangeLazy: Lazy<Boolean> = lazy {
        arguments?.getBoolean(StringFog.decrypt(""), false) ?: false
    }

    private val isCanChange: Boolean
        get() = canChangeLazy.value

    /**
     * When false, submitEmail rejects an email equal to the logged-in account's name.
     */
    private val launchLoginLazy: Lazy<Boolean> = lazy {
        arguments?.getBoolean(StringFog.decrypt(""), false) ?: false
    }

    private val isLaunchLogin: Boolean
        get() = launchLoginLazy.value

    /**
     * Held in a field so one observer instance is registered.
     */
    private val emailOperationObserver = Observer<Int> { operation ->
        onEmailOperationResult(operation)
    }

    override fun inflateStub() {
        // Inflated first so the findViewById getters below can find the button, phone link and
        // privacy view.
        vsEmail?.inflate()
        val loginSwitchEmailFragment = parentFragment
        if (loginSwitchEmailFragment is LoginSwitchEmailFragment) {
            emailInputView = loginSwitchEmailFragment.emailView
            emailInputView?.setImeActionDoneAndRelatedButton(btnNext)
            emailInputView?.setEmailSelectedListener(object : EmailInputView.EmailSelectedListener {
                override fun onEmailSelected(info: UserListInfo) {
                    this@LoginSwitchEmailCheckFragment.closeInput()
                    this@LoginSwitchEmailCheckFragment.setSelectedUserInfo(info)
                }
            })
            emailInputView?.setEditTextFocusChangeListener(onLastEditTextFocusChangeListener)
        }

        btnNext?.let {
            // Starts enabled only if the borrowed view already holds a non-empty email.
            it.isEnabled = !emailInputView?.email.isNullOrEmpty()
            it.addRelatedEditText(emailInputView?.editText)
            it.setOnClickListener {
                submitEmail()
            }
        }

        tvLoginForPhone?.let {
            // Hidden unless the arguments allow switching.
            it.visibility = if(!isCanChange) View.GONE else View.VISIBLE
            it.setOnClickListener{
                closeInput()
                // Posts option 2 on loginSwitchPageChangeLiveData, not on the email page LiveData
                // that the other transitions use.
                emailViewModel.loginSwitchPageChangeLiveData.value = LoginSwitchPageChangeOptions(2)
            }
        }

        // Observed with the fragment as owner, so the subscription follows the fragment's
        // lifecycle, not its view's.
        emailViewModel.accountCheckLiveData.observe(this, Observer { result ->
            applyCheckResult(result)
        })

        emailViewModel.emailOperationResultLiveData.observe(this, emailOperationObserver)

        lastVisibleViewOpenedKeyboard = tvLoginForPhone
        lastEditText = this@LoginSwitchEmailCheckFragment.emailInputView?.editText
    }

    private fun submitEmail() {
        // Without a connection, the tap is dropped silently.
        if (!isNetworkConnected()) {
            return
        }
        // The click is reported before the privacy and format checks, so blocked taps are still
        // counted.
        reportViewModel.reportPageBtnClick(StringFog.decrypt(""), pageNameForPV)
        val privacyTerms = loginPrivacyTerms
        if (privacyTerms != null && !privacyTerms.isAcceptPrivacyTerms()) {
            // 隐私条款未同意的场景
            return
        }
        val email = emailInputView?.email
        if (!emailViewModel.validateEmail(requireActivity(), email)) {
            emailInputView?.setTextRuleError()
            return
        }
        val accountManager = AccountManager.getInstance()
        val loginedAccount = accountManager.loginedAccount
        // Example: with isLaunchLogin false and the typed email equal to the logged-in name, the
        // code shows a toast and makes no account check.
        if (!isLaunchLogin && TextUtils.equals(email, loginedAccount?.name)) {
            ToastUtil.showToastLong(requireActivity(), R.string.sdk_email_is_logged_in_tooltip)
            return
        }
        emailViewModel.checkPassportAccount(requireActivity(), email)
    }

    private fun applyCheckResult(result: PassportAccountCheckResult) {
        tvLoginForPhone?.isEnabled = true
        val oldAutoCompleteEmail = emailInputView?.tag as? String
        val email = emailInputView?.email
        val isModifyAccount = !TextUtils.equals(oldAutoCompleteEmail, email)
        // Updated before branching, so the next result compares against this email.
        emailInputView?.tag = email
        if (result.isPassportCreated) {
            if (isModifyAccount) {
                reportViewModel.reportAccountModify(
                    StringFog.decrypt(""),
                    StringFog.decrypt(""), oldAutoCompleteEmail, email
                )
            }
            // 该邮箱已经在全球通行证里注册
            emailViewModel.loginSwitchEmailPageChangeLiveData.value = LoginSwitchPageChangeOptions(
                4,
                result
            )
        } else {
            // Focus is cleared only in this branch.
            emailInputView?.editText?.clearFocus()
            if (isModifyAccount) {
                reportViewModel.reportAccountModify(
                    StringFog.decrypt(""),
                    StringFog.decrypt(""), oldAutoCompleteEmail, email
                )
            }
            // 这个邮箱没有在全球通行证进行注册
            emailViewModel.loginSwitchEmailPageChangeLiveData.value = LoginSwitchPageChangeOptions(
                5,
                result
            )
        }
    }

    private fun onEmailOperationResult(operation: Int) {
        // Only the value 1 disables the phone link and starts the button; every other value
        // re-enables the link and stops the button.
        if(operation != 1) {
            tvLoginForPhone?.isEnabled = true
            btnNext?.stop()
        } else {
            tvLoginForPhone?.isEnabled = false
            btnNext?.start()
        }
    }

    override fun setSelectedUserInfo(userListInfo: UserListInfo?) {
        // A selection with a null name is ignored. Otherwise the user is stored and option 4 is
        // posted with a null check result.
        if(userListInfo?.name != null) {
            currentSelectedUser = userListInfo
            val args = Bundle()
            args.putString(StringFog.decrypt(""), currentSelectedUser?.userid)
            emailViewModel.loginSwitchEmailPageChangeLiveData.value = LoginSwitchPageChangeOptions(
                4,
                null, currentSelectedUser
            )
        }
    }

    override fun onResume() {
        super.onResume()
        // Scroll is recomputed only when the email field still has focus on resume.
        if(emailInputView?.editText?.isFocused == true){
            delayComputeScrollY()
        }
    }
}
