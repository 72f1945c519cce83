/*
 * Runs the email step of a login dialog: the user types or picks an email, and the Next button
 * validates it and asks EmailViewModel to check the account. Once the check result arrives, the
 * fragment hides its parent and opens the next screen through RouteUtil. Both view models are
 * scoped to the activity, so their LiveData is shared with other fragments of that activity. The
 * Next button shows progress while emailOperationResultLiveData emits 1. Picking a saved account
 * from the input's list skips the check and routes straight away with that account's user id.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.PassportAccountCheckResult
import com.ixriza.sdk.user.base.model.UserListInfo
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.hide
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.widget.EmailInputEnableAutofillView
import com.ixriza.sdk.user.base.widget.EmailInputView
import com.ixriza.sdk.user.base.widget.SendButton
import com.ixriza.sdk.user.viewmodels.AnalyticsReportViewModel
import com.ixriza.sdk.user.viewmodels.EmailViewModel

class LoginDialogEmailFragment : BaseFragment() {

    /**
     * Activity-scoped, so fragments in the same activity get this same instance and its LiveData.
     */
    private val emailViewModel: EmailViewModel by viewModels({ requireActivity() })
    val reportViewModel: AnalyticsReportViewModel by viewModels({ requireActivity() })

    /**
     * Drives the Next button from emailOperationResultLiveData: 1 starts it and any other value,
     * for example 0, stops it. It does nothing once the view is gone.
     */
    private val emailResultObserver = Observer<Int> {
        when (it) {
            1 -> {
                view?.findViewById<SendButton>(R.id.btnNext)?.let { sendButton ->
                    sendButton.start()
                }
            }
            else -> {
                view?.findViewById<SendButton>(R.id.btnNext)?.let { sendButton ->
                    sendButton.stop()
                }
            }
        }
    }

    /**
     * Last account picked from the input's list. It is set only when its name differs from the
     * typed email.
     */
    var currentSelectedUser: UserListInfo? = null

    override fun layoutId(): Int {
        return R.layout.uc_login_dialog_email
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    override fun setup() {
        view?.findViewById<EmailInputEnableAutofillView>(R.id.llEmailName)?.toggleExpand(true)
        view?.findViewById<EmailInputEnableAutofillView>(R.id.llEmailName)
            ?.setImeActionDoneAndRelatedButton(view?.findViewById(R.id.btnNext))
        view?.findViewById<EmailInputEnableAutofillView>(R.id.llEmailName)
            ?.setEmailSelectedListener(object : EmailInputView.EmailSelectedListener {
                override fun onEmailSelected(info: UserListInfo) {
                    closeInput()
                    setSelectedUserInfo(info)
                }
            })
        view?.findViewById<SendButton>(R.id.btnNext)?.apply {
            // Next starts disabled while the email is null or empty.
            isEnabled = !view?.findViewById<EmailInputEnableAutofillView>(R.id.llEmailName)?.email.isNullOrEmpty()
        }
        view?.findViewById<SendButton>(R.id.btnNext)?.addRelatedEditText(view?.findViewById<EmailInputEnableAutofillView>(R.id.llEmailName)?.editText)
        view?.findViewById<SendButton>(R.id.btnNext)?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                closeInput()

                // An invalid email shows the rule error and returns, so no account check or report
                // happens.
                if (!emailViewModel.validateEmail(requireActivity(), view?.findViewById<EmailInputEnableAutofillView>(R.id.llEmailName)?.email)) {
                    view?.findViewById<EmailInputEnableAutofillView>(R.id.llEmailName)?.setTextRuleError()
                    return
                }

                emailViewModel.checkPassportAccount(requireActivity(), view?.findViewById<EmailInputEnableAutofillView>(R.id.llEmailName)?.email)

                // The click is reported only when this fragment sits inside LoginDialogFragment.
                if (parentFragment is LoginDialogFragment) {
                    reportViewModel.reportPageBtnClick(StringFog.decrypt(""), StringFog.decrypt(""))
                }
            }
        })

        // Each account-check result leads to a route, so setup must run before a check finishes
        // for that result to be handled.
        emailViewModel.accountCheckLiveData.observe(this) { checkResult ->
            routeAfterAccountCheck(checkResult)
        }

        emailViewModel.emailOperationResultLiveData.observe(this, emailResultObserver)
    }

    private fun setSelectedUserInfo(userListInfo: UserListInfo?) {
        // A null user or a null name does nothing.
        val name = userListInfo?.name ?: return
        val inputRecorded = view?.findViewById<EmailInputEnableAutofillView>(R.id.llEmailName)?.email
        // Picking the account whose name is already in the field does not route.
        if(TextUtils.equals(name, inputRecorded)) {
            return
        }
        currentSelectedUser = userListInfo
        // The parent is hidden before the next screen opens.
        parentFragment?.let {
            it.hide()
        }
        val bundle = Bundle()
        bundle.putString(StringFog.decrypt(""), currentSelectedUser?.userid)
        bundle.putInt(StringFog.decrypt(""), 1)
        bundle.putInt(StringFog.decrypt(""), 4)
        bundle.putString(StringFog.decrypt(""), StringFog.decrypt(""))
        RouteUtil.open(requireActivity(), StringFog.decrypt(""), bundle, false)
    }

    /**
     * Builds the bundle from the current email and fixed values, then adds a value that depends on
     * the result. It adds 4 when the passport exists, the same value a picked account uses.
     * Otherwise it adds 5 plus isValidFlag.
     */
    private fun routeAfterAccountCheck(result: PassportAccountCheckResult) {
        val bundle = Bundle().apply {
            putString(StringFog.decrypt(""), view?.findViewById<EmailInputEnableAutofillView>(R.id.llEmailName)?.email)
            putString(StringFog.decrypt(""), StringFog.decrypt(""))
            putInt(StringFog.decrypt(""), 1)
        }
        if (result.isPassportCreated) {
            bundle.putInt(StringFog.decrypt(""), 4)
        } else {
            bundle.putInt(StringFog.decrypt(""), 5)
            bundle.putBoolean(StringFog.decrypt(""), result.isValidFlag)
        }
        parentFragment?.let {
            it.hide()
        }
        RouteUtil.open(requireActivity(), StringFog.decrypt(""), bundle, false)
    }
}
