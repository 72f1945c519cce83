/*
 * A password input row built on BaseInputView. The constructor inflates uc_common_input_pwd, reads
 * the pwdHint attribute, and wires up the show/hide checkbox, the clear icon and the copy/paste
 * block. The text and focus handlers keep the clear icon visible only while the field has focus
 * and holds text, then pass the event on to afterTextChanged or focusChangeListener. Subclasses
 * choose autofill behavior by overriding importantForAutofill, which the constructor calls last.
 */
package com.ixriza.sdk.user.base.widget

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import com.ixriza.sdk.component.util.ViewUtil
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.util.EditTextUtil
import kotlinx.android.synthetic.main.uc_common_input_pwd.view.*

/**
 * 邮箱密码输入框
 */
open class EmailPasswordView : BaseInputView {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : super(
        context,
        attrs,
        defStyle
    ) {
        // The layout must be inflated into this view before etPwd, cbToggle or ivClose can be
        // reached.
        inflate(context, R.layout.uc_common_input_pwd, this)
        val a = context.obtainStyledAttributes(attrs, R.styleable.EmailPasswordView)
        // The attribute array is recycled even if the read throws; a missing attribute gives an
        // empty hint, which is then ignored.
        var pwdHint: String = try {
            a.getString(R.styleable.EmailPasswordView_pwdHint) ?: ""
        } finally {
            a.recycle()
        }
        gravity = Gravity.CENTER_VERTICAL
        orientation = HORIZONTAL

        editText = etPwd
        etPwd?.transformationMethod = PasswordTransformationMethod.getInstance()
        // The checkbox logic is inverted: checked means the password is masked.
        cbToggle?.setOnCheckedChangeListener { _, isChecked ->
            setVisiblePassword(isChecked)
        }

        // The clear icon starts hidden; the text and focus handlers show it later.
        ivClose?.visibility = View.GONE
        ivClose?.setOnClickListener {
            etPwd?.setText("")
        }

        if (!TextUtils.isEmpty(pwdHint)) {
            etPwd?.hint = pwdHint
        }

        ViewUtil.disableCopyAndPaste(etPwd)

        // This is called last in the constructor and can be overridden, so an override runs before
        // the subclass's own fields are set.
        importantForAutofill()
    }

    // After the transformation is swapped, the cursor is moved to the end of the text.
    private fun setVisiblePassword(isChecked: Boolean) {
        if (isChecked) {
            etPwd?.transformationMethod = PasswordTransformationMethod.getInstance()
        } else {
            etPwd?.transformationMethod = HideReturnsTransformationMethod.getInstance()
        }
        etPwd?.text?.let {
            etPwd.setSelection(etPwd.text.toString().length)
        }
    }

    val password: String?
        get() = etPwd?.text?.toString()

    open fun importantForAutofill() {
        EditTextUtil.setAutoFill(etPwd, View.IMPORTANT_FOR_AUTOFILL_NO)
    }

    override fun onAfterTextChanged(c: Editable?) {
        super.onAfterTextChanged(c)
        // The clear icon is hidden when the text is empty or the field has lost focus.
        if (TextUtils.isEmpty(c?.toString()) || etPwd?.hasFocus() == false) {
            ivClose?.visibility = View.GONE
        } else {
            ivClose?.visibility = View.VISIBLE
        }

        afterTextChanged?.onAfterTextChanged(c?.toString())
    }

    override fun onFocusChanged(v: View, hasFocus: Boolean) {
        super.onFocusChanged(v, hasFocus)
        // When the field gains focus with text in it, the cursor moves to the end and the clear
        // icon shows.
        ivClose?.visibility = if (hasFocus) {
            if (!TextUtils.isEmpty(etPwd?.text?.toString())) {
                etPwd?.text?.let {
                    etPwd.setSelection(etPwd.text.toString().length)
                }
                View.VISIBLE
            } else {
                View.GONE
            }
        } else {
            View.GONE
        }
        focusChangeListener?.onFocusChange(v, hasFocus)
    }

    override fun setBoxFrameResource(resId: Int) {
        llRoot?.setBackgroundResource(resId)
    }

    /**
     * 设置默认密码是否可见
     */
    fun setDefaultVisible(visible: Boolean) {
        // visible=true unchecks the box, which, given the inverted meaning, shows the plain text.
        cbToggle.isChecked = !visible
        setVisiblePassword(cbToggle.isChecked)
    }

    fun setEditTextKeyListener(keyListener: OnKeyListener) {
        etPwd?.setOnKeyListener(keyListener)
    }

    fun setEditTextRequestFocus(): Boolean? {
        return etPwd?.requestFocus()
    }

    fun setPassword(pwd: String?) {
        etPwd?.setText(pwd)
        // The frame is refreshed to match the current focus, since setText alone does not go
        // through the focus handler.
        changeBoxFrameResource(etPwd?.hasFocus())
    }

    fun setTextHint(hint: String?) {
        etPwd?.hint = hint
    }

    /**
     * 设置眼睛可见不可见
     */
    fun setToggleVisible(visible: Boolean) {
        cbToggle?.visibility = if (visible)
            View.VISIBLE
        else
            View.GONE
    }
}
