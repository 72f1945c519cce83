/*
 * Forwards analytics events from screens to the UserEventReportManager singleton, which is fetched
 * lazily on first use. Each method passes its arguments straight through; if the singleton is
 * null, the ?. calls report nothing and raise no error.
 */
package com.ixriza.sdk.user.viewmodels

import android.text.TextUtils

import androidx.lifecycle.ViewModel

import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.UserEventReportManager

class AnalyticsReportViewModel : ViewModel() {
    private val reportManager by lazy { UserEventReportManager.getInstance() }

    /**
     * 打点：页面PV
     * @param isFirst 是否是第一次进入
     */
    fun reportPagePV(isFirst: Boolean, pageName: String) {
        // An empty page name ends the call before any event name is built, so no PV is sent.
        if (TextUtils.isEmpty(pageName)) {
            return
        }
        // The event name is chosen by isFirst, so first and repeat visits are reported under
        // different events.
        val eventName = if (isFirst) {
            StringFog.decrypt("")
        } else {
            StringFog.decrypt("")
        }
        reportManager?.reportPagePV(eventName, pageName)
    }

    /**
     * 打点：pv接口返回结果
     * @param result 是否成功
     */
    fun reportPVResult(eventName: String, pageName: String, result: String?, reason: String? = null) {
        // Only forwards; result and reason may be null, and reason defaults to null when omitted.
        reportManager?.reportPVResult(eventName, pageName, result, reason)
    }

    /**
     * 打点：按钮点击
     * @param eventName 事件ID
     * @param buttonName 按钮名
     */
    fun reportPageBtnClick(eventName: String, buttonName: String) {
        reportManager?.reportPageBtnClick(eventName, buttonName)
    }

    /**
     * 打点：重置密码
     * @param info 操作人信息：无则为空，传null
     * @param resetResult 重置结果
     * @param reason 失败原因
     */
    fun reportRestPwd(info: String?, resetResult: String, reason: String?) {
        // The manager's second argument is always null here; only info, resetResult and reason
        // come from the caller.
        reportManager?.reportRestPwd(info, null, resetResult, reason)
    }

    /**
     * 打点：邮件校验（接口）
     * @param checkResult  验证结果
     * @param requestResult 请求结果
     */
    fun reportEmailVerify(
        checkResult: String,
        requestResult: String?,
        beforeMoblie: String?,
        afterMoblie: String?,
        status: String?,
        reason: String? = null
    ) {
        reportManager?.reportEmailVerify(
            checkResult,
            requestResult,
            beforeMoblie, afterMoblie,
            status,
            reason
        )
    }

    fun reportEmailVerifyForGuide(
        checkResult: String,
        requestResult: String?
    ) {
        reportManager?.reportEmailVerifyForGuide(
            checkResult,
            requestResult
        )
    }

    /**
     * 打点：账号编辑
     * @param belongEmail 账号，当前为邮箱
     * @param accountEditResult 修改结果：成功/失败
     */
    fun reportAccountModify(belongEmail: String, accountEditResult: String, beforeMoblie: String?, afterMoblie : String?) {
        reportManager?.reportAccountModify(belongEmail, accountEditResult, beforeMoblie, afterMoblie)
    }

    /**
     * Asks the manager to start a new flow id; nothing is returned, so the id cannot be read here.
     */
    fun generateFlowId() {
        reportManager?.genFlowId()
    }
}
