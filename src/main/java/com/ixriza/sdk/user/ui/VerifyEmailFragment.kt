/*
 * Shows a screen where the user confirms an email address and asks for a verification link to be
 * sent. setup() reads the fragment arguments, pre-fills the address, and wires the back and next
 * buttons. The next button validates the typed address and calls
 * emailViewModel.verifyEmailAddress. Results come back through emailVerifyLiveData into
 * handleSendResult, which updates the button, shows a confirmation dialog and reports events
 * through reportEvent. fragmentSource decides whether leaving the screen signals
 * emailBindVerifyLiveData or finishes the fragment.
 */
package com.ixriza.sdk.user.ui

import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.ixriza.sdk.component.util.StringUtil
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.EmailSendVerifyResult
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.hide
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.openInput
import com.ixriza.sdk.user.base.widget.EmailInputView
import com.ixriza.sdk.user.base.widget.SendButton

class VerifyEmailFragment : BaseEmailFragment() {

    /**
     * Read lazily on first access, so it must not be touched before arguments are attached;
     * missing arguments or a missing key give an empty string.
     */
    private val fragmentSource: String by lazy {
        arguments?.getString(StringFog.decrypt("")) ?: ""
    }

    private val isResetPwd: Boolean by lazy {
        arguments?.getBoolean(StringFog.decrypt("")) ?: false
    }

    /**
     * Holds the address the screen opened with, not the live input; reportEvent sends both so the
     * two can be compared.
     */
    private var email: String = ""

    override fun layoutId(): Int {
        return R.layout.uc_verify_email_fragment
    }

    override fun setup() {
        super.setup()
        val emailArgument: String? = arguments?.getString(StringFog.decrypt(""))
        // The address argument wins, then the account name, otherwise the field starts empty.
        email = emailArgument ?: accountInfo?.name ?: ""

        hideTitle()
        getView()?.findViewById<TextView>(R.id.tvContentTitle)?.apply {
            text = getStringById(R.string.sdk_email_verification_title)
        }
        getView()?.findViewById<ImageView>(R.id.ivBack)?.apply {
            setOnClickListener {
                // For this source, back hands control to the bind flow by setting the LiveData to
                // true instead of closing the screen; either way an event without a tip is
                // reported.
                if (StringFog.decrypt("") == fragmentSource) {
                    emailViewModel.emailBindVerifyLiveData.value = true
                } else {
                    finish(this@VerifyEmailFragment)
                }
                reportEvent(false)
            }
        }

        if (isRtl) {
            getView()?.findViewById<TextView>(R.id.tvContentTitle)?.apply {
                gravity = Gravity.RIGHT
            }
            getView()?.findViewById<TextView>(R.id.tvHint)?.apply {
                gravity = Gravity.RIGHT
            }
        }

        //设置弹出软键盘完成按钮点击效果等同于点击邮箱验证按钮
        getView()?.findViewById<EmailInputView>(R.id.llEmail)?.apply {
            // The keyboard's done action is tied to btnNext, so pressing done behaves like tapping
            // the button.
            toggleExpand(false)
            editText?.hint = getStringById(R.string.sdk_uc_email_inputbox)
            setEmail(this@VerifyEmailFragment.email)
            setImeActionDoneAndRelatedButton(requireView().findViewById(R.id.btnNext))
        }

        getView()?.findViewById<SendButton>(R.id.btnNext)?.apply {
            addRelatedEditText(requireView().findViewById<EmailInputView>(R.id.llEmail)?.editText)
            setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    // The keyboard is closed first; an address that fails validateEmail is flagged
                    // on the input, and no request is sent.
                    closeInput(this@VerifyEmailFragment)
                    emailViewModel.apply {
                        if (!validateEmail(requireActivity(), getView()?.findViewById<EmailInputView>(R.id.llEmail)?.email)) {
                            getView()?.findViewById<EmailInputView>(R.id.llEmail)?.setTextRuleError()
                            return
                        }
                        verifyEmailAddress(requireActivity(), getView()?.findViewById<EmailInputView>(R.id.llEmail)?.email)
                    }
                }
            })
        }

        // Observed with the fragment as lifecycle owner, so results are delivered only while it is
        // active, and each result is passed to handleSendResult.
        emailViewModel.emailVerifyLiveData.observe(this, Observer { result ->
            handleSendResult(result)
        })
    }

    private fun handleSendResult(result: EmailSendVerifyResult) {
        // Code 1 starts the button, 4 reports a failure, 2 shows the sent-link dialog, and any
        // other value stops the button.
        when (result.result) {
            1 -> {
                getView()?.findViewById<SendButton>(R.id.btnNext)?.start()
            }
            4 -> {
                // When the result carries no errorMsg, the connection-error string is reported as
                // the failure reason.
                reportEvent(true, StringFog.decrypt(""), result.errorMsg ?: getStringById(R.string.sdk_internet_connection_error_tooltip))
            }
            2 -> {
                if (isLandscape()) {
                    // In landscape the screen is hidden before the dialog appears.
                    hide()
                }
                // The tooltip is built from the address currently in the input, not the stored
                // email field.
                val content: String = StringUtil.documentReplace(getStringById(R.string.sdk_email_confirmation_link_sent_tooltip), getView()?.findViewById<EmailInputView>(R.id.llEmail)?.email)
                val commonTipDialog: UCCommonTipDialog = UCCommonTipDialog()
                commonTipDialog.setTitle(true, getStringById(R.string.sdk_tips_title))
                commonTipDialog.setContent(content)
                commonTipDialog.setConfirmButton(getStringById(R.string.sdk_confirm_button), object : UCCommonTipDialog.OnPositiveButtonClickListener {
                    override fun onClick(view: View?) {
                        // The confirm button and the close button both route through
                        // handleBackNavigation, so either way of dismissing the dialog leaves the
                        // screen the same way.
                        handleBackNavigation()
                    }
                })
                commonTipDialog.setOnCloseButtonClickListener(object : UCCommonTipDialog.OnCloseButtonClickListener {
                    override fun onClick(view: View?) {
                        handleBackNavigation()
                    }
                })
                UCCommonTipDialog.show(requireActivity(), commonTipDialog)
                reportEvent(true, StringFog.decrypt(""))
            }
            else -> {
                getView()?.findViewById<SendButton>(R.id.btnNext)?.stop()
            }
        }
    }

    /**
     * 根据页面来源通知邮箱绑定流程,否则关闭当前页面
     */
    private fun handleBackNavigation() {
        // Two source values lead back into the bind flow, while the back button checks only one.
        if (StringFog.decrypt("") == fragmentSource || StringFog.decrypt("") == fragmentSource) {
            emailViewModel.emailBindVerifyLiveData.value = true
        } else {
            finish(this@VerifyEmailFragment)
        }
    }

    /**
     * 上报邮箱验证事件
     */
    private fun reportEvent(withTip: Boolean, actionResult: String? = null, failReason: String? = null) {
        // The first two branches map a known fragmentSource to a screen name, and the last branch
        // covers every other source.
        val fromScreen: String = if (StringFog.decrypt("") == fragmentSource) {
            StringFog.decrypt("")
        } else if (StringFog.decrypt("") == fragmentSource) {
            StringFog.decrypt("")
        } else {
            StringFog.decrypt("")
        }
        // The tip value is sent only when withTip is true; otherwise an empty string is sent.
        val tip: String = if (withTip) StringFog.decrypt("") else ""
        reportViewModel.reportEmailVerify(fromScreen, email, getView()?.findViewById<EmailInputView>(R.id.llEmail)?.email, tip, actionResult, failReason)
    }

    override fun onAnimationEnd(animation: Animation?) {
        // Focus and the soft keyboard are requested only after the animation ends, and only when
        // the input is empty, so a pre-filled address does not pop up the keyboard.
        if (TextUtils.isEmpty(getView()?.findViewById<EmailInputView>(R.id.llEmail)?.email)) {
            getView()?.findViewById<EmailInputView>(R.id.llEmail)?.editText?.requestFocus()
            openInput(this, getView()?.findViewById<EmailInputView>(R.id.llEmail)?.editText)
        }
    }
}
