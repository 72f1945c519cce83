/*
 * A base fragment that inflates its root view once and reuses it when the view is recreated. On
 * the first onViewCreated it runs setup, starts keyboard tracking and reports the page start; the
 * isInitialized flag stops these from running again. The keyboard listener updates
 * keyboardVisible, and root-view taps read that flag to hide the keyboard. The game language is
 * reapplied before the view is inflated and on configuration changes.
 */
package com.ixriza.sdk.user.ui

import android.content.res.Configuration
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.EditText
import androidx.fragment.app.Fragment
import com.ixriza.sdk.component.util.LogUtil
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.user.base.util.AnalyticsPVName
import com.ixriza.sdk.user.base.util.KeyboardStatusDetector
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.encrypt

/**
 * 基类Fragment
 * 封装UI结构
 * 增加onConfigurationChanged方法，处理App内语言切换
 */
abstract class BaseFragment : Fragment(), Animation.AnimationListener {
    /**
     * Kept for the whole fragment instance, so onCreateView returns the same view after
     * onDestroyView.
     */
    var mRootView: View? = null
    /**
     * Set after the first onViewCreated, so setup and the observer registration are not repeated
     * for a reused root view.
     */
    var isInitialized: Boolean = false

    //键盘状态监听
    var keyboardVisible = false
    /**
     * Created lazily. If observeInputMethodStatus never ran, onDestroy creates a detector only to
     * unregister it.
     */
    private val keyboardStatusDetector: KeyboardStatusDetector by lazy {
        KeyboardStatusDetector()
    }

    /**
     * 页面PV名称，取自AnalyticsPVName注解，无注解时为空字符串
     */
    val pageNameForPV: String by lazy {
        val pageName = javaClass.getAnnotation(AnalyticsPVName::class.java)?.pvName ?: ""
        return@lazy pageName
    }

    /**
     * 加密手机号，加密失败时返回原值
     */
    fun encryptMobile(mobile: String?): String? {
        // Any Throwable from encrypt is swallowed, and the original value, which may be null, is
        // returned.
        var str = mobile
        try {
            str = encrypt(mobile)
        } catch (e: Throwable) {
        }
        return str
    }

    protected open fun inflateRootView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(layoutId(), container, false)
    }

    /**
     * 布局资源id
     */
    abstract fun layoutId(): Int

    /**
     * 初始化 ViewModel observer
     */
    abstract fun setup()

    /**
     * 观察输入法状态
     */
    fun observeInputMethodStatus() {
        // The listener first stores the state so that tapOutsideEditTextHideKeyBoard can read it,
        // then calls the subclass hook.
        keyboardStatusDetector.registerFragment(this).setmVisibilityListener(
            object : KeyboardStatusDetector.KeyboardVisibilityListener {
                override fun onVisibilityChanged(keyboardVisible: Boolean) {
                    //记录输入法状态
                    this@BaseFragment.keyboardVisible = keyboardVisible
                    keyboardVisibleChanged(keyboardVisible)
                }
            })
    }

    protected open fun keyboardVisibleChanged(keyboardVisible: Boolean) {
        //提供扩展方法
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        IxriZaCore.setGameLanguage(IxriZaCore.getGameLanguage())
        super.onConfigurationChanged(newConfig)
        // Closing the soft keyboard after super runs keeps it from staying open across the
        // configuration change.
        closeInput(this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        IxriZaCore.setGameLanguage(IxriZaCore.getGameLanguage())
        if (mRootView == null) {
            mRootView = inflateRootView(inflater, container)
            // Returning true consumes every touch that reaches the root view. performClick is
            // still called for accessibility.
            mRootView?.setOnTouchListener(object : View.OnTouchListener {
                override fun onTouch(view: View, event: MotionEvent): Boolean {
                    if (event.action == MotionEvent.ACTION_DOWN) {
                        tapOutsideEditTextHideKeyBoard(view)
                    }
                    view.performClick()
                    return true
                }
            })
        }
        return mRootView
    }

    open fun tapOutsideEditTextHideKeyBoard(touchView: View) {
        if (mRootView == null) {
            return
        }
        // The keyboard is closed only when it is known to be visible and an EditText has focus.
        if (keyboardVisible) {
            if (mRootView?.findFocus() is EditText) {
                closeInput(this)
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregister failures are logged rather than rethrown, so destruction still completes.
        try {
            keyboardStatusDetector.unregister()
        } catch (e: Exception) {
            LogUtil.e(Log.getStackTraceString(e))
        }
    }

    override fun onDestroyView() {
        // The end report is sent on every view destruction. The start report comes only once, from
        // the first onViewCreated.
        reportPagePV(false)
        super.onDestroyView()
    }

    open fun reportPagePV(startPV: Boolean) {
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (!isInitialized) {
            setup()
            observeInputMethodStatus()
            reportPagePV(true)
            isInitialized = true
        }
    }

    override fun onAnimationStart(animation: Animation?) {

    }

    override fun onAnimationEnd(animation: Animation?) {

    }

    override fun onAnimationRepeat(animation: Animation?) {

    }
}
