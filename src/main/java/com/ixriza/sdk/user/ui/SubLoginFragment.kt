/*
 * A LoginFragment variant that lays out its third-party login list based on passport integration
 * and the number of integrated login types. In landscape it hides the header before the base setup
 * runs and hands back presses to a parent UserCenterFragment. Adapters and spacing decorations are
 * created lazily, so resources and context are read only once the fragment is attached.
 */
package com.ixriza.sdk.user.ui

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.widget.DirectionGridLayoutManager
import com.ixriza.sdk.user.base.widget.UCGridItemDecoration
import com.ixriza.sdk.user.ui.adapter.ThirdPartyAdapter
import com.ixriza.sdk.user.ui.adapter.ThirdPartyAdapterForBind

class SubLoginFragment : LoginFragment() {

    private val thirdPartyAdapter: ThirdPartyAdapter by lazy {
        ThirdPartyAdapter(requireContext(),
                          accountInfo,
                          integratedLoginTypes,
                          hasPassportIntegrated,
                          1,
                          false,
                          itemClickListener)
    }

    private val bindAdapter: ThirdPartyAdapterForBind by lazy {
        ThirdPartyAdapterForBind(requireContext(),
                                 accountInfo,
                                 integratedLoginTypes,
                                 false,
                                 1,
                                 itemClickListener)
    }

    /**
     * Spacing for the two-column grid, built from the horizontal and vertical item-space dimens
     * with a span count of 2 and the login-type count.
     */
    private val twoSpanDecoration by lazy {
        UCGridItemDecoration(
            resources.getDimension(R.dimen.uc_bind_third_party_item_horizontal_space).toInt(),
            resources
                .getDimension(R.dimen.uc_bind_third_party_item_vertical_space)
                .toInt(), 2,
            integratedLoginTypes.size
        )
    }

    /**
     * Single-column spacing: no horizontal gap, only the vertical item space, with a span count of
     * 1.
     */
    private val oneSpanDecoration by lazy {
        UCGridItemDecoration(
            0, resources
                .getDimension(R.dimen.uc_bind_third_party_item_vertical_space)
                .toInt(), 1,
            integratedLoginTypes.size
        )
    }

    /**
     * In landscape, the base back handling is skipped. If the parent is not a UserCenterFragment,
     * the safe cast yields null and the press does nothing.
     */
    override fun handleBackPressed() {
        if (isLandscape()) {
            (parentFragment as? UserCenterFragment)?.handleBackPressed()
        } else {
            super.handleBackPressed()
        }
    }

    /**
     * Three layouts are possible. With passport integrated, the list is a horizontal row using
     * thirdPartyAdapter that reverses when isRtl is set. Otherwise, more than five types gives a
     * two-column grid with bindAdapter, for example six types, and five or fewer gives a vertical
     * list with thirdPartyAdapter.
     */
    override fun initThirdParties() {
        if (hasPassportIntegrated) {
            view?.findViewById<TextView>(R.id.tvThirdLabelHint)?.visibility = View.VISIBLE
        }
        rvThirdParty?.apply {
            if (hasPassportIntegrated) {
                layoutManager = LinearLayoutManager(this@SubLoginFragment.context, LinearLayoutManager.HORIZONTAL, isRtl)
                adapter = thirdPartyAdapter
            } else {
                if (integratedLoginTypes.size > 5) {
                    layoutManager = DirectionGridLayoutManager(requireActivity(), 2)
                    // Removing the other layout's decoration first keeps the one-column and
                    // two-column spacings from stacking when this method runs again.
                    removeItemDecoration(oneSpanDecoration)
                    addItemDecoration(twoSpanDecoration)
                    adapter = bindAdapter
                } else {
                    layoutManager = LinearLayoutManager(this@SubLoginFragment.context, LinearLayoutManager.VERTICAL, false)
                    removeItemDecoration(twoSpanDecoration)
                    addItemDecoration(oneSpanDecoration)
                    adapter = thirdPartyAdapter
                }
            }
        }
    }

    /**
     * The header is hidden before super.setup, so the base setup runs with the header already
     * hidden.
     */
    override fun setup() {
        if (isLandscape()) {
            hideHeader()
        }
        super.setup()
    }
}
