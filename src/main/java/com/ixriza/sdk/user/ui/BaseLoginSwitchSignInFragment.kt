/*
 * Abstract sign-in screen for the account-switch flow that reads its launch options lazily from
 * the fragment arguments. It sends login results from both the email and the mobile view models to
 * one subclass callback. Auto-login sessions are looked up and removed under both the user name
 * and the user id.
 */
package com.ixriza.sdk.user.ui

import androidx.lifecycle.Observer
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.UserListInfo

abstract class BaseLoginSwitchSignInFragment : BaseLoginSwitchFragment() {

    /**
     * Yields null when the fragment has no arguments, and the default empty string when the key is
     * absent.
     */
    val selectUserId: String? by lazy {
        arguments?.getString(StringFog.decrypt(""), "")
    }

    val isLaunchLogin: Boolean by lazy {
        arguments?.getBoolean(StringFog.decrypt(""), false) ?: false
    }

    var isAutoLogin: Boolean = false

    var currentSelectedEmail: String? = null
    var isResetPassword: Boolean = false
    var isRemoveAll: Boolean = false
    var autoUserId: String? = null
    var autoSessionId: String? = null
    var defaultPassword: String? = null
    /**
     * One observer is shared by both login LiveData sources, so a result from either reaches
     * loginOperationResult.
     */
    private val loginObserver = Observer<Int> {
        loginOperationResult(it)
    }

    // Looks the session up by user name first, then by user id
    fun getAutoLoginSession(userListInfo: UserListInfo?): String? {
        val session = emailViewModel.getAutoLoginSession(userListInfo?.name)
        return if (session.isNullOrEmpty()) {
            emailViewModel.getAutoLoginSession(userListInfo?.userid)
        } else {
            session
        }
    }

    /**
     * Removes under both keys because getAutoLoginSession may have found the session under either
     * one.
     */
    fun removeAutoLoginSession(userListInfo: UserListInfo?) {
        emailViewModel.removeAutoLoginSession(userListInfo?.name)
        emailViewModel.removeAutoLoginSession(userListInfo?.userid)
    }

    override fun setup() {
        super.setup()
        defaultPassword = getString(R.string.uc_default_password)
        // Passing the fragment as owner ties both subscriptions to its lifecycle.
        emailViewModel.loginResultLiveData.observe(this, loginObserver)
        mobileViewModel.loginResultLiveData.observe(this, loginObserver)
    }

    abstract fun loginOperationResult(result: Int)

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
