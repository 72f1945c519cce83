/*
 * Screen for resetting the secondary (security) password with an SMS code sent to the account's
 * bound mobile number. setup wires the views, shows the stored area code and mobile as read-only,
 * and observes the security, mobile and country view models. A code can be sent by tapping send or
 * automatically once a country is resolved. Confirming validates the new password and then the
 * code before calling resetSecurityPassword. Results come back through LiveData to
 * handleVerifyState and handleResetResult, and a successful reset leaves through the back button's
 * click path.
 */
package com.ixriza.sdk.user.ui

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import androidx.lifecycle.Observer
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.country.CountryManager
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.model.CountryMobileAreaCodeInfo
import com.ixriza.sdk.user.base.model.SecurityResetPasswordResult
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.postDelayed
import com.ixriza.sdk.user.base.util.showPreviousFromBackStack
import com.ixriza.sdk.user.base.widget.BaseInputView
import kotlinx.android.synthetic.main.uc_security_pwd_reset_by_mobile_fragment.*

/**
 * 通过验证密保手机验证码修改二级密码
 */
class ResetSecurityPwdByMobileFragment : BaseUCFragment() {

    // Read from the fragment arguments in setup; stays null when there are no arguments.
    var source: String? = null
    // Set to the default country when the account has no area code, otherwise by the region search
    // or picker observers through setCountry.
    var country: CountryMobileAreaCodeInfo? = null
    // These three are copied from userInfo in setup and become empty strings when the account or
    // the field is null.
    var areaCode = ""
    var mobile = ""
    var encryptedMobile = ""
    // Resolved once on first access, from the fragment's accountInfo or else the account saved in
    // preferences; it may remain null.
    private val userInfo: AccountInfo? by lazy {
        accountInfo ?: AccountManager.getInstance().getAccountFromSp()
    }

    override fun layoutId(): Int {
        return R.layout.uc_security_pwd_reset_by_mobile_fragment
    }

    override fun setup() {
        hideTitle()
        tvContentTitle?.text = getStringById(R.string.sdk_uc_reset_security_password_title)
        countryViewModel.openDatabase()
        // Also reached from handleResetResult after a successful reset, so leaving closes the
        // country database opened above and finishes the screen.
        ivBack?.setOnClickListener {
            showPreviousFromBackStack()
            countryViewModel.closeDatabase()
            finish()
        }
        lastVisibleViewOpenedKeyboard = btnConfirm
        lastEditText = llNewPwd?.editText
        if (isLandscape()) {
            hideTitle()
        }
        source = arguments?.getString(StringFog.decrypt(""))
        if (isRtl) {
            tvHint?.gravity = Gravity.RIGHT
            tvPwdHint?.gravity = Gravity.RIGHT
            tvContentTitle?.gravity = Gravity.RIGHT
        }

        areaCode = userInfo?.areaCode ?: ""
        mobile = userInfo?.mobile ?: ""
        encryptedMobile = userInfo?.encryptMobile ?: ""
        // Not editable because the number always comes from the stored account, never from user
        // input.
        llArea?.setCanEditable(false)
        llArea?.background = null
        llArea?.setAreaCode(areaCode)
        llArea?.setMobile(mobile)
        llArea?.setImeActionNext()
        llArea?.setEditTextFocusChangeListener(commonEditTextFocusChangeListener)

        llNewPwd?.setTextHint(getStringById(R.string.sdk_modify_security_pwd_new_inputbox))
        llNewPwd?.setDefaultVisible(true)
        llNewPwd?.setImeActionDoneAndRelatedButton(btnConfirm)
        // Shows the password rule hint only while this field has focus, and still forwards to the
        // shared listener so the common focus behaviour is kept.
        llNewPwd?.setEditTextFocusChangeListener(object : BaseInputView.EditTextFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                tvPwdHint?.visibility = if (hasFocus) View.VISIBLE else View.GONE
                commonEditTextFocusChangeListener.onFocusChange(view, hasFocus)
            }
        })
        btnConfirm?.setOnClickListener {
            closeInput(this@ResetSecurityPwdByMobileFragment)
            submitReset()
        }
        llVerifyCode?.setSendText(getStringById(R.string.sdk_send_button))
        llVerifyCode?.editText?.hint = getStringById(R.string.sdk_uc_mobileCode_inputbox)
        llVerifyCode?.setNextFocusEditText(llNewPwd?.editText)
        llVerifyCode?.setImeActionNext()
        llVerifyCode?.setEditTextFocusChangeListener(commonEditTextFocusChangeListener)
        llVerifyCode?.setSendVerifyAction {
            closeInput(this@ResetSecurityPwdByMobileFragment)
            onSendVerifyCode(this@ResetSecurityPwdByMobileFragment)
        }
        // All three fields are registered with the confirm button, which starts disabled.
        btnConfirm?.addRelatedEditText(llArea?.editText)
        btnConfirm?.addRelatedEditText(llNewPwd?.editText)
        btnConfirm?.addRelatedEditText(llVerifyCode?.editText)
        btnConfirm?.isEnabled = false

        securityViewModel.verifyCodeSendLiveData.observe(this, Observer {
            onVerifyStateChanged(this@ResetSecurityPwdByMobileFragment, it)
        })
        securityViewModel.securityResetPasswordLiveData.observe(this, Observer {
            onResetResult(this@ResetSecurityPwdByMobileFragment, it)
        })
        mobileViewModel.pickerCountryLiveData.observe(this, Observer {
            if (it != null) {
                setCountry(this@ResetSecurityPwdByMobileFragment, it)
                llArea?.country = getCountry(this@ResetSecurityPwdByMobileFragment)
            }
        })
        // After a region lookup this stores the country, shows its icon and then tries to send a
        // code, so the code goes out without a tap.
        countryViewModel.searchSingleCountryLiveData.observe(this, Observer {
            setCountry(this@ResetSecurityPwdByMobileFragment, it)
            llArea?.setAreaIcon(getCountry(this@ResetSecurityPwdByMobileFragment)?.icon)
            sendCodeIfMobileFilled(this@ResetSecurityPwdByMobileFragment)
        })
        // If there is no area code, the default country is used and a send is attempted after 1000
        // ms; if there is a region code, the lookup's observer sends instead. If neither applies,
        // nothing is sent automatically.
        if (TextUtils.isEmpty(areaCode)) {
            country = CountryManager.getInstance().getDefaultCountry()
            llArea?.country = country
            postDelayed(1000, {
                sendCodeIfMobileFilled(this@ResetSecurityPwdByMobileFragment)
            }, runnableTaskHelper)
        } else if (!userInfo?.regionCode.isNullOrEmpty()) {
            requestCountryByRegion(userInfo?.regionCode!!)
        }
    }

    private fun requestCountryByRegion(regionCode: String) {
        countryViewModel.searchCountry(regionCode)
    }

    // Sends only when the area view holds a mobile number, which here is the account's number set
    // in setup.
    private fun checkMobileFilled() {
        if (TextUtils.isEmpty(llArea?.mobile)) {
            return
        }
        sendVerifyCode()
    }

    // Flags are checked in order and only the first true one acts, so a result flagged both start
    // and success only starts the button's progress.
    private fun handleResetResult(result: SecurityResetPasswordResult) {
        if (result.isStart) {
            btnConfirm?.start()
        } else if (result.isCompleted) {
            btnConfirm?.stop()
        } else if (result.isSuccess) {
            ivBack?.performClick()
        }
    }

    // States 2 and 5 both start the resend countdown on the code field; every other state is
    // ignored.
    private fun handleVerifyState(state: Int) {
        when (state) {
            2 -> {
                llVerifyCode?.start()
            }
            5 -> {
                llVerifyCode?.start()
            }
        }
    }

    // The password is checked before the code, and the first failure marks its field and stops, so
    // at most one error shows per tap.
    fun submitReset() {
        closeInput(this@ResetSecurityPwdByMobileFragment)
        val newPwd = llNewPwd?.password
        val vc = llVerifyCode?.verifyCode
        if (!securityViewModel.isResetSecurityPasswordValid(requireActivity(), newPwd)) {
            llNewPwd?.setTextRuleError()
            return
        }
        if (!securityViewModel.isSecurityPwdVerifyCodeValid(requireActivity(), vc)) {
            llVerifyCode?.setTextRuleError()
            return
        }
        securityViewModel.resetSecurityPassword(requireActivity(), StringFog.decrypt(""), newPwd, vc)
    }

    // Uses the account's encrypted mobile, area code and region code rather than the view fields;
    // if userInfo is null, nulls are passed.
    private fun sendVerifyCode() {
        securityViewModel.requestSafePassVc(
            requireActivity(),
            StringFog.decrypt(""),
            StringFog.decrypt(""),
            userInfo?.encryptMobile,
            userInfo?.areaCode,
            userInfo?.regionCode
        )
    }

    // Static helpers that forward to the fragment's private members, used by the click lambdas and
    // LiveData observers in setup.
    companion object {

        private fun onVerifyStateChanged(fragment: ResetSecurityPwdByMobileFragment, state: Int) {
            fragment.handleVerifyState(state)
        }

        private fun onResetResult(fragment: ResetSecurityPwdByMobileFragment, result: SecurityResetPasswordResult) {
            fragment.handleResetResult(result)
        }

        private fun onSendVerifyCode(fragment: ResetSecurityPwdByMobileFragment) {
            fragment.sendVerifyCode()
        }

        private fun sendCodeIfMobileFilled(fragment: ResetSecurityPwdByMobileFragment) {
            fragment.checkMobileFilled()
        }

        private fun getCountry(fragment: ResetSecurityPwdByMobileFragment): CountryMobileAreaCodeInfo? {
            return fragment.country
        }

        private fun setCountry(fragment: ResetSecurityPwdByMobileFragment, country: CountryMobileAreaCodeInfo?) {
            fragment.country = country
        }
    }
}
