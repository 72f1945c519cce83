/*
 * Lets a signed-in user turn off the security password by entering a code sent to the mobile
 * number on their account. setup reads the area code, mobile and region code from the account,
 * shows them read-only, and wires the send and Next actions. Results come back through LiveData
 * observers on securityViewModel and countryViewModel. When the region code is non-empty, the
 * country lookup result sets the flag icon and sends the first code automatically, and a
 * successful password-switch change finishes the screen.
 */
package com.ixriza.sdk.user.ui

import android.view.Gravity
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.model.CountryMobileAreaCodeInfo
import com.ixriza.sdk.user.base.model.SecurityClosePasswordByEmailResult
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.hide
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.showPreviousFromBackStack
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.widget.AreaMobileInputView
import com.ixriza.sdk.user.base.widget.EmailVerifyCodeView
import com.ixriza.sdk.user.base.widget.SendButton

class CloseSecurityPwdByMobileFragment : BaseUCFragment() {
    private var countryInfo: CountryMobileAreaCodeInfo? = null
    private var mobile = ""
    private var encryptMobile = ""
    /**
     * Uses the base class accountInfo when present and otherwise the account saved by
     * AccountManager. Being lazy, it is resolved once on first access, so later account changes
     * are not picked up.
     */
    private val userInfo: AccountInfo? by lazy {
        accountInfo ?: AccountManager.getInstance().getAccountFromSp()
    }

    override fun layoutId(): Int = R.layout.uc_close_security_pwd_by_mobile_fragment

    override fun setup() {
        hideTitle()

        view?.findViewById<TextView>(R.id.tvContentTitle)?.run {
            text = getStringById(R.string.sdk_close_security_pwd_title)
        }

        // The database opened here is closed by the back-arrow handler below, right before the
        // screen finishes.
        countryViewModel.openDatabase()

        view?.findViewById<ImageView>(R.id.ivBack)?.run {
            setOnClickListener {
                // The order is to restore the previous fragment, close the country database, and
                // then finish.
                showPreviousFromBackStack()
                countryViewModel.closeDatabase()
                finish()
            }
        }

        lastVisibleViewOpenedKeyboard = view?.findViewById<SendButton>(R.id.btnNext)
        if (isRtl) {
            view?.findViewById<TextView>(R.id.tvContentTitle)?.gravity = Gravity.RIGHT
        }

        // orEmpty turns a missing account or field into an empty string, so the input view never
        // receives null.
        val areaCode = userInfo?.areaCode.orEmpty()
        mobile = userInfo?.mobile.orEmpty()
        encryptMobile = userInfo?.encryptMobile.orEmpty()

        // The number is display-only, with editing off and the background removed, because the
        // code always goes to the number already on the account.
        view?.findViewById<AreaMobileInputView>(R.id.llArea)?.setCanEditable(false)
        view?.findViewById<AreaMobileInputView>(R.id.llArea)?.background = null
        view?.findViewById<AreaMobileInputView>(R.id.llArea)?.setAreaCode(areaCode)
        view?.findViewById<AreaMobileInputView>(R.id.llArea)?.setMobile(mobile)

        view?.findViewById<SendButton>(R.id.btnNext)?.setOnClickListener {
            closeInput()
            submitVerifyCode()
        }
        view?.findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)
            ?.setSendText(getStringById(R.string.sdk_send_button))
        view?.findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.editText?.run {
            hint = getStringById(R.string.sdk_uc_mobileCode_inputbox)
        }
        view?.findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.setSendVerifyAction {
            closeInput()
            sendVerifyCode()
        }
        view?.findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)
            ?.setImeActionDoneAndRelatedButton(view?.findViewById<SendButton>(R.id.btnNext))
        view?.findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)
            ?.setEditTextFocusChangeListener(commonEditTextFocusChangeListener)
        lastEditText = view?.findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.editText
        // Next starts disabled, and the two edit texts below are registered with it as related
        // fields.
        view?.findViewById<SendButton>(R.id.btnNext)?.isEnabled = false
        view?.findViewById<SendButton>(R.id.btnNext)
            ?.addRelatedEditText(view?.findViewById<AreaMobileInputView>(R.id.llArea)?.editText)
        view?.findViewById<SendButton>(R.id.btnNext)
            ?.addRelatedEditText(view?.findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.editText)

        // These observers use the fragment as lifecycle owner, so updates stop when the fragment
        // is destroyed.
        securityViewModel.verifyCodeSendLiveData.observe(this, Observer<Int> {
            handleVerifyCodeStatus(it)
        })
        securityViewModel.closePasswordByEmailLiveData.observe(this, Observer<SecurityClosePasswordByEmailResult> {
            updateSendButton(it)
        })
        securityViewModel.pwdSwitchChangedLiveData.observe(this, Observer {
            if (it.isSuccess) {
                finish()
            }
        })

        // Each country result updates the icon and then calls sendVerifyCode, so opening the
        // screen with a region code sends a code without a tap.
        countryViewModel.searchSingleCountryLiveData.observe(this, Observer {
            countryInfo = it
            view?.findViewById<AreaMobileInputView>(R.id.llArea)
                ?.setAreaIcon(countryInfo?.icon)
            sendVerifyCode()
        })

        // A null or empty region code skips the lookup, which leaves no icon and no automatic
        // send, so the user must tap send.
        userInfo?.regionCode?.let {
            if (it.isNotEmpty()) {
                loadCountry(it)
            }
        }
    }

    /**
     * 发送验证码
     */
    private fun sendVerifyCode() {
        // The phone details are read from userInfo on every call rather than from the mobile and
        // encryptMobile fields.
        securityViewModel.requestSafePassVc(
            requireActivity(),
            StringFog.decrypt(""),
            StringFog.decrypt(""),
            userInfo?.encryptMobile,
            userInfo?.areaCode,
            userInfo?.regionCode
        )
    }

    private fun loadCountry(regionCode: String) {
        countryViewModel.searchCountry(regionCode)
    }

    private fun updateSendButton(emailResult: SecurityClosePasswordByEmailResult) {
        // isStart is checked first, so if both flags are true the button starts. If neither is
        // true, nothing changes.
        if (emailResult.isStart) {
            view?.findViewById<SendButton>(R.id.btnNext)?.start()

        } else if (emailResult.isCompleted) {
            view?.findViewById<SendButton>(R.id.btnNext)?.stop()
        }
    }

    // 2: code sent (toast and start countdown), 5: only start the countdown
    private fun handleVerifyCodeStatus(status: Int) {
        // Any status other than 2 or 5 leaves the countdown untouched.
        when (status) {
            2 -> {
                ToastUtil.showToastShort(
                    context,
                    R.string.sdk_uc_verify_code_has_been_sent_mobile
                )
                view?.findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.start()
            }

            5 -> {
                view?.findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.start()
            }

            else -> {}
        }
    }

    /**
     * 提交验证码
     */
    private fun submitVerifyCode() {
        closeInput()

        // verifyCode is null if the view is gone, and the view model's check decides whether that
        // or any other value counts as valid.
        val verifyCode = view?.findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.verifyCode
        val isCodeValid = securityViewModel.isSecurityPwdVerifyCodeValid(requireActivity(), verifyCode)
        // An invalid code only marks the field with a rule error, and no close request is sent.
        if (!isCodeValid) {
            view?.findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.setTextRuleError()
            return
        }

        securityViewModel.closeSecurityPasswordByEmail(
            requireActivity(),
            StringFog.decrypt(""),
            verifyCode
        )
    }

    /**
     * Runs as a no-argument function. In landscape it hides the given fragment first, then opens a
     * route with that fragment's activity.
     */
    private inner class OpenRouteAction(private val fragment: Fragment) : (() -> Unit) {
        override fun invoke() {
            if (fragment.isLandscape()) {
                fragment.hide()
            }

            val activity = fragment.requireActivity()
            RouteUtil.open(activity, StringFog.decrypt(""))
        }
    }
}
