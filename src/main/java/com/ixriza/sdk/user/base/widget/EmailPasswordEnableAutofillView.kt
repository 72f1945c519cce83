/*
 * A variant of EmailPasswordView that turns autofill on for the password field, passing a hint
 * from StringFog, in place of the base class's opt-out.
 */
package com.ixriza.sdk.user.base.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.util.EditTextUtil
import kotlinx.android.synthetic.main.uc_common_input_pwd.view.*

class EmailPasswordEnableAutofillView : EmailPasswordView {

    @JvmOverloads
    constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) :
        super(context, attrs, defStyle)


    // This runs from the superclass constructor, before this subclass's own initialization.
    override fun importantForAutofill() {
        EditTextUtil.setAutoFill(etPwd, View.IMPORTANT_FOR_AUTOFILL_YES, StringFog.decrypt(""))
    }
}
