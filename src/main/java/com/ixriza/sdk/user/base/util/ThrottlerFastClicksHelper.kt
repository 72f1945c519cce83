package com.ixriza.sdk.user.base.util

import android.os.SystemClock
import com.ixriza.sdk.user.base.StringFog

/**
 * Process-wide click throttle: a click is rejected when its tag equals the last accepted tag and
 * under 1000 ms have passed since that acceptance; the FLAG_ values serve as tags.
 */
object ThrottlerFastClicksHelper {

    private const val MIN_CLICK_INTERVAL = 1000
    @JvmField val FLAG_PRIVACY_POLICY = StringFog.decrypt("")//隐私政策连接
    @JvmField val FLAG_TERMS = StringFog.decrypt("")//服务条款连接
    @JvmField val FLAG_GET_USER_INFO = StringFog.decrypt("")//获取用户信息
    @JvmField val FLAG_CLOSE_SECURITY_PWD = StringFog.decrypt("")//关闭安全密码
    @JvmField val FLAG_RESET_PWD = StringFog.decrypt("")//重置密码
    @JvmField val FLAG_LOGIN_THIRD = StringFog.decrypt("")//第三方登录
    @JvmField val FLAG_REGISTER_THIRD = StringFog.decrypt("")//第三方注册
    @JvmField val FLAG_BIND_THIRD = StringFog.decrypt("")//第三方绑定
    @JvmField val FLAG_OPEN_WEBVIEW = StringFog.decrypt("")//打开Webview
    @JvmField val FLAG_COMMON = StringFog.decrypt("")//普通点击
    @JvmField val FLAG_INHERIT = StringFog.decrypt("")//继承使用

    private var lastClickTime: Long = 0
    private var previousTag: String? = ""

    fun isEffectiveClick(currentTag: String): Boolean {
        val nowTime = SystemClock.elapsedRealtime()
        var isEffectiveClick = true
        // Rejected clicks leave the timestamp alone, so with tag A at 0, 600 and 1100 ms the
        // results are true, false, true; a different tag is always accepted and restarts the
        // window.
        if (previousTag == currentTag && nowTime - lastClickTime < MIN_CLICK_INTERVAL) {
            isEffectiveClick = false
        } else {
            previousTag = currentTag
            lastClickTime = nowTime
        }
        return isEffectiveClick
    }
}
