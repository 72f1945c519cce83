/*
 * Mirrors account changes into LiveData: construction registers the instance as an AccountManager
 * listener, every change, null included, is posted, and onCleared unregisters it.
 */
package com.ixriza.sdk.user.viewmodels

import androidx.lifecycle.MutableLiveData

import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.model.AccountInfo

class AccountViewModel : BaseUCViewModel(), AccountManager.OnAccountInfoChangedListener {
    override fun onAccountInfoChanged(account: AccountInfo?) {
        accountInfoLiveData.postValue(account)
    }

    /**
     * Declared before init, so the delegate already exists when the registered listener first
     * fires.
     */
    val accountInfoLiveData by lazy { MutableLiveData<AccountInfo?>() }

    init {
        AccountManager.getInstance().registerAccountInfoChangedListener(this)
    }

    override fun onCleared() {
        super.onCleared()
        AccountManager.getInstance().unregisterAccountInfoChangedListener(this)
    }
}
