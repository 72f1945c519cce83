/*
 * Runs the first step of binding a mobile number: the user picks a country and types a number,
 * which is checked locally by MobileViewModel.isMobileValid and then sent to checkIdentifyId. The
 * server's answer comes back through mobileCheckLiveData, and handleIdentifyResult either shows a
 * toast or routes onward with the same area code, number and country fields. The route's last flag
 * is false for the register path and true for the bind path. Both view models are scoped to the
 * activity, so state such as the picked country, page switches and scroll offsets is shared with
 * the host and sibling screens. setup registers the observers before applying the default country.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.ScrollerViewHelper
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.country.CountryManager
import com.ixriza.sdk.user.base.model.CountryMobileAreaCodeInfo
import com.ixriza.sdk.user.base.model.IdentifyIdBindCheckResult
import com.ixriza.sdk.user.base.model.ScrollerViewByOffset
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.hide
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.openInput
import com.ixriza.sdk.user.base.util.postDelayed
import com.ixriza.sdk.user.base.util.showPreviousFromBackStack
import com.ixriza.sdk.user.base.util.RouteUtil
import com.ixriza.sdk.user.base.widget.AreaMobileInputView
import com.ixriza.sdk.user.base.widget.SendButton
import com.ixriza.sdk.user.viewmodels.EmailViewModel
import com.ixriza.sdk.user.viewmodels.MobileViewModel

class BindMobileStepOneFragment : BaseFragment()  {
    /**
     * Starts null, is set to the default country at the end of setup and is replaced on each
     * non-null picker result; a null regionCode or regex reaches validation as null but is stored
     * in route arguments as "".
     */
    private var selectedCountry: CountryMobileAreaCodeInfo? = null

    private val emailViewModel: EmailViewModel by viewModels(ownerProducer = { requireActivity() })
    private val mobileViewModel: MobileViewModel by viewModels(ownerProducer = { requireActivity() })

    /**
     * Held in a field so one observer instance maps every operation-state change onto the send and
     * email buttons.
     */
    private val pageStateObserver = Observer<Int> { updateSendState(it) }

    // 是否允许切换为邮箱绑定
    private val canChange: Boolean by lazy {
        // Missing arguments or a missing key both yield false, which hides btnEmail.
        arguments?.getBoolean(StringFog.decrypt(""), false) ?: false
    }

    /**
     * Main-thread handler for scrollRunnable; the runnable is removed on back and in onDestroyView
     * so it cannot run against a dismissed page.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val scrollRunnable: Runnable = Runnable {
        toggleInputFocus()
        // 计算键盘打开状态下ScrollView需要向下平移的高度
        delayComputeScrollY()
    }

    override fun layoutId(): Int = R.layout.uc_bind_mobile_step_one_view

    /**
     * Once the enter animation finishes, focuses the empty number field or closes the keyboard.
     */
    override fun onAnimationEnd(animation: Animation?) {
        toggleInputFocus()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Repeats the focus and scroll work each time the page is shown again, for example after a
        // landscape route hid the parent.
        if (!hidden) {
            toggleInputFocus()
            // 计算键盘打开状态下ScrollView需要向下平移的高度
            delayComputeScrollY()
        }
    }

    override fun setup() {
        view?.findViewById<AreaMobileInputView?>(R.id.llArea)?.apply {
            toggleExpand(false)
            editText?.hint =
                getStringById(this@BindMobileStepOneFragment, R.string.sdk_uc_mobile_inputbox)
            setCountryClickListener {
                // In landscape the parent is hidden before the country picker opens, and
                // onHiddenChanged restores focus when it is shown again.
                if (isLandscape(this@BindMobileStepOneFragment)) {
                    parentFragment?.hide()
                }
                RouteUtil.open(requireActivity(), StringFog.decrypt(""))
            }
            val btnNext = this@BindMobileStepOneFragment.view?.findViewById<SendButton?>(R.id.btnNext)
            setImeActionDoneAndRelatedButton(btnNext)
        }
        view?.findViewById<SendButton?>(R.id.btnNext)?.apply {
            // Starts disabled until the related edit text is registered.
            isEnabled = false
            addRelatedEditText(
                this@BindMobileStepOneFragment.view?.findViewById<AreaMobileInputView?>(R.id.llArea)?.editText
            )
            setOnClickListener {
                closeInput()
                submitMobile()
            }
        }
        view?.findViewById<TextView?>(R.id.btnEmail)?.apply {
            visibility = if (!canChange) View.GONE else View.VISIBLE
            setOnClickListener {
                // Only posts 1 to the shared page-change LiveData; the switch to email is done by
                // whoever observes it.
                emailViewModel.emailMobilePageChangeLiveData.postValue(1)
            }
        }
        mobileViewModel.mobileCheckLiveData.observe(this, Observer {
            handleIdentifyResult(it)
        })
        mobileViewModel.mobileOperationResultLiveData.observe(this, pageStateObserver)
        mobileViewModel.pickerCountryLiveData.observe(this, Observer {
            it?.let {
                selectedCountry = it
                view?.findViewById<AreaMobileInputView?>(R.id.llArea)?.country = selectedCountry
            }
            // Runs after the transition duration, so focus and scroll happen once the picker has
            // closed; it is posted even when the emitted country is null.
            mainHandler.postDelayed(
                scrollRunnable, resources.getInteger(R.integer.uc_transitAnimTime).toLong()
            )
        })
        view?.findViewById<ImageView?>(R.id.ivBack)?.setOnClickListener {
            // Drops a pending scroll so it cannot fire after navigating back.
            mainHandler.removeCallbacks(scrollRunnable)
            showPreviousFromBackStack()
            finish()
        }
        // Set after the picker observer is registered, so a later picker value overrides this
        // default.
        selectedCountry = CountryManager.getInstance().defaultCountry
        view?.findViewById<AreaMobileInputView?>(R.id.llArea)?.country = selectedCountry
    }

    private fun openRegisterStep() {
        closeInput()
        // Hides the parent if there is one, otherwise this fragment, before the next screen opens.
        if (isLandscape(this)) {
            if (parentFragment == null) {
                hide()
            } else {
                parentFragment!!.hide()
            }
        }
        val args = Bundle()
        args.putString(StringFog.decrypt(""), view?.findViewById<AreaMobileInputView?>(R.id.llArea)?.areaCode)
        args.putString(StringFog.decrypt(""), view?.findViewById<AreaMobileInputView?>(R.id.llArea)?.mobile)
        args.putString(
            StringFog.decrypt(""),
            selectedCountry?.regionCode ?: ""
        )
        args.putString(
            StringFog.decrypt(""),
            selectedCountry?.regex ?: ""
        )
        // false marks the register path; openBindStep passes true for the same key.
        args.putBoolean(StringFog.decrypt(""), false)
        RouteUtil.open(requireActivity(), StringFog.decrypt(""), args)
    }

    private fun submitMobile() {
        val areaCode = view?.findViewById<AreaMobileInputView?>(R.id.llArea)?.areaCode
        val mobile = view?.findViewById<AreaMobileInputView?>(R.id.llArea)?.mobile
        // A failed local check marks the input with a rule error and sends no request; otherwise
        // the result arrives later in handleIdentifyResult.
        if (!mobileViewModel.isMobileValid(
                requireActivity(),
                areaCode,
                mobile,
                selectedCountry?.regionCode,
                selectedCountry?.regex
            )
        ) {
            view?.findViewById<AreaMobileInputView?>(R.id.llArea)?.setTextRuleError()
            return
        }
        mobileViewModel.checkIdentifyId(
            requireActivity(),
            areaCode,
            mobile,
            selectedCountry?.regionCode,
            selectedCountry?.regex
        )
    }

    private fun handleIdentifyResult(result: IdentifyIdBindCheckResult) {
        // Decision table: passportcreated with a logged-in non-guest account shows the
        // already-used toast; else projectExisted shows the registered toast; else register.
        // Without passportcreated, bindflag opens register and anything else opens bind. For
        // example, passportcreated=false and bindflag=false leads to openBindStep.
        if (result.passportcreated) {
            val loginedAccount = AccountManager.getInstance().loginedAccount
            if (loginedAccount != null && !loginedAccount.isGuest) {
                ToastUtil.showToast(
                    activity,
                    getString(R.string.sdk_mobile_has_been_used_message),
                    Toast.LENGTH_LONG
                )
            } else if (result.projectExisted) {
                ToastUtil.showToast(
                    activity,
                    getString(R.string.sdk_uc_hint_reg_mobile_registered),
                    Toast.LENGTH_LONG
                )
            } else {
                openRegisterStep()
            }
        } else if (result.bindflag) {
            openRegisterStep()
        } else {
            openBindStep(result)
        }
    }

    private fun openBindStep(result: IdentifyIdBindCheckResult) {
        // Builds the same arguments as openRegisterStep, differing only in the final boolean.
        closeInput()
        if (isLandscape(this)) {
            if (parentFragment == null) {
                hide()
            } else {
                parentFragment!!.hide()
            }
        }
        val args = Bundle()
        args.putString(StringFog.decrypt(""), view?.findViewById<AreaMobileInputView?>(R.id.llArea)?.areaCode)
        args.putString(StringFog.decrypt(""), view?.findViewById<AreaMobileInputView?>(R.id.llArea)?.mobile)
        args.putString(
            StringFog.decrypt(""),
            selectedCountry?.regionCode ?: ""
        )
        args.putString(
            StringFog.decrypt(""),
            selectedCountry?.regex ?: ""
        )
        args.putBoolean(StringFog.decrypt(""), true)
        RouteUtil.open(requireActivity(), StringFog.decrypt(""), args)
    }

    private fun toggleInputFocus() {
        // TextUtils.isEmpty treats null as empty, so a missing view also takes the focus branch.
        if (TextUtils.isEmpty(view?.findViewById<AreaMobileInputView?>(R.id.llArea)?.mobile)) {
            view?.findViewById<AreaMobileInputView?>(R.id.llArea)?.editText?.requestFocus()
            openInput(view?.findViewById<AreaMobileInputView?>(R.id.llArea)?.editText)
        } else {
            closeInput()
        }
    }

    // 1：请求进行中；3、4：请求结束
    private fun updateSendState(state: Int) {
        // Example: state 1 disables btnEmail and starts the send button, and state 3 or 4 reverses
        // both; any other value leaves the controls unchanged.
        when (state) {
            1 -> {
                view?.findViewById<TextView?>(R.id.btnEmail)?.isEnabled = false
                view?.findViewById<SendButton?>(R.id.btnNext)?.start()
            }
            3, 4 -> {
                view?.findViewById<TextView?>(R.id.btnEmail)?.isEnabled = true
                view?.findViewById<SendButton?>(R.id.btnNext)?.stop()
            }
        }
    }

    /**
     * 计算键盘打开状态下ScrollView需要向下平移的高度
     */
    internal fun delayComputeScrollY() {
        // Skips the computation unless the number field currently holds focus.
        if (view?.findViewById<AreaMobileInputView?>(R.id.llArea)?.editText !=
            activity?.currentFocus
        ) {
            return
        }
        // Measures 100 ms later, so a keyboard that has just opened can be accounted for.
        postDelayed(100L, {
            val y = ScrollerViewHelper.computeOpenedKeyboardScrollY(
                requireActivity(),
                mRootView,
                view?.findViewById<TextView?>(R.id.btnEmail)
            ) ?: 0
            // A zero offset while the keyboard is shown is not published, so the current offset
            // stays; with the keyboard hidden, dy=0 is published and resets it.
            if (y == 0 && keyboardVisible) {
                return@postDelayed
            }
            emailViewModel.scrollerViewLiveData.value =
                ScrollerViewByOffset(dx = 0, dy = y)
        })

    }

    override fun onDestroyView() {
        // Removes any pending scroll before the view is torn down.
        mainHandler.removeCallbacks(scrollRunnable)
        super.onDestroyView()
    }
}
