/*
 * Drives the security-password actions. Each action first checks its input locally through
 * CheckUtil. Only input that passes goes to SecurityPwdManager, with a callback that turns start,
 * complete and success events into result objects on that action's own NoStickyLiveData. Input
 * that fails the check never reaches the manager; most actions report the failure through
 * UserEventReportManager instead, but reset and the verification-code request have no such
 * reporting path. Every stream is created lazily when its public getter is first read. Successful
 * set and close actions also emit on the shared switch-changed stream.
 */
package com.ixriza.sdk.user.viewmodels

import android.app.Activity
import android.text.TextUtils

import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.UserApiActionCallback
import com.ixriza.sdk.user.base.UserEventReportManager
import com.ixriza.sdk.user.base.UserEventReportManager.RESULT_PASSWORD_NOT_MATCH
import com.ixriza.sdk.user.base.UserEventReportManager.RESULT_PASSWORD_OUT_OF_RANGE
import com.ixriza.sdk.user.base.model.SecurityClosePasswordByEmailResult
import com.ixriza.sdk.user.base.model.SecurityClosePasswordResult
import com.ixriza.sdk.user.base.model.SecurityModifyPasswordResult
import com.ixriza.sdk.user.base.model.SecurityPwdSwitchChangedResult
import com.ixriza.sdk.user.base.model.SecurityResetPasswordResult
import com.ixriza.sdk.user.base.model.SecuritySetPasswordResult
import com.ixriza.sdk.user.base.model.SecurityVerifyPasswordResult
import com.ixriza.sdk.user.base.securitypwd.SecurityPwdManager
import com.ixriza.sdk.user.base.util.CheckUtil
import com.ixriza.sdk.user.base.util.NoStickyLiveData

class SecurityPasswordViewModel : BaseUCViewModel() {

    /**
     * Declared nullable, so every request below goes through a safe call: if getInstance yields
     * null, the action sends nothing and no stream is updated.
     */
    private val securityManagerLazy = lazy<SecurityPwdManager?> { SecurityPwdManager.getInstance() }
    /**
     * Each holder creates its LiveData only when the matching public getter is first read, and
     * later reads return that same instance, so callbacks and observers always share one stream
     * per action.
     */
    private val securityVerifyPwdLiveData = lazy { NoStickyLiveData<SecurityVerifyPasswordResult>() }
    private val securitySetPwdLiveData = lazy { NoStickyLiveData<SecuritySetPasswordResult>() }
    private val securityModifyPwdLiveData = lazy { NoStickyLiveData<SecurityModifyPasswordResult>() }
    private val securityClosePwdLiveData = lazy { NoStickyLiveData<SecurityClosePasswordResult>() }
    private val securityClosePwdByPassportLiveData = lazy { NoStickyLiveData<SecurityClosePasswordByEmailResult>() }
    private val securityPwdSwitchChangeLiveData = lazy { NoStickyLiveData<SecurityPwdSwitchChangedResult>() }
    private val verifyCodeSendLiveDataLazy = lazy { NoStickyLiveData<Int>() }
    private val securityPwdResetLiveData = lazy { NoStickyLiveData<SecurityResetPasswordResult>() }

    private val securityManager: SecurityPwdManager?
        get() = securityManagerLazy.value

    val closePasswordByEmailLiveData: NoStickyLiveData<SecurityClosePasswordByEmailResult>
        get() = securityClosePwdByPassportLiveData.value

    val closePasswordLiveData: NoStickyLiveData<SecurityClosePasswordResult>
        get() = securityClosePwdLiveData.value

    val modifyPasswordLiveData: NoStickyLiveData<SecurityModifyPasswordResult>
        get() = securityModifyPwdLiveData.value

    val securityResetPasswordLiveData: NoStickyLiveData<SecurityResetPasswordResult>
        get() = securityPwdResetLiveData.value

    val pwdSwitchChangedLiveData: NoStickyLiveData<SecurityPwdSwitchChangedResult>
        get() = securityPwdSwitchChangeLiveData.value

    val setPasswordLiveData: NoStickyLiveData<SecuritySetPasswordResult>
        get() = securitySetPwdLiveData.value

    val verifyPasswordLiveData: NoStickyLiveData<SecurityVerifyPasswordResult>
        get() = securityVerifyPwdLiveData.value

    val verifyCodeSendLiveData: NoStickyLiveData<Int>
        get() = verifyCodeSendLiveDataLazy.value

    /**
     * Except for the length check, these helpers apply the same CheckUtil rule as the matching
     * action below. A false result here therefore means that action would stop before contacting
     * the server.
     */
    fun isCloseSecurityPasswordValid(activity: Activity?, securityPwd: String?): Boolean {
        return CheckUtil.checkCloseVerifySecurityPassword(activity, securityPwd) == CheckUtil.VALID
    }

    /**
     * Unlike its neighbours, this returns CheckUtil's Boolean directly instead of comparing a
     * status code with VALID.
     */
    fun isSecurityPasswordLengthValid(activity: Activity?, securityPwd: String?): Boolean {
        return CheckUtil.checkSecurityPasswordLength(activity, securityPwd)
    }

    fun isResetSecurityPasswordValid(activity: Activity?, securityPwd: String?): Boolean {
        return CheckUtil.checkResetSecurityPassword(activity, securityPwd) == CheckUtil.VALID
    }

    fun isSecurityPwdVerifyCodeValid(activity: Activity?, verifyCode: String?): Boolean {
        return CheckUtil.checkSecurityPwdVerifyCode(activity, verifyCode) == CheckUtil.VALID
    }

    fun isVerifySecurityPasswordValid(activity: Activity?, securityPwd: String?): Boolean {
        return CheckUtil.checkVerifySecurityPassword(activity, securityPwd) == CheckUtil.VALID
    }

    /**
     * Only vc is checked locally; safePassVCID is passed through to the manager unchanged.
     */
    fun closeSecurityPasswordByEmail(activity: Activity?, safePassVCID: String, vc: String?) {
        if (CheckUtil.checkSecurityPwdVerifyCode(activity, vc) != CheckUtil.VALID) {
            // An invalid code is only logged, with a fixed client result of 1.
            // closePasswordByEmailLiveData receives nothing, so any error display has to come from
            // a pre-check such as isSecurityPwdVerifyCodeValid.
            UserEventReportManager.getInstance().logSecurityCodeCloseByMailByClient(1)
        } else {
            securityManager?.closeBySafePassVc(activity, safePassVCID, vc,
                object : UserApiActionCallback() {
                    override fun onStart() {
                        super.onStart()
                        // Each callback emits a result with only the flag for its own phase set:
                        // the first position on start, the second on complete and the third on
                        // success. Observers therefore see the latest phase, not a combined state.
                        closePasswordByEmailLiveData.value =
                            SecurityClosePasswordByEmailResult(true, false, false)
                    }

                    override fun onComplete() {
                        super.onComplete()
                        closePasswordByEmailLiveData.value =
                            SecurityClosePasswordByEmailResult(false, true, false)
                    }

                    override fun onSuccess() {
                        super.onSuccess()
                        closePasswordByEmailLiveData.value =
                            SecurityClosePasswordByEmailResult(false, false, true)
                        // Success also emits on pwdSwitchChangedLiveData, so its observers learn
                        // the password state changed.
                        pwdSwitchChangedLiveData.value =
                            SecurityPwdSwitchChangedResult(true)
                    }
                })
        }
    }

    fun closeSecurityPassword(activity: Activity?, securityPwd: String?) {
        // Any outcome other than VALID is logged as out-of-range, whatever specific code CheckUtil
        // returned.
        if (CheckUtil.checkCloseVerifySecurityPassword(activity, securityPwd) != CheckUtil.VALID) {
            UserEventReportManager.getInstance().logSecurityCodeCloseByClient(RESULT_PASSWORD_OUT_OF_RANGE)
        } else {
            securityManager?.closeSecurityPwd(activity, securityPwd,
                object : UserApiActionCallback() {
                    override fun onStart() {
                        super.onStart()
                        closePasswordLiveData.value =
                            SecurityClosePasswordResult(true, false, false)
                    }

                    override fun onComplete() {
                        super.onComplete()
                        closePasswordLiveData.value =
                            SecurityClosePasswordResult(false, true, false)
                    }

                    override fun onSuccess() {
                        super.onSuccess()
                        closePasswordLiveData.value =
                            SecurityClosePasswordResult(false, false, true)
                        pwdSwitchChangedLiveData.value =
                            SecurityPwdSwitchChangedResult(true)
                    }
                })
        }
    }

    /**
     * There is no local check and no start or complete state here. Only success, or the single
     * server code handled below, reaches verifyCodeSendLiveData.
     */
    fun requestSafePassVc(activity: Activity?, locale: String, accessToken: String, account: String? = null,
        safePassVCType: String? = null, countryCode: String? = null) {
        securityManager?.getSafePassVc(activity, locale, accessToken, account,
            safePassVCType, countryCode,
            object : UserApiActionCallback() {
                override fun onSuccess() {
                    super.onSuccess()
                    // Observers distinguish outcomes by integer value: 2 on success here, 5 in the
                    // server-error branch below.
                    verifyCodeSendLiveData.value = 2
                }

                override fun onServerError(serverFriendlyCode: String?, serverReturnMessage: String?): Boolean {
                    // Only a friendly code equal to the StringFog.decrypt result is consumed here;
                    // it posts 5 and returns true. Every other code falls through to the base
                    // handler, and that handler's return value is passed on.
                    return if (TextUtils.equals(StringFog.decrypt(""),
                            serverFriendlyCode)) {
                        verifyCodeSendLiveData.value = 5
                        true
                    } else {
                        super.onServerError(serverFriendlyCode, serverReturnMessage)
                    }
                }
            })
    }

    fun modifySecurityPassword(activity: Activity?, oldSecurityPwd: String?, newSecurityPwd: String?,
        securityPwdConfirm: String?) {
        // checkRet is compared against VALID, INVALID and NOT_EQUAL. Any other value leads to
        // neither a request nor a log.
        val checkRet = CheckUtil.checkModifySecurityPassword(activity,
            oldSecurityPwd,
            newSecurityPwd,
            securityPwdConfirm)
        if (checkRet == CheckUtil.VALID) {
            // Only the old and new passwords are sent; securityPwdConfirm is used solely in the
            // local check above.
            securityManager?.modifySecurityPwd(activity, oldSecurityPwd,
                newSecurityPwd, object : UserApiActionCallback() {
                    override fun onStart() {
                        super.onStart()
                        modifyPasswordLiveData.value =
                            SecurityModifyPasswordResult(true, false, false)
                    }

                    override fun onComplete() {
                        super.onComplete()
                        modifyPasswordLiveData.value =
                            SecurityModifyPasswordResult(false, true, false)
                    }

                    override fun onSuccess() {
                        super.onSuccess()
                        modifyPasswordLiveData.value =
                            SecurityModifyPasswordResult(false, false, true)
                    }
                })
        } else if (checkRet == CheckUtil.INVALID) {
            UserEventReportManager.getInstance().logSecurityCodeModifyByClient(RESULT_PASSWORD_OUT_OF_RANGE)
        } else if (checkRet == CheckUtil.NOT_EQUAL) {
            // NOT_EQUAL is reported with the not-match result, kept separate from the out-of-range
            // result used for INVALID.
            UserEventReportManager.getInstance().logSecurityCodeModifyByClient(RESULT_PASSWORD_NOT_MATCH)
        }
    }

    fun resetSecurityPassword(activity: Activity?, accessToken: String, newSecurityPwd: String?,
        verifyCode: String?) {
        // Both the new password and the verification code must pass. If either fails, nothing is
        // sent and nothing is logged, unlike the other actions.
        if (CheckUtil.checkResetSecurityPassword(activity, newSecurityPwd) == CheckUtil.VALID && CheckUtil.checkSecurityPwdVerifyCode(activity,
                verifyCode) == CheckUtil.VALID) {
            securityManager?.resetSecurityPwd(activity, accessToken, newSecurityPwd,
                verifyCode, object : UserApiActionCallback() {
                    override fun onStart() {
                        super.onStart()
                        securityResetPasswordLiveData.value = SecurityResetPasswordResult(true, false, false)
                    }

                    override fun onComplete() {
                        super.onComplete()
                        securityResetPasswordLiveData.value = SecurityResetPasswordResult(false, true, false)
                    }

                    override fun onSuccess() {
                        super.onSuccess()
                        securityResetPasswordLiveData.value = SecurityResetPasswordResult(false, false, true)
                    }
                })
        }
    }

    fun setSecurityPassword(activity: Activity?, newSecurityPwd: String?, securityPwdConfirm: String?) {
        // Same three-way outcome as modifySecurityPassword, here using the set-specific check that
        // takes the new password and its confirmation.
        val checkRet: Int = CheckUtil.checkSetSecurityPasswordNew(activity,
            newSecurityPwd,
            securityPwdConfirm)
        if (checkRet == CheckUtil.VALID) {
            securityManager?.setSecurityPwd(activity, newSecurityPwd, object : UserApiActionCallback() {
                override fun onStart() {
                    super.onStart()
                    setPasswordLiveData.value =
                        SecuritySetPasswordResult(true, false, false)
                }

                override fun onComplete() {
                    super.onComplete()
                    setPasswordLiveData.value =
                        SecuritySetPasswordResult(false, true, false)
                }

                override fun onSuccess() {
                    super.onSuccess()
                    setPasswordLiveData.value =
                        SecuritySetPasswordResult(false, false, true)
                    // As with the close actions, a successful set also emits on the shared
                    // switch-changed stream.
                    pwdSwitchChangedLiveData.value =
                        SecurityPwdSwitchChangedResult(true)
                }
            })
        } else if (checkRet == CheckUtil.INVALID) {
            UserEventReportManager.getInstance().logSecurityCodeSetByClient(RESULT_PASSWORD_OUT_OF_RANGE)
        } else if (checkRet == CheckUtil.NOT_EQUAL) {
            UserEventReportManager.getInstance().logSecurityCodeSetByClient(RESULT_PASSWORD_NOT_MATCH)
        }
    }

    /**
     * fragmentSource is copied unchanged into every emitted result, letting an observer match
     * results to the caller that started the verification.
     */
    fun verifySecurityPassword(activity: Activity?, securityPwd: String?, fragmentSource: String?) {
        if (CheckUtil.checkVerifySecurityPassword(activity, securityPwd) != CheckUtil.VALID) {
            UserEventReportManager.getInstance().logSecurityCodeVerifyByClient(RESULT_PASSWORD_OUT_OF_RANGE)
        } else {
            securityManager?.verifySecurityPwd(activity, securityPwd,
                object : UserApiActionCallback() {
                    override fun onStart() {
                        super.onStart()
                        verifyPasswordLiveData.value =
                            SecurityVerifyPasswordResult(true, false, false, false, fragmentSource)
                    }

                    override fun onComplete() {
                        super.onComplete()
                        verifyPasswordLiveData.value =
                            SecurityVerifyPasswordResult(false, true, false, false, fragmentSource)
                    }

                    override fun onSuccess() {
                        super.onSuccess()
                        verifyPasswordLiveData.value =
                            SecurityVerifyPasswordResult(false, false, true, false, fragmentSource)
                        // Success emits two results back to back: first with the third flag set,
                        // then with the fourth. The stream's latest value afterwards is the
                        // fourth-flag result.
                        verifyPasswordLiveData.value =
                            SecurityVerifyPasswordResult(false, false, false, true, fragmentSource)
                    }
                })
        }
    }
}
