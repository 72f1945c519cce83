/*
 * Runs the first step of email registration: the user enters an email, and Next asks the shared
 * EmailViewModel to check whether that address is already bound. The check result comes back
 * through emailCheckLiveData and either shows a toast or routes to the next page with a bundle.
 * Progress updates from emailOperationResultLiveData switch the Next button's running state and
 * lock the mobile button. The mobile button asks the view model to switch pages instead.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.view.View
import android.widget.Toast
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.IdentifyIdBindCheckResult
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.hide
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.showPreviousFromBackStack
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.widget.PrivacyAgreementAcceptView
import com.ixriza.sdk.user.viewmodels.EmailViewModel
import kotlinx.android.synthetic.main.uc_register_step_one_view.*

class RegisterEmailStepOneFragment : BaseFragment() {

    // Scoped to the activity, so every fragment of the same activity that asks for it shares this
    // state.
    private val emailViewModel by viewModels<EmailViewModel>({ requireActivity() })
    // Read once, on first use; it is false when there are no arguments.
    private val canChange by lazy { arguments?.getBoolean(StringFog.decrypt(""), false) ?: false }

    override fun layoutId(): Int {
        return R.layout.uc_register_step_one_view
    }

    override fun setup() {
        llEmail?.toggleExpand(false)
        llEmail?.editText?.hint = getStringById(R.string.sdk_uc_email_inputbox)
        llEmail?.setImeActionDoneAndRelatedButton(btnNext)
        // Next starts disabled and is tied to the email field by the line below.
        btnNext?.isEnabled = false
        btnNext?.addRelatedEditText(llEmail?.editText)

        btnNext?.setOnClickListener {
            closeInput()

            // The privacy check runs only when hosted in RegisterStepOneFragment; if the terms
            // view is not found, the check is skipped and the request is still sent.
            if (parentFragment is RegisterStepOneFragment) {
                val fragment = parentFragment as RegisterStepOneFragment
                val privacyAgreementAcceptView =
                    fragment.view?.findViewById<PrivacyAgreementAcceptView>(R.id.privacyTermsLy)
                privacyAgreementAcceptView?.let {
                    if (!privacyAgreementAcceptView.isAcceptPrivacyTerms()) {
                        return@setOnClickListener
                    }
                }
            }

            // The answer arrives asynchronously through emailCheckLiveData and is handled in
            // onEmailCheckResult.
            emailViewModel.checkIdentifyId(requireActivity(), llEmail?.email)
        }
        // The switch to mobile is offered only when the arguments allow it and the screen is in
        // portrait.
        btnMobile?.setVisibility(if (canChange && !isLandscape()) View.VISIBLE else View.GONE)
        btnMobile?.setOnClickListener {
            closeInput()
            // 2 switches to the mobile page
            emailViewModel.emailMobilePageChangeLiveData.postValue(2)
        }

        emailViewModel.emailCheckLiveData.observe(this) {
            onEmailCheckResult(it)
        }

        emailViewModel.emailOperationResultLiveData.observe(this, operationResultObserver)

        ivBack?.setOnClickListener {
            showPreviousFromBackStack()
            this.finish()
        }
    }

    // Stops with a toast when a passport already exists; otherwise routes on with the email and
    // the check's validflag.
    private fun onEmailCheckResult(emailCheckResult: IdentifyIdBindCheckResult) {
        btnMobile?.isEnabled = true
        val isRegistered = emailCheckResult.passportcreated
        if (isRegistered) {
            ToastUtil.showToast(
                activity,
                getString(R.string.sdk_uc_hint_reg_email_registered),
                Toast.LENGTH_LONG
            )
            return
        }

        // In landscape, the host (the parent if there is one, otherwise this fragment) is hidden
        // before the next page opens.
        if (isLandscape()) {
            if (parentFragment == null) {
                hide()
            } else {
                parentFragment!!.hide()
            }
        }

        val bundle = Bundle()
        bundle.putString(StringFog.decrypt(""), llEmail?.email)
        bundle.putBoolean(
            StringFog.decrypt(""),
            emailCheckResult.validflag
        )
        bundle.putBoolean(StringFog.decrypt(""), true)
        RouteUtil.open(
            requireActivity(), StringFog.decrypt(""), bundle
        )
    }

    private val operationResultObserver = Observer<Int> {
        onEmailOperationResult(it)
    }

    // For example, 1 disables the mobile button and starts Next's progress, while 0 or any other
    // value re-enables the mobile button and stops it.
    private fun onEmailOperationResult(result: Int) {
        when (result) {
            // 1: sending started
            1 -> {
                btnMobile?.isEnabled = false
                btnNext?.start()
            }

            else -> {
                btnMobile?.isEnabled = true
                btnNext?.stop()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
