/*
 * Shows a form where the user enters a new security password twice and submits it through
 * securityViewModel. setup wires the two input boxes, the confirm button and the focus hint, then
 * observes two LiveData streams from the view model. A confirm click runs submitNewPassword, which
 * sends a request only after every local check passes. Request progress comes back on
 * setPasswordLiveData and drives the button, and a successful pwdSwitchChangedLiveData result
 * closes the fragment.
 */
package com.ixriza.sdk.user.ui

import android.view.View
import androidx.lifecycle.Observer
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.model.SecuritySetPasswordResult
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.widget.BaseInputView
import kotlinx.android.synthetic.main.uc_set_security_pwd_fragment.*

class SetSecurityPwdFragment : BaseUCFragment() {

    // Shows the password hint while either box has focus and hides it on blur, then passes the
    // event on to the shared commonEditTextFocusChangeListener so its behaviour is kept.
    private val focusChangeListener = object : BaseInputView.EditTextFocusChangeListener {
        override fun onFocusChange(view: View, hasFocus: Boolean) {
            setPwdHintVisible(hasFocus)
            commonEditTextFocusChangeListener.onFocusChange(view, hasFocus)
        }
    }

    override fun layoutId(): Int {
        return R.layout.uc_set_security_pwd_fragment
    }

    override fun setup() {
        lastVisibleViewOpenedKeyboard = btnConfirm
        hideTitle()
        tvContentTitle?.text = getStringById(R.string.sdk_uc_set_security_pwd_title)
        btnConfirm?.setOnClickListener { submitNewPassword() }

        llNewPwd?.setTextHint(getStringById(R.string.sdk_set_new_security_pwd_inputbox))
        llReNewPwd?.setTextHint(getStringById(R.string.sdk_set_reenter_security_pwd_inputbox))
        llNewPwd?.setNextFocusEditText(llReNewPwd?.editText)
        val list = listOf(llNewPwd, llReNewPwd)
        // Both boxes start with their text hidden. The re-entry box gets the Done action tied to
        // btnConfirm and becomes lastEditText, the first box gets Next, and both are registered as
        // related edit texts of the button.
        list.forEach {
            it?.setDefaultVisible(false)
            if (it == llReNewPwd) {
                it.setImeActionDoneAndRelatedButton(btnConfirm)
                lastEditText = it.editText
            } else {
                it.setImeActionNext()
            }
            it.setEditTextFocusChangeListener(focusChangeListener)
            btnConfirm?.addRelatedEditText(it.editText)
        }
        btnConfirm?.isEnabled = false

        // Observed with the fragment as lifecycle owner, so results stop arriving once the
        // fragment is destroyed.
        securityViewModel.setPasswordLiveData.observe(this, Observer {
            updateSubmitState(it)
        })

        securityViewModel.pwdSwitchChangedLiveData.observe(this, Observer {
            // A failed result leaves the screen open so the user can retry.
            if (it.isSuccess) {
                finish()
            }
        })
    }

    // isStart is checked first. A result with neither flag set leaves the button as it is.
    private fun updateSubmitState(result: SecuritySetPasswordResult) {
        if (result.isStart) {
            btnConfirm?.start()
        } else if (result.isCompleted) {
            btnConfirm?.stop()
        }
    }

    private fun setPwdHintVisible(visible: Boolean) {
        tvPwdHint?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    // Checks run in order and the first failure marks one box and stops, so each click shows at
    // most one error. For example, a too-short first entry flags llNewPwd and the re-entry is
    // never checked, while two valid but different entries flag llReNewPwd. The keyboard is closed
    // before any error is shown.
    private fun submitNewPassword() {
        closeInput()
        val newPwd = llNewPwd?.password
        val reNewPwd = llReNewPwd?.password
        when {
            !securityViewModel.isSecurityPasswordLengthValid(requireActivity(), newPwd) -> {
                llNewPwd?.setTextRuleError()
            }
            !securityViewModel.isSecurityPasswordLengthValid(requireActivity(), reNewPwd) -> {
                llReNewPwd?.setTextRuleError()
            }
            !securityViewModel.checkPasswordEqualsRule(
                requireActivity(),
                newPwd,
                reNewPwd
            ) -> {
                llReNewPwd?.setTextRuleError()
            }
            else -> {
                // Reached only when both lengths pass and the two entries pass the equality rule.
                securityViewModel.setSecurityPassword(requireActivity(), newPwd, reNewPwd)
            }
        }
    }
}
