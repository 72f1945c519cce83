/*
 * Wraps a verification-code field, a clear icon and a countdown send button into one
 * BaseInputView. Tapping the button runs the action from setSendVerifyAction, and the host then
 * calls start and stop to drive the countdown. While counting, the button shows whole seconds left
 * in the disabled color, and when the count ends it shows the resend label in the normal color.
 * The clear icon appears only while the field is focused and holds text.
 */
package com.ixriza.sdk.user.base.widget

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.util.EditTextUtil

class EmailVerifyCodeView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle : Int = 0
) : BaseInputView(context, attrs, defStyle) {
    /**
     * Stays null, so button clicks do nothing, until setSendVerifyAction supplies an action.
     */
    private var sendVerifyCode: (() -> Unit)? = null
    private val countDownTextColor = StringFog.decrypt("")
    /**
     * The initializer writes the field directly without running this setter, so init pushes the
     * starting value to the button itself; only later assignments reach the button through the
     * setter.
     */
    var countDownSec = 60
        set(value) {
            field = value
            findViewById<CountDownButton>(R.id.btnCountDown)?.setCountDownSecs(value)
        }
    private val resendText = resources.getString(R.string.sdk_resend_linkbutton)

    init {
        inflate(context, R.layout.uc_common_input_code, this)
        editText = findViewById(R.id.etVerifyCode)
        findViewById<CountDownButton>(R.id.btnCountDown)?.setCountDownSecs(countDownSec)
        findViewById<CountDownButton>(R.id.btnCountDown)?.setAction(object : CountDownButton.Action {
            // Called on each countdown tick; integer division drops the fraction, so 59,900 ms
            // left shows as "59".
            override fun format(millisUntilFinished: Long): CharSequence {
                setTextColor(R.color.uc_common_send_vcode_btn_disabled_font_color)
                return (millisUntilFinished / 1000).toString()
            }

            override fun onFinish() {
                findViewById<CountDownButton>(R.id.btnCountDown)?.text = resendText
                setTextColor(R.color.uc_common_send_vcode_btn_font_color)
            }

        })
        findViewById<CountDownButton>(R.id.btnCountDown)?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                sendVerifyCode?.invoke()
            }
        })
        findViewById<ImageView>(R.id.ivClose)?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                findViewById<EditText>(R.id.etVerifyCode)?.setText("")
            }
        })
        findViewById<EditText>(R.id.etVerifyCode)?.hint = resources.getString(R.string.sdk_uc_emailCode_inputbox)
        EditTextUtil.setAutoFill(findViewById<EditText>(R.id.etVerifyCode), View.IMPORTANT_FOR_AUTOFILL_NO)
    }

    /**
     * Compares with the button's current color first, so the call made on every tick only changes
     * the color when it differs.
     */
    private fun setTextColor(resId: Int) {
        val color = resources.getColor(resId)
        if (findViewById<CountDownButton>(R.id.btnCountDown)?.currentTextColor != color) {
            findViewById<CountDownButton>(R.id.btnCountDown)?.setTextColor(color)
        }
    }

    /**
     * Empty string when the field is missing or its text is null.
     */
    val verifyCode : String
        get() = findViewById<EditText>(R.id.etVerifyCode)?.text?.toString() ?: ""

    override fun onAfterTextChanged(editable: Editable?) {
        super.onAfterTextChanged(editable)
        // A missing field counts as focused here, so in that case the icon depends only on the
        // text being non-empty.
        findViewById<ImageView>(R.id.ivClose)?.visibility = if (!TextUtils.isEmpty(editable?.toString()) && (findViewById<EditText>(R.id.etVerifyCode)?.hasFocus() != false)) View.VISIBLE else View.GONE
        afterTextChanged?.onAfterTextChanged(editable?.toString())
    }

    override fun onFocusChanged(v: View, hasFocus: Boolean) {
        super.onFocusChanged(v, hasFocus)
        findViewById<ImageView>(R.id.ivClose)?.visibility = if (hasFocus && !TextUtils.isEmpty(findViewById<EditText>(R.id.etVerifyCode)?.text?.toString())) View.VISIBLE else View.GONE
        focusChangeListener?.onFocusChange(v, hasFocus)
    }

    override fun setBoxFrameResource(resId: Int) {
        findViewById<LinearLayout>(R.id.ll_vcode_bar)?.setBackgroundResource(resId)
    }

    fun setEnable(enable : Boolean){
        findViewById<CountDownButton>(R.id.btnCountDown)?.isEnabled = enable
    }

    fun setSendText(text: String?){
        findViewById<CountDownButton>(R.id.btnCountDown)?.setText(text)
    }

    fun setSendVerifyAction(action : (() -> Unit)?){
        this.sendVerifyCode = action
    }

    fun start(){
        findViewById<CountDownButton>(R.id.btnCountDown)?.start()
    }

    fun stop(){
        findViewById<CountDownButton>(R.id.btnCountDown)?.stop()
    }

}
