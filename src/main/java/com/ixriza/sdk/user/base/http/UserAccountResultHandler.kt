/*
 * Handles account responses. The decoded payload is parsed into AccountInfo, merged through
 * AccountManager, and the merged account, which may be null, is passed to a hook and returned as
 * success. If parsing yields null, an exception is thrown, and the base class turns it into an
 * error result.
 */
package com.ixriza.sdk.user.base.http

import com.ixriza.sdk.core.http.model.SdkHttpResult
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.AccountInfo
import io.reactivex.Observable

open class UserAccountResultHandler(
    observable: Observable<SdkHttpResult>,
    showToast: Boolean = false
) : SdkHttpResultHandler<AccountInfo>(observable, showToast) {

    override fun onSuccess(rspData: String): HttpResult.Success<AccountInfo> {
        val serverReturnAccount = AccountInfo.parseAccountInfo(rspData)
            ?: throw Exception(StringFog.decrypt(""))

        val currentAccount = updateAccount(serverReturnAccount)

        handleWithAccount(currentAccount)
        return HttpResult.Success(currentAccount)
    }

    open fun updateAccount(serverReturnAccount: AccountInfo): AccountInfo? {
        return AccountManager.getInstance().updateAccount(serverReturnAccount)
    }

    open fun handleWithAccount(accountInfo: AccountInfo?) {
    }
}
