/*
 * A fragment screen where the user enters their security password to turn that password off. setup
 * wires the header buttons, the password field and the confirm button, then observes two LiveData
 * streams on securityViewModel: closePasswordLiveData drives the confirm button's start and stop
 * state, and pwdSwitchChangedLiveData closes the screen once the switch change succeeds. A confirm
 * click runs verifyAndSubmitPassword, which checks the input locally before asking the view model
 * to submit it. Which extra actions are visible depends on hasPassportAndBind and on which login
 * types are integrated and filled in on accountInfo.
 */
package com.ixriza.sdk.user.ui

import android.view.View
import androidx.lifecycle.Observer
import com.ixriza.sdk.user.base.FAQServiceManager
import com.ixriza.sdk.user.base.LoginTypeMananger
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.ResetPwdServiceManager
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.SecurityClosePasswordResult
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.hide
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.showPreviousFromBackStack
import kotlinx.android.synthetic.main.uc_close_security_pwd_fragment.*

internal class CloseSecurityPwdFragment : BaseUCFragment() {

    override fun layoutId(): Int {
        return R.layout.uc_close_security_pwd_fragment
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so the keyboard is dismissed again whenever the user returns from
        // the reset, email or mobile screens.
        closeInput()

    }

    override fun setup() {

        hideTitle()
        tvContentTitle?.text = getStringById(R.string.sdk_close_security_pwd_title)
        showRightButton()

        ivBack?.setOnClickListener {
            showPreviousFromBackStack()
            finish()
        }

        ivRight?.setImageResource(R.drawable.uc_header_service)
        ivRight?.setOnClickListener {
            FAQServiceManager.showFAQForCloseSecurityPwd(
                requireActivity(),
                StringFog.decrypt("")
            )
        }
        // The confirm button is disabled at first and is tied to the password field's edit text on
        // the next line.
        lastVisibleViewOpenedKeyboard = btnConfirmBtn
        btnConfirmBtn?.isEnabled = false
        btnConfirmBtn?.addRelatedEditText(llSecurityPwd?.editText)
        btnConfirmBtn?.setOnClickListener {
            verifyAndSubmitPassword()
        }

        llSecurityPwd?.setTextHint(getStringById(R.string.sdk_set_new_security_pwd_inputbox))
        llSecurityPwd?.setDefaultVisible(true)
        // The IME done action on the keyboard is linked to the same confirm button.
        llSecurityPwd?.setImeActionDoneAndRelatedButton(btnConfirmBtn)
        llSecurityPwd?.setEditTextFocusChangeListener(commonEditTextFocusChangeListener)

        lastEditText = llSecurityPwd?.editText
        // reset security password
        tvResetSecurityPwd?.setOnClickListener {
            hideInputIfLandscape()
            // With no accountInfo, a tap only closes the keyboard and opens nothing.
            if (accountInfo != null) {
                ResetPwdServiceManager.showResetSecurityPassword(
                    requireActivity(),
                    accountInfo!!,
                    StringFog.decrypt("")
                )
            }
        }

        btnEmail?.setOnClickListener {
            hideInputIfLandscape()
            RouteUtil.open(
                requireActivity(),
                StringFog.decrypt("")
            )
        }
        btnMobile?.setOnClickListener {
            hideInputIfLandscape()
            RouteUtil.open(
                requireActivity(),
                StringFog.decrypt("")
            )
        }

        // Both observers use this fragment as the lifecycle owner, so they stop receiving results
        // once it is destroyed.
        securityViewModel.closePasswordLiveData.observe(this, Observer { result ->
            updateConfirmButton(result)


        })
        // On a failed result the screen stays open, so the user can retry.
        securityViewModel.pwdSwitchChangedLiveData.observe(this, Observer { result ->
            if (result.isSuccess) {
                finish()
            }
        })

        // The reset-password row is removed entirely when hasPassportAndBind is false.
        if (!hasPassportAndBind()) {
            rlOperation?.visibility = View.GONE
        }

        // A route is shown only when its login type is integrated and the account has a non-empty
        // value for it; for example, email integrated and set but mobile empty takes the second
        // branch, showing only btnEmail.
        if (LoginTypeMananger.hasEmailIntegrated() &&
            !accountInfo?.email.isNullOrEmpty() &&
            LoginTypeMananger.hasMobileIntegrated() &&
            !accountInfo?.mobile.isNullOrEmpty()
        ) {
            llOther?.visibility = View.VISIBLE
            btnEmail?.visibility = View.VISIBLE
            btnMobile?.visibility = View.VISIBLE
        } else if (LoginTypeMananger.hasEmailIntegrated() && !accountInfo?.email.isNullOrEmpty()) {
            llOther?.visibility = View.VISIBLE
            btnEmail?.visibility = View.VISIBLE
            btnMobile?.visibility = View.GONE
        } else if (LoginTypeMananger.hasMobileIntegrated() && !accountInfo?.mobile.isNullOrEmpty()) {
            llOther?.visibility = View.VISIBLE
            btnMobile?.visibility = View.VISIBLE
            btnEmail?.visibility = View.GONE
        } else {
            llOther?.visibility = View.GONE
        }
    }

    // Always dismisses the keyboard, and additionally calls hide() only in landscape.
    private fun hideInputIfLandscape() {
        closeInput()
        if (isLandscape()) {
            hide()
        }
    }


    private fun verifyAndSubmitPassword() {
        closeInput()

        val password = llSecurityPwd?.password
        // An invalid password marks the field with a rule error and returns, so no close request
        // is sent.
        val isValid = securityViewModel.isCloseSecurityPasswordValid(requireActivity(), password)
        if (!isValid) {
            llSecurityPwd?.setTextRuleError()
            return
        }
        securityViewModel.closeSecurityPassword(requireActivity(), password)
    }

    // isStart is checked before isCompleted; a result that is neither leaves the button unchanged.
    fun updateConfirmButton(result: SecurityClosePasswordResult) {
        if (result.isStart) {
            btnConfirmBtn?.start()
        } else if (result.isCompleted) {
            btnConfirmBtn?.stop()
        }
    }
}
