package com.ixriza.sdk.user.ui

import android.view.View
import androidx.lifecycle.Observer
import com.ixriza.sdk.user.base.model.IdentifyIdBindCheckResult
import com.ixriza.sdk.user.base.util.finish

/**
 * 邮箱模块UI基类
 */
abstract class BaseEmailFragment : BaseUCFragment() {

    private val mobileBindObserver = Observer<Boolean> {
        if (it) {
            finish()
        }
    }

    private val emailBindVerifyObserver = Observer<Boolean> {
        if (it) {
            finish()
        }
    }

    private val emailOperationObserver = Observer<Int> { t -> onEmailOperationResult(t) }

    override fun setup() {
        getEmailViewModel().getEmailCheckResultLiveData().observe(this, Observer {t -> onEmailCheckResult(t) })
        getEmailViewModel().getEmailBindVerifyLiveData().observe(this, emailBindVerifyObserver)
        getMobileViewModel().getMobileBindLiveData().observe(this, mobileBindObserver)
        getEmailViewModel().getEmailOperationLiveData().observe(this, emailOperationObserver)
        getEmailViewModel().getVerifyCodeSentLiveData().observe(this, Observer {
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
