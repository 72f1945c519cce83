/*
 * Runs the second step of binding a mobile number. The area code and number from the first step
 * are shown read-only; the user enters an SMS verification code and, when the arguments ask for
 * it, a new password, and the bind is sent through mobileViewModel. setup wires the views,
 * observes two LiveData streams from the view model and schedules a first code send after one
 * second. Send results drive the code field's countdown, and bind request state drives the
 * button's busy display.
 */
package com.ixriza.sdk.user.ui

import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Observer
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.postDelayed
import com.ixriza.sdk.user.base.util.showPreviousFromBackStack
import com.ixriza.sdk.user.base.widget.AreaMobileInputView
import com.ixriza.sdk.user.base.widget.BaseInputView
import com.ixriza.sdk.user.base.widget.EmailPasswordView
import com.ixriza.sdk.user.base.widget.EmailVerifyCodeView
import com.ixriza.sdk.user.base.widget.SendButton

class BindMobileStepTwoFragment : BaseEmailFragment() {

    /**
     * Read once, on first access, from the fragment arguments. If there are no arguments this
     * falls back to an empty string, which is then passed unchanged to both the send and bind
     * calls.
     */
    private val mobileNumber: String by lazy { // 第一步的手机号
        arguments?.getString(StringFog.decrypt("")) ?: ""
    }

    private val areaCode: String by lazy { // 第一步的区号
        arguments?.getString(StringFog.decrypt("")) ?: ""
    }

    /**
     * The true fallback applies only when arguments is null. Bundle.getBoolean itself returns
     * false for a missing key, so a bundle that lacks this entry hides the password field.
     */
    private val needPassword: Boolean by lazy { // 是否需要密码
        arguments?.getBoolean(StringFog.decrypt("")) ?: true
    }

    private val regionCode: String by lazy { // 区域代码
        arguments?.getString(StringFog.decrypt("")) ?: ""
    }

    private val regionRegex: String by lazy { // 区域规则
        arguments?.getString(StringFog.decrypt("")) ?: ""
    }

    override fun layoutId(): Int {
        return R.layout.uc_bind_mobile_step_two_view
    }

    override fun setup() {
        super.setup()
        hideTitle()
        view?.findViewById<TextView>(R.id.tvContentTitle)?.text = getStringById(R.string.sdk_bind_account_for_email_title)
        // Returns to the previous screen from the back stack, then closes this one.
        view?.findViewById<ImageView>(R.id.ivBack)?.setOnClickListener {
            showPreviousFromBackStack()
            finish()
        }
        lastVisibleViewOpenedKeyboard = view?.findViewById<SendButton>(R.id.btnBind)
        // The number was chosen in step one, so here it is locked, collapsed and only prefilled
        // with the values passed in.
        view?.findViewById<AreaMobileInputView>(R.id.llArea)?.setCanEditable(false)
        view?.findViewById<AreaMobileInputView>(R.id.llArea)?.toggleExpand(false)
        view?.findViewById<AreaMobileInputView>(R.id.llArea)?.setAreaCode(areaCode)
        view?.findViewById<AreaMobileInputView>(R.id.llArea)?.setMobile(mobileNumber)
        view?.findViewById<EmailPasswordView>(R.id.llPwd)?.setDefaultVisible(true)
        // Shows the password hint only while the password field has focus, then forwards the event
        // to the shared listener so the common focus handling still runs.
        view?.findViewById<EmailPasswordView>(R.id.llPwd)?.setEditTextFocusChangeListener(object : BaseInputView.EditTextFocusChangeListener {
            override fun onFocusChange(v: View, isFocused: Boolean) {
                view?.findViewById<TextView>(R.id.tvPwdHint)?.visibility = if (isFocused) View.VISIBLE else View.GONE
                commonEditTextFocusChangeListener.onFocusChange(v, isFocused)
            }
        })
        view?.findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.setSendText(getStringById(R.string.sdk_send_button))
        view?.findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.editText?.hint = getStringById(R.string.sdk_uc_mobileCode_inputbox)
        // Manual resend: the keyboard is hidden first, then the same path as the automatic send
        // runs.
        view?.findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.setSendVerifyAction {
            closeInput()
            sendVerifyCode()
        }
        view?.findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.setEditTextFocusChangeListener(commonEditTextFocusChangeListener)
        // With a password, the keyboard's Next moves from the code field to the password field,
        // and Done on the password field is tied to the bind button. Without one, Done on the code
        // field is tied to the button instead. lastEditText points at whichever field comes last
        // in that order.
        if (needPassword) {
            view?.findViewById<EmailPasswordView>(R.id.llPwd)?.visibility = View.VISIBLE
            view?.findViewById<EmailPasswordView>(R.id.llPwd)?.setImeActionDoneAndRelatedButton(view?.findViewById<SendButton>(R.id.btnBind))
            view?.findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.setImeActionNext()
            view?.findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.setNextFocusEditText(view?.findViewById<EmailPasswordView>(R.id.llPwd)?.editText)
            view?.findViewById<SendButton>(R.id.btnBind)?.addRelatedEditText(view?.findViewById<EmailPasswordView>(R.id.llPwd)?.editText)
            lastEditText = view?.findViewById<EmailPasswordView>(R.id.llPwd)?.editText
        } else {
            view?.findViewById<EmailPasswordView>(R.id.llPwd)?.visibility = View.GONE
            view?.findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.setImeActionDoneAndRelatedButton(view?.findViewById<SendButton>(R.id.btnBind))
            lastEditText = view?.findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.editText
        }
        // The button starts disabled; the code field, and the password field when shown, are
        // linked to it as related inputs.
        view?.findViewById<SendButton>(R.id.btnBind)?.isEnabled = false // 默认不可用
        view?.findViewById<SendButton>(R.id.btnBind)?.addRelatedEditText(view?.findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.editText)
        view?.findViewById<SendButton>(R.id.btnBind)?.setOnClickListener {
            closeInput()
            onBindClicked()
        }
        // Both observers are tied to the fragment lifecycle, so they stop receiving updates once
        // it is destroyed.
        mobileViewModel.mobileOperationResultLiveData.observe(this, sendStateObserver)
        mobileViewModel.mobileSendVerifyCodeLiveData.observe(this, object : Observer<Int> {
            override fun onChanged(t: Int) {
                onVerifyCodeSent(t)
            }
        })
        // Sends the first code automatically one second after setup, via runnableTaskHelper, so
        // the user does not have to tap send.
        postDelayed(1000, { sendVerifyCode() }, runnableTaskHelper) // 延迟发送验证码
    }

    /**
     * 发送手机验证码
     */
    private fun sendVerifyCode() {
        // 发送验证码
        val playerName = IxriZaCore.getGamePlayerName()
        mobileViewModel.sendMobileVerifyCode(requireActivity(), mobileNumber, areaCode, regionCode, playerName, regionRegex)
    }

    /**
     * 验证码发送的监听
     */
    override fun onVerifyCodeSent(result: Int) {
        // Results 2 and 5 both start the resend countdown on the code field. Any other value
        // leaves the field as it is.
        when(result) {
            2 -> {
                view?.findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.start()
            }
            5 -> {
                view?.findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.start()
            }
            else -> {}
        }
    }

    /**
     * 绑定请求状态的监听
     */
    private val sendStateObserver = Observer<Int> {
        // Only state 1 shows the button as busy; every other value, success or failure alike,
        // stops it.
        when(it) {
            1 -> { // 请求中
                view?.findViewById<SendButton>(R.id.btnBind)?.start()
            }
            else -> { // 请求结束
                view?.findViewById<SendButton>(R.id.btnBind)?.stop()
            }
        }
    }

    /**
     * 绑定按钮点击事件
     */
    private fun onBindClicked() {
        // Both inputs fall back to an empty string if the view is gone. The password is read even
        // when its field is hidden, and it is still passed to bindMobile along with the
        // needPassword flag.
        val password: String = view?.findViewById<EmailPasswordView>(R.id.llPwd)?.password ?: ""
        val verifyCode: String = view?.findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.verifyCode ?: ""
        // 1. 检测密码
        if (needPassword && !mobileViewModel.checkNewPasswordRule(requireActivity(), password)) {
            view?.findViewById<EmailPasswordView>(R.id.llPwd)?.setTextRuleError()
            return
        }
        // 2. 检测验证码
        if (!mobileViewModel.checkVerifyCodeRule(requireActivity(), verifyCode)) {
            view?.findViewById<EmailVerifyCodeView>(R.id.llVerifyCode)?.setTextRuleError()
            return
        }
        // 3. 开启绑定
        mobileViewModel.bindMobile(requireActivity(), areaCode, mobileNumber, regionCode, password, verifyCode, needPassword)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
