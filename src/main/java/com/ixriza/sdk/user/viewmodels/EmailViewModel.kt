/*
 * Exposes the email account screens' actions as methods that check input through CheckUtil, hand
 * valid requests to a lazily built EmailApiManager, and turn each callback into a value on an
 * observable field. Most request methods follow one path: validate, call the manager with an
 * anonymous callback, then publish codes as the callback fires (1 start, 2 success, 3 complete, 4
 * failure, and 5 or 6 for matched server error codes). Several methods share
 * emailOperationResultLiveData and emailSendVerifyCodeLiveData, so an observer cannot tell from
 * those codes alone which request produced them. Login and session verification write to
 * loginResultLiveData and saveAutofillDialogToggleLiveData instead, and password reset writes to
 * resetPasswordLiveData.
 */
package com.ixriza.sdk.user.viewmodels

import android.app.Activity
import android.text.TextUtils
import com.ixriza.sdk.component.util.StringUtil
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.core.widget.dialog.SimpleProgressDialogHelper
import com.ixriza.sdk.user.base.CheckIdentifyIdCallback
import com.ixriza.sdk.user.base.EmailApiManager
import com.ixriza.sdk.user.base.PassportAccountCheckCallback
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.UserApiActionCallback
import com.ixriza.sdk.user.base.model.EmailModifyPasswordResult
import com.ixriza.sdk.user.base.model.EmailSendVerifyResult
import com.ixriza.sdk.user.base.model.IdentifyIdBindCheckResult
import com.ixriza.sdk.user.base.model.PassportAccountCheckResult
import com.ixriza.sdk.user.base.model.PassportResetPasswordResult
import com.ixriza.sdk.user.base.model.SaveAutofillDialogToggle
import com.ixriza.sdk.user.base.securitypwd.SecurityPwdManager
import com.ixriza.sdk.user.base.util.CheckUtil
import com.ixriza.sdk.user.base.util.NoStickyLiveData

/**
 * Declared open, as are most of its methods, so they can be overridden; validateEmail is the only
 * public method that cannot.
 */
open class EmailViewModel : BaseUCViewModel() {
    // 状态值：1 开始，2 成功，3 完成，4 失败
    val emailCheckLiveData: NoStickyLiveData<IdentifyIdBindCheckResult> by lazy {
        NoStickyLiveData<IdentifyIdBindCheckResult>()
    }
    val emailBindLiveData: NoStickyLiveData<Boolean> by lazy { NoStickyLiveData<Boolean>() }
    val emailBindVerifyLiveData: NoStickyLiveData<Boolean> by lazy { NoStickyLiveData<Boolean>() }
    val emailVerifyLiveData: NoStickyLiveData<EmailSendVerifyResult> by lazy {
        NoStickyLiveData<EmailSendVerifyResult>()
    }
    val syncAccountInfoLiveData: NoStickyLiveData<Boolean> by lazy { NoStickyLiveData<Boolean>() }
    val emailSendVerifyCodeLiveData: NoStickyLiveData<Int> by lazy { NoStickyLiveData<Int>() }
    val emailOperationResultLiveData: NoStickyLiveData<Int> by lazy { NoStickyLiveData<Int>() }
    val emailModifyPasswordLiveData: NoStickyLiveData<EmailModifyPasswordResult> by lazy {
        NoStickyLiveData<EmailModifyPasswordResult>()
    }
    val finishLiveData: NoStickyLiveData<Boolean> by lazy { NoStickyLiveData<Boolean>() }
    val accountCheckLiveData: NoStickyLiveData<PassportAccountCheckResult> by lazy {
        NoStickyLiveData<PassportAccountCheckResult>()
    }

    /**
     * The lazy initializer always returns a new EmailApiManager, so the safe calls on this field
     * below never skip once it is first read, even though the type is nullable.
     */
    private val emailManager: EmailApiManager? by lazy { EmailApiManager() }
    /**
     * Used only after a successful bind, to fetch the security password status from the server
     * again.
     */
    private val securityManager: SecurityPwdManager by lazy { SecurityPwdManager() }

    /**
     * 发送邮件验证码
     *
     * @param activity
     * @param email    邮箱
     */
    open fun sendEmailVerifyCode(activity: Activity, email: String?) {
        // When this check fails no request is made and no status is published.
        val checkEmailResult: Boolean = CheckUtil.checkEmail(activity, email)
        if (checkEmailResult) {
            // The send method is given a tag value from StringFog.decrypt along with the email.
            emailManager?.sendVerifyCodeToEmailV5(
                activity, email, StringFog.decrypt(""), object : UserApiActionCallback() {
                    override fun onStart() {
                        super.onStart()
                        emailSendVerifyCodeLiveData.value = 1
                    }

                    override fun onSuccess() {
                        super.onSuccess()
                        emailSendVerifyCodeLiveData.value = 2
                    }

                    override fun onFailed() {
                        super.onFailed()
                        emailSendVerifyCodeLiveData.value = 4
                    }

                    override fun onComplete() {
                        super.onComplete()
                        emailSendVerifyCodeLiveData.value = 3
                    }

                    // A code matching the first decrypted value yields 6; otherwise one matching
                    // the second yields 5. Both return true, and any other code is passed to
                    // super.onServerError, whose result is returned.
                    override fun onServerError(code: String?, message: String?): Boolean {
                        if (TextUtils.equals(StringFog.decrypt(""), code)) {
                            emailSendVerifyCodeLiveData.value = 6

                            return true
                        } else if (TextUtils.equals(StringFog.decrypt(""), code)) {
                            emailSendVerifyCodeLiveData.value = 5

                            return true
                        }

                        return super.onServerError(code, message)
                    }
                })
        }
    }

    /**
     * 验证邮箱
     * @param activity
     * @param email
     */
    open fun verifyEmailAddress(activity: Activity, email: String?) {
        val checkEmailResult: Boolean = CheckUtil.checkEmail(activity, email)
        if (checkEmailResult) {
            emailManager?.verifyEmail(activity, email, object : UserApiActionCallback() {
                override fun onStart() {
                    super.onStart()
                    emailVerifyLiveData.value = EmailSendVerifyResult(1)
                }

                // Unlike the other callbacks in this file, these three overrides do not call
                // super.
                override fun onSuccess() {
                    emailVerifyLiveData.value = EmailSendVerifyResult(2)
                }

                override fun onFailed() {
                    emailVerifyLiveData.value = EmailSendVerifyResult(4)

                }

                override fun onComplete() {
                    emailVerifyLiveData.value = EmailSendVerifyResult(3)
                }

                // Publishes failure code 4 with the text "$message,$code"; for message "Too many"
                // and code "42" that is "Too many,42", and a null part prints as "null". It
                // returns true rather than deferring to super.onServerError.
                override fun onServerError(code: String?, message: String?): Boolean {
                    emailVerifyLiveData.value = EmailSendVerifyResult(4, "$message,$code")

                    return true
                }
            })
        }
    }

    /**
     * 邮箱验证限制内应用启动，短验证
     *
     * @param activity
     * @param email          邮箱号
     * @param userId
     * @param sessionId
     * @param needSyncServer 是否需要同步账号信息
     * @param needSyncSdk
     * @param pvPageName
     */
    open fun verifySession(
        activity: Activity?,
        email: String?,
        userId: String?,
        sessionId: String?,
        needSyncServer: Boolean,
        needSyncSdk: Boolean,
        pvPageName: String
    ) {
        // The sub tag comes from whether StringUtil.isEmailValid accepts the email. Unlike the
        // other request methods here, no CheckUtil check blocks the request.
        val subTag: String = if (StringUtil.isEmailValid(email)) {
            StringFog.decrypt("")
        } else {
            StringFog.decrypt("")
        }
        emailManager?.verifySessionId(
            activity,
            subTag,
            email,
            userId,
            sessionId,
            needSyncServer,
            needSyncSdk,
            pvPageName,
            object : UserApiActionCallback() {
                override fun onStart() {
                    super.onStart()
                    loginResultLiveData.value = 1
                }

                override fun onSuccess() {
                    super.onSuccess()
                    loginResultLiveData.value = 2
                    // Session verification publishes SaveAutofillDialogToggle(false), while
                    // password login publishes true.
                    saveAutofillDialogToggleLiveData.value = SaveAutofillDialogToggle(false)
                }

                override fun onFailed() {
                    super.onFailed()
                    loginResultLiveData.value = 4

                }

                override fun onComplete() {
                    super.onComplete()
                    loginResultLiveData.value = 3
                }
            })
    }

    /**
     * 绑定邮箱
     *
     * @param activity
     * @param email          邮箱
     * @param password       密码
     * @param verificationCode       验证码
     * @param onlyCheckPassLen true : 弱密码绑定;false：非弱密码绑定
     */
    open fun checkPasswordAndBind(
        activity: Activity,
        email: String?,
        password: String,
        verificationCode: String?,
        onlyCheckPassLen: Boolean
    ) {
        // Chooses the password rule: for example, with onlyCheckPassLen true a password passing
        // only the length check is bound, while with false it must pass checkPasswordNew. Either
        // way bindEmail then checks the email before sending anything.
        if (onlyCheckPassLen) {
            val checkPasswordResult: Boolean =
                CheckUtil.checkPasswordLength(activity, password)
            if (checkPasswordResult) {
                bindEmail(activity, email, password, verificationCode)
            }
        } else {
            val checkPasswordResult: Boolean =
                CheckUtil.checkPasswordNew(activity, password)
            if (checkPasswordResult) {
                bindEmail(activity, email, password, verificationCode)
            }
        }
    }

    /**
     * Can also be called directly, which skips any password check done by checkPasswordAndBind.
     */
    open fun bindEmail(
        activity: Activity,
        email: String?,
        password: String,
        verificationCode: String?
    ) {
        val checkEmailResult: Boolean = CheckUtil.checkEmail(activity, email)
        if (checkEmailResult) {
            emailManager?.bindWithEmail(
                activity,
                email,
                password,
                verificationCode,
                object : UserApiActionCallback() {
                    override fun onStart() {
                        super.onStart()
                        emailOperationResultLiveData.value = 1
                    }

                    // A successful bind is posted with postValue, while the other callbacks here
                    // assign value. No success code 2 goes to emailOperationResultLiveData, so
                    // observers learn of success from emailBindLiveData.
                    override fun onSuccess() {
                        emailBindLiveData.postValue(true)
                        // Refreshes the security password status after the bind so it reflects the
                        // new account state.
                        securityManager.fetchSecurityPwdStatusFromServer()
                    }

                    override fun onComplete() {
                        emailOperationResultLiveData.value = 3
                    }
                })
        }
    }

    /**
     * 账号检测
     */
    open fun checkPassportAccount(activity: Activity, email: String?, needCheckIdentifyId: Boolean = false) {
        val checkEmailResult: Boolean = CheckUtil.checkEmail(activity, email)
        if (checkEmailResult) {
            // A progress dialog helper exists only when needCheckIdentifyId is true; otherwise
            // helper is null and the show and dismiss calls below do nothing.
            val helper: SimpleProgressDialogHelper? =
                if (needCheckIdentifyId) SimpleProgressDialogHelper() else null
            emailManager?.passportAccountCheck(
                activity,
                email,
                object : PassportAccountCheckCallback() {
                    override fun onStart() {
                        // Shown on start and dismissed on complete, so the dialog's lifetime
                        // matches the request.
                        helper?.show(activity)

                        emailOperationResultLiveData.value = 1
                    }

                    // The raw result is forwarded unchanged; no failure override exists, so a
                    // failed check appears to observers only as codes 1 and 3 without a result.
                    override fun onSuccess(result: PassportAccountCheckResult) {
                        accountCheckLiveData.value = result
                    }

                    override fun onComplete() {
                        helper?.dismiss()

                        emailOperationResultLiveData.value = 3
                    }
                })
        }
    }

    /**
     * 检查邮箱账号的绑定状态
     */
    open fun checkIdentifyId(activity: Activity, email: String?) {
        val checkEmailResult: Boolean = CheckUtil.checkEmail(activity, email)
        if (checkEmailResult) {
            emailManager?.checkIdentifyId(activity, email, object :
                CheckIdentifyIdCallback() {
                override fun onStart() {
                    emailOperationResultLiveData.value = 1
                }

                override fun onSuccess(
                    isPassportCreated: Boolean,
                    isProjectExisted: Boolean,
                    isValid: Boolean,
                    isBind: Boolean
                ) {
                    // Packs the four flags into one IdentifyIdBindCheckResult in the same order as
                    // received.
                    emailCheckLiveData.value = IdentifyIdBindCheckResult(
                        isPassportCreated,
                        isProjectExisted,
                        isValid,
                        isBind
                    )
                }

                override fun onComplete() {
                    emailOperationResultLiveData.value = 3
                }
            })
        }
    }

    /**
     * 检查邮件地址是否有效
     */
    fun validateEmail(activity: Activity?, email: String?): Boolean {
        return CheckUtil.checkEmail(activity, email)
    }

    /**
     * Returns whatever the manager stores for this email; no validation of the email is done
     * first.
     */
    open fun getAutoLoginSession(email: String?): String? {
        return emailManager?.getAutoLoginSession(email)
    }

    open fun login(activity: Activity, email: String?, password: String?, pvPageName: String) {
        // Email is checked first and the password only if the email passes, so at most one check
        // fails for a given call.
        val validateEmailResult: Boolean = CheckUtil.checkEmail(activity, email)

        if (validateEmailResult) {
            val checkPasswordForLoginResult =
                CheckUtil.checkPasswordForLogin(activity, password)

            if (checkPasswordForLoginResult) {
                emailManager?.loginWithEmail(
                    activity,
                    email,
                    password,
                    pvPageName,
                    object : UserApiActionCallback() {
                        override fun onStart() {
                            super.onStart()
                            loginResultLiveData.value = 1
                        }

                        override fun onSuccess() {
                            super.onSuccess()
                            loginResultLiveData.value = 2
                            // Publishes true so the observer can offer to save the credentials for
                            // autofill after a password login.
                            saveAutofillDialogToggleLiveData.value = SaveAutofillDialogToggle(true)
                        }

                        override fun onComplete() {
                            loginResultLiveData.value = 3
                        }
                    })
            }
        }
    }

    open fun modifyPassword(
        activity: Activity?,
        oldPassword: String?,
        newPassword: String?,
        confirmPassword: String?
    ) {
        // The request is sent only if CheckUtil accepts all three passwords together; the
        // confirmation is not forwarded to the manager.
        if (CheckUtil.checkModifyPassword(
                activity,
                oldPassword,
                newPassword,
                confirmPassword
            )
        ) {
            emailManager?.modifyPassword(
                activity,
                oldPassword,
                newPassword,
                object : UserApiActionCallback() {
                    // Each stage publishes a fresh EmailModifyPasswordResult with a single flag
                    // set, so observers read which flag is true rather than a code. No failure
                    // override exists, so a failure produces no isSuccess result.
                    override fun onSuccess() {
                        super.onSuccess()
                        emailModifyPasswordLiveData.value = EmailModifyPasswordResult(
                            isSuccess = true
                        )
                    }

                    override fun onComplete() {
                        super.onComplete()
                        emailModifyPasswordLiveData.value = EmailModifyPasswordResult(
                            isCompleted = true
                        )
                    }

                    override fun onStart() {
                        super.onStart()
                        emailModifyPasswordLiveData.value = EmailModifyPasswordResult(
                            isStart = true
                        )
                    }
                })
        }

    }

    open fun registerWithEmail(
        activity: Activity,
        email: String?,
        password: String?,
        verifyCode: String?,
        pvPageName: String
    ) {
        // Registration uses checkPasswordNew, the same rule used when binding without
        // onlyCheckPassLen.
        if (CheckUtil.checkEmail(activity, email)) {
            if (CheckUtil.checkPasswordNew(activity, password)) {
                emailManager?.registerWithEmail(
                    activity,
                    email,
                    password,
                    verifyCode,
                    pvPageName,
                    object : UserApiActionCallback() {
                        override fun onStart() {
                            super.onStart()
                            emailOperationResultLiveData.value = 1
                        }

                        // The toast appears before code 2 is published, using the activity
                        // captured when the request began.
                        override fun onSuccess() {
                            ToastUtil.showToastShort(
                                activity,
                                R.string.sdk_registration_completed_message
                            )
                            emailOperationResultLiveData.value = 2
                        }

                        override fun onComplete() {
                            emailOperationResultLiveData.value = 3
                        }
                    })
            }
        }
    }

    /**
     * Removes the stored session for this address through the manager, with no validation first.
     */
    open fun removeAutoLoginSession(emailAddress: String?) {
        emailManager?.removeAutoLoginSession(emailAddress)
    }

    open fun resetPassword(
        activity: Activity?,
        email: String?,
        verifyCode: String?,
        newPassword: String?
    ) {
        // The same newPassword is passed as both password arguments, and the email itself is not
        // checked here.
        val checkVerifyCodeNewResult =
            CheckUtil.checkVerifyCodeNew(activity, newPassword, newPassword, verifyCode)
        if (checkVerifyCodeNewResult) {
            emailManager?.resetEmailPassword(
                activity, email, verifyCode, newPassword,
                object : UserApiActionCallback() {
                    override fun onSuccess() {
                        super.onSuccess()
                        // On success the result carries the email as userName.
                        resetPasswordLiveData.value = PassportResetPasswordResult(
                            isSuccess = true,
                            userName = email
                        )
                    }

                    override fun onComplete() {
                        super.onComplete()
                        // Built with positional arguments, unlike the named arguments used for the
                        // start and success results.
                        resetPasswordLiveData.value = PassportResetPasswordResult(false, true)
                    }

                    override fun onStart() {
                        super.onStart()
                        resetPasswordLiveData.value = PassportResetPasswordResult(
                            isStart = true
                        )
                    }
                })
        }
    }

    /**
     * Sends without checking the email first and publishes only success (2) or the one matched
     * server code (5), both via postValue; start, complete and failure are not reported.
     */
    open fun sendVerifyCodePost(activity: Activity, email: String?) {
        emailManager?.sendVerifyCodeToEmailV5(
            activity, email, StringFog.decrypt(""), object : UserApiActionCallback() {
                override fun onSuccess() {
                    super.onSuccess()
                    emailSendVerifyCodeLiveData.postValue(2)
                }

                override fun onServerError(code: String?, message: String?): Boolean {
                    // Only a code matching this decrypted value is handled; any other code goes to
                    // super.onServerError.
                    if (TextUtils.equals(StringFog.decrypt(""), code)) {
                        emailSendVerifyCodeLiveData.postValue(5)

                        return true
                    }

                    return super.onServerError(code, message)
                }
            })
    }


    /**
     * Has the same body as sendVerifyCodePost: no email check and only codes 2 and 5 published via
     * postValue.
     */
    open fun sendVerifyCodeSilently(activity: Activity, email: String?) {
        emailManager?.sendVerifyCodeToEmailV5(
            activity, email, StringFog.decrypt(""), object : UserApiActionCallback() {
                override fun onSuccess() {
                    super.onSuccess()
                    emailSendVerifyCodeLiveData.postValue(2)
                }

                override fun onServerError(code: String?, message: String?): Boolean {
                    // A match publishes 5 and returns true; any other code is passed to
                    // super.onServerError, whose result is returned.
                    if (TextUtils.equals(StringFog.decrypt(""), code)) {
                        emailSendVerifyCodeLiveData.postValue(5)

                        return true
                    }
                    return super.onServerError(code, message)
                }
            })
    }

}
