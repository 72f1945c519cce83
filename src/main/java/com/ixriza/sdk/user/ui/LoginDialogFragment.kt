/*
 * Builds and drives a login dialog that shows either a single third-party sign-in button or an
 * account and password input area, picked from a launch argument or the last login type, plus a
 * horizontal list of the other integrated login types. setup prefills the account field from the
 * arguments, the stored account or the field's last-login entry, then setupInputViews attaches the
 * field listeners and the sign-in handler. Choosing a cached account with a stored session fills
 * the password with a placeholder and sets the auto-login flags, so sign-in verifies that session
 * instead of sending a password. Editing the name or pressing delete clears those flags. Login
 * result codes start or stop the button, and any account change closes the dialog.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixriza.sdk.component.util.LogUtil
import com.ixriza.sdk.component.util.StringUtil
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.LoginTypeMananger
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.ResetPwdServiceManager
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.UserLoginCacheManager
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.model.LoginTypeInfo
import com.ixriza.sdk.user.base.model.UserListInfo
import com.ixriza.sdk.user.base.util.AnalyticsPVName
import com.ixriza.sdk.user.base.util.CheckUtil
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getDefaultImportantForAutofill
import com.ixriza.sdk.user.base.util.getScreenWidth
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.hide
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.setImportantForAutofillNo
import com.ixriza.sdk.user.base.widget.BaseInputView
import com.ixriza.sdk.user.base.widget.EmailInputEnableAutofillView
import com.ixriza.sdk.user.base.widget.EmailInputView
import com.ixriza.sdk.user.base.widget.EmailPasswordEnableAutofillView
import com.ixriza.sdk.user.base.widget.SendButton
import com.ixriza.sdk.user.base.widget.ThirdPartyRecyclerView
import com.ixriza.sdk.user.ui.adapter.ThirdPartyAdapter

@AnalyticsPVName(pvName = "launchloginview")
class LoginDialogFragment : BaseLoginFragment() {

    /**
     * Name of the cached account whose session filled the password; set only after
     * setSelectedUserInfo finds a usable session and reset to null when delete cancels auto-login.
     * The text watcher compares the typed name against it.
     */
    private var selectedUserName: String? = null
    /**
     * Account chosen for this dialog; its encrypted mobile replaces the typed name for mobile
     * logins and password resets, and it keys the stored auto-login session.
     */
    private var selectedUserInfo: UserListInfo? = null
    /**
     * True while the password field holds the placeholder from a stored session; with the password
     * still equal to defaultPassword it routes sign-in to session verification.
     */
    private var autoLoginFilled = false
    /**
     * Decides whether a delete press wipes the placeholder and drops the stored session; cleared
     * by a typed-password login or a name edit.
     */
    private var autoLoginActive = false
    /**
     * The account id and session id below are split from the stored auto-login string and passed
     * to verifySession.
     */
    private var autoLoginAccountId: String? = null
    private var autoLoginSessionId: String? = null
    /**
     * Placeholder password text; a submitted password equal to it, while autoLoginFilled is set,
     * is treated as a session login.
     */
    private var defaultPassword: String? = null

    /**
     * Integrated login types; the first entry is the fallback when the requested name matches
     * none.
     */
    private var loginTypeInfoList: List<LoginTypeInfo> = LoginTypeMananger.integratedLoginTypeInfoList

    override fun setup() {
        super.setup()
        reportViewModel.generateFlowId()

        hideHeader()

        // Read once here so the click handler and the text watcher compare against the same
        // string.
        defaultPassword = getString(R.string.uc_default_password)

        // The login type name comes from the fragment arguments; when it is missing or empty,
        // AccountManager's last login type is used instead.
        var name = arguments?.getString(StringFog.decrypt(""))
        if (name.isNullOrEmpty()) {
            name = AccountManager.getInstance().getLastLoginType()
        }
        // The non-null assertion throws if both the argument and getLastLoginType give null; a
        // name that matches no integrated type falls back to the first entry.
        val loginTypeInfo = LoginTypeMananger.getIntegratedLoginTypeByName(name!!) ?: loginTypeInfoList[0]

        // Third-party types get one button styled from the type's launch resources, and tapping it
        // starts that platform's login directly.
        if (loginTypeInfo.isThirdParty) {
            view?.findViewById<LinearLayout>(R.id.llThirdLogin)?.visibility = View.VISIBLE
            view?.findViewById<LinearLayout>(R.id.llThirdLogin)
                ?.setBackgroundResource(loginTypeInfo.launchNormalBackground)
            view?.findViewById<ImageView>(R.id.ivIcon)?.setImageResource(loginTypeInfo.launchUnBindIconRes)
            view?.findViewById<TextView>(R.id.tvThirdLogin)
                ?.setTextColor(resources.getColorStateList(loginTypeInfo.launchNormalTextColor))
            view?.findViewById<TextView>(R.id.tvThirdLogin)?.setText(loginTypeInfo.loginTextRes)
            view?.findViewById<LinearLayout>(R.id.llThirdLogin)?.setOnClickListener {
                loginWithThird(loginTypeInfo.platform)
            }
        }
        else {
            // Input types show the input area: landscape shows the inline email fields, while
            // portrait hides them and loads a sub fragment into subContainer, chosen by the type's
            // platform.
            view?.findViewById<LinearLayout>(R.id.llInputArea)?.visibility = View.VISIBLE
            if (isLandscape()) {
                view?.findViewById<LinearLayout>(R.id.llEmailArea)?.visibility = View.VISIBLE
                view?.findViewById<FrameLayout>(R.id.subContainer)?.visibility = View.GONE
            } else {
                view?.findViewById<LinearLayout>(R.id.llEmailArea)?.visibility = View.GONE
                view?.findViewById<FrameLayout>(R.id.subContainer)?.visibility = View.VISIBLE
                if (loginTypeInfo.platform == StringFog.decrypt("")) {
                    RouteUtil.openSubFragment(this, StringFog.decrypt(""), R.id.subContainer)
                }
                else {
                    RouteUtil.openSubFragment(this, StringFog.decrypt(""), R.id.subContainer)
                }
            }
        }
        // In landscape the logo's top margin depends on which layout is shown, so the third-party
        // button and the input area each use their own dimension.
        if (isLandscape()) {
            if (loginTypeInfo.isThirdParty) {
                val params = view?.findViewById<ImageView>(R.id.ivLogo)?.layoutParams as ViewGroup.MarginLayoutParams?
                params?.topMargin = resources.getDimension(R.dimen.uc_login_dialog_logo_top_margin_third).toInt()
            } else {
                val params = view?.findViewById<ImageView>(R.id.ivLogo)?.layoutParams as ViewGroup.MarginLayoutParams?
                params?.topMargin = resources.getDimension(R.dimen.uc_login_dialog_logo_top_margin_email).toInt()
            }
        }
        // getChinaVersion swaps in an alternate logo drawable.
        if (IxriZaCore.getChinaVersion()) {
            view?.findViewById<ImageView>(R.id.ivLogo)?.setImageResource(R.drawable.uc_login_dialog_logo_cn)
        }
        // The selected type is excluded by comparing order, so orders act as identifiers here;
        // e.g. with orders 0, 1 and 2 and the selected type at 1, the list gets 0 and 2.
        var list = mutableListOf<LoginTypeInfo>()
        for (info in loginTypeInfoList) {
            if (info.order != loginTypeInfo.order) {
                list.add(info)
            }
        }
        setupThirdPartyList(list)

        // Prefill comes from the arguments: mail wins over mobile, and with neither the stored
        // account or the field's last-login entry is used.
        val mail = arguments?.getString(StringFog.decrypt(""))
        val mobile = arguments?.getString(StringFog.decrypt(""))
        val encryptMobile = arguments?.getString(StringFog.decrypt(""))

        if (!mail.isNullOrEmpty()) {
            view?.findViewById<EmailInputEnableAutofillView>(R.id.llEmailName)?.setEmail(mail)
        }
        else if (!mobile.isNullOrEmpty()) {
            view?.findViewById<EmailInputEnableAutofillView>(R.id.llEmailName)?.setEmail(mobile)
            // For a mobile, the matching cached entry is looked up by plain and encrypted number;
            // if none matches, the stored account is used only when both of its numbers equal the
            // arguments.
            selectedUserInfo = view?.findViewById<EmailInputEnableAutofillView>(R.id.llEmailName)?.findUserInfo(mobile, encryptMobile)
            if (selectedUserInfo == null) {
                val accountInfo = AccountManager.getInstance().getAccountFromSp()
                if (accountInfo != null && accountInfo.getMobile() == mobile && accountInfo.getEncryptMobile() == encryptMobile) {
                    selectedUserInfo = UserLoginCacheManager.parseUserInfo(accountInfo)
                }
            }
        } else {
            // Without prefill arguments the stored account takes priority; otherwise the field's
            // own last-login entry becomes the selection.
            val accountInfo = AccountManager.getInstance().getAccountFromSp()
            if (accountInfo != null) {
                selectedUserInfo = UserLoginCacheManager.parseUserInfo(accountInfo)
                view?.findViewById<EmailInputEnableAutofillView>(R.id.llEmailName)?.setEmail(selectedUserInfo?.getName())
            } else {
                selectedUserInfo = view?.findViewById<EmailInputEnableAutofillView>(R.id.llEmailName)?.selectedLastLoginUserInfo()
            }
        }
        // Listeners are attached after the prefill, so the setEmail calls above run before the
        // text watcher exists.
        setupInputViews()
    }

    private fun setupInputViews() {
        view?.findViewById<EmailInputEnableAutofillView>(R.id.llEmailName)?.editText?.apply {
            // The hint mentions mobile only when both email and mobile login are integrated.
            hint = if (LoginTypeMananger.hasEmailIntegrated() && LoginTypeMananger.hasMobileIntegrated()) {
                getStringById(R.string.sdk_uc_email_mobile_inputbox)
            } else {
                getStringById(R.string.sdk_uc_email_inputbox)
            }
        }
        // Picking an entry from the account list closes the keyboard and may load that account's
        // stored session.
        view?.findViewById<EmailInputEnableAutofillView>(R.id.llEmailName)?.setEmailSelectedListener(object: EmailInputView.EmailSelectedListener {
            override fun onEmailSelected(info: UserListInfo) {
                closeInput()
                setSelectedUserInfo(info)
            }
        })
        // The watcher acts only after a session was loaded: a name that differs clears the
        // placeholder and both flags, while typing the session's name back restores the
        // placeholder and turns auto-login on again.
        view?.findViewById<EmailInputEnableAutofillView>(R.id.llEmailName)?.setEditTextAfterTextChanged(object: BaseInputView.EditTextAfterTextChanged {
            override fun onAfterTextChanged(s: String?) {
                if (selectedUserName != null) {
                    if (!TextUtils.equals(selectedUserName, view?.findViewById<EmailInputEnableAutofillView>(R.id.llEmailName)?.email)) {
                        if (autoLoginFilled) {
                            view?.findViewById<EmailPasswordEnableAutofillView>(R.id.llEmailPwd)?.setPassword(null)
                            autoLoginActive = false
                            autoLoginFilled = false
                        }
                    } else {
                        view?.findViewById<EmailPasswordEnableAutofillView>(R.id.llEmailPwd)?.setPassword(defaultPassword)
                        view?.findViewById<EmailPasswordEnableAutofillView>(R.id.llEmailPwd)?.clearFocus()
                        autoLoginFilled = true
                        autoLoginActive = true
                    }
                }
            }
        })

        // Pressing next on the name field moves focus to the password field.
        view?.findViewById<EmailInputEnableAutofillView>(R.id.llEmailName)?.setEditTextFocusChangeListener(commonEditTextFocusChangeListener)
        view?.findViewById<EmailInputEnableAutofillView>(R.id.llEmailName)?.setImeActionNext()
        view?.findViewById<EmailInputEnableAutofillView>(R.id.llEmailName)?.setNextFocusEditText(
            view?.findViewById<EmailPasswordEnableAutofillView>(R.id.llEmailPwd)?.editText)

        view?.findViewById<EmailPasswordEnableAutofillView>(R.id.llEmailPwd)?.setToggleVisible(false)
        view?.findViewById<EmailPasswordEnableAutofillView>(R.id.llEmailPwd)?.setDefaultVisible(false)

        // A delete press during auto-login wipes the whole placeholder at once, removes the
        // selected account's stored session and forgets selectedUserName so the watcher stops
        // restoring it; returning false lets the key event still reach the field.
        view?.findViewById<EmailPasswordEnableAutofillView>(R.id.llEmailPwd)?.setEditTextKeyListener(object : View.OnKeyListener {
            override fun onKey(v: View?, keyCode: Int, event: KeyEvent?): Boolean {
                //delete key
                if (keyCode == KeyEvent.KEYCODE_DEL) {
                    if (autoLoginActive) {
                        requireView().findViewById<EmailPasswordEnableAutofillView>(R.id.llEmailPwd).setPassword("")
                        autoLoginActive = false
                        autoLoginFilled = false
                        removeAutoLoginSession(selectedUserInfo)
                        selectedUserName = null
                    }
                    view?.findViewById<EmailPasswordEnableAutofillView>(R.id.llEmailPwd)?.setEditTextRequestFocus()
                }
                return false
            }
        })
        view?.findViewById<EmailPasswordEnableAutofillView>(R.id.llEmailPwd)?.setEditTextFocusChangeListener(commonEditTextFocusChangeListener)
        // The keyboard's done action is tied to the sign-in button.
        view?.findViewById<EmailPasswordEnableAutofillView>(R.id.llEmailPwd)?.setImeActionDoneAndRelatedButton(requireView().findViewById(R.id.btnSignIn))
        view?.findViewById<SendButton>(R.id.btnSignIn)?.setEnabled(false)
        view?.findViewById<SendButton>(R.id.btnSignIn)?.addRelatedEditText(view?.findViewById<EmailInputEnableAutofillView>(R.id.llEmailName)?.editText)
        view?.findViewById<SendButton>(R.id.btnSignIn)?.addRelatedEditText(view?.findViewById<EmailPasswordEnableAutofillView>(R.id.llEmailPwd)?.editText)
        view?.findViewById<SendButton>(R.id.btnSignIn)?.setOnClickListener {
            closeInput()

            // name is a var because a session login may replace it with the encrypted mobile.
            var name = view?.findViewById<EmailInputEnableAutofillView>(R.id.llEmailName)?.email
            val password = view?.findViewById<EmailPasswordEnableAutofillView>(R.id.llEmailPwd)?.password

            var isEmailValid = false
            // Mobile rules apply only when mobile login is integrated and CheckUtil.isNumberOrStar
            // accepts the name; any other name is checked as an email. A failed check returns
            // without sending anything.
            if (LoginTypeMananger.hasMobileIntegrated() && CheckUtil.isNumberOrStar(name)) {
                name?.trim()
                if (!CheckUtil.checkLoginForMobile(requireActivity(), name, password, false)) {
                    return@setOnClickListener
                } else {
                    isEmailValid = false
                }
            } else {
                if (!CheckUtil.checkLoginForEmail(requireActivity(), name, password)) {
                    return@setOnClickListener
                }
                isEmailValid = true
            }
            // A session login needs both the auto-login flag and the password still equal to the
            // placeholder; a name that is not a valid email is swapped for the selected account's
            // encrypted mobile before verifySession.
            if (autoLoginFilled && TextUtils.equals(defaultPassword, password)) {
                if (!StringUtil.isEmailValid(name)) {
                    name = selectedUserInfo?.getEncryptMobile()
                }
                emailViewModel.verifySession(activity, name,
                    autoLoginAccountId, autoLoginSessionId,
                    true,
                    true,
                    pageNameForPV)
            } else {
                // Every other path is a typed-password login, so auto-login is switched off.
                autoLoginActive = false
                if (isEmailValid) {
                    emailViewModel.login(requireActivity(), name, password,
                        pageNameForPV
                    )
                } else {
                    // When the typed number equals the selected account's name, its encrypted
                    // mobile is sent with false; otherwise the typed number is sent with true.
                    if (TextUtils.equals(name, selectedUserInfo?.getName())) {
                        mobileViewModel.loginWithMobile(requireActivity(), false, "", selectedUserInfo?.getEncryptMobile()
                            , password, pageNameForPV)
                    } else {
                        mobileViewModel.loginWithMobile(requireActivity(), true, "", name
                            , password, pageNameForPV)
                    }
                }
            }
        }

        // In landscape the dialog is hidden before the route opens.
        view?.findViewById<TextView>(R.id.tvReg)?.setOnClickListener {
            if (isLandscape()) {
                hide()
            }
            RouteUtil.open(requireActivity(), StringFog.decrypt(""))
        }

        // The reset screen gets the typed name: an email under one key, anything else under
        // another plus the encrypted mobile when it matches the selected account. An empty name
        // adds only the fixed entry.
        view?.findViewById<TextView>(R.id.tvForget)?.setOnClickListener {
            val bundle = Bundle()
            val name = view?.findViewById<EmailInputEnableAutofillView>(R.id.llEmailName)?.email
            if (!name.isNullOrEmpty()) {
                if (StringUtil.isEmailValid(name)) {
                    bundle.putString(StringFog.decrypt(""), name)
                } else {
                    bundle.putString(StringFog.decrypt(""), name)
                    if (TextUtils.equals(name, selectedUserInfo?.getName())) {
                        bundle.putString(StringFog.decrypt(""), selectedUserInfo?.getEncryptMobile()?:"")
                    }
                }
            }
            bundle.putString(StringFog.decrypt(""), StringFog.decrypt(""))
            if (isLandscape()) {
                hide()
            }
            ResetPwdServiceManager.showResetPassword(requireActivity(), bundle)
        }
    }

    /**
     * Any account change, including null, closes the dialog.
     */
    override fun onAccountInfoChanged(accountInfo: AccountInfo?) {
        finish()
    }

    /**
     * Back presses only write a debug log here.
     */
    override fun handleBackPressed() {
        LogUtil.d(StringFog.decrypt(""))
    }

    /**
     * Code 1 shows the button's progress state, code 4 clears the password and leaves the button
     * alone, and every other code stops the button.
     */
    override fun loginOperationResult(resultCode: Int) {
        when(resultCode) {
            1 -> {
                view?.findViewById<SendButton>(R.id.btnSignIn)?.start()
            }
            4 -> {
                view?.findViewById<EmailPasswordEnableAutofillView>(R.id.llEmailPwd)?.setPassword(null)
            }
            else -> {
                view?.findViewById<SendButton>(R.id.btnSignIn)?.stop()
            }
        }
    }

    override fun layoutId(): Int {
        return R.layout.uc_login_dialog_fragment
    }

    //save or get current username/password
    private fun setSelectedUserInfo(userListInfo: UserListInfo?) {
        // Returns early for a null name or one already in the field, so picking the account
        // already shown keeps the current password state.
        val userName = userListInfo?.getName()
        if (userName == null
            || TextUtils.equals(
                userName,
                view?.findViewById<EmailInputEnableAutofillView>(R.id.llEmailName)?.email
            )
        ) {
            return
        }
        selectedUserInfo = userListInfo
        // With no stored session the password is cleared and auto-login stays off.
        val dataString = getAutoLoginSession(selectedUserInfo)
        if (TextUtils.isEmpty(dataString)) {
            view?.findViewById<EmailPasswordEnableAutofillView>(R.id.llEmailPwd)?.setPassword(null)
            autoLoginFilled = false
        } else {
            try {
                // the session holds the account id and the session id joined by a separator
                autoLoginAccountId = dataString?.split(StringFog.decrypt(""))?.toTypedArray()?.get(0)
                autoLoginSessionId = dataString?.split(StringFog.decrypt(""))?.toTypedArray()?.get(1)
            } catch (e: Exception) {
                e.printStackTrace()
                removeAutoLoginSession(selectedUserInfo)
            }
            // An empty account id or session id cancels auto-login for this account.
            if (TextUtils.isEmpty(autoLoginAccountId) || TextUtils.isEmpty(autoLoginSessionId)) {
                view?.findViewById<EmailPasswordEnableAutofillView>(R.id.llEmailPwd)?.setPassword(null)
                autoLoginFilled = false
                return
            }
            // Recording the name lets the text watcher restore the placeholder when the user types
            // this name again.
            selectedUserName = userName
            view?.findViewById<EmailPasswordEnableAutofillView>(R.id.llEmailPwd)?.setPassword(defaultPassword)
            view?.findViewById<EmailPasswordEnableAutofillView>(R.id.llEmailPwd)?.clearFocus()
            autoLoginFilled = true
            autoLoginActive = true
        }
    }

    private fun setupThirdPartyList(list: MutableList<LoginTypeInfo>) {
        // The label and list are only made visible here, so an empty list keeps whatever
        // visibility they had.
        if (!list.isEmpty()) {
            view?.findViewById<TextView>(R.id.tvThirdLabel)?.visibility = View.VISIBLE
            view?.findViewById<ThirdPartyRecyclerView>(R.id.rvThird)?.visibility = View.VISIBLE
        }
        view?.findViewById<ThirdPartyRecyclerView>(R.id.rvThird)?.let { recyclerView ->
            recyclerView.layoutManager = LinearLayoutManager(context,
                LinearLayoutManager.HORIZONTAL, isRtl)
            recyclerView.adapter = ThirdPartyAdapter(
                requireContext(), accountInfo, list, true, 1, true, object : ItemClickListener<LoginTypeInfo> {
                    override fun onItemClicked(position: Int, data: LoginTypeInfo) {
                        // A passport entry switches from the third-party button to the input area
                        // and rebuilds this list without the types now shown; any other entry
                        // starts that platform's login.
                        if (data.isPassport) {
                            view?.findViewById<LinearLayout>(R.id.llThirdLogin)?.visibility = View.GONE
                            view?.findViewById<LinearLayout>(R.id.llInputArea)?.visibility = View.VISIBLE
                            if (isLandscape()) {
                                val params = view?.findViewById<ImageView>(R.id.ivLogo)?.layoutParams as ViewGroup.MarginLayoutParams?
                                params?.topMargin = resources.getDimension(R.dimen.uc_login_dialog_logo_top_margin_email).toInt()
                            }
                            if (isLandscape()) {
                                view?.findViewById<LinearLayout>(R.id.llEmailArea)?.visibility = View.VISIBLE
                                view?.findViewById<FrameLayout>(R.id.subContainer)?.visibility = View.GONE
                                // Landscape shows the inline fields, so the list drops the types
                                // found for both names.
                                setupThirdPartyList(loginTypeInfoList.filter { it.order != LoginTypeMananger.getIntegratedLoginTypeByName(StringFog.decrypt(""))?.order && it.order != LoginTypeMananger.getIntegratedLoginTypeByName(StringFog.decrypt(""))?.order }.toMutableList())
                            } else {
                                view?.findViewById<LinearLayout>(R.id.llEmailArea)?.visibility = View.GONE
                                view?.findViewById<FrameLayout>(R.id.subContainer)?.visibility = View.VISIBLE
                                // In portrait the sub fragment is chosen by the entry's platform,
                                // and the list drops the matching type.
                                if (data.platform == StringFog.decrypt("")) {
                                    setupThirdPartyList(loginTypeInfoList.filter { it.order != LoginTypeMananger.getIntegratedLoginTypeByName(StringFog.decrypt(""))?.order }.toMutableList())
                                    RouteUtil.openSubFragment(
                                            this@LoginDialogFragment,
                                            StringFog.decrypt(""),
                                            R.id.subContainer
                                    )
                                } else if (data.platform == StringFog.decrypt("")) {
                                    setupThirdPartyList(loginTypeInfoList.filter { it.order != LoginTypeMananger.getIntegratedLoginTypeByName(StringFog.decrypt(""))?.order }.toMutableList())
                                    RouteUtil.openSubFragment(
                                            this@LoginDialogFragment,
                                            StringFog.decrypt(""),
                                            R.id.subContainer
                                    )
                                }
                            }
                        } else {
                            loginWithThird(data.platform)
                        }
                    }
                }
            )
        }
    }

    override fun disableActivityImportantForAutofill() {
        // The activity's current autofill setting is saved before autofill is turned off for it
        // and its descendants, so resetActivityImportantForAutofill can put it back.
        activityImportantForAutofill = activity?.getDefaultImportantForAutofill()
        activity?.setImportantForAutofillNo(View.IMPORTANT_FOR_AUTOFILL_NO_EXCLUDE_DESCENDANTS)
    }
    override fun resetActivityImportantForAutofill() {
        activity?.let {
            it.setImportantForAutofillNo(activityImportantForAutofill)
        }
    }

    /**
     * Landscape sizes llContent to 51% of the screen width with its own background; portrait sizes
     * llRoot to 91% and sets a mask color behind it. E.g. a 1080 px screen gives 1080 × 0.91 =
     * 982.8, truncated to 982 px. Heights wrap their content in both cases.
     */
    override fun resetDimension() {
        if (isLandscape()) {
            view?.findViewById<LinearLayout>(R.id.llContent)?.let {
                it.layoutParams?.let { params ->
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }
            view?.findViewById<LinearLayout>(R.id.llContent)?.let {
                it.layoutParams?.let { params ->
                    params.width = (requireActivity().getScreenWidth() * if (isLandscape()) 0.51 else 0.91).toInt()
                }
            }
            setContentBackground(R.drawable.uc_login_dialog_bg)
        } else {
            view?.findViewById<LinearLayout>(R.id.llRoot)?.let {
                it.layoutParams?.let { params ->
                    params.height = ViewGroup.LayoutParams.WRAP_CONTENT
                }
            }
            view?.findViewById<LinearLayout>(R.id.llRoot)?.let {
                it.layoutParams?.let { params ->
                    params.width = (requireActivity().getScreenWidth() * if (isLandscape()) 0.51 else 0.91).toInt()
                }
            }
            view?.findViewById<LinearLayout>(R.id.llRoot)
                ?.background = resources.getDrawable(R.drawable.uc_login_dialog_bg)
            setRootBackgroundColor(R.color.uc_dialog_mask)
        }
    }
}
