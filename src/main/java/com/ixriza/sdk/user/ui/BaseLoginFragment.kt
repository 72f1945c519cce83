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

    private val loginObserver = Observer<Int> { t -> loginOperationResult(t) }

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
        if (!ThrottlerFastClicksHelper.isEffectiveClick(StringFog.decrypt(""))) {
            return
        }
        getThirdPartyViewModel().loginThirdParty(requireActivity(), platform)
    }

    protected fun getAutoLoginSession(userListInfo: UserListInfo?): String? {
        var sessionKey = getEmailViewModel().getLoginSession(userListInfo?.name)
        sessionKey = if (sessionKey.isNullOrEmpty()) {
            getEmailViewModel().getLoginSession(userListInfo?.userid)
        }else {
            sessionKey
        }
        return sessionKey
    }

    protected fun removeAutoLoginSession(userListInfo: UserListInfo?) {
        getEmailViewModel().removeLoginSession(userListInfo?.name)
        getEmailViewModel().removeLoginSession(userListInfo?.userid)
    }

    /**
     * 登录结果回调
     */
    abstract fun loginOperationResult(result: Int)

    override fun setup() {
        getEmailViewModel().loginResultLiveData.observe(this, loginObserver)
        getMobileViewModel().loginResultLiveData.observe(this, loginObserver)
        getEmailViewModel().saveAutofillDialogToggleLiveData.observe(this, autofillDialogToggleObserver)
        getMobileViewModel().saveAutofillDialogToggleLiveData.observe(this, autofillDialogToggleObserver)
        getThirdPartyViewModel().saveAutofillDialogToggleLiveData.observe(this, autofillDialogToggleObserver)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
