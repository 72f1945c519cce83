/*
 * Runs third-party login, registration and account binding, and syncs user info. Results are
 * reported through lazily created NoStickyLiveData streams and the inherited autofill-toggle
 * stream. Login, register and bind look up a provider in UserInstanceManager by type, cast it to
 * AbsThirdPartyUserInstance and delegate to it. Bind and a successful sync can also trigger a
 * refetch of the security-password status.
 */
package com.ixriza.sdk.user.viewmodels

import android.app.Activity
import android.text.TextUtils

import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.core.widget.dialog.SimpleProgressDialogHelper
import com.ixriza.sdk.user.base.AbsThirdPartyUserInstance
import com.ixriza.sdk.user.base.LoginManager
import com.ixriza.sdk.user.base.SyncUserInfoApiActionCallback
import com.ixriza.sdk.user.base.UserApiActionCallback
import com.ixriza.sdk.user.base.UserInstanceManager
import com.ixriza.sdk.user.base.model.SaveAutofillDialogToggle
import com.ixriza.sdk.user.base.model.SyncUserInfoResult
import com.ixriza.sdk.user.base.securitypwd.SecurityPwdManager
import com.ixriza.sdk.user.base.util.NoStickyLiveData

open class ThirdPartyViewModel : BaseUCViewModel() {

    private val thirdPartyOperationResultLiveData = lazy { NoStickyLiveData<Boolean>() }
    private val syncUserInfoResultLiveData = lazy { NoStickyLiveData<SyncUserInfoResult>() }

    /**
     * Public and non-null here; the private getter below reads it, which creates the manager on
     * first use.
     */
    val securityManagerLazy = lazy { SecurityPwdManager.getInstance() }

    private val securityManager: SecurityPwdManager
        get() = securityManagerLazy.value

    val thirdPartyOperationResult: NoStickyLiveData<Boolean>
        get() = thirdPartyOperationResultLiveData.value

    val syncUserInfoResult: NoStickyLiveData<SyncUserInfoResult>
        get() = syncUserInfoResultLiveData.value

    open fun bindThirdPartyAccount(activity: Activity, thirdPartyType: String, userToken: String?) {
        // The cast is nullable: an unregistered type yields null and the call is skipped, while an
        // instance of another type would throw ClassCastException.
        val thirdPartyUserInstance = UserInstanceManager.getInstance().getUserInstance(thirdPartyType) as AbsThirdPartyUserInstance?
        thirdPartyUserInstance?.bind(activity, userToken, true, object : UserApiActionCallback() {
            override fun onSuccess() {
                // Only success is handled: SaveAutofillDialogToggle(false) is emitted and the
                // password status is refetched. On failure neither happens.
                saveAutofillDialogToggleLiveData.value =
                    SaveAutofillDialogToggle(false)
                securityManager.fetchSecurityPwdStatusFromServer()
            }
        })
    }

    open fun syncUserInfo(aid: String?, uid: String, showDialog: Boolean = true, needSetPasswordStatus: Boolean = true) {
        // A null or empty aid returns at once without emitting, so observers of syncUserInfoResult
        // get no result for that call.
        if (!TextUtils.isEmpty(aid)) {
            // The dialog exists only when showDialog is true. It is shown on the core game
            // activity at start and dismissed in each of the three terminal callbacks.
            val loadingDialogHelper = if (showDialog) SimpleProgressDialogHelper() else null
            LoginManager.getInstance().getUserInfo(aid, object : SyncUserInfoApiActionCallback() {
                override fun onStart() {
                    loadingDialogHelper?.show(IxriZaCore.getGameActivity())
                }

                override fun onSuccess() {
                    loadingDialogHelper?.dismiss()
                    syncUserInfoResult.value = SyncUserInfoResult(uid, true)
                    // Passing needSetPasswordStatus as false skips the security-password refetch
                    // after a successful sync.
                    if (needSetPasswordStatus) {
                        securityManager.fetchSecurityPwdStatusFromServer()
                    }
                }

                override fun onAccountDelete() {
                    loadingDialogHelper?.dismiss()
                    // uid is echoed in every result so observers can match it to its request. The
                    // third argument marks a deleted account as distinct from the plain failure
                    // emitted in onFailed.
                    syncUserInfoResult.value = SyncUserInfoResult(uid, false, true)
                }

                override fun onFailed() {
                    loadingDialogHelper?.dismiss()
                    syncUserInfoResult.value = SyncUserInfoResult(uid, false)
                }
            })
        }
    }

    open fun loginThirdParty(activity: Activity, thirdPartyType: String) {
        val thirdPartyUserInstance = UserInstanceManager.getInstance().getUserInstance(thirdPartyType) as AbsThirdPartyUserInstance?
        thirdPartyUserInstance?.login(activity, object : UserApiActionCallback() {
            override fun onSuccess() {
                // The operation result is posted rather than set directly, unlike the autofill
                // toggle on the next line.
                thirdPartyOperationResult.postValue(true)
                saveAutofillDialogToggleLiveData.value = SaveAutofillDialogToggle(false)
            }
        })
    }

    open fun registerThirdParty(activity: Activity, thirdPartyType: String) {
        // Registration reports through the inherited userApiCallback rather than a callback of its
        // own, so its outcomes go wherever that shared callback sends them.
        val thirdPartyUserInstance = UserInstanceManager.getInstance().getUserInstance(thirdPartyType) as AbsThirdPartyUserInstance?
        thirdPartyUserInstance?.register(activity, userApiCallback)
    }
}
