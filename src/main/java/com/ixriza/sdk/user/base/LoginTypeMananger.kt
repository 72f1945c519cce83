/*
 * Links login-type names from the SDK config to display metadata and reports which login methods
 * are integrated. A fixed table pairs each known name with a LoginTypeInfo holding an order
 * number, a platform string and string, drawable and color resources. integratedLoginTypeInfoList
 * turns the configured ucLoginType names into matching table entries sorted by order, and computes
 * them only once. The lookup and third-party methods read that cached list, while the has-methods
 * read the config again on every call.
 */
package com.ixriza.sdk.user.base

import com.ixriza.sdk.core.config.SDKConfigManager
import com.ixriza.sdk.user.base.model.LoginTypeInfo

object LoginTypeMananger {

    /**
     * Only names present as keys here can reach the integrated list; any configured name missing
     * from this table is dropped. The first constructor argument, 1F through 10F, sets display
     * order. Entries that omit drawable or selector arguments get LoginTypeInfo's default values.
     */
    private val loginTypeOrder = mapOf(
            StringFog.decrypt("") to LoginTypeInfo(1F, StringFog.decrypt(""), R.string.sdk_uc_bind_btn_email,
                    R.string.sdk_uc_login_btn_email, R.string.sdk_uc_reg_btn_email),
            StringFog.decrypt("") to LoginTypeInfo(2F, StringFog.decrypt(""), R.string.sdk_uc_bind_btn_mobile,
                    R.string.sdk_uc_login_btn_mobile, R.string.sdk_uc_reg_btn_mobile, R.drawable.uc_icon_phone, R.drawable.uc_icon_phone,
                    drawableWhite = R.drawable.uc_icon_phone),
            StringFog.decrypt("") to LoginTypeInfo(3F, StringFog.decrypt(""),
                    R.string.sdk_uc_bind_btn_fb, R.string.sdk_uc_login_btn_fb, R.string.sdk_uc_reg_btn_fb,
                    R.drawable.uc_icon_fb, R.drawable.uc_icon_fb_portrait, drawableWhite = R.drawable.uc_icon_fb_white,
                    buttonBgSelector = R.drawable.uc_bind_facebook_button_bg_selector,
                    fontColorSelector = R.color.uc_bind_thirdparty_vertical_list_item_facebook_text_selector),
            StringFog.decrypt("") to LoginTypeInfo(4F, StringFog.decrypt(""),
                    R.string.sdk_uc_bind_btn_gg, R.string.sdk_uc_login_btn_gg, R.string.sdk_uc_reg_btn_gg,
                    R.drawable.uc_icon_gg, R.drawable.uc_icon_gg, drawableWhite = R.drawable.uc_icon_gg,
                    fontColorSelector = R.color.uc_bind_thirdparty_vertical_list_item_text_black_selector),
            StringFog.decrypt("") to LoginTypeInfo(5F, StringFog.decrypt(""),
                    R.string.sdk_uc_bind_btn_tw, R.string.sdk_uc_login_btn_tw, R.string.sdk_uc_reg_btn_tw,
                    R.drawable.uc_icon_twitter, R.drawable.uc_icon_twitter_portrait, drawableWhite = R.drawable.uc_icon_twitter_white,
                    buttonBgSelector = R.drawable.uc_bind_twitter_button_bg_selector,
                    fontColorSelector = R.color.uc_bind_thirdparty_vertical_list_item_facebook_text_selector),
            StringFog.decrypt("") to LoginTypeInfo(6F, StringFog.decrypt(""),
                    R.string.sdk_uc_bind_btn_qq, R.string.sdk_uc_login_btn_qq, R.string.sdk_uc_reg_btn_qq,
                    R.drawable.uc_icon_qq, R.drawable.uc_icon_qq_portrait, drawableWhite = R.drawable.uc_icon_qq_white,
                    buttonBgSelector = R.drawable.uc_bind_qq_button_bg_selector,
                    fontColorSelector = R.color.uc_bind_thirdparty_vertical_list_item_facebook_text_selector),
            StringFog.decrypt("") to LoginTypeInfo(7F, StringFog.decrypt(""),
                    R.string.sdk_uc_bind_btn_wx, R.string.sdk_uc_login_btn_wx, R.string.sdk_uc_reg_btn_wx,
                    R.drawable.uc_icon_wx, R.drawable.uc_icon_wx_portrait, drawableWhite = R.drawable.uc_icon_wx_white,
                    buttonBgSelector = R.drawable.uc_bind_wechat_button_bg_selector,
                    fontColorSelector = R.color.uc_bind_thirdparty_vertical_list_item_facebook_text_selector),
            StringFog.decrypt("") to LoginTypeInfo(8F, StringFog.decrypt(""),
                    R.string.sdk_uc_bind_btn_hw, R.string.sdk_uc_login_btn_hw, R.string.sdk_uc_reg_btn_hw,
                    R.drawable.uc_icon_hw, R.drawable.uc_icon_hw_portrait, drawableWhite = R.drawable.uc_icon_hw_white,
                    buttonBgSelector = R.drawable.uc_bind_huawei_button_bg_selector,
                    fontColorSelector = R.color.uc_bind_thirdparty_vertical_list_item_facebook_text_selector),
            StringFog.decrypt("") to LoginTypeInfo(9F, StringFog.decrypt(""),
                    R.string.sdk_uc_bind_btn_ins, R.string.sdk_uc_login_btn_ins, R.string.sdk_uc_reg_btn_ins),
            StringFog.decrypt("") to LoginTypeInfo(10F, StringFog.decrypt(""),
                    R.string.sdk_uc_bind_btn_gc, R.string.sdk_uc_login_btn_gc, R.string.sdk_uc_reg_btn_gc,
                    R.drawable.uc_icon_gc, R.drawable.uc_icon_gc_portrait, drawableWhite = R.drawable.uc_icon_gc)
    )

    /**
     * Built on first access and cached, so later config changes do not show up here. A null
     * ucLoginType gives an empty list, and unknown names become null and are filtered out. A name
     * listed twice in the config yields two entries. Example: configured names whose entries have
     * orders 4 and 1, plus one unknown name, give the order-1 entry, then the order-4 entry.
     */
    val integratedLoginTypeInfoList: List<LoginTypeInfo> by lazy {
        SDKConfigManager.getSDKConfig().ucLoginType
                ?.map { loginTypeOrder[it] }
                ?.filterNotNull()
                ?.sortedBy { it.order }
                ?: listOf()
    }

    /**
     * Matches on the entry's platform field, not on the table key, and returns the first hit or
     * null when that type is not integrated.
     */
    fun getIntegratedLoginTypeByName(loginType: String) = integratedLoginTypeInfoList.find { it.platform == loginType }

    /**
     * Drops two platform values from the cached list and keeps the rest in order. The result can
     * be empty.
     */
    fun getIntegratedThirdParties() = integratedLoginTypeInfoList
            .filter { it.platform != StringFog.decrypt("") && it.platform != StringFog.decrypt("") }
            .sortedBy { it.order }

    /**
     * Checks the raw configured names rather than the table, so a name counts even without a table
     * entry. A null config list gives false.
     */
    fun hasEmailIntegrated() =
            SDKConfigManager.getSDKConfig().ucLoginType?.find { it == StringFog.decrypt("") } != null

    fun hasMobileIntegrated() =
            SDKConfigManager.getSDKConfig().ucLoginType?.find { it == StringFog.decrypt("") } != null

    /**
     * True when at least one configured name differs from both excluded strings. A null list gives
     * false, and so does a list holding only those two strings.
     */
    fun hasThirdPartyIntegrated() =
            SDKConfigManager.getSDKConfig().ucLoginType?.let {
                it.filter { type -> type != StringFog.decrypt("") && type != StringFog.decrypt("") }.isNotEmpty()
            } ?: false

    /**
     * True if either of two names appears in the configured list. A null list gives false.
     */
    fun hasPassportIntegrated() =
            SDKConfigManager.getSDKConfig().ucLoginType?.any { it == StringFog.decrypt("") || it == StringFog.decrypt("") } ?: false
}
