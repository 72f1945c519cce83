/*
 * Keeps the focused input visible when the soft keyboard opens, by scrolling a host view, and
 * resets that scroll when the keyboard closes or the tracked field loses focus. Callers set
 * activity and scrollView, then forward keyboard and focus events to keyboardVisibleChanged and
 * focusChanged. keyboardVisible is shared between the two entry points, so focus events only
 * scroll while the keyboard is up. In portrait, an animated scroll is posted by the overlap of
 * lastVisibleViewOpenedKeyboard with the visible frame. In landscape, on API 28 and up, scrollView
 * jumps straight to an offset derived from the focused EditText.
 */
package com.ixriza.sdk.user.base

import android.animation.ObjectAnimator
import android.app.Activity
import android.graphics.Rect
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.EditText

import com.ixriza.sdk.component.util.LogUtil
import com.ixriza.sdk.user.base.util.ScreenUtil

import kotlin.jvm.JvmStatic

class ScrollerViewHelper {
    private val handler = Handler(Looper.getMainLooper())

    // 软键盘弹出时，EditText上面且距离软键盘最近的那个view
    var lastVisibleViewOpenedKeyboard: View? = null

    // 上次获取焦点的EditText
    var lastEditText: View? = null

    // 软键盘是否显示
    private var keyboardVisible = false

    var scrollView: View? = null

    var activity: Activity? = null

    /**
     * In portrait this animates back to 0; then, on API 28 and up in either orientation, it also
     * sets scroll to 0 directly.
     */
    private fun resetScrollWhenKeyBoardHide() {
        val fView = scrollView ?: return
        if (!ScreenUtil.isLandscape(fView.context)) {
            startScrollByY(fView, 0)
        }
        // Android P(Android 9.0, API 28)以下不处理
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }
        try {
            fView.scrollTo(0, 0)
        } catch (e: Exception) {
            LogUtil.e(StringFog.decrypt("") + e)
        }
    }

    private fun scrollInnerViewWhenKeyBoardShow() {
        val fActivity = activity ?: return
        scrollView ?: return
        if (ScreenUtil.isLandscape(fActivity)) {
            return
        }

        // 如果activity当前焦点不是上次获取焦点的EditText，就停止滚动
        if (lastEditText != fActivity.currentFocus) {
            return
        }
        // Runs 100 ms later on the main looper and re-reads scrollView then, so clearing it in the
        // meantime cancels the scroll.
        handler.postDelayed({
            val view = scrollView ?: return@postDelayed
            val y = computeOpenedKeyboardScrollY(activity, view, lastVisibleViewOpenedKeyboard) ?: return@postDelayed
            // A value of zero or less means the tracked view already sits above the keyboard, so
            // nothing moves.
            if (y > 0) {
                startScrollByY(view, y)
            }
        }, 100)
    }

    private fun scrollRootViewWhenKeyBoardShow() {
        val fView = scrollView ?: return
        if (!ScreenUtil.isLandscape(fView.context)) {
            return
        }
        // Android P(Android 9.0, API 28)以下不处理
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }
        try {
            val editText = fView.findFocus()
            if (editText is EditText) {
                // 获取可见区域
                val r = Rect()
                fView.getWindowVisibleDisplayFrame(r)
                val location = IntArray(2)
                editText.getLocationInWindow(location) // 获取在当前窗口内的绝对坐标
                val h = editText.height
                // Example: field top at 900 in the window, height 100, visible bottom 800, scrollY
                // 0 gives 200; in landscape half the height is added, giving 250.
                var y = location[1] + h - r.bottom + fView.scrollY
                y += when {
                    // 横屏逻辑
                    ScreenUtil.isLandscape(fView.context) -> h / 2
                    // 竖屏逻辑
                    else -> h / 2 + ScreenUtil.getVirtualNavigationBarHeight(activity)
                }
                if (y > 0) {
                    // The target is absolute, because y already includes the current scrollY.
                    fView.scrollTo(0, y)
                }
            }
        } catch (e: Exception) {
            LogUtil.e(StringFog.decrypt("") + e)
        }
    }

    /**
     * In portrait only lastEditText is handled, and losing focus resets the scroll even while the
     * keyboard is visible.
     */
    fun focusChanged(view: View, hasFocus: Boolean) {
        val fActivity = activity ?: return
        if (ScreenUtil.isLandscape(fActivity)) {
            if (hasFocus && keyboardVisible) {
                scrollRootViewWhenKeyBoardShow()
            }
        } else {
            if (lastEditText == view) {
                if (hasFocus) {
                    if (keyboardVisible) {
                        scrollInnerViewWhenKeyBoardShow()
                    }
                } else {
                    resetScrollWhenKeyBoardHide()
                }
            }
        }
    }

    fun keyboardVisibleChanged(isVisible: Boolean) {
        // Stored before the null check so later focusChanged calls see the current state even
        // without a scrollView.
        keyboardVisible = isVisible

        val fView = scrollView ?: return
        if (isVisible) {
            if (ScreenUtil.isLandscape(fView.context)) {
                scrollRootViewWhenKeyBoardShow()
            } else {
                scrollInnerViewWhenKeyBoardShow()
            }
        } else {
            resetScrollWhenKeyBoardHide()
        }
    }

    companion object {
        /**
         * Shared by all instances; an extra gap added to the computed overlap, 0 unless set.
         */
        @JvmStatic
        var buttonKeyboardTopMargin = 0

        /**
         * 以动画将 scrollY 滚动到 dy
         * @param duration 动画时长
         */
        @JvmStatic
        fun startScrollByY(view: View, dy: Int, duration: Long = 300) {
            // The animation runs from the current scrollY to dy, so dy is a target, not a delta.
            ObjectAnimator.ofInt(view, StringFog.decrypt(""), view.scrollY, dy)
                    .setDuration(duration).start()
        }

        /**
         * 计算 Open keyboard 时， 滚动 的 y 值
         */
        @JvmStatic
        fun computeOpenedKeyboardScrollY(activity: Activity?, scrollView: View?, lastVisibleViewOpenedKeyboard: View?): Int? {
            // Returns null when either view is missing or when measuring throws.
            val fView = scrollView ?: return null
            return if (lastVisibleViewOpenedKeyboard == null) {
                null
            } else try {
                val r = Rect()
                fView.getWindowVisibleDisplayFrame(r)
                // 获取tView在屏幕上的位置和高度
                val location = IntArray(2)
                lastVisibleViewOpenedKeyboard.getLocationOnScreen(location)
                val tViewHeight = lastVisibleViewOpenedKeyboard.measuredHeight
                // Example: view top at 700 on screen, measured height 120, margin 20, visible
                // bottom 780 gives 60.
                location[1] + tViewHeight + buttonKeyboardTopMargin - r.bottom
            } catch (e: Exception) {
                LogUtil.e(Log.getStackTraceString(e))
                null
            }
        }
    }
}
