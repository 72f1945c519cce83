/*
 * Subclass of the area-code mobile input that overrides its autofill hook, marking the mobile
 * EditText as important for autofill through EditTextUtil with a value taken from
 * StringFog.decrypt.
 */
package com.ixriza.sdk.user.base.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.EditText
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.util.EditTextUtil

class AreaMobileInputEnableAutofillView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : AreaMobileInputView(context, attrs, defStyle) {
    override fun importantForAutofill() {
        EditTextUtil.setAutoFill(findViewById<EditText>(R.id.etMobile), View.IMPORTANT_FOR_AUTOFILL_YES, StringFog.decrypt(""))
    }
}
