/*
 * Row that shows a bound account as text in its tvEmail view. Which text appears depends on which
 * login types LoginTypeMananger reports as integrated, and on what the AccountInfo has bound.
 */
package com.ixriza.sdk.user.base.widget

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import com.ixriza.sdk.user.base.LoginTypeMananger
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.util.getStringById

class EmailAccountStatusView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) :
    LinearLayout(context, attrs, defStyle) {
    init {
        inflate(context, R.layout.uc_bind_email_account_status_view, this)
        gravity = Gravity.CENTER_VERTICAL
        orientation = HORIZONTAL
        background = resources.getDrawable(R.drawable.uc_bind_account_status_normal)
    }

    fun setAccountInfo(data: AccountInfo?) {
        // Both types integrated: the placeholder shows only when nothing is bound. Otherwise the
        // name is preferred, falling back to area code and mobile.
        if (LoginTypeMananger.hasEmailIntegrated() && LoginTypeMananger.hasMobileIntegrated()) {
            if (data == null || (!data.hasBoundEmail() && !data.hasBoundMobile())) {
                findViewById<TextView>(R.id.tvEmail)?.text =
                    getStringById(context, R.string.sdk_uc_bind_placeholder_title)
            } else {
                // The null-skipping join keeps stray separators out. For example, areaCode "44"
                // and mobile "7700" give "44 7700", and a null areaCode gives "7700".
                findViewById<TextView>(R.id.tvEmail)?.text = if (TextUtils.isEmpty(data?.name)) listOfNotNull(data?.areaCode, data?.mobile).joinToString(" ") else data?.name
            }
        } else if (LoginTypeMananger.hasEmailIntegrated()) {
            // A null data skips this branch and shows data?.name, which is null, so the text is
            // cleared rather than showing the bind prompt.
            if (data != null && !data.hasBoundEmail()) {
                findViewById<TextView>(R.id.tvEmail)?.text =
                    getStringById(context, R.string.sdk_uc_bind_btn_email)
            } else {
                findViewById<TextView>(R.id.tvEmail)?.text = data?.name
            }
        } else if (LoginTypeMananger.hasMobileIntegrated()) {
            // Mobile-only: null data or no bound mobile shows the unbound string. Otherwise it
            // shows area code and number, without consulting the name.
            if (data == null || !data.hasBoundMobile()) {
                findViewById<TextView>(R.id.tvEmail)?.text =
                    getStringById(context, R.string.sdk_status_unbound_info)
            } else {
                findViewById<TextView>(R.id.tvEmail)?.text = listOfNotNull(data?.areaCode, data?.mobile).joinToString(" ")
            }
        } else {
            // Neither type integrated: always the unbound string, whatever the data.
            findViewById<TextView>(R.id.tvEmail)?.text =
                getStringById(context, R.string.sdk_status_unbound_info)
        }
    }
}
