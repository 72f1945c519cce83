/*
 * Drives the first page of mobile-number registration. It wires an area-code mobile field, a
 * verification-code field with a send action and a next button, then reacts to LiveData from a
 * MobileViewModel shared at activity scope. Sending a code calls the view model, and its send
 * result starts the code field's countdown. Pressing next checks the parent's privacy acceptance
 * before asking the view model to verify the code, and the verification step value then locks the
 * page, unlocks it or opens the next page with the entered data. One country field, set from a
 * default and then from picker values, feeds every request.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.country.CountryManager
import com.ixriza.sdk.user.base.model.CountryMobileAreaCodeInfo
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.hide
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.open
import com.ixriza.sdk.user.base.util.showPreviousFromBackStack
import com.ixriza.sdk.user.base.widget.PrivacyAgreementAcceptView
import com.ixriza.sdk.user.viewmodels.EmailViewModel
import com.ixriza.sdk.user.viewmodels.MobileViewModel
import kotlinx.android.synthetic.main.uc_register_mobile_step_one_view.*

class RegisterMobileStepOneFragment : BaseFragment() {

    // Both view models are scoped to the activity, so other pages hosted there can share these
    // values with this fragment.
    private val emailViewModel: EmailViewModel by viewModels({ requireActivity() })
    private val mobileViewModel: MobileViewModel by viewModels({ requireActivity() })
    // Null until setup assigns the default. Its region code and regex go to both the send and
    // verify calls, so a null country passes nulls.
    private var country: CountryMobileAreaCodeInfo? = null

    // Read once through lazy. Missing arguments or a missing key give false, which hides the email
    // switch.
    private val canChange by lazy {
        arguments?.getBoolean(StringFog.decrypt(""), false) ?: false
    }

    override fun layoutId(): Int {
        return R.layout.uc_register_mobile_step_one_view
    }

    override fun setup() {
        llArea?.editText?.hint = getStringById(R.string.sdk_uc_mobile_inputbox)
        // In landscape the parent fragment is hidden before the picker page is opened from the
        // activity.
        llArea?.setCountryClickListener {
            if (isLandscape()) {
                val parentFragment = parentFragment
                parentFragment?.let {
                    hide(it)
                }
            }
            open(requireActivity(), StringFog.decrypt(""))
        }

        // Starts disabled, and addRelatedEditText ties the button to the mobile and code edit
        // texts.
        btnNext?.isEnabled = false
        btnNext?.addRelatedEditText(llArea?.editText)
        btnNext?.addRelatedEditText(llVerifyCode?.editText)

        btnNext?.setOnClickListener {
            closeInput()
            // Registration inside the step-one container requires the accepted privacy terms
            if (parentFragment is RegisterStepOneFragment) {
                val parentFragment = parentFragment as RegisterStepOneFragment
                val privacyTermsLy = parentFragment.view?.findViewById<PrivacyAgreementAcceptView>(R.id.privacyTermsLy)
                // If the container has no such view, the privacy check is skipped and verification
                // goes ahead.
                if (privacyTermsLy != null) {
                    if (!privacyTermsLy.isAcceptPrivacyTerms()) {
                        return@setOnClickListener
                    }
                }
            }

            mobileViewModel.verifyMobileCodeSimple(requireActivity(), llArea?.mobile,
                llArea?.areaCode, country?.regionCode, llVerifyCode?.verifyCode, country?.regex)
        }

        // Shown only in portrait and only when the arguments allow switching.
        btnEmail?.visibility = if (canChange && !isLandscape()) View.VISIBLE else View.GONE

        btnEmail?.setOnClickListener {
            closeInput()
            // Posts 1 to the page-change value of the activity-scoped email view model for its
            // observers.
            emailViewModel.emailMobilePageChangeLiveData.postValue(1)
        }

        llVerifyCode?.setSendText(getStringById(R.string.sdk_send_button))
        llVerifyCode?.editText?.setHint(getStringById(R.string.sdk_uc_mobileCode_inputbox))
        llVerifyCode?.setSendVerifyAction {
            closeInput()
            sendVerifyCode()
        }

        // Focus listeners and IME chaining apply only inside a BaseUCFragment. There, next moves
        // from the mobile field to the code field, and done on the code field is tied to btnNext.
        if (parentFragment is BaseUCFragment) {
            val parentFragment = parentFragment as BaseUCFragment
            llArea?.setEditTextFocusChangeListener(parentFragment.commonEditTextFocusChangeListener)
            llArea?.setImeActionNext()
            llArea?.setNextFocusEditText(llVerifyCode?.editText)

            llVerifyCode?.setEditTextFocusChangeListener(parentFragment.commonEditTextFocusChangeListener)
            llVerifyCode?.setImeActionDoneAndRelatedButton(btnNext)
        }

        mobileViewModel.mobileOperationResultLiveData.observe(this, sendStateObserver)
        mobileViewModel.mobileSendVerifyCodeLiveData.observe(this, Observer { onVerifyCodeSent(it) })
        // Null picker values are ignored, so the current country stays in place.
        mobileViewModel.pickerCountryLiveData.observe(this, Observer {
            if (it != null) {
                country = it
                llArea?.country = country
            }
        })
        mobileViewModel.vcodeVerifyLiveData.observe(this, Observer { handleMobileStep(it) })

        ivBack?.setOnClickListener {
            showPreviousFromBackStack()
            finish()
        }
        // The default country is applied here, and any later non-null picker value replaces it.
        country = CountryManager.getInstance().defaultCountry
        llArea?.country = country
    }

    private val sendStateObserver = Observer<Int> { updateSendState(it) }

    // State 1 locks the page while a request runs; any other state releases it
    private fun updateSendState(stateCode: Int) {
        when (stateCode) {
            1 -> {
                btnEmail?.isEnabled = false
                btnNext?.start()
            }
            else -> {
                btnEmail?.isEnabled = true
                btnNext?.stop()
            }
        }
    }

    // Step 2 moves on to the second registration page with the entered data
    private fun handleMobileStep(step: Int) {
        // Steps 1 and 3 lock and release the page just as updateSendState does. For example, 1
        // disables btnEmail and starts btnNext, and 3 reverses that. Other values do nothing.
        when (step) {
            1 -> {
                btnEmail?.isEnabled = false
                btnNext?.start()
            }
            2 -> {
                // In landscape this hides the parent, or this fragment when it has no parent,
                // before the next page opens.
                if (isLandscape()) {
                    if (parentFragment == null) {
                        hide(this)
                    } else {
                        hide(parentFragment!!)
                    }
                }
                // The bundle carries the area code, number, code and region code as entered at the
                // moment step 2 arrives, plus a true flag.
                val bundle = Bundle()
                bundle.putString(StringFog.decrypt(""), llArea?.areaCode)
                bundle.putString(StringFog.decrypt(""), llArea?.mobile)
                bundle.putString(StringFog.decrypt(""), llVerifyCode?.verifyCode)
                bundle.putString(StringFog.decrypt(""), country?.regionCode)
                bundle.putBoolean(StringFog.decrypt(""), true)
                open(requireActivity(), StringFog.decrypt(""), bundle)
            }
            3 -> {
                btnEmail?.isEnabled = true
                btnNext?.stop()
            }
        }
    }

    private fun sendVerifyCode() {
        closeInput()
        // The player name from IxriZaCore is sent along with the number and country data.
        mobileViewModel.sendMobileVerifyCodeAgain(requireActivity(), llArea?.mobile, llArea?.areaCode,
            country?.regionCode, IxriZaCore.getGamePlayerName(), country?.regex)
    }

    private fun onVerifyCodeSent(result: Int) {
        // Result 5 only starts the countdown. Result 2 also shows a toast and moves focus to the
        // code field. Other results are ignored.
        when (result) {
            5 -> llVerifyCode?.start()
            2 -> {
                ToastUtil.showToastShort(context, R.string.sdk_uc_verify_code_has_been_sent_mobile)
                llVerifyCode?.start()
                llVerifyCode?.editText?.requestFocus()
            }
        }
    }

    // Only delegates to the base class. The observers registered in setup use this fragment as
    // their lifecycle owner.
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
