/*
 * A base for login screens. It routes email and mobile login results to loginOperationResult, and
 * shows or cancels the save-autofill dialog on toggles from three view models. It also looks up
 * and removes auto-login sessions stored under a user's name or id.
 */
package com.ixriza.sdk.user.ui

import androidx.lifecycle.Observer
import com.ixriza.sdk.user.base.model.SaveAutofillDialogToggle
import com.ixriza.sdk.user.base.model.UserListInfo
import com.ixriza.sdk.user.base.util.ThrottlerFastClicksHelper
import com.ixriza.sdk.user.base.util.cancelSaveAutofillDialog
import com.ixriza.sdk.user.base.util.showSaveAutofillDialog
import com.ixriza.sdk.user.base.StringFog

/**
 * 登录模块UI基类
 */
abstract class BaseLoginFragment : BaseUCFragment() {

    /**
     * A single observer instance is shared by the email and mobile login streams.
     */
    private val loginObserver = Observer<Int> { t -> loginOperationResult(t) }

    /**
     * isCommit true shows the save-autofill dialog, and false cancels it.
     */
    private val autofillDialogToggleObserver = Observer<SaveAutofillDialogToggle> {
        if (it.isCommit) {
            showSaveAutofillDialog(this)
        } else {
            cancelSaveAutofillDialog(this)
        }
    }

    /**
     * 使用第三方登录
     */
    protected fun loginWithThird(platform: String) {
        // Rapid repeated taps are dropped when the throttler reports the click as not effective.
        if (!ThrottlerFastClicksHelper.isEffectiveClick(StringFog.decrypt(""))) {
            return
        }
        thirdPartyViewModel.loginThirdParty(requireActivity(), platform)
    }

    protected fun getAutoLoginSession(userListInfo: UserListInfo?): String? {
        var sessionKey = emailViewModel.getAutoLoginSession(userListInfo?.name)
        // Falls back to the userid key only when the name lookup gives null or empty. If the name
        // has no session but the userid does, the userid session is returned.
        sessionKey = if (sessionKey.isNullOrEmpty()) {
            emailViewModel.getAutoLoginSession(userListInfo?.userid)
        }else {
            sessionKey
        }
        return sessionKey
    }

    protected fun removeAutoLoginSession(userListInfo: UserListInfo?) {
        // Removes both keys, because a session may have been stored under either one.
        emailViewModel.removeAutoLoginSession(userListInfo?.name)
        emailViewModel.removeAutoLoginSession(userListInfo?.userid)
    }

    /**
     * 登录结果回调
     */
    abstract fun loginOperationResult(result: Int)

    override fun setup() {
        emailViewModel.loginResultLiveData.observe(this, loginObserver)
        mobileViewModel.loginResultLiveData.observe(this, loginObserver)
        emailViewModel.saveAutofillDialogToggleLiveData.observe(this, autofillDialogToggleObserver)
        mobileViewModel.saveAutofillDialogToggleLiveData.observe(this, autofillDialogToggleObserver)
        thirdPartyViewModel.saveAutofillDialogToggleLiveData.observe(this, autofillDialogToggleObserver)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
