/*
 * Hosts a login screen that shows either an email or mobile form, or a list of third-party login
 * buttons gated by privacy acceptance when no passport login is integrated. setup wires the back
 * button, picks one of those two layouts, and observes page-change LiveData from the email and
 * mobile view models so pageState and the back button follow the child form. For the form path,
 * observeViewModels picks the first child page, then switchPage swaps child fragments in
 * flContainer. Values typed in the outgoing form travel in the bundle of the next one, and scroll
 * offsets posted by either child move the stub scroll view.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.view.View
import android.view.animation.Animation
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.sdk.component.util.LogUtil
import com.ixriza.sdk.user.base.LoginTypeMananger
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.ScrollerViewHelper
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.LoginSwitchPageChangeOptions
import com.ixriza.sdk.user.base.model.LoginTypeInfo
import com.ixriza.sdk.user.base.model.ScrollerViewByOffset
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.getDefaultImportantForAutofill
import com.ixriza.sdk.user.base.util.hideNavigation
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.isNetworkConnected
import com.ixriza.sdk.user.base.util.setImportantForAutofillNo
import com.ixriza.sdk.user.base.util.cancelSaveAutofillDialog
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.replaceSubFragment
import com.ixriza.sdk.user.base.util.ThrottlerFastClicksHelper
import com.ixriza.sdk.user.base.widget.PrivacyAgreementAcceptView
import com.ixriza.sdk.user.base.widget.UCGridItemDecoration
import com.ixriza.sdk.user.ui.adapter.ThirdPartyAdapter
import com.ixriza.sdk.user.viewmodels.PrivacyAgreementViewModel

open class LoginSwitchFragment : BaseUCFragment() {

    /**
     * Feeds the third-party adapter and sets the item count given to its spacing decoration.
     */
    var integratedLoginTypes: List<LoginTypeInfo> = LoginTypeMananger.getIntegratedThirdParties()
    val hasPassportIntegrated = LoginTypeMananger.hasPassportIntegrated()

    /**
     * True only when both email and mobile are integrated; switchPage passes it to every child
     * form it creates.
     */
    private val canChange: Boolean by lazy {
        LoginTypeMananger.hasEmailIntegrated() && LoginTypeMananger.hasMobileIntegrated()
    }

    /**
     * An explicit argument wins, and if the key exists without an int the default is 1; otherwise
     * 1 when email is integrated, else 2. For example, with no argument and no email integration
     * the mobile form opens first.
     */
    private val firstFragmentPage: Int by lazy {
        arguments?.takeIf { it.containsKey(StringFog.decrypt("")) }
            ?.run { getInt(StringFog.decrypt(""), 1) }
            ?: if (LoginTypeMananger.hasEmailIntegrated()) {
                1
            } else {
                2
            }
    }

    /**
     * These argument values are forwarded unchanged to the first child form in observeViewModels;
     * missing arguments become an empty string.
     */
    private val inputEmail: String by lazy {
        arguments?.getString(StringFog.decrypt("")) ?: ""
    }
    private val inputMobile: String by lazy {
        arguments?.getString(StringFog.decrypt("")) ?: ""
    }
    private val regionCode: String by lazy {
        arguments?.getString(StringFog.decrypt("")) ?: ""
    }
    private val selectedUserId: String by lazy {
        arguments?.getString(StringFog.decrypt("")) ?: ""
    }
    private val needVerify: Boolean by lazy {
        // A missing value or null arguments both give false.
        arguments?.getBoolean(StringFog.decrypt("")) ?: false
    }
    private val fragmentSource: String by lazy {
        arguments?.getString(StringFog.decrypt("")) ?: ""
    }

    private val privacyAgreementViewModel by viewModels<PrivacyAgreementViewModel>(
        { requireActivity() }
    )

    /**
     * Records which child form is current; switchPage sets it, and the back listener and
     * keyboardVisibleChanged branch on it.
     */
    private var pageType = StringFog.decrypt("")
    /**
     * Stays -1 until a page is known; 3 and 6 are the root states of the email and mobile forms,
     * where back leaves the screen, and other values arrive from the children's page-change
     * LiveData.
     */
    private var pageState = -1

    private var emailFragment: Fragment? = null
    private var mobileFragment: Fragment? = null

    /**
     * Hold what the user typed in the outgoing form, captured in switchPage, so the next form can
     * be prefilled.
     */
    private var email: String? = null
    private var mobile: String? = null
    private var regionCodeValue: String? = null

    /**
     * System back only acts while the back icon is visible, so hiding the icon also blocks system
     * back and just logs.
     */
    override fun handleBackPressed() {
        if (view?.findViewById<ImageView>(R.id.ivBack)?.isVisible == true) {
            super.handleBackPressed()
        } else {
            LogUtil.d(StringFog.decrypt(""))
        }
    }

    override fun disableActivityImportantForAutofill() {
        // Saves the current autofill setting before excluding all descendants, so
        // resetActivityImportantForAutofill can restore it; reset assumes this ran first.
        activityImportantForAutofill = activity?.getDefaultImportantForAutofill()
        activity?.setImportantForAutofillNo(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS)
    }

    override fun resetActivityImportantForAutofill() {
        activity?.setImportantForAutofillNo(activityImportantForAutofill)
    }

    override fun keyboardVisibleChanged(isShow: Boolean) {
        // Without a root view there is nothing to scroll or unfocus yet.
        if (mRootView == null) {
            return
        }
        // When the keyboard opens, the current child recomputes its scroll after a delay; when it
        // closes, navigation is hidden again and edit focus cleared.
        if (isShow) {
            when (pageType) {
                StringFog.decrypt("") -> {
                    (mobileFragment as? LoginSwitchMobileFragment)?.delayComputeScrollY()
                }

                StringFog.decrypt("") -> {
                    (emailFragment as? LoginSwitchEmailFragment)?.delayComputeScrollY()
                }
            }
        } else {
            hideNavigation()
            clearEditTextFocus()
        }
    }

    override fun layoutId(): Int = R.layout.uc_login_switch_fragment

    override fun setup() {
        // Bundle.getInt returns 0 for a missing key, so -1 here only means the arguments bundle
        // itself is null.
        pageState = arguments?.getInt(StringFog.decrypt("")) ?: -1

        hideTitle()
        requireView().findViewById<TextView>(R.id.tvContentTitle).text =
            if (StringFog.decrypt("") == fragmentSource) {
                getString(R.string.sdk_uc_account_login_title)
            } else {
                getString(R.string.sdk_switch_account_for_email_title)
            }
        if (isLandscape()) {
            setRootBackground(null)
            setContentBackgroundColor(null)
        }

        view?.findViewById<ImageView>(R.id.ivBack)?.setOnClickListener {
            // At -1, 3 or 6 back closes the fragment; on any deeper page it returns the current
            // form to its root state by posting page 3 or 6 to that child and setting pageState to
            // match.
            if (pageState == -1 || pageState == 3 || pageState == 6) {
                scrollerViewHelper.scrollView = null
                cancelSaveAutofillDialog()
                finish()
            } else {
                if (StringFog.decrypt("") == pageType) {
                    emailViewModel.loginSwitchEmailPageChangeLiveData.value =
                        LoginSwitchPageChangeOptions(page = 3)
                    pageState = 3
                    // The keyboard is closed only when the main input isn't focused, so a user
                    // typing there keeps it.
                    if ((emailFragment as? LoginSwitchEmailFragment)?.emailView?.editText?.isFocused != true) {
                        closeInput()
                    }
                } else {
                    mobileViewModel.loginSwitchMobilePageChangeLiveData.value =
                        LoginSwitchPageChangeOptions(page = 6)
                    pageState = 6
                    if ((mobileFragment as? LoginSwitchMobileFragment)?.areaInputView?.editText?.isFocused != true) {
                        closeInput()
                    }
                }
                refreshBackButton()
            }
        }

        // With passport login the child form container is shown; otherwise only the third-party
        // list is.
        if (hasPassportIntegrated) {
            view?.findViewById<FrameLayout>(R.id.flContainer)?.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.llThirdLogin)?.visibility = View.GONE
            observeViewModels()
        } else {
            // 只有第三方登录（无邮箱，无手机号）
            view?.findViewById<FrameLayout>(R.id.flContainer)?.visibility = View.GONE
            view?.findViewById<LinearLayout>(R.id.llThirdLogin)?.visibility = View.VISIBLE

            initThirdParties()
            view?.findViewById<PrivacyAgreementAcceptView>(R.id.thirdLoginPrivacyTerms)
                ?.visibility = if (privacyAgreementViewModel.isPrivacyAgreementLayoutVisible()) {
                View.VISIBLE
            } else {
                View.GONE
            }

            // 设置隐私协议模块资料
            view?.findViewById<PrivacyAgreementAcceptView>(R.id.thirdLoginPrivacyTerms)
                ?.setViewModel(privacyAgreementViewModel)

            if (!hasPassportIntegrated) {
                // The extra bottom margin applies only while the privacy terms view is visible.
                if (view?.findViewById<PrivacyAgreementAcceptView>(R.id.thirdLoginPrivacyTerms)?.isVisible == true) {
                    (view?.findViewById<PrivacyAgreementAcceptView>(R.id.thirdLoginPrivacyTerms)?.layoutParams as? LinearLayout.LayoutParams)?.let {
                        it.bottomMargin =
                            resources.getDimension(R.dimen.ucprivacy_terms_entry_bottom_margin).toInt()
                    }
                }
            }

        }
        // Runs once for the initial state, and each later page change from either child updates
        // pageState and the back button again.
        refreshBackButton()
        emailViewModel.loginSwitchEmailPageChangeLiveData.observe(this) {
            pageState = it.page
            refreshBackButton()
        }
        mobileViewModel.loginSwitchMobilePageChangeLiveData.observe(this) {
            pageState = it.page
            refreshBackButton()
        }
    }

    override fun onAnimationEnd(animation: Animation?) {
        // Only the child that matches root state 3 or 6 receives the animation end.
        when (pageState) {
            3 -> {
                (emailFragment as? BaseFragment)?.onAnimationEnd(animation)
            }

            6 -> {
                (mobileFragment as? BaseFragment)?.onAnimationEnd(animation)
            }
        }
    }

    private fun refreshBackButton() {
        // For the matching source the back icon is hidden on the root states, so the user cannot
        // leave from there; any deeper page shows it.
        if (StringFog.decrypt("") == fragmentSource && (pageState == -1 || pageState == 3 || pageState == 6)
        ) {
            hideBack()
        } else {
            showBack()
        }
    }

    private fun initThirdParties() {
        view?.findViewById<RecyclerView>(R.id.rvThirdNoEmail)?.let {
            it.layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
            // Guarded so repeated calls don't stack spacing decorations on the same list.
            if (it.itemDecorationCount == 0) {
                val itemVerticalSpace =
                    resources.getDimension(R.dimen.uc_bind_third_party_item_vertical_space).toInt()
                it.addItemDecoration(
                    UCGridItemDecoration(
                        0,
                        itemVerticalSpace,
                        1,
                        integratedLoginTypes.size
                    )
                )
            }
            // A new adapter is built on every call, all sharing itemClickListener.
            it.adapter = ThirdPartyAdapter(
                requireContext(),
                accountViewModel.accountInfo,
                integratedLoginTypes,
                hasPassportIntegrated,
                1,
                false,
                itemClickListener
            )
        }
    }

    val itemClickListener: ItemClickListener<LoginTypeInfo> =
        object : ItemClickListener<LoginTypeInfo> {
            override fun onItemClicked(position: Int, loginType: LoginTypeInfo) {
                // A click does nothing without a network connection, without privacy acceptance
                // when that view exists, or inside the throttle window; only then is the
                // third-party login started for the item's platform.
                if (!isNetworkConnected()) {
                    return
                }
                view?.findViewById<PrivacyAgreementAcceptView>(R.id.thirdLoginPrivacyTerms)
                    ?.let {
                        if (!it.isAcceptPrivacyTerms()) {
                            return
                        }
                    }
                if (!ThrottlerFastClicksHelper.isEffectiveClick(StringFog.decrypt(""))) {
                    return
                }
                thirdPartyViewModel.loginThirdParty(requireActivity(), loginType.platform)
            }
        }

    private fun switchPage(options: LoginSwitchPageChangeOptions, bundle: Bundle?) {
        closeInput()
        val switchToPage = options.page
        // The flags are added before the replacement; a null bundle skips them.
        bundle?.putBoolean(StringFog.decrypt(""), canChange)
        bundle?.putBoolean(StringFog.decrypt(""), StringFog.decrypt("") == fragmentSource)
        // Pages 2, 7 and 8 open the mobile form, and 1, 4 and 5 open the email form; any other
        // value only closes the keyboard.
        when (switchToPage) {
            // mobile form: keep the email typed so far
            2, 7, 8 -> {
                mobileFragment = replaceSubFragment(
                    StringFog.decrypt(""),
                    R.id.flContainer,
                    bundle
                )
                // The email is captured before the reference is dropped, and is later sent in the
                // bundle when the mobile form asks to switch back.
                email = (emailFragment as? LoginSwitchEmailFragment)?.emailView?.email
                emailFragment = null
                pageType = StringFog.decrypt("")
            }

            // email form: keep the mobile number and region typed so far
            1, 4, 5 -> {
                emailFragment = replaceSubFragment(
                    StringFog.decrypt(""),
                    R.id.flContainer,
                    bundle
                )
                (mobileFragment as? LoginSwitchMobileFragment).let {
                    mobile = it?.areaInputView?.mobile
                    regionCodeValue = it?.areaInputView?.country?.regionCode
                }
                mobileFragment = null
                pageType = StringFog.decrypt("")
            }
        }

    }

    private fun observeViewModels() {
        // A switch requested by the email form carries the mobile number and region captured
        // earlier; a switch requested by the mobile form carries the captured email.
        emailViewModel.loginSwitchPageChangeLiveData.observe(this) {
            switchPage(it, Bundle().apply {
                putString(StringFog.decrypt(""), mobile)
                putString(StringFog.decrypt(""), regionCodeValue)
            })
        }

        mobileViewModel.loginSwitchPageChangeLiveData.observe(this) {
            switchPage(it, Bundle().apply {
                putString(StringFog.decrypt(""), email)
            })
        }

        emailViewModel.scrollerViewLiveData.observe(this, ::scrollToOffset)
        mobileViewModel.scrollerViewLiveData.observe(this, ::scrollToOffset)

        val arguments = Bundle()
        // pageState is filled only when still -1, so a state from the arguments is kept; for
        // example, firstFragmentPage 2 with no state gives 6.
        when {
            firstFragmentPage == 1 -> {
                if (pageState == -1) {
                    pageState = 3
                }
            }

            firstFragmentPage == 2 -> {
                if (pageState == -1) {
                    pageState = 6
                }
            }
        }
        arguments.putString(StringFog.decrypt(""), inputEmail)
        arguments.putString(StringFog.decrypt(""), inputMobile)
        arguments.putString(StringFog.decrypt(""), regionCode)
        arguments.putString(StringFog.decrypt(""), selectedUserId)
        arguments.putBoolean(StringFog.decrypt(""), needVerify)
        arguments.putInt(StringFog.decrypt(""), pageState)
        switchPage(
            LoginSwitchPageChangeOptions(page = firstFragmentPage),
            arguments
        )
    }

    /**
     * Does nothing once finished or without a stub view. A nonzero dy on an already scrolled view
     * is added to scrollY, and anything else is used as an absolute position, clamped at 0. For
     * example, scrollY 120 with dy -200 gives -80, so 0; scrollY 0 with dy 150 gives 150.
     */
    private fun scrollToOffset(offset: ScrollerViewByOffset) {
        if (finished) {
            return
        }
        stubView?.let { scrollView ->
            val oldY = scrollView.scrollY
            val dy = if (offset.dy != 0 && oldY > 0) oldY + offset.dy else offset.dy
            ScrollerViewHelper.startScrollByY(scrollView, if (dy < 0) 0 else dy)
        }
    }

    override fun isDialogStyle(): Boolean {
        return false
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
