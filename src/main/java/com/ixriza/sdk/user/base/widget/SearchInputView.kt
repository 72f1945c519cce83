/*
 * Provides a search field with a clear icon, laid out as a vertically centered horizontal row. The
 * hint comes from the textHint attribute of the EmailInputView styleable and is applied only when
 * non-empty. Tapping the clear icon empties the field, refocuses it and opens the soft keyboard,
 * and the icon shows only while the field is focused and has text.
 */
package com.ixriza.sdk.user.base.widget

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import com.ixriza.sdk.component.util.AppUtil
import com.ixriza.sdk.user.base.R

class SearchInputView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle : Int = 0
) : BaseInputView(context, attrs, defStyle) {
    init {
        inflate(context, R.layout.uc_common_input_search, this)
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.EmailInputView)
        // The finally block recycles the TypedArray even if reading the attribute throws.
        val hintStr = try{
            typedArray.getString(R.styleable.EmailInputView_textHint) ?: ""
        }finally {
            typedArray.recycle()
        }
        setGravity(Gravity.CENTER_VERTICAL)
        orientation = HORIZONTAL

        editText = findViewById(R.id.etSearch)

        findViewById<ImageView>(R.id.ivClose)?.setOnClickListener(object : OnClickListener {
            override fun onClick(v: View?) {
                findViewById<EditText>(R.id.etSearch)?.setText("")
                findViewById<EditText>(R.id.etSearch)?.requestFocus()
                showSoftKeyword()
            }
        })
        if(!TextUtils.isEmpty(hintStr)){
            findViewById<EditText>(R.id.etSearch)?.hint = hintStr
        }
    }

    private fun showSoftKeyword () {
        findViewById<EditText>(R.id.etSearch)?.apply{
            // Any exception from opening the input method is caught and ignored, so clearing the
            // field still completes.
            try {
                AppUtil.openInputMethod(this)
            }
            catch (e : Exception) {
            }
        }
    }

    val text : String
        get() = findViewById<EditText>(R.id.etSearch)?.text.toString()

    override fun onAfterTextChanged(editable: Editable?) {
        // These overrides do not call super; they only update the icon and forward to the base
        // class listeners.
        findViewById<ImageView>(R.id.ivClose)?.visibility = if (!TextUtils.isEmpty(editable?.toString()) && (findViewById<EditText>(R.id.etSearch)?.hasFocus() != false)) View.VISIBLE else View.GONE
        afterTextChanged?.onAfterTextChanged(editable?.toString())
    }

    override fun onFocusChanged(v: View, hasFocus: Boolean) {
        findViewById<ImageView>(R.id.ivClose)?.visibility = if (hasFocus && !TextUtils.isEmpty(findViewById<EditText>(R.id.etSearch)?.text?.toString())) View.VISIBLE else View.GONE
        focusChangeListener?.onFocusChange(v, hasFocus)
    }
}
