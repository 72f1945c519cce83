/*
 * Shows an email box and, below it, one page chosen by a page number. First it starts listening
 * for page changes on the activity-scoped view model. Then it fills the email box from its
 * arguments and shows the page those arguments name. Each change to another page copies this
 * fragment's arguments, adds the selected user and the check flag, clears the email box and
 * replaces the sub-page. Calls about scrolling and animation are forwarded to the current
 * sub-page.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.view.animation.Animation
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.LoginSwitchPageChangeOptions
import com.ixriza.sdk.user.base.model.PassportAccountCheckResult
import com.ixriza.sdk.user.base.model.UserListInfo
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.widget.EmailInputView
import com.ixriza.sdk.user.viewmodels.EmailViewModel

/**
 * The email side of the login switch: the email box shared by its pages and, below it,
 * the check (3), sign-in (4) or register (5) page.
 */
open class LoginSwitchEmailFragment : BaseFragment() {

    /**
     * Scoped to the activity, so every fragment that asks the activity for this view model gets
     * the same instance, and with it the same page-change data.
     */
    private val emailViewModel: EmailViewModel by viewModels({ requireActivity() })

    private var currentSubFragment: Fragment? = null

    val emailView: EmailInputView?
        get() = view?.findViewById(R.id.llEmail)

    override fun layoutId(): Int = R.layout.uc_login_switch_email

    override fun setup() {
        emailViewModel.loginSwitchEmailPageChangeLiveData.observe(this, Observer { options ->
            showPage(options)
        })
        val args = arguments
        var userInfo: UserListInfo? = null
        val selectedUserId = args?.getString(StringFog.decrypt(""))
        // Without a selected user id, the email comes straight from the arguments. With one, the
        // user is looked up through the email box and that user's name is shown.
        if (selectedUserId.isNullOrEmpty()) {
            emailView?.setEmail(args?.getString(StringFog.decrypt("")))
        } else {
            userInfo = emailView?.findUserInfoById(selectedUserId)
            emailView?.setEmail(userInfo?.name)
        }
        val result = PassportAccountCheckResult()
        // A missing flag counts as false.
        result.isValidFlag = args?.getBoolean(StringFog.decrypt("")) ?: false
        // A missing page number gives 3, the check page.
        showPage(LoginSwitchPageChangeOptions(args?.getInt(StringFog.decrypt(""), 3) ?: 3, result, userInfo))
    }

    /**
     * Does nothing unless the current sub-page is a BaseLoginSwitchFragment.
     */
    internal fun delayComputeScrollY() {
        val fragment = currentSubFragment
        if (fragment is BaseLoginSwitchFragment) {
            fragment.delayComputeScrollY()
        }
    }

    override fun onAnimationEnd(animation: Animation?) {
        (currentSubFragment as? BaseFragment)?.onAnimationEnd(animation)
    }

    private fun showPage(options: LoginSwitchPageChangeOptions) {
        val userInfo = options.selectedUser
        val result = options.checkResult
        val args = Bundle().apply {
            // It starts from a copy of this fragment's arguments, or an empty bundle when there
            // are none. The selected user id and the check flag are then written over it.
            putAll(arguments ?: Bundle())
            if (null != userInfo) {
                putString(StringFog.decrypt(""), userInfo.userid)
            }
            if (null != result) {
                putBoolean(StringFog.decrypt(""), result.isValidFlag)
            }
        }
        emailView?.reSet()
        // Any page number other than 4 or 5 falls back to the check page.
        val route = when (options.page) {
            4 -> RouteUtil.LOGIN_SWITCH_EMAIL_SIGN_IN
            5 -> RouteUtil.LOGIN_SWITCH_EMAIL_REGISTER
            else -> RouteUtil.LOGIN_SWITCH_EMAIL_CHECK
        }
        // Holds the returned fragment, which is not attached yet; it becomes null only for an
        // unknown route.
        currentSubFragment = RouteUtil.replaceSubFragment(this, route, R.id.subContainer, args)
    }
}
