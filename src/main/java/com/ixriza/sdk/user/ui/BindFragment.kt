/*
 * Shows the screen where a signed-in user links an email or phone account and third-party
 * accounts. setup builds the view once, and onAccountInfoChanged refreshes the hint, the email
 * row, the third-party list and the gap from the current accountInfo. A tap on a third-party item
 * or the email row stores a pending choice in selectedPlatform. If the security-password switch is
 * on, the tap first opens a verification route, and onVerifySecurityPwdResult finishes the choice
 * when that route reports success. The pending choice is cleared after each bind attempt.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.sdk.user.base.LoginTypeMananger
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.model.LoginTypeInfo
import com.ixriza.sdk.user.base.model.SecurityVerifyPasswordResult
import com.ixriza.sdk.user.base.securitypwd.SecurityPwdManager
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.isNetworkConnected
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.util.ThrottlerFastClicksHelper
import com.ixriza.sdk.user.base.widget.DirectionGridLayoutManager
import com.ixriza.sdk.user.base.widget.EmailAccountStatusView
import com.ixriza.sdk.user.base.widget.UCGridItemDecoration
import com.ixriza.sdk.user.ui.adapter.ThirdPartyAdapterForBind

class BindFragment : BaseUCFragment() {

    /**
     * Read once when the fragment is constructed, so later integration changes are not picked up.
     */
    val thirdPartyList: List<LoginTypeInfo> = LoginTypeMananger.getIntegratedThirdParties()

    val passportIntegrated: Boolean = LoginTypeMananger.hasPassportIntegrated()

    /**
     * Holds the pending choice between a tap and the verification result. It is either a
     * third-party platform or the marker that the email click sets.
     */
    private var selectedPlatform: String? = null

    private val twoSpanDecoration by lazy {
        UCGridItemDecoration(
            resources.getDimension(R.dimen.uc_bind_third_party_item_horizontal_space).toInt(),
            resources.getDimension(R.dimen.uc_bind_third_party_item_vertical_space).toInt(), 2,
            thirdPartyList.size
        )
    }

    private val oneSpanDecoration by lazy {
        UCGridItemDecoration(
            0,
            resources.getDimension(R.dimen.uc_bind_third_party_item_vertical_space).toInt(), 1,
            thirdPartyList.size
        )
    }

    /**
     * Built lazily on first use, so requireActivity() is called only once the fragment is
     * attached.
     */
    private val thirdPartyAdapter by lazy {
        ThirdPartyAdapterForBind(requireActivity(), accountInfo, thirdPartyList,
            false,
            2,
            object : ItemClickListener<LoginTypeInfo> {
                override fun onItemClicked(position: Int, info: LoginTypeInfo) {
                    // With no network the tap is ignored and no pending choice is stored.
                    if (!isNetworkConnected(this@BindFragment)) {
                        return
                    }

                    selectedPlatform = info.platform
                    val securityPwdManager = SecurityPwdManager.getInstance()
                    // With the switch on, binding waits for onVerifySecurityPwdResult. Otherwise
                    // it happens at once.
                    if (securityPwdManager.isSecurityPwdSwitchChecked) {
                        openVerifyRoute()
                    } else {
                        bindSelectedPlatform()
                    }
                }

            }
        )
    }


    override fun isDialogStyle() = false

    override fun layoutId() = R.layout.uc_bind_fragment

    override fun onAccountInfoChanged(accountInfo: AccountInfo?) {
        // updateGap reads the visibility that updateBindHint sets, so it must run second.
        updateBindHint()
        updateGap()
    }


    override fun onVerifySecurityPwdResult(event: SecurityVerifyPasswordResult) {
        // Results from other sources are ignored, so a verification started elsewhere does not
        // trigger binding here.
        if (!TextUtils.equals(event.fragmentSource, StringFog.decrypt(""))) {
            return
        }
        if (event.verifySuccess) {
            // The decoded marker stored by the email click leads to a route instead of a
            // third-party bind. Any other value is passed to bindSelectedPlatform.
            if (selectedPlatform == StringFog.decrypt("")) {
                RouteUtil.open(requireActivity(), StringFog.decrypt(""), null, isLandscape(this))
                selectedPlatform = null
            } else {
                bindSelectedPlatform()
            }
        }
    }

    private fun bindSelectedPlatform() {
        // Repeated calls inside the throttle window return early and leave selectedPlatform set.
        if (!ThrottlerFastClicksHelper.isEffectiveClick(StringFog.decrypt(""))) {
            return
        }
        if (!selectedPlatform.isNullOrEmpty()) {
            thirdPartyViewModel.bindThirdPartyAccount(
                requireActivity(),
                selectedPlatform!!,
                accountInfo?.userId
            )
        }
        // Cleared after each attempt, including an empty choice, so a later verification result
        // cannot bind the same platform again.
        selectedPlatform = null
    }

    override fun setup() {
        // In landscape the header and backgrounds are removed so the content blends into the
        // parent screen.
        if (isLandscape(this)) {
            hideHeader()
            setRootBackground(null)
            setContentBackgroundColor(null)
        }
        updateBindHint()
        setupEmailClick()
        setupThirdPartyList()
        updateGap()
    }

    private fun setupEmailClick() {
        view?.findViewById<EmailAccountStatusView>(R.id.llEmail)?.setOnClickListener {
            selectedPlatform = null
            if (LoginTypeMananger.hasEmailIntegrated() && LoginTypeMananger.hasMobileIntegrated() && (accountInfo?.hasBoundEmail() == true || accountInfo?.hasBoundMobile() == true)
            ) {
            } else if (LoginTypeMananger.hasEmailIntegrated() && accountInfo?.hasBoundEmail() == true) {
            } else if (LoginTypeMananger.hasMobileIntegrated() && accountInfo?.hasBoundMobile() == true) {
            } else if (accountInfo?.hasBoundOtherThirdParty() == true && SecurityPwdManager.getInstance().isSecurityPwdSwitchChecked) {
                // The marker lets onVerifySecurityPwdResult know that the email route should open
                // after a successful verification.
                selectedPlatform = StringFog.decrypt("")
                openVerifyRoute()
            } else {
                if (!isNetworkConnected(this@BindFragment)) {
                    return@setOnClickListener
                }

                // Opens the decoded route directly when no verification is needed and the network
                // is up.
                RouteUtil.open(requireActivity(), StringFog.decrypt(""), null, isLandscape(this@BindFragment))
            }
        }
    }

    private fun setupThirdPartyList() {
        val recyclerView = view?.findViewById<RecyclerView>(R.id.rvThirdLand)
        if (recyclerView != null) {
            // Fewer items fit in one column when the passport/email entry is also shown
            val shouldUseTwoSpan = thirdPartyList.size > (if (passportIntegrated) 3 else 5)
            if (shouldUseTwoSpan) {
                recyclerView.layoutManager = DirectionGridLayoutManager(requireActivity(), 2)
                // The other decoration is removed first so the list carries only the spacing that
                // matches its column count.
                recyclerView.removeItemDecoration(oneSpanDecoration)
                recyclerView.addItemDecoration(twoSpanDecoration)
            } else {
                recyclerView.layoutManager = GridLayoutManager(requireActivity(), 1)
                recyclerView.removeItemDecoration(twoSpanDecoration)
                recyclerView.addItemDecoration(oneSpanDecoration)
            }
            recyclerView.adapter = thirdPartyAdapter
        }
    }

    private fun isGuestAccount(): Boolean {
        // A missing account counts as a guest, so the bind hint shows before account info arrives.
        return accountInfo == null || accountInfo?.isGuest == true
    }

    private fun updateEmailStatus() {
        // The email row is only ever shown here, never hidden. Without passport it keeps its
        // layout visibility.
        if (passportIntegrated) {
            view?.findViewById<EmailAccountStatusView>(R.id.llEmail)?.isVisible = true
            view?.findViewById<EmailAccountStatusView>(R.id.llEmail)?.setAccountInfo(accountInfo)
        }
    }

    private fun updateThirdPartyStatus() {
        if (passportIntegrated) {
            // The label is only needed to separate the list from the email row, so it is shown
            // only with passport.
            view?.findViewById<TextView>(R.id.tvThirdLabel)?.isVisible = true
        }
        view?.findViewById<RecyclerView>(R.id.rvThirdLand)?.isVisible = true
        // Lets the adapter refresh each item's bound state against the new account.
        thirdPartyAdapter.updateAccountInfo(accountInfo)
    }

    private fun updateBindHint() {
        view?.findViewById<TextView>(R.id.tvBindHint)?.isVisible = isGuestAccount()
        updateEmailStatus()
        // The list and its label are touched only when a third party is integrated.
        if (LoginTypeMananger.hasThirdPartyIntegrated()) {
            updateThirdPartyStatus()
        }
    }


    private fun updateGap() {
        // The gap separates the hint from the email row, so it appears only when both are visible.
        if (view?.findViewById<TextView>(R.id.tvBindHint)?.isVisible == true
            && view?.findViewById<EmailAccountStatusView>(R.id.llEmail)?.isVisible == true
        ) {
            view?.findViewById<View>(R.id.gap)?.isVisible = true
        } else {
            view?.findViewById<View>(R.id.gap)?.isVisible = false
        }
    }

    /**
     * Opens the verification route with one decoded key and value. Its outcome comes back through
     * onVerifySecurityPwdResult.
     */
    private fun openVerifyRoute() {
        val bundle = Bundle().apply {
            putString(
                StringFog.decrypt(""),
                StringFog.decrypt("")
            )
        }
        RouteUtil.open(
            requireActivity(),
            StringFog.decrypt(""),
            bundle,
            isLandscape(this)
        )
    }

    override fun handleBackPressed() {
        // In landscape this screen sits inside UserCenterFragment, so back handling is delegated
        // to that parent if it is one.
        if (isLandscape(this)) {
            (parentFragment as? UserCenterFragment)?.handleBackPressed()
        } else {
            super.handleBackPressed()
        }
    }
}
