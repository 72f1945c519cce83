/*
 * Hosts a mobile-number input area and swaps one of three sub-fragments into subContainer, chosen
 * by the page numbers 6, 7 and 8. Page changes arrive from the shared MobileViewModel's page
 * LiveData, and setup also makes one direct initial call. Each change rebuilds an argument bundle
 * from this fragment's own arguments plus the user and check result carried by the options.
 * Opening the country picker records input focus and raises a pending flag. The picker-result
 * observer consumes that flag, applies the chosen country and may refocus the empty mobile field.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.text.TextUtils
import android.view.animation.Animation
import android.view.inputmethod.EditorInfo
import androidx.fragment.app.Fragment
import androidx.fragment.app.createViewModelLazy
import androidx.lifecycle.Observer
import com.ixriza.sdk.user.base.LoginTypeMananger
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.country.CountryManager
import com.ixriza.sdk.user.base.model.CountryMobileAreaCodeInfo
import com.ixriza.sdk.user.base.model.LoginSwitchPageChangeOptions
import com.ixriza.sdk.user.base.model.PassportAccountCheckResult
import com.ixriza.sdk.user.base.model.SaveAutofillDialogToggle
import com.ixriza.sdk.user.base.model.UserListInfo
import com.ixriza.sdk.user.base.util.cancelSaveAutofillDialog
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.hide
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.openInput
import com.ixriza.sdk.user.base.util.postDelayed
import com.ixriza.sdk.user.base.util.showSaveAutofillDialog
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.widget.AreaMobileInputView
import com.ixriza.sdk.user.viewmodels.MobileViewModel
import kotlinx.android.synthetic.main.uc_login_switch_mobile.*

open class LoginSwitchMobileFragment : BaseFragment() {

	// Scoped to the activity's ViewModelStore, so page changes, picker results and autofill
	// toggles posted by other fragments of the same activity reach this one.
	private val mobileViewModelLazy = createViewModelLazy(MobileViewModel::class, {requireActivity().viewModelStore })

	private val mobileViewModel: MobileViewModel
		get() = mobileViewModelLazy.value

	private val canChangeLazy = lazy {
		arguments?.getBoolean(StringFog.decrypt(""), false) ?: false
	}

	private val canChange: Boolean
		get() = canChangeLazy.value

	private val firstPageLazy = lazy {
		// A missing argument or missing arguments bundle both give page 6, the page that also owns
		// the country fallback in showPage.
		arguments?.getInt(StringFog.decrypt(""), 6) ?: 6
	}

	private val firstPage: Int
		get() = firstPageLazy.value

	private val inputMobileLazy = lazy {
		arguments?.getString(StringFog.decrypt("")) ?: ""
	}

	private val inputMobile: String
		get() = inputMobileLazy.value

	private val regionCodeLazy = lazy {
		arguments?.getString(StringFog.decrypt("")) ?: ""
	}

	private val regionCode: String
		get() = regionCodeLazy.value

	private val selectedUserIdLazy = lazy {
		arguments?.getString(StringFog.decrypt("")) ?: ""
	}

	private val selectedUserId: String
		get() = selectedUserIdLazy.value

	private val needVerifyLazy = lazy {
		arguments?.getBoolean(StringFog.decrypt("")) ?: false
	}

	private val needVerify: Boolean
		get() = needVerifyLazy.value

	private val launchLoginLazy = lazy {
		arguments?.getBoolean(StringFog.decrypt(""), false) ?: false
	}

	val isLaunchLogin: Boolean
		get() = launchLoginLazy.value

	// Holds the fragment last returned by replaceSubFragment in showPage; delayComputeScrollY
	// forwards only when it is a BaseLoginSwitchFragment.
	private var currentSubFragment: Fragment? = null

	// Set when the country picker is opened, consumed by the picker result observer
	private var countryClickPending = false
	private var country: CountryMobileAreaCodeInfo? = null
	val hasPassportIntegrated = LoginTypeMananger.hasPassportIntegrated()

	// Captured when the country picker opens, before the picker can take focus; it decides whether
	// focus is restored afterwards.
	private var mobileFocused = false

	val areaInputView: AreaMobileInputView?
		get() = llArea

	override fun layoutId(): Int = R.layout.uc_login_switch_mobile

	override fun setup() {
		mobileViewModel.loginSwitchMobilePageChangeLiveData.observe(this, Observer {options ->
			showPage(options)
		})
		mobileViewModel.pickerCountryLiveData.observe(this, Observer {
			// LiveData redelivers its latest value to an observer that becomes active again, so a
			// result is applied only when this fragment opened the picker itself.
			if (countryClickPending) {
				countryClickPending = false
				if (null != it) {
					// For example, if the country is null, or a pick changes the region code, the
					// page resets to 6. Picking the same region keeps the current page.
					if (it.regionCode != country?.regionCode) {
						mobileViewModel.loginSwitchMobilePageChangeLiveData.value = LoginSwitchPageChangeOptions(6)
					}
					country = it
					areaInputView?.country = country
				}
				if(mobileFocused) {
					// Waits for the transit animation time so the focus and keyboard request run
					// after the page transition.
					postDelayed(resources.getInteger(R.integer.uc_transitAnimTime).toLong(), {
						focusEmptyMobileInput()
					})
				}
			}
		})
		mobileViewModel.saveAutofillDialogToggleLiveData.observe(this, saveAutofillObserver)

		llArea?.editText?.hint = getStringById(R.string.sdk_uc_mobile_next_inputbox)
		llArea?.toggleExpand(true)
		llArea?.setCountryClickListener {
			mobileFocused = llArea?.editText?.isFocused == true

			if (isLandscape()) {
				parentFragment?.hide()
			}
			RouteUtil.open(requireActivity(), StringFog.decrypt(""))
			countryClickPending = true
		}

		var userInfo: UserListInfo? = null
		// There are three starting states: no user and no number gives the default country, a
		// passed number uses its region code, and a selected user shows that user's mobile with
		// area code and icon cleared.
		if (selectedUserId.isNullOrEmpty()) {
			if(inputMobile.isNullOrEmpty()) {
				country = CountryManager.getInstance().getDefaultCountry()
				llArea?.country = country
			} else {
				country = CountryManager.getInstance().getCountryByRegionCode(regionCode)
				llArea?.country = country
				llArea?.setMobile(inputMobile)
			}
		} else {
			// Here country stays null, so the page-6 branch of showPage substitutes the default
			// country.
			userInfo = llArea?.findUserInfoById(selectedUserId)
			llArea?.setAreaCode("")
			llArea?.setAreaIcon(null)
			llArea?.setMobile(userInfo?.mobile)
		}

		val result = PassportAccountCheckResult()
		// Carries needVerify into the first page's bundle through the check result.
		result.isValidFlag = needVerify
		showPage(LoginSwitchPageChangeOptions(firstPage, result, userInfo))
	}

	internal fun delayComputeScrollY() {
		val fragment = currentSubFragment
		if(fragment is BaseLoginSwitchFragment){
			fragment.delayComputeScrollY()
		}
	}

	override fun onAnimationEnd(animation: Animation?) {
	}

	// The input area is reset on every call, even for a page number outside 6, 7 and 8. In that
	// case the current sub-fragment stays in place.
	private fun showPage(options: LoginSwitchPageChangeOptions) {
		val page = options.page
		val result = options.checkResult
		val userInfo = options.selectedUser
		val args = Bundle().apply {
			putBoolean(StringFog.decrypt(""), canChange)
            putBoolean(StringFog.decrypt("") , isLaunchLogin)
			if (null != userInfo) {
				putString(StringFog.decrypt(""), userInfo.userid)
			}
			if (null != result) {
				putBoolean(StringFog.decrypt(""), result.isValidFlag)
			}
		}
		llArea?.reSet()
		// Keeps the IME from switching to its full-screen extract editor, which matters in
		// landscape.
		llArea?.editText?.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI
		when (page) {
			7 -> {
				currentSubFragment = RouteUtil.replaceSubFragment(this, StringFog.decrypt(""), R.id.subContainer, args)
			}
			8 -> {
				currentSubFragment = RouteUtil.replaceSubFragment(this, StringFog.decrypt(""), R.id.subContainer, args)
			}
			6 -> {
				currentSubFragment = RouteUtil.replaceSubFragment(this, StringFog.decrypt(""), R.id.subContainer, args)
				// Guarantees the area view gets a non-null country whenever page 6 is shown.
				if (null == country){
					country = CountryManager.getInstance().getDefaultCountry()
				}
				llArea?.country = country
			}
		}
	}

	private val saveAutofillObserver = Observer<SaveAutofillDialogToggle> {
		if (it.isCommit){
			showSaveAutofillDialog()
		}else{
			cancelSaveAutofillDialog()
		}
	}

    // Focuses the field and opens the keyboard only when no number is entered, leaving an
    // already-filled field alone.
    private fun focusEmptyMobileInput(){
        if(TextUtils.isEmpty(llArea?.mobile)){
            llArea?.editText?.requestFocus()
            openInput(llArea?.editText)
        }
    }

	override fun onDestroyView() {
		super.onDestroyView()
	}
}
