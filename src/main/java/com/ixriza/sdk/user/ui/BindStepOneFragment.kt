/*
 * Shows one of two child pages inside a single container: the email step (1) or the mobile step
 * (2). setup registers observers on the shared emailViewModel for page switches and scroll
 * requests. It then finds or creates both children, gives them one Bundle carrying canChange, adds
 * any child not yet attached, and shows initialStep. Keyboard changes drive scrolling: when the
 * keyboard opens, the visible child computes its own scroll; when it closes, focus is cleared and
 * the stub view scrolls back to the top.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.view.Gravity
import android.view.animation.Animation
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.ixriza.sdk.user.base.LoginTypeMananger
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.ScrollerViewHelper
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.ScrollerViewByOffset
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.hideNavigation
import com.ixriza.sdk.user.base.util.showSubFragmentAndHideOthersByTag

class BindStepOneFragment : BaseEmailFragment() {

    private var firstFragment: Fragment? = null
    private var secondFragment: Fragment? = null

    // 1 selects the email page, 2 the mobile page
    private val initialStep by lazy {
        // An explicit argument wins, and it falls back to 1 if the stored value is missing.
        // Without the argument, email is preferred whenever it is integrated.
        if (arguments?.containsKey(StringFog.decrypt("")) == true) {
            arguments!!.getInt(StringFog.decrypt(""), 1)
        } else {
            if (LoginTypeMananger.hasEmailIntegrated()) {
                1
            } else {
                2
            }
        }
    }

    private val canChange by lazy {
        // True only when both login types are integrated and the account has bound neither email
        // nor mobile. A null accountInfo counts as not bound, because the checks compare against
        // true.
        var ret = (LoginTypeMananger.hasEmailIntegrated()) && (LoginTypeMananger.hasMobileIntegrated())
        if (ret) {
            ret =
                (accountInfo?.hasBoundEmail() != true) && (accountInfo?.hasBoundMobile() != true)
        }
        ret
    }

    override fun setup() {
        super.setup()
        hideTitle()
        view?.findViewById<TextView>(R.id.tvContentTitle)?.let {
            it.text = getStringById(R.string.sdk_bind_account_for_email_title)
        }
        if (isRtl) {
            view?.findViewById<TextView>(R.id.tvContentTitle)?.let {
                it.gravity = Gravity.RIGHT
            }
        }

        emailViewModel.emailMobilePageChangeLiveData.observe(this, Observer {
            showSubFragment(it)
        })
        emailViewModel.scrollerViewLiveData.observe(this, Observer {
            scrollToOffset(it)
        })
        val bundle = Bundle()
        // The same Bundle instance becomes the arguments of both children.
        bundle.putBoolean(StringFog.decrypt(""), canChange)
        firstFragment = RouteUtil.findOrCreateSubFragmentByTag(this, StringFog.decrypt("")).apply {
            this?.arguments = bundle
        }
        secondFragment = RouteUtil.findOrCreateSubFragmentByTag(this, StringFog.decrypt("")).apply {
            this?.arguments = bundle
        }
        with(childFragmentManager.beginTransaction()) {
            firstFragment?.let {
                if (!it.isAdded) {
                    add(R.id.subContainer, it, StringFog.decrypt(""))
                }
            }
            secondFragment?.let {
                if (!it.isAdded) {
                    add(R.id.subContainer, it, StringFog.decrypt(""))
                }
            }
            // commitNow applies the adds synchronously, so both children are attached before
            // showSubFragment(initialStep) runs.
            commitNow()
        }
        showSubFragment(initialStep)
    }

    override fun layoutId(): Int {
        return R.layout.uc_bind_step_one_container
    }

    override fun onAnimationEnd(animation: Animation?) {
        // The event goes to the child matching initialStep, even if the user has since switched
        // pages.
        if (initialStep == 1) {
            (firstFragment as? BaseFragment)?.onAnimationEnd(animation)
        } else {
            (secondFragment as? BaseFragment)?.onAnimationEnd(animation)
        }
    }

    override fun keyboardVisibleChanged(visible: Boolean) {
        if (mRootView == null) {
            return
        }
        if (visible) {
            // If firstFragment is hidden, the mobile child scrolls; otherwise the email child
            // does. Nothing happens when firstFragment is null.
            firstFragment?.let { fir ->
                if (fir.isHidden) {
                    (secondFragment as? BindMobileStepOneFragment)?.delayComputeScrollY()
                } else {
                    (firstFragment as? BindEmailStepOneFragment)?.delayComputeScrollY()
                }
            }
        } else {
            hideNavigation(this)
            clearEditTextFocus()
            scrollToOffset(ScrollerViewByOffset(0, 0))
        }
    }

    private fun showSubFragment(step: Int) {
        // Any value other than 1 or 2 is ignored.
        when (step) {
            1 -> {
                showSubFragmentAndHideOthersByTag(StringFog.decrypt(""), StringFog.decrypt(""))
            }
            2 -> {
                showSubFragmentAndHideOthersByTag(StringFog.decrypt(""), StringFog.decrypt(""))
            }
        }
    }

    private fun scrollToOffset(offset: ScrollerViewByOffset) {
        if (finished) {
            return
        }
        val stubView = stubView ?: return
        val oldY = stubView.scrollY
        // A nonzero dy is relative only when already scrolled. For example, oldY 100 and dy 50
        // give 150, while oldY 0 and dy 50 give 50. A dy of 0 always resets to 0.
        var newY = if (offset.dy != 0 && oldY > 0) {
            oldY + offset.dy
        } else {
            offset.dy
        }
        // Clamp to the top edge. For example, oldY 30 and dy -80 give -50, which becomes 0.
        newY = if (newY >= 0) {
            newY
        } else {
            0
        }

        ScrollerViewHelper.startScrollByY(stubView, newY)
    }
}
