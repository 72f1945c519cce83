package com.ixriza.sdk.user.ui.adapter

import android.content.Context
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.model.LoginTypeInfo
import com.ixriza.sdk.user.ui.ItemClickListener

/**
 * The third-party types to bind, with their bind text, laid out in [spanCount] columns by the caller;
 * redrawn when the account changes.
 */
class ThirdPartyAdapterForBind(
    context: Context,
    accountInfo: AccountInfo?,
    list: List<LoginTypeInfo>,
    hasPassport: Boolean,
    spanCount: Int,
    listener: ItemClickListener<LoginTypeInfo>
) : ThirdPartyAdapter(context, accountInfo, list, hasPassport, spanCount, false, listener) {

    override fun textRes(item: LoginTypeInfo): Int = item.bindTextRes

    fun updateAccountInfo(accountInfo: AccountInfo?) {
        this.accountInfo = accountInfo
        notifyDataSetChanged()
    }
}
