/*
 * Builds the shared login-switch screen. During setup it lets a subclass inflate its email or
 * phone stubs when passport login is integrated, shows a horizontal row of the integrated
 * third-party login types, and connects the privacy-terms view to an activity-scoped view model. A
 * tap on a third-party item must pass a network check, the privacy-terms acceptance check and a
 * fast-click throttle before the platform reaches thirdPartyViewModel.
 */
package com.ixriza.sdk.user.ui

import android.view.View
import android.view.ViewStub
import android.widget.LinearLayout
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.sdk.user.base.LoginTypeMananger
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.LoginTypeInfo
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.isNetworkConnected
import com.ixriza.sdk.user.base.util.ThrottlerFastClicksHelper
import com.ixriza.sdk.user.base.widget.CommonHorizontalDriverView
import com.ixriza.sdk.user.base.widget.PrivacyAgreementAcceptView
import com.ixriza.sdk.user.base.widget.ThirdPartyRecyclerView
import com.ixriza.sdk.user.ui.adapter.ThirdPartyAdapter
import com.ixriza.sdk.user.viewmodels.PrivacyAgreementViewModel

abstract class BaseLoginSwitchCheckFragment : BaseLoginSwitchFragment() {

    /**
     * Read once when the fragment instance is created; setup builds the third-party row only when
     * this list is not empty.
     */
    var integratedLoginTypes: List<LoginTypeInfo> = LoginTypeMananger.getIntegratedThirdParties()

    /**
     * Scoped to the hosting activity, so fragments of that activity that ask for it with the same
     * owner share one instance and its privacy-agreement state.
     */
    val privacyAgreementViewModel by viewModels<PrivacyAgreementViewModel>(ownerProducer = { requireActivity() })

    /**
     * Also fixed at construction. It decides whether inflateStub runs and whether the privacy view
     * gets the extra bottom margin.
     */
    val hasPassportIntegrated = LoginTypeMananger.hasPassportIntegrated()

    // Shows the third-party list the first time it is looked up
    val rvThirdParty: ThirdPartyRecyclerView? by lazy {
        view?.findViewById<ThirdPartyRecyclerView>(R.id.rvThirdRecycler)?.apply {
            visibility = View.VISIBLE
        }
        view?.findViewById(R.id.rvThirdRecycler)
    }

    /**
     * Resolved against mRootView on first access, like vsPhone. Kotlin's lazy caches the result,
     * so a null found before the view exists stays null.
     */
    val vsEmail by lazy {
        mRootView?.findViewById<ViewStub>(R.id.vsEmail)
    }

    val vsPhone by lazy {
        mRootView?.findViewById<ViewStub>(R.id.vsPhone)
    }

    val itemClickListener: ItemClickListener<LoginTypeInfo> =
        object : ItemClickListener<LoginTypeInfo> {
            override fun onItemClicked(position: Int, item: LoginTypeInfo) {
                // Without a network connection the tap is ignored and nothing is reported here.
                if (!isNetworkConnected(this@BaseLoginSwitchCheckFragment)) {
                    return
                }
                // If the layout has no privacy-terms view, the login goes ahead. Only a view that
                // is present but not yet accepted blocks it.
                view?.findViewById<PrivacyAgreementAcceptView>(R.id.loginPrivacyTerms)
                    ?.let {
                        if (!it.isAcceptPrivacyTerms()) {
                            return
                        }
                    }
                loginWithThird(item.platform)
            }
        }

    override fun layoutId() = R.layout.uc_login_switch_base

    /**
     * Marked final, so subclasses change behaviour through inflateStub and initThirdParties rather
     * than by replacing this order.
     */
    final override fun setup() {
        super.setup()
        if (hasPassportIntegrated) {
            inflateStub()
        }
        if (integratedLoginTypes.isNotEmpty()) {
            initThirdParties()
        }
        view?.findViewById<PrivacyAgreementAcceptView>(R.id.loginPrivacyTerms)?.apply {
            visibility =
                if (privacyAgreementViewModel.isPrivacyAgreementLayoutVisible()) View.VISIBLE else View.GONE
        }
        view?.findViewById<PrivacyAgreementAcceptView>(R.id.loginPrivacyTerms)?.apply {
            setViewModel(privacyAgreementViewModel)
        }
        // The larger bottom margin applies only when no passport login is integrated and the
        // privacy view was just made visible.
        if (!hasPassportIntegrated) {
            view?.findViewById<PrivacyAgreementAcceptView>(R.id.loginPrivacyTerms)?.let {
                if (it.visibility == View.VISIBLE) {
                    ((view?.findViewById<PrivacyAgreementAcceptView>(R.id.loginPrivacyTerms))?.layoutParams as? LinearLayout.LayoutParams)?.let { params ->
                        params.bottomMargin =
                            resources.getDimension(R.dimen.ucprivacy_terms_entry_bottom_margin)
                                .toInt()
                    }
                }
            }
        }
    }

    abstract fun inflateStub()

    open fun initThirdParties() {
        view?.findViewById<LinearLayout>(R.id.llOtherDriver)?.visibility = View.VISIBLE
        view?.findViewById<CommonHorizontalDriverView>(R.id.llThirdLabel)
            ?.visibility = View.VISIBLE
        view?.findViewById<CommonHorizontalDriverView>(R.id.llThirdLabel)?.setText(
            getString(R.string.sdk_uc_other_channel_info)
        )
        rvThirdParty?.apply {
            // reverseLayout follows isRtl, so in right-to-left layouts the items run from the
            // right edge.
            layoutManager = LinearLayoutManager(
                this@BaseLoginSwitchCheckFragment.context,
                RecyclerView.HORIZONTAL,
                isRtl
            )
            // The adapter gets itemClickListener, so every item tap goes through the network,
            // privacy and throttle checks above.
            adapter = ThirdPartyAdapter(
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


    fun loginWithThird(platform: String) {
        // Taps the throttler does not count as effective are dropped, which stops rapid repeats
        // from starting several third-party logins.
        if (!ThrottlerFastClicksHelper.isEffectiveClick(StringFog.decrypt(""))) {
            return
        }
        thirdPartyViewModel.loginThirdParty(requireActivity(), platform)
    }

    override fun tapOutsideEditTextHideKeyBoard(touchView: View) {
        // The keyboard is closed only when the root view exists and the keyboard is currently
        // showing.
        mRootView?.let {
            if (keyboardVisible) {
                closeInput(this)
            }
        }
    }

}
