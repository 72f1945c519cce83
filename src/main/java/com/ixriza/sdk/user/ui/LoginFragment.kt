/*
 * Drives an email or mobile sign-in screen: it wires the account and password inputs, the sign-in
 * button, a third-party login list and the register and forgot links, then passes checked
 * credentials to the email or mobile view model. Picking a remembered account loads its stored
 * auto-login session and fills the password box with a placeholder. The fields savedEmail,
 * passwordFilled and autoLoginActive record whether that placeholder stands for a stored session.
 * attemptLogin reads those flags to choose between verifying the session and sending a typed
 * password. Editing the account name or pressing delete in the password box drops the placeholder.
 * Guest or absent accounts get a confirmation dialog before a login or registration starts.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.LinearLayout
import androidx.annotation.StringRes
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.sdk.component.util.StringUtil
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.LoginTypeMananger
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.ResetPwdServiceManager
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.LoginTypeInfo
import com.ixriza.sdk.user.base.model.PassportResetPasswordResult
import com.ixriza.sdk.user.base.model.UserListInfo
import com.ixriza.sdk.user.base.util.CheckUtil
import com.ixriza.sdk.user.base.util.ThrottlerFastClicksHelper
import com.ixriza.sdk.user.base.util.cancelSaveAutofillDialog
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getDefaultImportantForAutofill
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.hideNavigation
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.isNetworkConnected
import com.ixriza.sdk.user.base.util.setImportantForAutofillNo
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.widget.BaseInputView
import com.ixriza.sdk.user.base.widget.EmailInputView
import com.ixriza.sdk.user.base.widget.UCGridItemDecoration
import com.ixriza.sdk.user.ui.adapter.ThirdPartyAdapter
import com.ixriza.sdk.user.viewmodels.PrivacyAgreementViewModel
import kotlinx.android.synthetic.main.uc_login_fragment.*

/**
 * 普通登录页
 */
open class LoginFragment : BaseLoginFragment() {

    // Account name whose stored session produced the placeholder password. The email watcher
    // compares the input against it to keep or clear the placeholder, and while it is null that
    // check is off.
    private var savedEmail: String? = null
    // Last account picked from the email dropdown. Its encryptMobile is used for mobile logins,
    // session verification and the reset-password bundle whenever the typed name equals its name.
    private var selectedUserInfo: UserListInfo? = null
    // True while the password box holds the placeholder from defaultPassword rather than typed
    // text. attemptLogin verifies a session only when this is true and the password still equals
    // the placeholder.
    private var passwordFilled = false
    // Second part of the split stored session, passed to verifySession as the secret.
    private var autoLoginSecret: String? = null
    // First part of the split stored session, passed to verifySession as the key.
    private var autoLoginKey: String? = null
    // True while the placeholder stands for a stored session. The delete key then wipes the
    // password and removes that session.
    private var autoLoginActive = false
    // Placeholder text read from resources in setup. attemptLogin compares it by value with the
    // current password.
    private var defaultPassword: String? = null

    // Third-party login types to offer; when the list is empty, setup skips initThirdParties.
    var integratedLoginTypes: List<LoginTypeInfo> = LoginTypeMananger.getIntegratedThirdParties()

    // Selects the layout. With passport, the email area shows and third parties sit in a
    // horizontal row; without it, they form a vertical list.
    val hasPassportIntegrated = LoginTypeMananger.hasPassportIntegrated()

    // Picks one of the two recycler views on first access and makes it visible as a side effect;
    // the chosen view is cached after that first access.
    val rvThirdParty: RecyclerView? by lazy {
        if (hasPassportIntegrated) {
            rvThirdRecycler?.isVisible = true
            rvThirdRecycler
        } else {
            rvThirdNoEmail?.isVisible = true
            rvThirdNoEmail
        }
    }

    // A tap on the passport entry only swaps the third-party panel for the email area. Other
    // entries need a network connection and accepted privacy terms, then log in with that
    // platform; guests must confirm a dialog first.
    val itemClickListener: ItemClickListener<LoginTypeInfo> = object : ItemClickListener<LoginTypeInfo> {
        override fun onItemClicked(position: Int, data: LoginTypeInfo) {
            if (data.isPassport) {
                llThirdLogin?.isGone = true
                llEmailArea?.isVisible = true
                return
            }

            if (!isNetworkConnected())
                return

            if (privacyTermsLy != null && !privacyTermsLy.isAcceptPrivacyTerms()) {
                return
            }

            if (isGuestAccount) {
                showTipDialog {
                    loginWithThird(data.platform)
                }
            } else {
                loginWithThird(data.platform)
            }
        }
    }

    override fun layoutId(): Int = R.layout.uc_login_fragment

    override fun setup() {
        super.setup()

        setTitle(getString(R.string.sdk_switch_account_for_email_title))

        // In landscape the root and content backgrounds are cleared.
        if (isLandscape()) {
            setRootBackground(null)

            setContentBackgroundColor(null)
        }

        if (IxriZaCore.getChinaVersion()) {
            ivLogo?.setImageResource(R.drawable.uc_common_logo_cn)
        }
        ivBack?.setOnClickListener {
            cancelSaveAutofillDialog()
            finish()
        }
        defaultPassword = getString(R.string.uc_default_password)

        initEmailSection()
        llEmailName?.setEditTextAfterTextChanged(object : BaseInputView.EditTextAfterTextChanged {
            override fun onAfterTextChanged(content: String?) {
                // Until a remembered account is chosen, savedEmail is null, so typing leaves the
                // password untouched.
                if (savedEmail != null) {
                    if (!TextUtils.equals(llEmailName?.email, savedEmail)) {
                        if (passwordFilled) {
                            llEmailPwd?.setPassword(null)
                            autoLoginActive = false
                            passwordFilled = false
                        }
                    } else {
                        llEmailPwd?.setPassword(defaultPassword)
                        llEmailPwd?.clearFocus()
                        passwordFilled = true
                        autoLoginActive = true
                    }
                }
            }
        })
        llEmailName?.setEditTextFocusChangeListener(commonEditTextFocusChangeListener)
        llEmailName?.setImeActionNext()
        llEmailName?.setNextFocusEditText(llEmailPwd?.editText)
        llEmailPwd?.setDefaultVisible(false)
        llEmailPwd?.setToggleVisible(false)
        // A delete key press while the placeholder is shown wipes it in one go and removes the
        // stored session of selectedUserInfo, so a real password must be typed. Returning false
        // lets the key event still reach the field.
        llEmailPwd?.setEditTextKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                if (autoLoginActive) {
                    llEmailPwd.setPassword("")
                    autoLoginActive = false
                    passwordFilled = false
                    removeAutoLoginSession(selectedUserInfo)
                    // Clearing savedEmail stops the email watcher from refilling the placeholder
                    // later.
                    savedEmail = null
                }
                llEmailPwd?.setEditTextRequestFocus()
            }
            false
        }
        llEmailPwd?.setEditTextFocusChangeListener(commonEditTextFocusChangeListener)
        // The keyboard's done action is tied to btnSignIn.
        llEmailPwd?.setImeActionDoneAndRelatedButton(btnSignIn)

        if (integratedLoginTypes.isNotEmpty()) {
            initThirdParties()
        }

        initRegisterAndForgot()

        privacyTermsLy?.isVisible = privacyAgreementViewModel.isPrivacyAgreementLayoutVisible()
        privacyTermsLy?.setViewModel(privacyAgreementViewModel)
        // Without passport, a visible privacy layout gets a bottom margin from resources, applied
        // only when its layout params are LinearLayout params.
        if (!hasPassportIntegrated && privacyTermsLy != null && privacyTermsLy.isVisible) {
            (privacyTermsLy.layoutParams as? LinearLayout.LayoutParams)?.let {
                it.bottomMargin = resources.getDimension(R.dimen.ucprivacy_terms_entry_bottom_margin).toInt()
            }
        }

        // Both view models feed one observer, so a successful reset in either the email or the
        // mobile flow puts the reset user name into the account field.
        emailViewModel.resetPasswordLiveData.observe(this, resetPasswordObserver)
        mobileViewModel.resetPasswordLiveData.observe(this, resetPasswordObserver)
    }

    // Saves the activity's current autofill mode, then excludes the activity and its descendants
    // from autofill. resetActivityImportantForAutofill restores the saved value, so this must run
    // first.
    override fun disableActivityImportantForAutofill() {
        activityImportantForAutofill = activity?.getDefaultImportantForAutofill()
        activity?.setImportantForAutofillNo(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS)
    }

    override fun resetActivityImportantForAutofill() {
        activity?.setImportantForAutofillNo(activityImportantForAutofill)
    }

    // Maps action codes from the base login flow. Code 1 starts the button's progress, code 4 only
    // clears the password and leaves the button alone, and every other code stops progress.
    override fun loginOperationResult(action: Int) {
        when (action) {
            // request started
            1 -> {
                btnSignIn?.start()
            }
            // password has to be cleared
            4 -> {
                llEmailPwd?.setPassword(null)
            }
            else -> {
                btnSignIn?.stop()
            }
        }
    }

    override fun isDialogStyle(): Boolean = false

    override fun onDestroyView() {
        super.onDestroyView()
    }

    // When the reset account is the one with a stored session, savedEmail stops matching it, so a
    // later text change of the account field clears the old placeholder instead of keeping it.
    private val resetPasswordObserver = Observer<PassportResetPasswordResult> {
        if (it.isSuccess && !it.userName.isNullOrEmpty()) {
            if (TextUtils.equals(savedEmail, it.userName)) {
                savedEmail = ""
            }
            llEmailName?.setEmail(it.userName)
        }
    }

    // Configures the chosen recycler view. With passport it is a horizontal row following the
    // layout direction. Otherwise it is a vertical list with one spacing decoration; the count
    // check stops repeated calls from stacking decorations. Both cases then get a
    // ThirdPartyAdapter that reports taps to itemClickListener.
    open fun initThirdParties() {
        if (hasPassportIntegrated) {
            tvThirdLabelHint?.isVisible = true
        }

        rvThirdParty?.run {
            if (hasPassportIntegrated) {
                layoutManager = LinearLayoutManager(
                    this@LoginFragment.context,
                    LinearLayoutManager.HORIZONTAL,
                    isRtl
                )
            } else {
                layoutManager = LinearLayoutManager(this@LoginFragment.context, LinearLayoutManager.VERTICAL, false)
                if (itemDecorationCount == 0) {
                    addItemDecoration(
                        UCGridItemDecoration(
                            0,
                            this@LoginFragment.resources.getDimension(R.dimen.uc_bind_third_party_item_vertical_space)
                                .toInt(),
                            1,
                            integratedLoginTypes.size
                        )
                    )
                }
            }

            adapter = ThirdPartyAdapter(
                requireContext(),
                accountInfo,
                integratedLoginTypes,
                hasPassportIntegrated,
                1,
                false,
                itemClickListener
            )
        }
    }

    // Shows a warning dialog with the given message, returning early when the throttle does not
    // count the click as effective. Only the confirm button runs onConfirm; confirm, cancel and
    // close all call hideNavigation.
    private fun showTipDialog(
        @StringRes messageResId: Int = R.string.sdk_switch_account_for_no_data_tooltip,
        onConfirm: (() -> Unit)?
    ) {
        if (!ThrottlerFastClicksHelper.isEffectiveClick(StringFog.decrypt(""))) {
            return
        }

        val dialog = UCCommonTipDialog()
        dialog.setTitle(true, getStringById(R.string.sdk_warning_title))
        dialog.setContent(getStringById(messageResId))
        dialog.setConfirmButton(getStringById(R.string.sdk_confirm_button),
            object : UCCommonTipDialog.OnPositiveButtonClickListener {

                override fun onClick(view: View?) {
                    hideNavigation()

                    onConfirm?.invoke()
                }
            })
        dialog.setCancelButton(getStringById(R.string.sdk_cancel_button),
            object : UCCommonTipDialog.OnNegativeButtonClickListener {
                override fun onClick(view: View?) {
                    hideNavigation()
                }
            })
        dialog.setOnCloseButtonClickListener(object :
            UCCommonTipDialog.OnCloseButtonClickListener {
            override fun onClick(view: View?) {
                hideNavigation()
            }
        })

        UCCommonTipDialog.show(requireActivity(), dialog)
    }

    // Scoped to the activity, so fragments of the same activity share one privacy agreement state.
    val privacyAgreementViewModel: PrivacyAgreementViewModel by viewModels({ requireActivity() })

    private fun initEmailSection() {
        // The button starts disabled and has both input fields registered with it as related
        // fields.
        btnSignIn?.isEnabled = false

        btnSignIn?.addRelatedEditText(llEmailName?.editText)
        btnSignIn?.addRelatedEditText(llEmailPwd?.editText)
        // Click path: hide the keyboard, require a network connection and accepted terms, then
        // call attemptLogin, behind a confirmation dialog for guests.
        btnSignIn?.setOnClickListener {
            closeInput()
            if (!isNetworkConnected()) {
                return@setOnClickListener
            }

            if (privacyTermsLy != null && !privacyTermsLy.isAcceptPrivacyTerms()) {
                return@setOnClickListener
            }

            if (isGuestAccount) {
                showTipDialog {
                    attemptLogin()
                }
            } else {
                attemptLogin()
            }
        }
        // The email area and the remembered-account dropdown are set up only with passport. The
        // hint mentions mobile too when both email and mobile are integrated.
        if (hasPassportIntegrated) {
            llEmailArea?.isVisible = true
            llEmailName?.editText?.hint =
                if (LoginTypeMananger.hasEmailIntegrated() && LoginTypeMananger.hasMobileIntegrated()) {
                    getStringById(R.string.sdk_uc_email_mobile_inputbox)
                } else {
                    getStringById(R.string.sdk_uc_email_inputbox)
                }
            llEmailName?.setEmailSelectedListener(object : EmailInputView.EmailSelectedListener {
                override fun onEmailSelected(emailInfo: UserListInfo) {
                    closeInput()
                    setSelectedUserInfo(emailInfo)
                }
            })
        }
    }

    // Register opens a route, with a start-new-game warning first for guests. Forgot builds a
    // bundle from the typed name: a valid email goes in one entry, and any other text goes in
    // another. If that text equals the selected account's name, its encrypted mobile, or an empty
    // value, is added as well.
    private fun initRegisterAndForgot() {
        tvReg?.setOnClickListener {
            closeInput()
            if (isGuestAccount) {
                showTipDialog(R.string.sdk_start_a_new_game_for_no_data_tooltip) {
                    RouteUtil.open(requireActivity(), StringFog.decrypt(""))
                }
            } else {
                RouteUtil.open(requireActivity(), StringFog.decrypt(""))
            }
        }

        tvForget?.setOnClickListener {
            closeInput()

            val bundle = Bundle()
            llEmailName?.email?.let {
                if (it.isNullOrEmpty())
                    return@let
                if (StringUtil.isEmailValid(it)) {
                    bundle.putString(StringFog.decrypt(""), it)
                } else {
                    bundle.putString(StringFog.decrypt(""), it)
                    if (TextUtils.equals(it, selectedUserInfo?.name)) {
                        bundle.putString(StringFog.decrypt(""), selectedUserInfo?.encryptMobile ?: "")
                    }
                }
            }

            ResetPwdServiceManager.showResetPassword(requireActivity(), bundle)
        }
    }

    // A missing account counts as a guest, the same as a guest account.
    private val isGuestAccount: Boolean
        get() {
            return accountInfo == null || accountInfo?.isGuest == true
        }

    // Loads a remembered account. Picking the name already typed does nothing. Otherwise the
    // stored session is split into key and secret. If the split yields fewer than two parts, index
    // 1 throws and the stored session is removed. Only when both parts are non-empty is the
    // placeholder shown and session login turned on.
    private fun setSelectedUserInfo(userListInfo: UserListInfo?) {
        val email = userListInfo?.name
        if (email != null && userListInfo != null) {
            if (TextUtils.equals(email, llEmailName?.email)) {
                return
            }
            selectedUserInfo = userListInfo
            val autoLoginSession = getAutoLoginSession(userListInfo)
            if (TextUtils.isEmpty(autoLoginSession)) {
                llEmailPwd?.setPassword(null)
                passwordFilled = false
            } else {
                // the stored session holds the session key and the secret
                try {
                    autoLoginKey = if (autoLoginSession == null) null else autoLoginSession.split(StringFog.decrypt(""))
                            .toTypedArray()[0]
                    autoLoginSecret = if (autoLoginSession == null) null else autoLoginSession.split(StringFog.decrypt(""))
                            .toTypedArray()[1]
                } catch (e: Exception) {
                    e.printStackTrace()
                    removeAutoLoginSession(userListInfo)
                }

                if (TextUtils.isEmpty(autoLoginKey) || TextUtils.isEmpty(autoLoginSecret)) {
                    llEmailPwd?.setPassword(null)
                    passwordFilled = false
                } else {
                    savedEmail = email
                    llEmailPwd?.setPassword(defaultPassword)
                    llEmailPwd?.clearFocus()
                    passwordFilled = true
                    autoLoginActive = true
                }
            }
        }
    }

    // Names made of digits or stars, when mobile login is integrated, pass the mobile checks; all
    // other names pass the email checks, and a failed check returns. If the name matches the
    // logged-in account by name, mobile or encrypted mobile, a toast is shown instead of logging
    // in.
    private fun attemptLogin() {
        var userName = llEmailName?.email
        val password = llEmailPwd?.password
        val isEmailLogin: Boolean
        val email = if (LoginTypeMananger.hasMobileIntegrated() && CheckUtil.isNumberOrStar(userName)) {
            userName?.trim().let {
                if (!CheckUtil.checkLoginForMobile(
                        requireActivity(),
                        userName,
                        password,
                        false
                    )
                ) {
                    return
                }
                isEmailLogin = false
                userName
            }
        } else {
            if (!CheckUtil.checkLoginForEmail(requireActivity(), userName, password)) {
                return
            }
            isEmailLogin = true
            userName
        }

        val loginedAccount = AccountManager.getInstance().loginedAccount
        if ((!TextUtils.equals(
                email,
                loginedAccount?.name
            ) && !TextUtils.equals(email, loginedAccount?.mobile)
                    && !TextUtils.equals(encryptMobile(email), loginedAccount?.encryptMobile))
        ) {
            if (passwordFilled && TextUtils.equals(defaultPassword, password)) {
                // For session verification, a valid email is sent as it is; any other name is
                // replaced by the selected account's encrypted mobile.
                userName = if (StringUtil.isEmailValid(email)) {
                    email
                } else {
                    selectedUserInfo?.encryptMobile
                }
                emailViewModel.verifySession(
                    activity,
                    userName,
                    autoLoginKey,
                    autoLoginSecret,
                    true,
                    true,
                    ""
                )
                return
            }
            // A typed-password login turns session mode off.
            autoLoginActive = false
            if (isEmailLogin) {
                emailViewModel.login(requireActivity(), email, password, "")
            } else {
                // When the typed number is the selected account's name, the login uses that
                // account's stored encrypted mobile with false as the second argument; otherwise
                // it sends the typed text with true.
                if (TextUtils.equals(email, selectedUserInfo?.name)) {
                    mobileViewModel.loginWithMobile(
                        requireActivity(),
                        false,
                        "",
                        selectedUserInfo?.encryptMobile,
                        password,
                        ""
                    )
                } else {
                    mobileViewModel.loginWithMobile(requireActivity(), true, "", email, password, "")
                }
            }
        } else {
            if (isEmailLogin) {
                ToastUtil.showToastLong(requireActivity(), R.string.sdk_email_is_logged_in_tooltip)
            } else {
                ToastUtil.showToastLong(requireActivity(), R.string.sdk_mobile_is_logged_in_tooltip)
            }
        }
    }
}
