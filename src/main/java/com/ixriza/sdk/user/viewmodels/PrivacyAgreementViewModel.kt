/*
 * Gives privacy-agreement screens the privacy and service URLs and whether the layout is visible,
 * each read from PrivacyAgreementManager on every call, plus a non-sticky event channel for terms
 * actions that this class never sets.
 */
package com.ixriza.sdk.user.viewmodels

import androidx.lifecycle.ViewModel

import com.ixriza.sdk.user.base.PrivacyAgreementManager
import com.ixriza.sdk.user.base.util.NoStickyLiveData

class PrivacyAgreementViewModel: ViewModel() {
    val privacyTermsActionLiveData by lazy {
        NoStickyLiveData<Boolean>()
    }

    fun getPrivacyUrl(): String {
        return PrivacyAgreementManager.getActualPrivacyUrl()
    }

    fun getServiceUrl(): String {
        return PrivacyAgreementManager.getActualServiceUrl()
    }

    fun isPrivacyAgreementLayoutVisible(): Boolean {
        return PrivacyAgreementManager.isPrivacyAgreementLayoutVisible()
    }
}
