/*
 * Drives a mobile-number login step shown inside a parent dialog fragment: the user picks a
 * country and enters a number, and the input is validated and sent for an account check.
 * Navigation happens through RouteUtil: to a country picker, to a next page chosen by whether the
 * account exists, or straight to login for a stored user picked from the list. Results return
 * through LiveData on activity-scoped view models, so this fragment and the pages it opens share
 * the same MobileViewModel instance. Before each navigation the parent fragment is hidden.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.text.TextUtils
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.country.CountryManager
import com.ixriza.sdk.user.base.model.CountryMobileAreaCodeInfo
import com.ixriza.sdk.user.base.model.PassportAccountCheckResult
import com.ixriza.sdk.user.base.model.UserListInfo
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.hide
import com.ixriza.sdk.user.base.util.openInput
import com.ixriza.sdk.user.base.util.postDelayed
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.widget.EmailInputView
import com.ixriza.sdk.user.viewmodels.AnalyticsReportViewModel
import com.ixriza.sdk.user.viewmodels.EmailViewModel
import com.ixriza.sdk.user.viewmodels.MobileViewModel
import kotlinx.android.synthetic.main.uc_login_dialog_mobile.*

class LoginDialogMobileFragment : BaseFragment() {

    //选择的国籍
    private var selectedCountry: CountryMobileAreaCodeInfo? = null

    // Remembers whether the number field had focus when the country picker was opened, so focus
    // can be restored once a country comes back.
    private var mobileInputFocused = false

    // Scoped to the activity so that results posted by other pages, such as the country picker,
    // reach this fragment.
    private val emailViewModel: EmailViewModel by viewModels({ requireActivity() })
    private val mobileViewModel: MobileViewModel by viewModels({ requireActivity() })
    val reportViewModel: AnalyticsReportViewModel by viewModels({ requireActivity() })

    // Set only when a stored user is picked from the list, and read when building the bundle for
    // that route.
    var currentSelectedUser: UserListInfo? = null

    override fun layoutId(): Int = R.layout.uc_login_dialog_mobile

    override fun setup() {
        llArea?.apply {
            toggleExpand(true)
            setImeActionDoneAndRelatedButton(btnNext)
            setSelectedListener(object : EmailInputView.EmailSelectedListener {
                override fun onEmailSelected(info: UserListInfo) {
                    closeInput(this@LoginDialogMobileFragment)
                    setSelectedUserInfo(info)
                }
            })
            setCountryClickListener {
                // Captured before the parent is hidden, because hiding it would change what has
                // focus.
                mobileInputFocused = llArea?.editText?.isFocused == true
                //跳转国家选择页面
                parentFragment?.let { hide(it) }
                val mBundle = Bundle()
                mBundle.putString(StringFog.decrypt(""), StringFog.decrypt(""))
                RouteUtil.open(requireActivity(), StringFog.decrypt(""), mBundle)
            }
        }

        btnNext?.let {
            // The button starts disabled when the number is empty and is then linked to the edit
            // text.
            it.isEnabled = !llArea?.mobile.isNullOrEmpty()
            it.addRelatedEditText(llArea?.editText)
        }

        btnNext?.setOnClickListener {
            closeInput(this)
            submitMobileLogin()
        }

        mobileViewModel.accountCheckLiveData.observe(this, Observer { checkResult ->
            handleAccountCheck(checkResult)
        })

        // A null result keeps the current country, but focus is still restored if it was held
        // before.
        mobileViewModel.pickerCountryLiveData.observe(this, Observer { countryMobileAreaCodeInfo ->
            if (countryMobileAreaCodeInfo != null) {
                selectedCountry = countryMobileAreaCodeInfo
                llArea?.country = selectedCountry
            }
            if (mobileInputFocused) {
                // Waits for the transition animation time so the keyboard opens after the
                // returning page has settled.
                postDelayed(resources.getInteger(R.integer.uc_transitAnimTime).toLong(), {
                    focusMobileInput()
                })
            }
        })
        mobileViewModel.mobileOperationResultLiveData.observe(this, statusObserver)

        // Starts from the default country so the area code and regex are never missing on first
        // submit.
        selectedCountry = CountryManager.getInstance().defaultCountry
        llArea?.country = selectedCountry
    }

    // Status 1 starts the button's progress, 3 or 4 stop it, and any other code leaves it
    // unchanged.
    private val statusObserver = Observer<Int> { resultCode -> updateSendButton(resultCode) }

    private fun submitMobileLogin() {
        val mobileCountryCode = llArea?.country
        val mobileAreaCode = llArea?.areaCode
        val mobileNumber = llArea?.mobile
        // On failure an error is shown on the input and no check request or report is sent.
        if (!mobileViewModel.isMobileValid(requireActivity(),
                        mobileAreaCode,
                        mobileNumber,
                        mobileCountryCode?.regionCode,
                        mobileCountryCode?.regex)) {
            llArea?.setTextRuleError()
            return
        }
        mobileViewModel.checkMobileAccount(requireActivity(),
                mobileAreaCode,
                mobileNumber,
                mobileCountryCode?.regionCode,
                mobileCountryCode?.regex)
        // The click is reported only when the parent is a LoginDialogFragment.
        if (parentFragment is LoginDialogFragment) {
            reportViewModel.reportPageBtnClick(
                    StringFog.decrypt(""),
                    StringFog.decrypt("")
            )
        }
    }

    // Opens the keyboard only while the number is still empty, so a typed number is not focused
    // again.
    private fun focusMobileInput() {
        if (TextUtils.isEmpty(llArea?.mobile)) {
            llArea?.editText?.requestFocus()
            openInput(this, llArea?.editText)
        }
    }

    // Carries the number and region code forward; the route integer is 7 when a passport already
    // exists and 8 otherwise, and only the second case adds the valid flag.
    private fun handleAccountCheck(checkResult: PassportAccountCheckResult) {
        val mBundle = Bundle()
        mBundle.putString(StringFog.decrypt(""), llArea?.mobile)
        mBundle.putString(StringFog.decrypt(""), llArea?.country?.regionCode)
        mBundle.putString(StringFog.decrypt(""), StringFog.decrypt(""))
        mBundle.putInt(StringFog.decrypt(""), 2)
        if (checkResult.isPassportCreated) {
            //账号存在跳转账号登陆略过
            mBundle.putInt(StringFog.decrypt(""), 7)
        } else {
            //账号不存在跳转注册
            mBundle.putInt(StringFog.decrypt(""), 8)
            mBundle.putBoolean(StringFog.decrypt(""), checkResult.isValidFlag)
        }
        parentFragment?.let { hide(it) }
        RouteUtil.open(requireActivity(), StringFog.decrypt(""), mBundle, false)
    }

    private fun updateSendButton(callbackStatus: Int) {
        when (callbackStatus) {
            1 -> btnNext?.start()
            3, 4 -> btnNext?.stop()
        }
    }

    private fun setSelectedUserInfo(info: UserListInfo?) {
        val name = info?.name
        if (name != null) {
            // Picking the entry whose name already matches the typed number does nothing; any
            // other entry opens login for that user id.
            if (!TextUtils.equals(name, llArea?.mobile)) {
                currentSelectedUser = info
                parentFragment?.let { hide(it) }
                val mBundle = Bundle()
                mBundle.putString(StringFog.decrypt(""), currentSelectedUser?.userid)
                mBundle.putInt(StringFog.decrypt(""), 2)
                mBundle.putInt(StringFog.decrypt(""), 7)
                mBundle.putString(StringFog.decrypt(""), StringFog.decrypt(""))
                RouteUtil.open(requireActivity(), StringFog.decrypt(""), mBundle, false)
            }
        }
    }
}
