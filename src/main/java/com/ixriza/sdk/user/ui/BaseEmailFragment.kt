/*
 * A base for email screens. setup subscribes to the inherited email and mobile view models, with
 * this fragment as the lifecycle owner. Subclasses override the empty hooks to react to check,
 * operation and verification-code results.
 */
package com.ixriza.sdk.user.ui

import android.view.View
import androidx.lifecycle.Observer
import com.ixriza.sdk.user.base.model.IdentifyIdBindCheckResult
import com.ixriza.sdk.user.base.util.finish

/**
 * 邮箱模块UI基类
 */
abstract class BaseEmailFragment : BaseUCFragment() {

    /**
     * Closes the screen when mobile binding reports true; false is ignored.
     */
    private val mobileBindObserver = Observer<Boolean> {
        if (it) {
            finish()
        }
    }

    /**
     * Closes the screen when email bind verification reports true.
     */
    private val emailBindVerifyObserver = Observer<Boolean> {
        if (it) {
            finish()
        }
    }

    private val emailOperationObserver = Observer<Int> { t -> onEmailOperationResult(t) }

    override fun setup() {
        // Observing with the fragment keeps these observers active until the fragment is
        // destroyed, not just until its view is destroyed.
        emailViewModel.emailCheckLiveData.observe(this, Observer {t -> onEmailCheckResult(t) })
        emailViewModel.emailBindVerifyLiveData.observe(this, emailBindVerifyObserver)
        mobileViewModel.mobileBindLiveData.observe(this, mobileBindObserver)
        emailViewModel.emailOperationResultLiveData.observe(this, emailOperationObserver)
        emailViewModel.emailSendVerifyCodeLiveData.observe(this, Observer {
                result -> onVerifyCodeSent(result)
        })
    }

    /**
     * 邮箱绑定检查结果
     */
    protected open fun onEmailCheckResult(emailCheckResult: IdentifyIdBindCheckResult){

    }

    /**
     * 邮箱操作结果
     */
    protected open fun onEmailOperationResult(result: Int){

    }

    /**
     * 验证码已经发送
     */
    protected open fun onVerifyCodeSent(result: Int) {

    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
