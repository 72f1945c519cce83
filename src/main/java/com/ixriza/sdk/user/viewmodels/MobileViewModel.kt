/*
 * Exposes the phone-number account flows to the UI as LiveData: binding, login, registration,
 * sending and checking verification codes, password reset and account lookups. Most public methods
 * first run a CheckUtil validation and return early, with no state emitted, on bad input. They
 * then pass the number through encryptString and hand it to one lazily created MobileApiManager
 * with an anonymous callback. The callbacks turn request progress into integer states on
 * NoStickyLiveData fields: 1 on start, 2 on success, 3 on completion, 4 on failure, and 5 or 7 for
 * particular server error codes. Login and password reset report through loginResultLiveData and
 * resetPasswordLiveData, which this class does not declare.
 */
package com.ixriza.sdk.user.viewmodels

import android.app.Activity
import android.text.TextUtils
import android.util.Log

import com.ixriza.sdk.component.util.LogUtil
import com.ixriza.sdk.component.util.StringUtil
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.user.base.CheckIdentifyIdCallback
import com.ixriza.sdk.user.base.MobileApiManager
import com.ixriza.sdk.user.base.PassportAccountCheckCallback
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.UserApiActionCallback
import com.ixriza.sdk.user.base.model.CountryMobileAreaCodeInfo
import com.ixriza.sdk.user.base.model.IdentifyIdBindCheckResult
import com.ixriza.sdk.user.base.model.PassportAccountCheckResult
import com.ixriza.sdk.user.base.model.PassportResetPasswordResult
import com.ixriza.sdk.user.base.model.SaveAutofillDialogToggle
import com.ixriza.sdk.user.base.securitypwd.SecurityPwdManager
import com.ixriza.sdk.user.base.util.CheckUtil
import com.ixriza.sdk.user.base.util.NoStickyLiveData
import com.ixriza.sdk.user.base.util.encrypt
import com.ixriza.sdk.user.base.util.getStringById

/**
 * Open so screens can subclass it; every flow method is open, while the two validity checks
 * isMobileValid and isMobileNumberValid are not.
 */
open class MobileViewModel: BaseUCViewModel() {
    /**
     * Set to true only after a successful bind, by either bindMobile or bindMobileWithoutCheck.
     */
    val mobileBindLiveData by lazy {
        NoStickyLiveData<Boolean>()
    }

    /**
     * Progress state shared by bindMobile, bindMobileWithoutCheck, registerWithMobile,
     * checkMobileAccount and checkIdentifyId, so an observer cannot tell which of them emitted a
     * value; only registerWithMobile sets 2, and only the two check flows set 4.
     */
    val mobileOperationResultLiveData by lazy {
        NoStickyLiveData<Int>()
    }

    val mobileCheckLiveData by lazy {
        NoStickyLiveData<IdentifyIdBindCheckResult>()
    }

    /**
     * Send-code state: 1 start, 2 sent, 4 failed, 5 and 7 for particular server error codes; the
     * two plain send methods only ever set 2 and 5.
     */
    val mobileSendVerifyCodeLiveData by lazy {
        NoStickyLiveData<Int>()
    }

    /**
     * Never set in this class; a screen or subclass posts the chosen country here.
     */
    val pickerCountryLiveData by lazy {
        NoStickyLiveData<CountryMobileAreaCodeInfo>()
    }

    /**
     * Verification-code check state; only verifyMobileCode sets 4, and the other two check
     * variants never report failure here.
     */
    val vcodeVerifyLiveData by lazy {
        NoStickyLiveData<Int>()
    }

    val accountCheckLiveData by lazy {
        NoStickyLiveData<PassportAccountCheckResult>()
    }

    /**
     * Created on first use and reused by every request this view model makes.
     */
    private val mobileManager by lazy {
        MobileApiManager()
    }

    /**
     * Used only after a successful bindMobile, to refresh the security password status.
     */
    private val securityManager by lazy {
        SecurityPwdManager()
    }

    /**
     * Encrypts the number before it is sent. If encrypt throws anything, the stack trace is logged
     * and the original string is returned unchanged, so the request still goes out with the plain
     * value instead of failing.
     */
    private fun encryptString(str: String?): String? {
        return try {
            encrypt(str)
        } catch (e: Throwable) {
            LogUtil.e(Log.getStackTraceString(e))
            str
        }
    }

    open fun bindMobile(
        activity: Activity,
        areaCode: String?,
        mobileNumber: String?,
        regionCode: String?,
        password: String,
        verifyCode: String?,
        checkForm: Boolean
    ) {
        // With checkForm false, the password reaches the server without local validation.
        if (checkForm && !CheckUtil.checkPasswordNew(activity, password)) {
            return
        }

        val mobile = encryptString(mobileNumber)

        mobileManager?.let {
            it.bindWithMobile(activity, areaCode, mobile, regionCode, password, verifyCode,
                    object : UserApiActionCallback() {
                override fun onStart() {
                    mobileOperationResultLiveData.value = 1
                }

                override fun onComplete() {
                    mobileOperationResultLiveData.value = 3
                }

                // The toast fills the bind-success template with the unencrypted number. The bind
                // flag is posted rather than set directly, and then the security password status
                // is fetched again.
                override fun onSuccess() {
                    ToastUtil.showToastShort(activity, StringUtil.documentReplace(
                        getStringById(activity, R.string.sdk_uc_bind_email_suc), mobileNumber))

                    mobileBindLiveData.postValue(true)

                    securityManager.fetchSecurityPwdStatusFromServer()
                }
            })
        }
    }

    /**
     * Sends the same bind request as bindMobile, but with an empty password, no password
     * validation and no security status refresh after success.
     */
    open fun bindMobileWithoutCheck(
        activity: Activity,
        areaCode: String?,
        mobileNumber: String?,
        regionCode: String?,
        verifyCode: String?
    ) {
        val mobile = encryptString(mobileNumber)

        mobileManager?.let {
            it.bindWithMobile(activity, areaCode, mobile, regionCode, "", verifyCode,
                    object : UserApiActionCallback() {
                override fun onStart() {
                    mobileOperationResultLiveData.value = 1
                }

                override fun onComplete() {
                    mobileOperationResultLiveData.value = 3
                }

                override fun onSuccess() {
                    ToastUtil.showToastShort(activity, StringUtil.documentReplace(
                        getStringById(activity, R.string.sdk_uc_bind_email_suc), mobileNumber))

                    mobileBindLiveData.postValue(true)
                }
            })
        }
    }

    /**
     * Checks the number against the area code, the region code and the optional regex, whereas
     * isMobileNumberValid looks at the number alone.
     */
    fun isMobileValid(
        activity: Activity,
        areaCode: String?,
        mobileNumber: String?,
        regionCode: String?,
        regex: String?
    ): Boolean {
        return CheckUtil.checkMobile(activity, mobileNumber, areaCode, regionCode, regex)
    }

    fun isMobileNumberValid(activity: Activity, mobileNumber: String?): Boolean {
        return CheckUtil.checkMobileNumber(activity, mobileNumber)
    }

    open fun loginWithMobile(
        activity: Activity,
        encrypt: Boolean,
        areaCode: String?,
        mobileNumber: String?,
        password: String?,
        pvPageName: String
    ) {
        // The encrypt flag also goes into the validation, so one flag decides both which checks
        // apply and whether the number is encrypted below.
        if (!CheckUtil.checkLoginForMobile(activity, mobileNumber, password, encrypt)) {
            return
        }

        // Without encrypt, the number is sent exactly as entered.
        val mobile = if (encrypt) {
            encryptString(mobileNumber)
        } else {
            mobileNumber
        }
        mobileManager?.let {
            it.loginWithMobile(activity, areaCode, mobile, password, pvPageName,
                    object : UserApiActionCallback() {
                override fun onStart() {
                    super.onStart()

                    // loginResultLiveData uses the same 1, 2, 3 codes as the mobile states in this
                    // class.
                    loginResultLiveData.value = 1
                }

                override fun onSuccess() {
                    super.onSuccess()

                    loginResultLiveData.value = 2

                    // The autofill toggle records the encrypt flag this login was made with.
                    saveAutofillDialogToggleLiveData.value = SaveAutofillDialogToggle(encrypt)
                }

                override fun onComplete() {
                    loginResultLiveData.value = 3
                }
            })
        }
    }

    open fun registerWithMobile(
        activity: Activity,
        areaCode: String?,
        mobileNumber: String?,
        regionCode: String?,
        password: String?,
        verifyCode: String?,
        nickname: String
    ) {
        // Registration always validates the password, unlike bindMobile, where checkForm can skip
        // the check.
        if (!CheckUtil.checkPasswordNew(activity, password)) {
            return
        }

        val mobile = encryptString(mobileNumber)

        mobileManager?.let {
            it.registerWithMobile(activity, areaCode, mobile, regionCode, password, verifyCode,
                    nickname, object : UserApiActionCallback() {
                override fun onStart() {
                    mobileOperationResultLiveData.value = 1
                }

                override fun onSuccess() {
                    ToastUtil.showToastShort(activity, R.string.sdk_registration_completed_message)

                    mobileOperationResultLiveData.value = 2
                }

                override fun onComplete() {
                    mobileOperationResultLiveData.value = 3
                }
            })
        }
    }

    open fun sendMobileVerifyCode(
        activity: Activity,
        mobileNumber: String?,
        areaCode: String?,
        regionCode: String?,
        sendType: String?,
        regex: String?
    ) {
        // A failed check ends the call without emitting any state, and no start or completion
        // state is posted either way.
        if (CheckUtil.checkMobile(activity, mobileNumber, areaCode, regionCode, regex)) {
            val mobile = encryptString(mobileNumber)
            mobileManager?.let {
                it.sendVerifyCodeToMobileV5(activity, mobile, areaCode, regionCode, sendType,
                        StringFog.decrypt(""),
                        object : UserApiActionCallback() {
                    // Returning true marks the matching error code as handled here and posts 5 in
                    // place of the default handling; any other code falls through to super.
                    override fun onServerError(errorCode: String?, errorMessage: String?): Boolean {
                        return if (TextUtils.equals(StringFog.decrypt(""), errorCode)) {
                            mobileSendVerifyCodeLiveData.value = 5
                            true
                        } else {
                            super.onServerError(errorCode, errorMessage)
                        }
                    }

                    override fun onSuccess() {
                        super.onSuccess()

                        mobileSendVerifyCodeLiveData.value = 2
                    }
                })
            }
        }
    }

    /**
     * Same request and the same 2 and 5 mapping as sendMobileVerifyCode; subclasses can override
     * the two separately.
     */
    open fun sendMobileVerifyCodeAgain(
        activity: Activity,
        mobileNumber: String?,
        areaCode: String?,
        regionCode: String?,
        sendType: String?,
        regex: String?
    ) {
        if (CheckUtil.checkMobile(activity, mobileNumber, areaCode, regionCode, regex)) {
            val mobile = encryptString(mobileNumber)
            mobileManager?.let {
                it.sendVerifyCodeToMobileV5(activity, mobile, areaCode, regionCode, sendType,
                        StringFog.decrypt(""),
                        object : UserApiActionCallback() {
                    override fun onServerError(errorCode: String?, errorMessage: String?): Boolean {
                        return if (TextUtils.equals(StringFog.decrypt(""), errorCode)) {
                            mobileSendVerifyCodeLiveData.value = 5
                            true
                        } else {
                            super.onServerError(errorCode, errorMessage)
                        }
                    }

                    override fun onSuccess() {
                        super.onSuccess()

                        mobileSendVerifyCodeLiveData.value = 2
                    }
                })
            }
        }
    }

    /**
     * Both the number and the code must pass local checks before anything is sent.
     */
    open fun verifyMobileCode(
        activity: Activity?,
        mobileNumber: String?,
        areaCode: String?,
        regionCode: String?,
        verifyCode: String?,
        regex: String?
    ) {
        if (!CheckUtil.checkMobile(activity, mobileNumber, areaCode, regionCode, regex) ||
                !CheckUtil.checkVerifyCode(activity, verifyCode)) {
            return
        }

        val mobile = encryptString(mobileNumber)
        mobileManager?.let {
            it.checkVerifyCode(activity, mobile, areaCode, verifyCode, regionCode,
                    StringFog.decrypt(""), object : UserApiActionCallback() {
                override fun onStart() {
                    vcodeVerifyLiveData.value = 1
                }

                override fun onSuccess() {
                    vcodeVerifyLiveData.value = 2
                }

                override fun onFailed() {
                    vcodeVerifyLiveData.value = 4
                }

                override fun onComplete() {
                    vcodeVerifyLiveData.value = 3
                }
            })
        }
    }

    /**
     * With encrypt false, the number format is not checked and mobileNumber is sent as given. The
     * code format is always checked, after the number has been handled.
     */
    open fun verifyMobileCodeWithOptionalEncryption(
        activity: Activity?,
        encrypt: Boolean,
        mobileNumber: String?,
        areaCode: String?,
        regionCode: String?,
        verifyCode: String?,
        regex: String?
    ) {
        if (encrypt && !CheckUtil.checkMobile(activity, mobileNumber, areaCode, regionCode, regex)) {
            return
        }

        val mobile = if (encrypt) {
            encryptString(mobileNumber)
        } else {
            mobileNumber
        }

        if (!CheckUtil.checkVerifyCode(activity, verifyCode)) {
            return
        }

        mobileManager?.let {
            it.checkVerifyCode(activity, mobile, areaCode, verifyCode, regionCode,
                    StringFog.decrypt(""), object : UserApiActionCallback() {
                override fun onStart() {
                    vcodeVerifyLiveData.value = 1
                }

                override fun onSuccess() {
                    vcodeVerifyLiveData.value = 2
                }

                override fun onComplete() {
                    vcodeVerifyLiveData.value = 3
                }
            })
        }
    }

    /**
     * Same as verifyMobileCode, except that a failure emits no 4, so observers see only 1, 2 and
     * 3.
     */
    open fun verifyMobileCodeSimple(
        activity: Activity?,
        mobileNumber: String?,
        areaCode: String?,
        regionCode: String?,
        verifyCode: String?,
        regex: String?
    ) {
        if (!CheckUtil.checkMobile(activity, mobileNumber, areaCode, regionCode, regex) ||
                !CheckUtil.checkVerifyCode(activity, verifyCode)) {
            return
        }

        val mobile = encryptString(mobileNumber)
        mobileManager?.let {
            it.checkVerifyCode(activity, mobile, areaCode, verifyCode, regionCode,
                    StringFog.decrypt(""), object : UserApiActionCallback() {
                override fun onStart() {
                    vcodeVerifyLiveData.value = 1
                }

                override fun onSuccess() {
                    vcodeVerifyLiveData.value = 2
                }

                override fun onComplete() {
                    vcodeVerifyLiveData.value = 3
                }
            })
        }
    }

    /**
     * Unlike the plain send methods, this one also reports start (1) and failure (4), and it skips
     * the number check when encrypt is false.
     */
    open fun sendMobileVerifyCodeWithErrors(
        activity: Activity,
        encrypt: Boolean,
        mobileNumber: String?,
        areaCode: String?,
        regionCode: String?,
        sendType: String?,
        regex: String?
    ) {
        if (encrypt && !CheckUtil.checkMobile(activity, mobileNumber, areaCode, regionCode, regex)) {
            return
        }

        val mobile = if (encrypt) {
            encryptString(mobileNumber)
        } else {
            mobileNumber
        }

        mobileManager?.let {
            it.sendVerifyCodeToMobileV5(activity, mobile, areaCode, regionCode, sendType,
                    StringFog.decrypt(""), object : UserApiActionCallback() {
                override fun onStart() {
                    super.onStart()

                    mobileSendVerifyCodeLiveData.value = 1
                }

                override fun onFailed() {
                    super.onFailed()

                    mobileSendVerifyCodeLiveData.value = 4
                }

                override fun onServerError(errorCode: String?, errorMessage: String?): Boolean {
                    // Branches are tested in order and the first match wins, posting 7 or 5 and
                    // returning true to stop the default handling; otherwise super decides.
                    when {
                        TextUtils.equals(StringFog.decrypt(""), errorCode) -> {
                            mobileSendVerifyCodeLiveData.value = 7
                            return true
                        }
                        TextUtils.equals(StringFog.decrypt(""), errorCode) -> {
                            mobileSendVerifyCodeLiveData.value = 5
                            return true
                        }
                        else -> {
                            return super.onServerError(errorCode, errorMessage)
                        }
                    }
                }

                override fun onSuccess() {
                    super.onSuccess()

                    mobileSendVerifyCodeLiveData.value = 2
                }
            })
        }
    }

    /**
     * Either encrypts and validates mobileNumber, or, with encrypt false, uses the caller's
     * mobileEncrypted as it is with no number check.
     */
    open fun resetMobilePassword(
        activity: Activity?,
        encrypt: Boolean,
        mobileNumber: String?,
        mobileEncrypted: String?,
        areaCode: String?,
        verifyCode: String?,
        info: CountryMobileAreaCodeInfo?,
        password: String?,
        confirmPassword: String?
    ) {
        // A null info leaves both the region code and the regex null, for the check and for the
        // request.
        val regionCode = info?.regionCode
        val regex = info?.regex
        val encryptedMobile = if (!encrypt) {
            mobileEncrypted
        } else {
            // Encryption runs before validation, and its result is dropped when the check fails.
            val mobile = encryptString(mobileNumber)
            if (CheckUtil.checkMobile(activity, mobileNumber, areaCode, regionCode, regex)) {
                mobile
            } else {
                // Check error, prevent to server.
                return
            }
        }

        // Checks the password, its confirmation and the verification code together before any
        // request is made.
        if (!CheckUtil.checkVerifyCodeNew(activity, password, confirmPassword, verifyCode)) {
            return
        }

        mobileManager?.let {
            it.resetMobilePassword(activity, encryptedMobile, areaCode, verifyCode, password, regionCode,
                    object : UserApiActionCallback() {
                override fun onStart() {
                    super.onStart()

                    resetPasswordLiveData.value = PassportResetPasswordResult(isStart = true)
                }

                override fun onComplete() {
                    super.onComplete()

                    resetPasswordLiveData.value = PassportResetPasswordResult(isCompleted = true)
                }

                override fun onSuccess() {
                    super.onSuccess()

                    // The success result carries the number exactly as sent, the plain
                    // mobileNumber as userName, and the country info, so the next screen has both
                    // forms.
                    resetPasswordLiveData.value = PassportResetPasswordResult(isSuccess = true,
                            country = info, encryptMobile = encryptedMobile, userName = mobileNumber)
                }
            })
        }
    }

    /**
     * Success shows up as the result on accountCheckLiveData, not as a 2 on
     * mobileOperationResultLiveData; failure sets 4 and ignores the throwable.
     */
    open fun checkMobileAccount(
        activity: Activity,
        areaCode: String?,
        mobileNumber: String?,
        regionCode: String?,
        regex: String?
    ) {
        if (CheckUtil.checkMobile(activity, mobileNumber, areaCode, regionCode, regex)) {
            val mobile = encryptString(mobileNumber)

            mobileManager?.let {
                it.passportAccountCheck(activity, areaCode, mobile, regionCode,
                        object : PassportAccountCheckCallback() {
                    override fun onStart() {
                        mobileOperationResultLiveData.value = 1
                    }

                    override fun onSuccess(result: PassportAccountCheckResult) {
                        accountCheckLiveData.value = result
                    }

                    override fun onComplete() {
                        mobileOperationResultLiveData.value = 3
                    }

                    override fun onFailed(e: Throwable?) {
                        mobileOperationResultLiveData.value = 4
                    }
                })
            }
        }
    }

    open fun checkIdentifyId(
        activity: Activity,
        areaCode: String?,
        mobileNumber: String?,
        regionCode: String?,
        regex: String?
    ) {
        if (CheckUtil.checkMobile(activity, mobileNumber, areaCode, regionCode, regex)) {
            val mobile = encryptString(mobileNumber)

            mobileManager?.let {
                it.checkIdentifyId(activity, areaCode, mobile, regionCode, object : CheckIdentifyIdCallback() {
                    override fun onStart() {
                        mobileOperationResultLiveData.value = 1
                    }

                    // The four flags are packed unchanged into one result for observers.
                    override fun onSuccess(isPassportCreated: Boolean, isProjectExisted: Boolean, isValid: Boolean, isBind: Boolean) {
                        mobileCheckLiveData.value = IdentifyIdBindCheckResult(isPassportCreated, isProjectExisted,
                                isValid, isBind)
                    }

                    override fun onComplete() {
                        mobileOperationResultLiveData.value = 3
                    }

                    override fun onFailed() {
                        mobileOperationResultLiveData.value = 4
                    }
                })
            }
        }
    }
}
