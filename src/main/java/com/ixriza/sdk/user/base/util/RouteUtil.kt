/*
 * Maps each route name to a screen class and creates screens from it by reflection. The open call
 * checks the host activity. Outside UCProxyActivity it only starts that activity, passing the
 * route and bundle as extras. Inside it, the new screen is added over the window content. The
 * sub-fragment helpers use the same table for screens nested in a parent's child fragment manager.
 * Every transaction here is committed allowing state loss.
 */
package com.ixriza.sdk.user.base.util

import android.content.Intent
import android.os.Bundle
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentTransaction
import com.ixriza.sdk.component.util.LogUtil
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.ui.*

/**
 * The user center's route table: a route name opens its screen over the content of [UCProxyActivity],
 * or starts [UCProxyActivity] with the route when called from another activity.
 */
object RouteUtil {

    // Each route string is a key of the table, and it also serves as the fragment tag and the
    // back-stack entry name.
    const val LOGIN_DIALOG = "uc/login_dialog"
    const val LOGIN_DIALOG_EMAIL = "uc/login_dialog_email"
    const val LOGIN_DIALOG_MOBILE = "uc/login_dialog_mobile"
    const val LOGIN = "uc/login"
    const val SUB_LOGIN = "uc/sub_login"
    const val LOGIN_SWITCH = "uc/login_switch"
    const val LOGIN_SWITCH_EMAIL = "uc/login_switch_email"
    const val LOGIN_SWITCH_EMAIL_CHECK = "uc/login_switch_email_check"
    const val LOGIN_SWITCH_EMAIL_SIGN_IN = "uc/login_switch_email_sign_in"
    const val LOGIN_SWITCH_EMAIL_REGISTER = "uc/login_switch_email_register"
    const val LOGIN_SWITCH_MOBILE = "uc/login_switch_mobile"
    const val LOGIN_SWITCH_MOBILE_CHECK = "uc/login_switch_mobile_check"
    const val LOGIN_SWITCH_MOBILE_SIGN_IN = "uc/login_switch_mobile_sign_in"
    const val LOGIN_SWITCH_MOBILE_REGISTER = "uc/login_switch_mobile_register"
    const val REGISTER = "uc/register"
    const val REGISTER_EMAIL_STEP_ONE = "uc/register_email_step_one"
    const val REGISTER_EMAIL_STEP_TWO = "uc/register_email_step_two"
    const val REGISTER_MOBILE_STEP_ONE = "uc/register_mobile_step_one"
    const val REGISTER_MOBILE_STEP_TWO = "uc/register_mobile_step_two"
    const val USER_CENTER = "uc/user_center"
    const val BIND = "uc/bind"
    const val BIND_STEP_ONE = "uc/bind_step_one"
    const val BIND_EMAIL_STEP_ONE = "uc/bind_email_step_one"
    const val BIND_EMAIL_STEP_TWO = "uc/bind_email_step_two"
    const val BIND_MOBILE_STEP_ONE = "uc/bind_mobile_step_one"
    const val BIND_MOBILE_STEP_TWO = "uc/bind_mobile_step_two"
    const val VERIFY_EMAIL = "uc/verify_email"
    const val RESET_EMAIL_PWD = "uc/reset_email_pwd"
    const val MODIFY_EMAIL_PWD = "uc/modify_email_pwd"
    const val SET_SECURITY_PWD = "uc/set_security_pwd"
    const val VERIFY_SECURITY_PWD = "uc/verify_security_pwd"
    const val MODIFY_SECURITY_PWD = "uc/modify_security_pwd"
    const val CLOSE_SECURITY_PWD = "uc/close_security_pwd"
    const val CLOSE_SECURITY_PWD_BY_EMAIL = "uc/close_security_pwd_by_email"
    const val CLOSE_SECURITY_PWD_BY_MOBILE = "uc/close_security_pwd_by_mobile"
    const val RESET_SECURITY_PWD_BY_EMAIL = "uc/reset_security_pwd_by_email"
    const val RESET_SECURITY_PWD_BY_MOBILE = "uc/reset_security_pwd_by_mobile"

    // A route missing from this table gives no screen anywhere below. REGISTER opens the first
    // register step.
    private val routes: Map<String, Class<out Fragment>> = mapOf(
        LOGIN_DIALOG to LoginDialogFragment::class.java,
        LOGIN_DIALOG_EMAIL to LoginDialogEmailFragment::class.java,
        LOGIN_DIALOG_MOBILE to LoginDialogMobileFragment::class.java,
        LOGIN to LoginFragment::class.java,
        SUB_LOGIN to SubLoginFragment::class.java,
        LOGIN_SWITCH to LoginSwitchFragment::class.java,
        LOGIN_SWITCH_EMAIL to LoginSwitchEmailFragment::class.java,
        LOGIN_SWITCH_EMAIL_CHECK to LoginSwitchEmailCheckFragment::class.java,
        LOGIN_SWITCH_EMAIL_SIGN_IN to LoginSwitchEmailSignInFragment::class.java,
        LOGIN_SWITCH_EMAIL_REGISTER to LoginSwitchEmailRegisterFragment::class.java,
        LOGIN_SWITCH_MOBILE to LoginSwitchMobileFragment::class.java,
        LOGIN_SWITCH_MOBILE_CHECK to LoginSwitchMobileCheckFragment::class.java,
        LOGIN_SWITCH_MOBILE_SIGN_IN to LoginSwitchMobileSignInFragment::class.java,
        LOGIN_SWITCH_MOBILE_REGISTER to LoginSwitchMobileRegisterFragment::class.java,
        REGISTER to RegisterStepOneFragment::class.java,
        REGISTER_EMAIL_STEP_ONE to RegisterEmailStepOneFragment::class.java,
        REGISTER_EMAIL_STEP_TWO to RegisterEmailStepTwoFragment::class.java,
        REGISTER_MOBILE_STEP_ONE to RegisterMobileStepOneFragment::class.java,
        REGISTER_MOBILE_STEP_TWO to RegisterMobileStepTwoFragment::class.java,
        USER_CENTER to UserCenterFragment::class.java,
        BIND to BindFragment::class.java,
        BIND_STEP_ONE to BindStepOneFragment::class.java,
        BIND_EMAIL_STEP_ONE to BindEmailStepOneFragment::class.java,
        BIND_EMAIL_STEP_TWO to BindEmailStepTwoFragment::class.java,
        BIND_MOBILE_STEP_ONE to BindMobileStepOneFragment::class.java,
        BIND_MOBILE_STEP_TWO to BindMobileStepTwoFragment::class.java,
        VERIFY_EMAIL to VerifyEmailFragment::class.java,
        RESET_EMAIL_PWD to ResetEmailPwdFragment::class.java,
        MODIFY_EMAIL_PWD to ModifyEmailPwdFragment::class.java,
        SET_SECURITY_PWD to SetSecurityPwdFragment::class.java,
        VERIFY_SECURITY_PWD to VerifySecurityPwdFragment::class.java,
        MODIFY_SECURITY_PWD to ModifySecurityPwdFragment::class.java,
        CLOSE_SECURITY_PWD to CloseSecurityPwdFragment::class.java,
        CLOSE_SECURITY_PWD_BY_EMAIL to CloseSecurityPwdByEmailFragment::class.java,
        CLOSE_SECURITY_PWD_BY_MOBILE to CloseSecurityPwdByMobileFragment::class.java,
        RESET_SECURITY_PWD_BY_EMAIL to ResetSecurityPwdByEmailFragment::class.java,
        RESET_SECURITY_PWD_BY_MOBILE to ResetSecurityPwdByMobileFragment::class.java
    )

    /** A new screen for [route], or null (logged) when the table has no such route. */
    private fun create(route: String): Fragment? {
        // Class.newInstance needs a public no-argument constructor on each listed screen; anything
        // it throws reaches the caller.
        val fragment = routes[route]?.newInstance()
        if (fragment == null) {
            LogUtil.e("no screen for route '$route'")
        }
        return fragment
    }

    /**
     * Opens the screen of [route] with [bundle] as its arguments. Inside [UCProxyActivity] it is added over the
     * activity's content, tagged with the route (and put on the back stack under that name when [addToBackStack]);
     * from any other activity [UCProxyActivity] is started with the route and bundle.
     */
    @JvmStatic
    @JvmOverloads
    fun open(activity: FragmentActivity?, route: String, bundle: Bundle? = null, addToBackStack: Boolean = true) {
        // A null activity takes this branch too, and the safe call then does nothing, so the route
        // is silently dropped.
        if (activity !is UCProxyActivity) {
            // the same extras UCProxyActivity reads
            activity?.startActivity(Intent(activity, UCProxyActivity::class.java)
                .putExtra(StringFog.decrypt(""), bundle)
                .putExtra(StringFog.decrypt(""), route))
            // The UCProxyActivity that is started is expected to open the route itself from these
            // extras.
            return
        }
        // For an unknown route, create has already logged it, and nothing is opened.
        val fragment = create(route) ?: return
        fragment.arguments = bundle
        val transaction = activity.supportFragmentManager.beginTransaction()
            .setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN)
            .add(android.R.id.content, fragment, route)
        if (addToBackStack) {
            // Naming the entry after the route lets a later pop by that name unwind back to this
            // screen.
            transaction.addToBackStack(route)
        }
        // The commit runs later on the main thread and still goes through after the activity has
        // saved its state; such a change can be missing when the activity is restored.
        transaction.commitAllowingStateLoss()
    }

    /** Adds the screen of [route] as a child of [parent] into [container]. */
    @JvmStatic
    fun openSubFragment(parent: Fragment, route: String, @IdRes container: Int) {
        // The child is added without arguments and without a back-stack entry, so back does not
        // remove it.
        val fragment = create(route) ?: return
        parent.childFragmentManager.beginTransaction()
            .add(container, fragment, route)
            .commitAllowingStateLoss()
    }

    /** Puts the screen of [route] with [args] in place of whatever child [parent] shows in [container]. */
    @JvmStatic
    fun replaceSubFragment(parent: Fragment, route: String, @IdRes container: Int, args: Bundle?): Fragment? {
        // Returns null for an unknown route and leaves the current child in place.
        val fragment = create(route) ?: return null
        fragment.arguments = args
        parent.childFragmentManager.beginTransaction()
            .replace(container, fragment, route)
            .commitAllowingStateLoss()
        // The commit is not run yet, so the returned fragment is still unattached when the caller
        // receives it.
        return fragment
    }

    /** The child of [parent] tagged [tag], or a new screen of that route (not yet added). */
    @JvmStatic
    fun findOrCreateSubFragmentByTag(parent: Fragment, tag: String): Fragment? {
        // A fragment created here is not added; the caller must add it. The tag must be a route
        // for creation to succeed.
        return parent.childFragmentManager.findFragmentByTag(tag) ?: create(tag)
    }
}

/**
 * This form has no back-stack flag, so it always uses the default of true.
 */
fun open(activity: FragmentActivity?, route: String, bundle: Bundle? = null) = RouteUtil.open(activity, route, bundle)

fun Fragment.replaceSubFragment(route: String, @IdRes container: Int, args: Bundle?): Fragment? =
    RouteUtil.replaceSubFragment(this, route, container, args)
