/*
 * Serves as the base for the user-center view models. It holds the LiveData channels that screens
 * use to signal page switches, password-reset results, login results, scrolling and
 * autofill-dialog state, plus a shared API callback. Each channel is created lazily on first
 * access. Password and verification-code checks are handed to CheckUtil with the caller's
 * Activity. The current account is read fresh from AccountManager on every access.
 */
package com.ixriza.sdk.user.viewmodels

import android.app.Activity

import androidx.lifecycle.ViewModel

import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.UserApiActionCallback
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.model.LoginSwitchPageChangeOptions
import com.ixriza.sdk.user.base.model.PassportResetPasswordResult
import com.ixriza.sdk.user.base.model.SaveAutofillDialogToggle
import com.ixriza.sdk.user.base.model.ScrollerViewByOffset
import com.ixriza.sdk.user.base.util.CheckUtil
import com.ixriza.sdk.user.base.util.NoStickyLiveData

abstract class BaseUCViewModel : ViewModel() {
    internal val loginSwitchPageChangeLiveData by lazy { NoStickyLiveData<LoginSwitchPageChangeOptions>() }
    internal val loginSwitchEmailPageChangeLiveData by lazy { NoStickyLiveData<LoginSwitchPageChangeOptions>() }
    internal val loginSwitchMobilePageChangeLiveData by lazy { NoStickyLiveData<LoginSwitchPageChangeOptions>() }
    internal val emailMobilePageChangeLiveData by lazy { NoStickyLiveData<Int>() }
    internal val resetPasswordLiveData by lazy { NoStickyLiveData<PassportResetPasswordResult>() }
    internal val saveAutofillDialogToggleLiveData by lazy { NoStickyLiveData<SaveAutofillDialogToggle>() }
    internal val loginResultLiveData by lazy { NoStickyLiveData<Int>() }
    internal val scrollerViewLiveData by lazy { NoStickyLiveData<ScrollerViewByOffset>() }

    /**
     * On API success the base behaviour runs first, then saveAutofillDialogToggleLiveData receives
     * a toggle of false.
     */
    val userApiCallback = object : UserApiActionCallback() {
        override fun onSuccess() {
            super.onSuccess()
            saveAutofillDialogToggleLiveData.value = SaveAutofillDialogToggle(false)
        }
    }

    //校验密码长度
    internal fun checkOldPasswordRule(activity: Activity?, oldPassword: String?): Boolean {
        // The old password goes through a different CheckUtil check than the new password below.
        return CheckUtil.checkPasswordLength(activity, oldPassword)
    }

    //校验新密码
    internal fun checkNewPasswordRule(activity: Activity?, newPassword: String?): Boolean {
        return CheckUtil.checkPasswordNew(activity, newPassword)
    }

    //校验登录界面密码
    internal fun checkLoginPasswordRule(activity: Activity?, password: String?): Boolean {
        return CheckUtil.checkPasswordForLogin(activity, password)
    }

    //校验两次新密码
    internal fun checkPasswordEqualsRule(activity: Activity?, newPassword: String?, reNewPassword: String?): Boolean {
        return CheckUtil.checkPasswordEquals(activity, newPassword, reNewPassword)
    }

    //校验验证码
    internal fun checkVerifyCodeRule(activity: Activity?, code: String?): Boolean {
        return CheckUtil.checkVerifyCode(activity, code)
    }

    /**
     * Not cached: every read asks AccountManager again, so it follows the current login state and
     * may be null.
     */
    val accountInfo: AccountInfo?
        get() = AccountManager.getInstance().getLoginedAccount()

}
