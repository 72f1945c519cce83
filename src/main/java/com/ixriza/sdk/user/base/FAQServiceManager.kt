/*
 * Opens account-security FAQ pages through SocialProvider.showFAQWithAction. Each of the three
 * show methods first asks ThrottlerFastClicksHelper.isEffectiveClick with a throttle key and
 * returns silently when the click is rejected. Otherwise it builds a one-entry extras map and
 * forwards it with an action string and the caller's entry value. The FAQ_ENTRY constants are
 * values callers can pass as that entry.
 */
package com.ixriza.sdk.user.base

import android.app.Activity

import com.ixriza.sdk.core.provider.SocialProvider
import com.ixriza.sdk.user.base.util.ThrottlerFastClicksHelper

import java.util.LinkedHashMap

object FAQServiceManager {

    @JvmField
    val FAQ_ENTRY_SETTING = StringFog.decrypt("")

    @JvmField
    val FAQ_ENTRY_MODIFY_SAFE_PWD = StringFog.decrypt("")
    @JvmField
    val FAQ_ENTRY_CLOSE_SAFE_PWD = StringFog.decrypt("")
    @JvmField
    val FAQ_ENTRY_VERIFY_SAFE_PWD = StringFog.decrypt("")
    @JvmField
    val FAQ_ENTRY_RESET_PWD = StringFog.decrypt("")

    /**
     * Activity and entry may be null here; both are passed on unchanged to showFAQWithAction, with
     * no check in this method.
     */
    fun showFAQForCloseSecurityPwd(activity: Activity?, entry: String?) {
        if (!ThrottlerFastClicksHelper.isEffectiveClick(StringFog.decrypt(""))) {
            return
        }

        // LinkedHashMap keeps the extras in insertion order when the provider iterates them.
        val extras = LinkedHashMap<String, Any>()
        extras[StringFog.decrypt("")] = StringFog.decrypt("")
        SocialProvider.showFAQWithAction(activity, StringFog.decrypt(""), entry, extras)
    }

    fun showFAQForSetting(activity: Activity?, entry: String?) {
        if (!ThrottlerFastClicksHelper.isEffectiveClick(StringFog.decrypt(""))) {
            return
        }

        val extras = LinkedHashMap<String, Any>()
        extras[StringFog.decrypt("")] = StringFog.decrypt("")
        SocialProvider.showFAQWithAction(activity, StringFog.decrypt(""), entry, extras)
    }

    fun showResetPwdFAQForLogin(activity: Activity?, entry: String?) {
        if (!ThrottlerFastClicksHelper.isEffectiveClick(StringFog.decrypt(""))) {
            return
        }

        val extras = LinkedHashMap<String, Any>()
        extras[StringFog.decrypt("")] = StringFog.decrypt("")
        SocialProvider.showFAQWithAction(activity, StringFog.decrypt(""), entry, extras)
    }
}
