/*
 * Runs the first step of binding an email. It validates the typed address and asks the shared
 * EmailViewModel to check it. From the check result it picks flags for the next page and opens
 * that page through RouteUtil. The view model is scoped to the activity, so its LiveData is shared
 * with whatever else uses it there. emailOperationResultLiveData switches the buttons between busy
 * and idle states, and scrollerViewLiveData receives a scroll offset when the email field has
 * focus.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.widget.Toast

import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer

import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.ScrollerViewHelper
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.IdentifyIdBindCheckResult
import com.ixriza.sdk.user.base.model.ScrollerViewByOffset
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.hide
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.openInput
import com.ixriza.sdk.user.base.util.postDelayed
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.viewmodels.EmailViewModel

import kotlinx.android.synthetic.main.uc_bind_step_one_view.*

class BindEmailStepOneFragment : BaseFragment() {

    // Passing requireActivity() as owner makes this instance the one held by the activity, not a
    // private copy for this fragment.
    private val emailViewModel by viewModels<EmailViewModel>({ requireActivity() })

    // Read once on first use. Missing arguments or a missing key give false, which hides btnMobile
    // in setup.
    private val canChange by lazy {
        arguments?.getBoolean(StringFog.decrypt(""), false) ?: false
    }

    override fun layoutId(): Int {
        return R.layout.uc_bind_step_one_view
    }

    override fun setup() {
        llEmail?.toggleExpand(false)
        llEmail?.editText?.hint = getStringById(R.string.sdk_uc_email_inputbox)
        llEmail?.setImeActionDoneAndRelatedButton(btnNext)
        btnNext?.isEnabled = false
        btnNext?.addRelatedEditText(llEmail?.editText)
        btnNext.setOnClickListener {
            closeInput()
            // An invalid address only marks the field with a rule error and never reaches
            // checkIdentifyId.
            if (!emailViewModel.validateEmail(requireActivity(), llEmail.email)) {
                llEmail?.setTextRuleError()
                return@setOnClickListener
            }
            emailViewModel.checkIdentifyId(requireActivity(), llEmail.email)
        }


        btnMobile?.visibility = if (!canChange) View.GONE else View.VISIBLE
        btnMobile?.setOnClickListener {
            // The page switch is left to whoever observes emailMobilePageChangeLiveData; this
            // fragment only posts 2.
            emailViewModel.emailMobilePageChangeLiveData.postValue(2)
        }

        emailViewModel.emailCheckLiveData.observe(this@BindEmailStepOneFragment, { emailCheckResult ->
            onEmailCheckResult(emailCheckResult)
        })
        emailViewModel.emailOperationResultLiveData.observe(this, operationObserver)

    }

    // In landscape it hides its parent fragment if it has one, otherwise itself, before routing.
    // The bundle carries the email, result.validflag, needVerify, unBind and edm.
    private fun openNextStep(result: IdentifyIdBindCheckResult, needVerify: Boolean = true, unBind: Boolean = false, edm: Boolean = false) {
        closeInput()
        if (isLandscape()) {
            if (parentFragment == null) hide() else {
                parentFragment!!.hide()
            }
        }
        RouteUtil.open(requireActivity(), StringFog.decrypt(""), Bundle().apply {
            putString(StringFog.decrypt(""), llEmail?.email)
            putBoolean(StringFog.decrypt(""), result.validflag)
            putBoolean(StringFog.decrypt(""), needVerify)
            putBoolean(StringFog.decrypt(""), unBind)
            putBoolean(StringFog.decrypt(""), edm)
        })
    }

    // This field is initialized when the fragment is constructed, so it already exists when setup
    // registers it, even though it is declared below setup.
    private val operationObserver = Observer<Int> { onEmailOperationResult(it) }

    private fun onEmailCheckResult(emailCheckResult: IdentifyIdBindCheckResult) {
        // Turns btnMobile back on, since an operation result of 1 turns it off.
        btnMobile?.isEnabled = true

        // Cases for a result with passportcreated false: validflag true and bindflag true opens
        // with needVerify false. validflag false and bindflag true opens with needVerify, unBind
        // and edm all true. Both unbound cases open with only needVerify true.
        when {
            // 邮箱已注册
            emailCheckResult.passportcreated -> {
                // For an existing passport, a logged-in non-guest account gets a toast instead.
                // Otherwise projectExisted gets a different toast, and only when neither applies
                // does the next page open.
                val loginedAccount = AccountManager.getInstance().loginedAccount
                when {
                    // 当前为非游客账号
                    loginedAccount != null && !loginedAccount.isGuest -> {
                        ToastUtil.showToast(activity, getString(R.string.sdk_email_has_been_used_message), Toast.LENGTH_LONG)
                    }
                    emailCheckResult.projectExisted -> {
                        ToastUtil.showToast(activity, getString(R.string.sdk_uc_hint_reg_email_registered), Toast.LENGTH_LONG)
                    }
                    else -> {
                        // Overwritten before routing, so the bundle reports the email as not
                        // validated and the next page asks for verification with unBind set.
                        emailCheckResult.validflag = false
                        openNextStep(emailCheckResult, true, true)
                    }
                }
            }

            emailCheckResult.validflag -> when {
                // 邮箱未注册 已验证 已绑定
                emailCheckResult.bindflag -> openNextStep(emailCheckResult, false, false)
                // 邮箱未注册 已验证 未绑定
                else -> openNextStep(emailCheckResult, true, false)
            }
            else -> when {
                // 邮箱未注册 未验证 已绑定
                emailCheckResult.bindflag -> openNextStep(emailCheckResult, true, true, true)
                // 邮箱未注册 未验证 未绑定
                else -> openNextStep(emailCheckResult, true, false)
            }
        }
    }

    private fun onEmailOperationResult(result: Int) {
        // A value of 1 puts the screen in its busy state: btnMobile off and btnNext started. Any
        // other value, not just 0, restores the idle state.
        when (result) {
            1 -> {
                btnMobile?.isEnabled = false
                btnNext?.start()
            }
            else -> {
                btnMobile?.isEnabled = true
                btnNext?.stop()
            }
        }
    }

    override fun onAnimationEnd(animation: Animation?) {
        // An empty field gets focus and the keyboard; a filled one closes the keyboard.
        if (TextUtils.isEmpty(llEmail?.email)) {
            llEmail?.editText?.requestFocus()
            openInput(llEmail?.editText)
        } else {
            closeInput()
        }
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Coming back into view reruns the same focus handling and then recomputes the scroll
        // offset.
        if (!hidden) {
            onAnimationEnd(null)
            delayComputeScrollY()
        }
    }


    internal fun delayComputeScrollY() {
        // Runs only when the email field holds the activity's current focus.
        if (llEmail?.editText != activity?.currentFocus) {
            return
        }
        postDelayed(100, {
            val y = ScrollerViewHelper.computeOpenedKeyboardScrollY(requireActivity(), mRootView, btnMobile)
            val safeY = y ?: 0
            // A null offset counts as 0. With the keyboard already visible, a 0 result posts
            // nothing and keeps the current scroll; otherwise the offset (0, safeY) is posted.
            if (safeY == 0 && keyboardVisible) {
                return@postDelayed
            }
            emailViewModel.scrollerViewLiveData.value = ScrollerViewByOffset(0, safeY)
        })
    }


}
