/*
 * Runs the first registration step, which hosts two child screens in one container and shows one
 * of them at a time as page 1 or page 2. When the step's layout is inflated, it wires the back
 * button and the privacy-agreement checkbox, observes page switches and autofill-dialog toggles,
 * and adds both child screens at once with shared arguments. Each page switch shows the matching
 * child screen and can rebuild the shared list of alternative sign-up options under it. The
 * starting page and whether switching is allowed come from the fragment arguments, or from which
 * login types are integrated when the arguments lack them.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.ixriza.sdk.user.base.LoginTypeMananger
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.LoginTypeInfo
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.util.cancelSaveAutofillDialog
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.showPreviousFromBackStack
import com.ixriza.sdk.user.base.util.showSaveAutofillDialog
import com.ixriza.sdk.user.base.util.showSubFragmentAndHideOthersByTag
import com.ixriza.sdk.user.base.widget.PrivacyAgreementAcceptView

class RegisterStepOneFragment : BaseRegisterFragment() {

    // Looked up on every access, as the view may not exist yet
    private val privacyTermsLy: PrivacyAgreementAcceptView?
        get() = view?.findViewById(R.id.privacyTermsLy)

    /**
     * Both child screens get the same Bundle instance, holding canChange and, only while the
     * privacy view is visible, its checked state.
     */
    override fun inflateStub() {
        vsStepOne?.inflate()
        // Back closes the keyboard, restores the previous entry from the back stack, then finishes
        // this step.
        view?.findViewById<ImageView>(R.id.ivBack)?.setOnClickListener {
            closeInput()
            showPreviousFromBackStack()
            finish()
        }
        privacyTermsLy?.setViewModel(privacyAgreementViewModel)
        // Each checkbox toggle is pushed into the view model so other observers see the current
        // consent state.
        privacyTermsLy?.setCheckedChangeListener(
            { isChecked ->
                privacyAgreementViewModel.privacyTermsActionLiveData.value = isChecked
            })
        privacyTermsLy?.visibility =
            if (privacyAgreementViewModel.isPrivacyAgreementLayoutVisible()) View.VISIBLE else View.GONE
        emailViewModel.emailMobilePageChangeLiveData.observe(this, {
            refreshLoginTypes(it)
        })
        thirdPartyViewModel.saveAutofillDialogToggleLiveData.observe(this, { response ->
            if (response.isCommit) {
                showSaveAutofillDialog()
            } else {
                cancelSaveAutofillDialog()
            }
        })

        val bundle = Bundle().apply {
            putBoolean(StringFog.decrypt(""), canChange)
            if (privacyTermsLy?.visibility == View.VISIBLE) {
                putBoolean(StringFog.decrypt(""), privacyTermsLy!!.isChecked)
            }
        }
        val firstSubFragment = RouteUtil.findOrCreateSubFragmentByTag(this, StringFog.decrypt(""))?.also { it.arguments = bundle }
        val secondSubFragment = RouteUtil.findOrCreateSubFragmentByTag(this, StringFog.decrypt(""))?.also { it.arguments = bundle }
        // Only children not yet added are added, so a second inflate does not duplicate them;
        // commitNow is synchronous, so both exist before refreshLoginTypes below shows or hides
        // them by tag.
        childFragmentManager.beginTransaction().apply {
            if (firstSubFragment != null && !firstSubFragment.isAdded) {
                add(R.id.subContainer, firstSubFragment, StringFog.decrypt(""))
            }
            if (secondSubFragment != null && !secondSubFragment.isAdded) {
                add(R.id.subContainer, secondSubFragment, StringFog.decrypt(""))
            }
        }.commitNow()
        refreshLoginTypes(firstPage)
    }

    /**
     * Taken from the arguments when the key is present, with a default of 1; otherwise page 1 when
     * email is integrated and page 2 when it is not.
     */
    private val firstPage: Int by lazy {
        arguments?.run {
            if (containsKey(StringFog.decrypt(""))) {
                getInt(StringFog.decrypt(""), 1)
            } else {
                if (LoginTypeMananger.hasEmailIntegrated()) {
                    1
                } else {
                    2
                }
            }
        } ?: run {
            if (LoginTypeMananger.hasEmailIntegrated()) {
                1
            } else {
                2
            }
        }
    }

    /**
     * Each entry is created once per fragment, so every refresh puts the same instance back into
     * the list.
     */
    private val emailLoginType by lazy {
        LoginTypeInfo(
            0f,
            StringFog.decrypt(""),
            R.string.sdk_uc_bind_btn_email,
            R.string.sdk_uc_login_btn_email,
            R.string.sdk_uc_reg_btn_email,
            R.drawable.uc_icon_email,
            R.drawable.uc_icon_email,
        )
    }

    private val mobileLoginType by lazy {
        LoginTypeInfo(
            0f,
            StringFog.decrypt(""),
            R.string.sdk_uc_bind_btn_mobile,
            R.string.sdk_uc_login_btn_mobile,
            R.string.sdk_uc_reg_btn_mobile,
            R.drawable.uc_icon_phone,
            R.drawable.uc_icon_phone,
        )
    }

    /**
     * An argument value wins; without one, switching is allowed only when both email and mobile
     * are integrated.
     */
    private val canChange: Boolean by lazy {
        arguments?.run {
            if (containsKey(StringFog.decrypt(""))) {
                getBoolean(StringFog.decrypt(""), false)
            } else {
                LoginTypeMananger.hasEmailIntegrated() && LoginTypeMananger.hasMobileIntegrated()
            }
        } ?: run {
            LoginTypeMananger.hasEmailIntegrated() && LoginTypeMananger.hasMobileIntegrated()
        }
    }

    /**
     * Page indexes other than 1 and 2 leave the visible child unchanged. An empty result keeps the
     * previous list, so the adapter is only notified when there is something to show.
     */
    private fun refreshLoginTypes(pageIndex: Int) {
        closeInput()
        when (pageIndex) {
            1 -> {
                showSubFragmentAndHideOthersByTag(
                    StringFog.decrypt(""),
                    StringFog.decrypt("")
                )
            }
            2 -> {
                showSubFragmentAndHideOthersByTag(
                    StringFog.decrypt(""),
                    StringFog.decrypt("")
                )
            }
        }
        val tempLoginTypes = buildLoginTypes(pageIndex)
        if (tempLoginTypes.isNotEmpty()) {
            loginTypes.clear()
            loginTypes.addAll(tempLoginTypes)
            rvThirdParty?.adapter?.notifyDataSetChanged()
        }
    }

    /**
     * Returns entries only in landscape, with passport integrated and switching allowed, and then
     * offers the channel that is not shown. For example, page 1 yields the mobile entry followed
     * by all third parties when those are integrated; in portrait it yields an empty list.
     */
    private fun buildLoginTypes(pageIndex: Int): List<LoginTypeInfo> {
        val tempLoginTypes = mutableListOf<LoginTypeInfo>()
        if (isLandscape() && hasPassportIntegrated && canChange) {
            when (pageIndex) {
                1 -> {
                    tempLoginTypes.add(mobileLoginType)
                }
                2 -> {
                    tempLoginTypes.add(emailLoginType)
                }
            }
            if (LoginTypeMananger.hasThirdPartyIntegrated()) {
                tempLoginTypes.addAll(thirdParties)
            }
        }
        return tempLoginTypes
    }

    /**
     * Falls back to the base list whenever the page-specific list is empty, such as in portrait.
     */
    override fun initParties(): List<LoginTypeInfo> {
        val tempLoginTypes: List<LoginTypeInfo> = buildLoginTypes(firstPage)
        return if (tempLoginTypes.isEmpty()) super.initParties() else tempLoginTypes
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
