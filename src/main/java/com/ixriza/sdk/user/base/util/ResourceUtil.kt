/*
 * Extension helpers that read strings, view ids and orientation from resources, delegate screen
 * size to ScreenUtil, and read or write autofill importance on the activity's first content child,
 * where the getter's result can later be passed back to the setter.
 */
package com.ixriza.sdk.user.base.util

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.view.View
import android.view.ViewGroup
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import com.ixriza.sdk.component.util.ScreenUtil
import com.ixriza.sdk.user.base.StringFog

/**
 * 获取字符串
 */
fun Context.getStringById(@StringRes stringId: Int): String {
    // Any failure, such as a missing id, gives an empty string instead of an exception.
    return try {
        this.resources.getString(stringId)
    } catch (e: Exception) {
        ""
    }
}

/**
 * 获取字符串
 */
fun Fragment.getStringById(@StringRes stringId: Int): String {
    // Also returns an empty string when the fragment is unattached and reading resources throws.
    return try {
        this.resources.getString(stringId)
    } catch (e: Exception) {
        ""
    }
}

/**
 * 通过名字获取 res 中的 id
 */
fun Context.getWidgetId(name: String): Int? {
    // getIdentifier returns 0 when nothing matches, so the result is never null despite the
    // nullable type.
    return this.resources.getIdentifier(name, StringFog.decrypt(""), this.packageName)
}

/**
 * 判断当前是否横屏
 */
fun Fragment.isLandscape(): Boolean {
    return this.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}

/**
 * 判断当前是否横屏
 */
fun Activity.isLandscape(): Boolean {
    return this.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}

/**
 * 判断当前是否横屏
 */
fun Context.isLandscape(): Boolean {
    return this.resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
}

/**
 * 获取 Activity 屏幕宽度
 * @return 屏幕宽度像素
 */
fun Activity.getScreenWidth(): Int {
    return ScreenUtil.getScreenWidth(this)
}

/**
 * 获取 Activity 屏幕高度
 */
fun Activity.getScreenHeight(): Int {
    return ScreenUtil.getScreenHeight(this)
}

/**
 * 获取 Activity 的 content-view 第一个子 ViewGroup 的 importantForAutofill
 */
fun Activity.getDefaultImportantForAutofill(): Int? {
    // Null below API 26, or when the content view or its first child is missing or not a
    // ViewGroup.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val contentNode = this.findViewById<View>(android.R.id.content) as? ViewGroup
        val childNode = (contentNode?.getChildAt(0) as? ViewGroup)
        childNode?.importantForAutofill
    } else {
        null
    }
}

/**
 * 设置 Activity 的 content-view 第一个子 ViewGroup 的 importantForAutofill
 */
fun Activity.setImportantForAutofillNo(model: Int?) {
    // A null model, as the getter gives below API 26, changes nothing.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && model != null) {
        val contentNode = this.findViewById<View>(android.R.id.content) as? ViewGroup
        val childNode = (contentNode?.getChildAt(0) as? ViewGroup)
        childNode?.importantForAutofill = model
    }
}
