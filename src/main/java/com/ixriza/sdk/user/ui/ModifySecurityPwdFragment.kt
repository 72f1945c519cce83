/*
 * Lets the user change a security password by entering the old password, a new password and the
 * new password again, then sends all three to securityViewModel. setup() wires the three
 * EmailPasswordView fields, the confirm button, the reset link and two LiveData observers.
 * submitPasswords() checks the input locally and only then calls modifySecurityPassword. The
 * modify-result observer drives the confirm button's start and stop states, and either observer
 * closes the screen once its result reports success.
 */
package com.ixriza.sdk.user.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.ixriza.sdk.user.base.FAQServiceManager
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.ResetPwdServiceManager
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.SecurityModifyPasswordResult
import com.ixriza.sdk.user.base.model.SecurityResetPasswordResult
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.hide
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.widget.BaseInputView
import com.ixriza.sdk.user.base.widget.EmailPasswordView
import com.ixriza.sdk.user.base.widget.SendButton

class ModifySecurityPwdFragment : BaseUCFragment() {
    /**
     * One listener instance is shared by the new-password and re-enter fields, so focus on either
     * one toggles the same hint.
     */
    private val focusChangeListener = FocusChangeListener()
    /**
     * Held in a field and attached to securityResetPasswordLiveData in setup(), so a successful
     * reset started from this screen also closes it. Results that are not successful are ignored.
     */
    private val resetResultObserver = object : Observer<SecurityResetPasswordResult> {
        override fun onChanged(result: SecurityResetPasswordResult) {
            if (result.isSuccess) {
                finish()
            }
        }
    }

    // Shows the password hint while a new-password field has focus, then forwards to the common listener.
    private inner class FocusChangeListener :
        BaseInputView.EditTextFocusChangeListener {
        /**
         * The hint and reset-link visibility is updated before the shared common listener runs, so
         * both fields get the common focus handling as well as the hint.
         */
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            updateHintVisibility(hasFocus)
            commonEditTextFocusChangeListener.onFocusChange(v, hasFocus)
        }

    }

    /**
     * Builds the screen each time the view is set up; every lookup goes through requireView(), so
     * this must only run while the fragment has a view.
     */
    override fun setup() {
        lastVisibleViewOpenedKeyboard = requireView().findViewById<SendButton>(R.id.btnConfirm)
        lastEditText = requireView().findViewById<EmailPasswordView>(R.id.llReNewPwd)?.editText
        hideTitle()
        requireView().findViewById<TextView>(R.id.tvContentTitle)?.text =
            getStringById(R.string.sdk_modify_security_pwd_title)
        requireView().findViewById<SendButton>(R.id.btnConfirm)?.setOnClickListener { submitPasswords() }
        requireView().findViewById<EmailPasswordView>(R.id.llOldPwd)?.setTextHint(getStringById(R.string.sdk_modify_security_pwd_old_inputbox))
        requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.setTextHint(getStringById(R.string.sdk_modify_security_pwd_new_inputbox))
        requireView().findViewById<EmailPasswordView>(R.id.llReNewPwd)
            ?.setTextHint(getStringById(R.string.sdk_modify_security_pwd_reenter_new_inputbox))

        // Chains focus from the old field to the new field, and from the new field to the re-enter
        // field.
        requireView().findViewById<EmailPasswordView>(R.id.llOldPwd)?.setNextFocusEditText(
            requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.editText)

        requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.setNextFocusEditText(
            requireView().findViewById<EmailPasswordView>(R.id.llReNewPwd)?.editText)

        // The old-password field gets the common listener directly, so focusing it never shows
        // tvPwdHint.
        requireView().findViewById<EmailPasswordView>(R.id.llOldPwd)
            ?.setEditTextFocusChangeListener(commonEditTextFocusChangeListener)
        requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)
            ?.setEditTextFocusChangeListener(focusChangeListener)
        requireView().findViewById<EmailPasswordView>(R.id.llReNewPwd)
            ?.setEditTextFocusChangeListener(focusChangeListener)

        val passwordViews = listOf(
            requireView().findViewById<EmailPasswordView>(R.id.llOldPwd),
            requireView().findViewById<EmailPasswordView>(R.id.llNewPwd),
            requireView().findViewById<EmailPasswordView>(R.id.llReNewPwd)
        )

        // Only the re-enter field is matched by the equality check, so it alone gets the Done IME
        // action tied to the confirm button. The other two get Next, which follows the focus chain
        // above.
        for (emailPasswordView in passwordViews) {
            emailPasswordView.setDefaultVisible(false)
            if (emailPasswordView == requireView().findViewById<EmailPasswordView>(R.id.llReNewPwd)) {
                emailPasswordView?.setImeActionDoneAndRelatedButton(requireView().findViewById<SendButton>(R.id.btnConfirm))
            } else {
                emailPasswordView?.setImeActionNext()
            }
            // Each field's edit text is registered with the confirm button, which is then
            // explicitly disabled after the loop.
            requireView().findViewById<SendButton>(R.id.btnConfirm)
                ?.addRelatedEditText(emailPasswordView.editText)
        }

        requireView().findViewById<SendButton>(R.id.btnConfirm)?.isEnabled = false

        // Closes the keyboard first. Nothing happens when accountInfo is null. In landscape,
        // hide() is called before the reset flow opens.
        requireView().findViewById<TextView>(R.id.tvResetSecurityPwd)?.setOnClickListener {
            closeInput()

            if (accountInfo != null) {
                if (isLandscape()) {
                    hide()
                }
                ResetPwdServiceManager.showResetSecurityPassword(requireActivity(), accountInfo!!, StringFog.decrypt(""))
            }
        }

        // Without a bound passport the reset link is removed, and the header's right button,
        // showing the service icon, opens the FAQ instead.
        if (!hasPassportAndBind()) {
            requireView().findViewById<TextView>(R.id.tvResetSecurityPwd)?.visibility = View.GONE
            showRightButton()
            requireView().findViewById<ImageView>(R.id.ivRight)
                ?.setImageResource(R.drawable.uc_header_service)
            requireView().findViewById<ImageView>(R.id.ivRight)?.setOnClickListener {
                FAQServiceManager.showFAQForCloseSecurityPwd(
                    requireActivity(),
                    StringFog.decrypt("")
                )
            }
        }

        // The branches are tested in order and only one runs per result. A result with isCompleted
        // set only stops the button, so finish() runs only when isStart and isCompleted are both
        // false and isSuccess is true.
        securityViewModel
            .modifyPasswordLiveData
            .observe(this, object : Observer<SecurityModifyPasswordResult> {
                override fun onChanged(result: SecurityModifyPasswordResult) {
                    if (result.isStart) {
                        requireView().findViewById<SendButton>(R.id.btnConfirm)?.start()
                    } else if (result.isCompleted) {
                        requireView().findViewById<SendButton>(R.id.btnConfirm)?.stop()
                    } else if (result.isSuccess) {
                        finish()
                    }
                }
            })
        securityViewModel
            .securityResetPasswordLiveData
            .observe(this, resetResultObserver)
    }

    override fun layoutId(): Int = R.layout.uc_modify_security_pwd_fragment

    /**
     * Checks run in a fixed order: old length, new length, re-entered length, then new equals
     * re-entered. The first failure marks its field with a rule error, resets the frame of the
     * other two and returns without a request. For example, a valid old password with a new
     * password that fails the length check flags llNewPwd, while llOldPwd and llReNewPwd get
     * changeBoxFrameResource(false). A mismatch flags the re-enter field.
     */
    private fun submitPasswords() {
        closeInput()
        val oldPassword = requireView().findViewById<EmailPasswordView>(R.id.llOldPwd)?.password
        val newPassword = requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.password
        val confirmPassword = requireView().findViewById<EmailPasswordView>(R.id.llReNewPwd)?.password
        if (!securityViewModel.isSecurityPasswordLengthValid(requireActivity(), oldPassword)) {
            requireView().findViewById<EmailPasswordView>(R.id.llOldPwd)?.setTextRuleError()
            requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.changeBoxFrameResource(false)
            requireView().findViewById<EmailPasswordView>(R.id.llReNewPwd)?.changeBoxFrameResource(false)
            return
        }
        if (!securityViewModel.isSecurityPasswordLengthValid(requireActivity(), newPassword)) {
            requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.setTextRuleError()
            requireView().findViewById<EmailPasswordView>(R.id.llOldPwd)?.changeBoxFrameResource(false)
            requireView().findViewById<EmailPasswordView>(R.id.llReNewPwd)?.changeBoxFrameResource(false)
            return
        }
        if (!securityViewModel.isSecurityPasswordLengthValid(requireActivity(), confirmPassword)) {
            requireView().findViewById<EmailPasswordView>(R.id.llReNewPwd)?.setTextRuleError()
            requireView().findViewById<EmailPasswordView>(R.id.llOldPwd)?.changeBoxFrameResource(false)
            requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.changeBoxFrameResource(false)
            return
        }
        if (!emailViewModel.checkPasswordEqualsRule(requireActivity(), newPassword, confirmPassword)) {
            requireView().findViewById<EmailPasswordView>(R.id.llReNewPwd)?.setTextRuleError()
            requireView().findViewById<EmailPasswordView>(R.id.llOldPwd)?.changeBoxFrameResource(false)
            requireView().findViewById<EmailPasswordView>(R.id.llNewPwd)?.changeBoxFrameResource(false)
            return
        }
        // Reached only when all four checks pass. The confirmation is sent along with the old and
        // new passwords.
        securityViewModel.modifySecurityPassword(
            requireActivity(),
            oldPassword,
            newPassword,
            confirmPassword
        )
    }

    /**
     * tvPwdHint is shown exactly while a new-password field has focus. The reset link is hidden
     * during that focus and also whenever hasPassportAndBind() is false, which matches the GONE
     * state set in setup(). For example, with a bound passport, losing focus shows the link again,
     * but without a bound passport it stays hidden.
     */
    private fun updateHintVisibility(hasFocus: Boolean) {
        requireView().findViewById<TextView>(R.id.tvPwdHint)?.visibility = if (hasFocus) {
            View.VISIBLE
        } else {
            View.GONE
        }
        requireView().findViewById<TextView>(R.id.tvResetSecurityPwd)?.visibility = if (hasFocus || !hasPassportAndBind()) {
            View.GONE
        } else {
            View.VISIBLE
        }
    }

    /**
     * Adds nothing beyond the superclass behaviour.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }
}
