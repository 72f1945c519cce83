/*
 * Abstract registration screen that chooses a third-party sign-in list and shows it in a
 * RecyclerView. Third-party registration only runs after click throttling, a network check and the
 * privacy agreement. setup runs in a fixed order: base setup, title, subclass stub inflation when
 * passport is integrated, list building, then binding the privacy view model and presetting its
 * check box from the arguments. Email and mobile entries switch pages instead of registering.
 */
package com.ixriza.sdk.user.ui

import android.view.View
import android.view.ViewStub
import android.widget.TextView
import androidx.fragment.app.viewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.sdk.user.base.LoginTypeMananger
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.LoginTypeInfo
import com.ixriza.sdk.user.base.util.ThrottlerFastClicksHelper
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.isNetworkConnected
import com.ixriza.sdk.user.base.widget.PrivacyAgreementAcceptView
import com.ixriza.sdk.user.ui.adapter.ThirdPartyAdapter
import com.ixriza.sdk.user.viewmodels.PrivacyAgreementViewModel

abstract class BaseRegisterFragment : BaseEmailFragment() {

    val vsStepOne: ViewStub? by lazy {
        mRootView?.findViewById(R.id.vsStepOne)
    }

    val vsStepTwo: ViewStub? by lazy {
        mRootView?.findViewById(R.id.vsStepTwo)
    }

    /**
     * Both values are read once, when the fragment instance is constructed.
     */
    val thirdParties: List<LoginTypeInfo> = LoginTypeMananger.getIntegratedThirdParties()
    val hasPassportIntegrated: Boolean = LoginTypeMananger.hasPassportIntegrated()
    /**
     * Resolved lazily on first use and null before the view exists. With passport integration it
     * uses rvThirdParties, otherwise rvThirdPartiesNoEmail, making that list visible before
     * returning it.
     */
    val rvThirdParty: RecyclerView? by lazy {
        if (hasPassportIntegrated) {
            view?.findViewById<RecyclerView>(R.id.rvThirdParties)
                ?.apply {
                    visibility = View.VISIBLE
                }
            view?.findViewById<RecyclerView>(R.id.rvThirdParties)
        } else {
            view?.findViewById<RecyclerView>(R.id.rvThirdPartiesNoEmail)
                ?.apply {
                    visibility = View.VISIBLE
                }
            view?.findViewById<RecyclerView>(R.id.rvThirdPartiesNoEmail)
        }
    }

    /**
     * Backing list handed to the adapter; setup replaces its contents only when initParties
     * returns a non-empty list.
     */
    val loginTypes: MutableList<LoginTypeInfo> = mutableListOf()
    /**
     * Scoped to the activity, so other fragments of the same activity get the same instance.
     */
    val privacyAgreementViewModel: PrivacyAgreementViewModel by viewModels(ownerProducer = {
        requireActivity()
    })

    override fun layoutId(): Int {
        return R.layout.uc_register_fragment
    }

    /**
     * Final, so subclasses adjust behaviour through inflateStub and initParties instead.
     */
    final override fun setup() {
        super.setup()
        setTitle(getStringById(this, R.string.sdk_uc_register_account_view_title))

        if (hasPassportIntegrated) {
            inflateStub()
        }

        // With an empty result the list is left untouched and no adapter is attached.
        val parties = initParties()
        if (parties.isNotEmpty()) {
            loginTypes.clear()
            loginTypes.addAll(parties)
            initThirdParties()
        }
        val privacyTermsLy = view?.findViewById<PrivacyAgreementAcceptView>(R.id.privacyTermsLy)
        privacyTermsLy?.setViewModel(privacyAgreementViewModel)

        // The agreement check box is preset only when the key is present; without it the view
        // keeps its own state.
        val bundle = arguments
        if (null != bundle) {
            if (bundle.containsKey(StringFog.decrypt(""))) {
                val pointAgree: Boolean = bundle.getBoolean(StringFog.decrypt(""))
                val privacyTerms = view?.findViewById<PrivacyAgreementAcceptView>(R.id.privacyTermsLy)
                privacyTerms?.isChecked = pointAgree
            }
        }
    }

    private fun initThirdParties() {
        if (hasPassportIntegrated) {
            view?.findViewById<TextView>(R.id.tvThirdLabel)?.visibility =
                View.VISIBLE
        }
        rvThirdParty?.apply {
            // A horizontal row, mirrored for RTL, when passport is integrated; a vertical list
            // otherwise.
            layoutManager = if (hasPassportIntegrated) {
                LinearLayoutManager(this@BaseRegisterFragment.context, LinearLayoutManager.HORIZONTAL, isRtl)
            } else {
                LinearLayoutManager(this@BaseRegisterFragment.context, LinearLayoutManager.VERTICAL, false)
            }

            val adapter = ThirdPartyAdapter(requireContext(), accountInfo,
                loginTypes, hasPassportIntegrated, 3, false, object : ItemClickListener<LoginTypeInfo> {
                    override fun onItemClicked(position: Int, data: LoginTypeInfo) {
                        if (data.isEmailPassport) {
                            // Email entries post 1 and mobile entries post 2 to
                            // emailMobilePageChangeLiveData, skipping the throttle, network and
                            // agreement checks below.
                            emailViewModel.emailMobilePageChangeLiveData.postValue(1)
                        } else if (data.isMobilePassport) {
                            emailViewModel.emailMobilePageChangeLiveData.postValue(2)
                        } else {
                            // Each failed check (throttled click, no network, agreement view
                            // present but not accepted) returns silently without registering.
                            if (!ThrottlerFastClicksHelper.isEffectiveClick(StringFog.decrypt(""))) {
                                return
                            }
                            if (!isNetworkConnected(this@BaseRegisterFragment)) return
                            val privacyTermsLy = view?.findViewById<PrivacyAgreementAcceptView>(R.id.privacyTermsLy)
                            if (privacyTermsLy != null && !privacyTermsLy.isAcceptPrivacyTerms()) return
                            thirdPartyViewModel.registerThirdParty(requireActivity(), data.platform)
                        }
                    }
                })
            this.adapter = adapter
        }
    }

    /**
     * 如果集成了 email等三方
     * 单独放入 recycleview 中
     * 邮箱手机号无需授权
     *
     */
    open fun initParties(): List<LoginTypeInfo> {
        // Returns the same list held in thirdParties when any third party is integrated, else an
        // empty list, which makes setup skip building the list.
        return if (LoginTypeMananger.hasThirdPartyIntegrated()) {
            thirdParties
        } else {
            listOf()
        }
    }

    /**
     * Called from setup only when passport is integrated, before the third-party list is built.
     */
    abstract fun inflateStub()

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
