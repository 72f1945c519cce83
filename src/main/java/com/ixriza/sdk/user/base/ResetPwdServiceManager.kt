/*
 * Routes the user into a password reset or security password reset, picking the path from which
 * login types LoginTypeMananger reports as integrated and, for the security password, which
 * contacts the account holds. When both email and mobile apply, it first shows
 * UCResetPwdSelectorFragment, gated by ThrottlerFastClicksHelper, and opens a route from the
 * chosen mode. Otherwise it opens the single matching route directly, or shows a UCCommonTipDialog
 * whose buttons lead to FAQ pages. The FAQ paths go through resetPwdWithFaq, which also reports a
 * UserEventReportManager event.
 */
package com.ixriza.sdk.user.base

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import androidx.fragment.app.FragmentActivity
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.util.ThrottlerFastClicksHelper
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.ui.UCCommonTipDialog
import com.ixriza.sdk.user.ui.UCResetPwdSelectorFragment

object ResetPwdServiceManager {
    /**
     * With both login types integrated the user chooses in the selector; with only one, that route
     * opens at once. With neither, no branch matches and nothing is shown. The caller's bundle is
     * passed on unchanged.
     */
    fun showResetPassword(activity: FragmentActivity, bundle: Bundle) {
        if (LoginTypeMananger.hasEmailIntegrated() && LoginTypeMananger.hasMobileIntegrated()) {
            showResetPwdSelector(activity, bundle)
        } else if (LoginTypeMananger.hasEmailIntegrated()) {
            RouteUtil.open(activity, StringFog.decrypt(""), bundle)
        } else if (LoginTypeMananger.hasMobileIntegrated()) {
            RouteUtil.open(activity, StringFog.decrypt(""), bundle)
        }
    }


    /**
     * With needVerifyEmail true the dialog has two buttons, verify and contact FAQ; with false it
     * has only a FAQ button, and that button sits in the confirm slot.
     */
    fun showResetPwdDialog(
        activity: FragmentActivity,
        bundle: Bundle,
        fragmentSource: String?,
        needVerifyEmail: Boolean = true,
        message: String?,
    ) {
        val dialog = UCCommonTipDialog()
        if (needVerifyEmail) {
            dialog.setTitle(true, activity.getStringById(R.string.sdk_fail_title))
            dialog.setContent(message)
            dialog.setConfirmButton(activity.getStringById(R.string.sdk_uc_btn_verify), object : UCCommonTipDialog.OnPositiveButtonClickListener {
                override fun onClick(v: View?) {
                    // These puts change the caller's bundle in place before routing, so the opened
                    // route receives the flag and the source.
                    bundle.putBoolean(StringFog.decrypt(""), true)
                    bundle.putString(StringFog.decrypt(""), fragmentSource)
                    RouteUtil.open(activity, StringFog.decrypt(""), bundle)
                    // The event is reported only after the route has been opened.
                    UserEventReportManager.getInstance().reportRestPwd(fragmentSource, null, StringFog.decrypt(""), null)
                }
            })
            dialog.setCancelButton(activity.getStringById(R.string.sdk_uc_btn_contactFaq), object : UCCommonTipDialog.OnNegativeButtonClickListener {
                override fun onClick(v: View?) {
                    resetPwdWithFaq(activity, fragmentSource)
                }
            })
        } else {
            dialog.setTitle(true, activity.getStringById(R.string.sdk_fail_title))
            dialog.setContent(message)
            dialog.setConfirmButton(activity.getStringById(R.string.sdk_uc_btn_contactFaq), object : UCCommonTipDialog.OnPositiveButtonClickListener {
                override fun onClick(v: View?) {
                    resetPwdWithFaq(activity, fragmentSource)
                }
            })
        }
        // The dialog is shown only after its title, content and buttons are set, so it appears
        // fully configured.
        UCCommonTipDialog.show(activity, dialog)
    }


    fun showResetPwdSelector(activity: FragmentActivity, bundle: Bundle) {
        // A click that isEffectiveClick rejects returns here, so a fast repeat tap does not open a
        // second selector.
        if (!ThrottlerFastClicksHelper.isEffectiveClick(StringFog.decrypt(""))) {
            return
        }
        UCResetPwdSelectorFragment.show(activity, false, callback = { mode: UCResetPwdSelectorFragment.UCResetMode ->
            when (mode) {
                UCResetPwdSelectorFragment.UCResetMode.RESET_FROM_EMAIL -> {
                    RouteUtil.open(activity, StringFog.decrypt(""), bundle)
                }
                UCResetPwdSelectorFragment.UCResetMode.RESET_FROM_MOBILE -> {
                    RouteUtil.open(activity, StringFog.decrypt(""), bundle)
                }
                else -> {}
            }
        })

    }

    //进入重置支付密码流程
    fun showResetSecurityPassword(activity: FragmentActivity, accountInfo: AccountInfo, faqEntry: String) {
        // A fresh empty bundle is used, so none of the caller's extras reach the opened routes.
        val bundle = Bundle()
        // Each contact counts only when its login type is integrated and the account field is
        // non-empty. For example, with both types integrated but a null mobile, this check fails
        // and the email branch below runs.
        if (LoginTypeMananger.hasEmailIntegrated() && !accountInfo.email.isNullOrEmpty()
            && LoginTypeMananger.hasMobileIntegrated() && !accountInfo.mobile.isNullOrEmpty()
        ) {
            // The throttle guards only the selector path; the direct routes below open without it.
            if (!ThrottlerFastClicksHelper.isEffectiveClick(StringFog.decrypt(""))) {
                return
            }
            // Custom label resources replace the selector's option texts, passed mobile first and
            // email second.
            UCResetPwdSelectorFragment.show(activity, false, R.string.sdk_uc_resetSafe_from_mobile, R.string.sdk_uc_resetSafe_from_email, callback = { mode: UCResetPwdSelectorFragment.UCResetMode ->
                when (mode) {
                    UCResetPwdSelectorFragment.UCResetMode.RESET_FROM_EMAIL -> {
                        //重置密码
                        RouteUtil.open(activity, StringFog.decrypt(""), bundle)
                    }
                    UCResetPwdSelectorFragment.UCResetMode.RESET_FROM_MOBILE -> {
                        RouteUtil.open(activity, StringFog.decrypt(""), bundle)
                    }

                    else -> {}
                }
            })

        } else if (LoginTypeMananger.hasEmailIntegrated() && !accountInfo.email.isNullOrEmpty()) {

            RouteUtil.open(activity, StringFog.decrypt(""), bundle)
        } else if (LoginTypeMananger.hasMobileIntegrated() && !accountInfo.mobile.isNullOrEmpty()) {
            RouteUtil.open(activity, StringFog.decrypt(""), bundle)
        } else {
            // This case is reached when no integrated login type has a matching contact. The
            // default hint covers both email and mobile; if mobile login is not integrated, the
            // email-only hint is used instead.
            var message: String? = activity.getStringById(R.string.sdk_uc_unverifyemail_unboundmobile_hint)
            if (!LoginTypeMananger.hasMobileIntegrated()) {
                message = activity.getStringById(R.string.sdk_uc_unverifyemail_hint)
            }

            val dialog = UCCommonTipDialog()
            dialog.setTitle(true, activity.getStringById(R.string.sdk_fail_title))
            dialog.setContent(message)
            dialog.setConfirmButton(activity.getStringById(R.string.sdk_uc_btn_contactFaq), object : UCCommonTipDialog.OnPositiveButtonClickListener {
                override fun onClick(v: View?) {
                    // The caller's faqEntry is forwarded so the FAQ page knows which entry point
                    // opened it.
                    FAQServiceManager.showFAQForCloseSecurityPwd(activity, faqEntry)
                }
            })
            UCCommonTipDialog.show(activity, dialog)

        }
    }

}

/**
 * Both dialog FAQ buttons end here. TextUtils.equals is null-safe, so a null fragmentSource
 * selects the login FAQ. The report runs on either branch.
 */
fun resetPwdWithFaq(activity: FragmentActivity, fragmentSource: String?) {
    if (TextUtils.equals(fragmentSource, StringFog.decrypt(""))) {
        FAQServiceManager.showFAQForSetting(activity, StringFog.decrypt(""))
    } else {
        FAQServiceManager.showResetPwdFAQForLogin(activity, StringFog.decrypt(""))
    }
    UserEventReportManager.getInstance().reportRestPwd(fragmentSource, null, StringFog.decrypt(""), null)
}
