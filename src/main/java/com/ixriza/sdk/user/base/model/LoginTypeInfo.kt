/*
 * Describes one login option: its sort order, platform key, three text resource ids, and icon,
 * background and text-colour resources for normal and launch buttons. The primary constructor
 * defaults every drawable and colour to the email icon and the shared bind-button selectors. The
 * secondary constructor fills the launch set from a white drawable and optional selectors, and
 * leaves the normal background and text colour at their defaults. The four isX properties classify
 * the platform by comparing it with StringFog.decrypt results.
 */
package com.ixriza.sdk.user.base.model

import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog

data class LoginTypeInfo constructor(
    val order: Float,
    val platform: String,
    val bindTextRes: Int,
    val loginTextRes: Int,
    val registerTextRes: Int,
    var iconRes: Int = R.drawable.uc_icon_email,
    var unBindIconRes: Int = R.drawable.uc_icon_email,
    var normalBackground: Int = R.drawable.uc_bind_button_bg_selector,
    var normalTextColor: Int = R.color.uc_bind_thirdparty_vertical_list_item_text_selector,
    var launchUnBindIconRes: Int = R.drawable.uc_icon_email,
    var launchNormalBackground: Int = R.drawable.uc_bind_button_bg_selector,
    var launchNormalTextColor: Int = R.color.uc_bind_thirdparty_vertical_list_item_text_selector
) {

    /**
     * The login-type table's form: the white icon, button background and text colour of the launch buttons.
     */
    constructor(
        order: Float, platform: String, bindTextRes: Int, loginTextRes: Int, registerTextRes: Int,
        iconRes: Int, unBindIconRes: Int, drawableWhite: Int,
        buttonBgSelector: Int = R.drawable.uc_bind_button_bg_selector,
        fontColorSelector: Int = R.color.uc_bind_thirdparty_vertical_list_item_text_selector
    ) : this(order, platform, bindTextRes, loginTextRes, registerTextRes, iconRes, unBindIconRes,
        launchUnBindIconRes = drawableWhite, launchNormalBackground = buttonBgSelector, launchNormalTextColor = fontColorSelector)

    /**
     * True only when platform exactly equals the StringFog.decrypt value; String == compares
     * content and is case-sensitive.
     */
    val isEmailPassport: Boolean
        get() = platform == StringFog.decrypt("")

    val isMobilePassport: Boolean
        get() = platform == StringFog.decrypt("")

    /**
     * True when platform matches either of two values, one per comparison line.
     */
    val isPassport: Boolean
        get() = (platform == StringFog.decrypt("") ||
                platform == StringFog.decrypt(""))

    /**
     * Both inequalities must hold, so this is true only for a platform that matches neither
     * compared value.
     */
    val isThirdParty: Boolean
        get() = (platform != StringFog.decrypt("")
                && platform != StringFog.decrypt(""))

    /**
     * Lists all twelve constructor properties in declaration order, each after a StringFog.decrypt
     * piece.
     */
    override fun toString(): String {
        return StringFog.decrypt("") + order +
                StringFog.decrypt("") + platform +
                StringFog.decrypt("") + bindTextRes +
                StringFog.decrypt("") + loginTextRes +
                StringFog.decrypt("") + registerTextRes +
                StringFog.decrypt("") + iconRes +
                StringFog.decrypt("") + unBindIconRes +
                StringFog.decrypt("") + normalBackground +
                StringFog.decrypt("") + normalTextColor +
                StringFog.decrypt("") + launchUnBindIconRes +
                StringFog.decrypt("") + launchNormalBackground +
                StringFog.decrypt("") + launchNormalTextColor +
                StringFog.decrypt("")
    }
}
