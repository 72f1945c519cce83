/*
 * Base for login screens that keeps the focused input visible above the soft keyboard and shares
 * the login view models with the host activity. When the tracked edit text gains focus while the
 * keyboard is shown, a delayed task computes a scroll offset and publishes it through the email
 * view model's scroll live data, and losing focus publishes a zero offset. Delayed tasks are
 * queued on one runnable helper so onDestroyView can cancel them, and it also removes the global
 * focus listener that setup registers.
 */
package com.ixriza.sdk.user.ui

import android.text.TextUtils
import android.view.View
import android.widget.EditText
import androidx.fragment.app.viewModels
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.ScrollerViewHelper
import com.ixriza.sdk.user.base.model.ScrollerViewByOffset
import com.ixriza.sdk.user.base.model.UserListInfo
import com.ixriza.sdk.user.base.util.InputBoxViewStatusHelper
import com.ixriza.sdk.user.base.util.RunnableTaskHelper
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.openInput
import com.ixriza.sdk.user.base.util.postDelayed
import com.ixriza.sdk.user.base.util.removeCallbacks
import com.ixriza.sdk.user.base.widget.BaseInputView
import com.ixriza.sdk.user.viewmodels.AccountViewModel
import com.ixriza.sdk.user.viewmodels.AnalyticsReportViewModel
import com.ixriza.sdk.user.viewmodels.EmailViewModel
import com.ixriza.sdk.user.viewmodels.MobileViewModel
import com.ixriza.sdk.user.viewmodels.ThirdPartyViewModel

abstract class BaseLoginSwitchFragment : BaseFragment() {

    var currentSelectedUser: UserListInfo? = null
    var buttonKeyboardTopMargin = 0
    var lastEditText: EditText? = null
    var lastVisibleViewOpenedKeyboard: View? = null

    // View models are shared with the hosting activity
    val thirdPartyViewModel: ThirdPartyViewModel by viewModels({ requireActivity() })
    val accountViewModel: AccountViewModel by viewModels({ requireActivity() })
    val emailViewModel: EmailViewModel by viewModels({ requireActivity() })
    val mobileViewModel: MobileViewModel by viewModels({ requireActivity() })
    val reportViewModel: AnalyticsReportViewModel by viewModels({ requireActivity() })

    private val inputBoxViewStatusHelper: InputBoxViewStatusHelper by lazy { InputBoxViewStatusHelper() }
    val isRtl: Boolean by lazy { IxriZaCore.isRTL() }

    /**
     * Gaining focus only triggers a scroll computation when the keyboard is already open; losing
     * focus resets the offset to (0, 0) so the layout returns to its unscrolled position.
     */
    val onLastEditTextFocusChangeListener =
        object : BaseInputView.EditTextFocusChangeListener {
            override fun onFocusChange(view: View, hasFocus: Boolean) {
                if (hasFocus) {
                    if (keyboardVisible) {
                        delayComputeScrollY()
                    }
                } else {
                    emailViewModel.scrollerViewLiveData.value = ScrollerViewByOffset(0, 0)
                }
            }
        }

    val runnableTaskHelper = RunnableTaskHelper()

    /**
     * Does nothing unless lastEditText is the activity's current focus. After 100 ms it measures
     * how far lastVisibleViewOpenedKeyboard must scroll; a null result becomes 0, and any result
     * of 0 or less leaves the published offset unchanged rather than resetting an earlier scroll.
     */
    internal fun delayComputeScrollY() {
        if (lastEditText != activity?.currentFocus) return
        postDelayed(100L, {
            val scrollY: Int = ScrollerViewHelper.computeOpenedKeyboardScrollY(
                requireActivity(),
                mRootView,
                lastVisibleViewOpenedKeyboard
            ) ?: 0
            if (scrollY <= 0) return@postDelayed
            emailViewModel.scrollerViewLiveData.value =
                ScrollerViewByOffset(0, scrollY)
        }, runnableTaskHelper)
    }

    abstract fun setSelectedUserInfo(userListInfo: UserListInfo?)

    /**
     * Pending delayed tasks are cancelled here so a queued scroll or focus request does not run
     * after the view is gone.
     */
    override fun onDestroyView() {
        inputBoxViewStatusHelper.removeGlobalFocusChange(view)
        removeCallbacks(runnableTaskHelper)
        super.onDestroyView()
    }

    override fun reportPagePV(isEnter: Boolean) {
        reportViewModel.reportPagePV(isEnter, pageNameForPV)
    }

    /**
     * An empty or null field gets focus and the keyboard after 300 ms; a field that already holds
     * text closes the keyboard instead.
     */
    fun requestEditFocusAndOpenKeyboard(editText: EditText?) {
        if (TextUtils.isEmpty(editText?.text?.toString())) {
            postDelayed(300L, {
                editText?.requestFocus()
                openInput(editText)
            }, runnableTaskHelper)
        } else {
            closeInput()
        }
    }

    override fun setup() {
        // The dimension is read in pixels and truncated by toInt, so 12.7 becomes 12.
        buttonKeyboardTopMargin =
            resources.getDimension(R.dimen.uc_common_button_keyboard_top_margin).toInt()
        inputBoxViewStatusHelper.registerGlobalFocusChange(view)
    }

    /**
     * A touch outside an edit text closes the keyboard only when the root view exists and the
     * keyboard is showing.
     */
    override fun tapOutsideEditTextHideKeyBoard(touchView: View) {
        if (mRootView == null) return
        if (keyboardVisible) {
            closeInput()
        }
    }
}
