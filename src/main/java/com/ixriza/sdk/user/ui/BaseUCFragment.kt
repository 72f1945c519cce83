/*
 * Base fragment for the account-center screens. It inflates a shared shell layout (header, title,
 * back and right buttons, content area) and fills its ViewStub with the subclass layout from
 * layoutId(). The one-time setup in onViewCreated is guarded by isInitialized and runs in a fixed
 * order: observers, common views, the subclass setup(), dimensions, notch padding, keyboard and
 * focus watchers, then the page-view report. Back presses can arrive through the dispatcher
 * callback or through a key listener on the root view. All of them go through atomicHandleCallback
 * into handleBackPressed. scrollerViewHelper receives the focused field and orientation so it can
 * scroll content above the keyboard.
 */
package com.ixriza.sdk.user.ui

import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.WindowManager
import android.view.animation.Animation
import android.widget.EditText

import androidx.activity.OnBackPressedCallback
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.fragment.app.FragmentTransaction
import androidx.fragment.app.viewModels
import androidx.lifecycle.Observer

import com.ixriza.sdk.component.util.LogUtil
import com.ixriza.sdk.component.util.notch.InnerNotchScreenUtil
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.service.provider.SocialActionProviderService
import com.ixriza.sdk.user.base.AccountManager
import com.ixriza.sdk.user.base.LoginManager
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.ScrollerViewHelper
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.model.SecurityVerifyPasswordResult
import com.ixriza.sdk.user.base.util.FragmentAnimationUtil
import com.ixriza.sdk.user.base.util.closeInput
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getScreenWidth
import com.ixriza.sdk.user.base.util.hideNavigation
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.openInput
import com.ixriza.sdk.user.base.util.removeCallbacks
import com.ixriza.sdk.user.base.util.InputBoxViewStatusHelper
import com.ixriza.sdk.user.base.util.RunnableTaskHelper
import com.ixriza.sdk.user.base.util.ScreenUtil
import com.ixriza.sdk.user.base.util.ThrottlerFastClicksHelper
import com.ixriza.sdk.user.base.widget.BaseInputView
import com.ixriza.sdk.user.base.widget.InterceptKeyEventLinearLayout
import com.ixriza.sdk.user.viewmodels.AccountViewModel
import com.ixriza.sdk.user.viewmodels.AnalyticsReportViewModel
import com.ixriza.sdk.user.viewmodels.CountryViewModel
import com.ixriza.sdk.user.viewmodels.EmailViewModel
import com.ixriza.sdk.user.viewmodels.MobileViewModel
import com.ixriza.sdk.user.viewmodels.SecurityPasswordViewModel
import com.ixriza.sdk.user.viewmodels.ThirdPartyViewModel

import global.framework.base.engine.bridge.ProviderLocator

import kotlinx.android.synthetic.main.uc_common_base.*

import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

abstract class BaseUCFragment : BaseFragment() {
    /**
     * Read from accountViewModel on the first view creation, then replaced by every
     * accountInfoLiveData emission just before onAccountInfoChanged runs.
     */
    var accountInfo: AccountInfo? = null
    /**
     * Every view model here is scoped to the hosting activity, so all fragments in that activity
     * share one instance of each and observe the same LiveData.
     */
    protected val thirdPartyViewModel: ThirdPartyViewModel by viewModels({ requireActivity() })
    protected val accountViewModel: AccountViewModel by viewModels({ requireActivity() })
    protected val emailViewModel: EmailViewModel by viewModels({ requireActivity() })
    protected val mobileViewModel: MobileViewModel by viewModels({ requireActivity() })
    protected val securityViewModel: SecurityPasswordViewModel by viewModels({ requireActivity() })
    protected val countryViewModel: CountryViewModel by viewModels({ requireActivity() })
    protected val reportViewModel:AnalyticsReportViewModel by viewModels({ requireActivity() })

    /**
     * Hook called by accountInfoObserver after accountInfo has already been updated; the default
     * does nothing.
     */
    protected open fun onAccountInfoChanged(accountInfo: AccountInfo?) {}

    /**
     * Hook receiving each value emitted by thirdPartyOperationResult.
     */
    protected open fun onThirdPartyOperationResult(isSuccess: Boolean) {}

    protected open fun onVerifySecurityPwdResult(result: SecurityVerifyPasswordResult){}

    /**
     * The setter mirrors the value into scrollerViewHelper. Assigning through this property keeps
     * the fragment and the helper in step.
     */
    var lastVisibleViewOpenedKeyboard: View? = null
        set(mLastVisibleViewOpenedKeyboard) {
            field = mLastVisibleViewOpenedKeyboard
            scrollerViewHelper.lastVisibleViewOpenedKeyboard = mLastVisibleViewOpenedKeyboard
        }

    /**
     * Mirrored into scrollerViewHelper in the same way as lastVisibleViewOpenedKeyboard.
     */
    var lastEditText: EditText? = null
        set(lastEditText) {
            field = lastEditText
            scrollerViewHelper.lastEditText = lastEditText
        }

    /**
     * Filled once in onViewCreated from ScreenUtil.getVirtualNavigationBarHeight.
     */
    var navigationBarHeight: Int = 0
    var stubView: View? = null
    /**
     * Set once to the portrait dimension. onViewCreated also pushes an orientation-dependent value
     * to the static ScrollerViewHelper.buttonKeyboardTopMargin through a local variable of the
     * same name.
     */
    var buttonKeyboardTopMargin: Int = 0

    private var rootViewScrollHeight: Int = 0
    /**
     * Re-entry guard shared by every back route. compareAndSet(false, true) lets only one caller
     * into handleBackPressed, and the flag is reset to false afterwards.
     */
    private val atomicHandleCallback: AtomicBoolean = AtomicBoolean(false)

    /**
     * While true, keyboard and focus changes are no longer forwarded to scrollerViewHelper and
     * requestRootViewFocus does nothing.
     */
    internal var finished: Boolean = false
    /**
     * Lets onResume skip re-applying the game language on the very first resume.
     */
    private var isFirstResume: Boolean = true

    /**
     * Passed to removeCallbacks in onDestroyView so that its pending tasks are cleared with the
     * view.
     */
    val runnableTaskHelper: RunnableTaskHelper = RunnableTaskHelper()

    /**
     * Called on every onViewCreated. resetActivityImportantForAutofill is its counterpart in
     * onDestroyView, and activityImportantForAutofill is available to hold the saved value.
     */
    open fun disableActivityImportantForAutofill() {}

    open fun resetActivityImportantForAutofill() {}

    var activityImportantForAutofill: Int? = null
    val scrollerViewHelper: ScrollerViewHelper = ScrollerViewHelper()

    /**
     * Removing the callback before adding it again keeps it from being registered twice when
     * onResume repeats. Binding it to viewLifecycleOwner drops it when the view is destroyed.
     * Resetting the flag first means a stale true cannot block back presses.
     */
    fun interceptBackEvent() {
        atomicHandleCallback.set(false)
        onBackPressedCallback.remove()
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            onBackPressedCallback
        )
        requestRootViewFocus()
    }

    /**
     * The first back press only closes an open keyboard. The next one clicks ivBack, which
     * initCommonViews wires to finish(this). Subclasses may override this to change back
     * behaviour.
     */
    open fun handleBackPressed() {
        if (keyboardVisible) {
            closeInput(this)
            keyboardVisible = false
        } else {
            ivBack?.performClick()
        }
    }

    /**
     * Enabled from construction, so it consumes every dispatcher back press while the view
     * lifecycle is at least started.
     */
    private val onBackPressedCallback: OnBackPressedCallback =
        object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (atomicHandleCallback.compareAndSet(false, true)) {
                    handleBackPressed()
                    atomicHandleCallback.set(false)
                }
            }
        }

    override fun inflateRootView(inflater: LayoutInflater, container: ViewGroup?): View {
        return inflater.inflate(R.layout.uc_common_base, container, false)
    }

    /**
     * The guarded block runs once per fragment instance. The code after it runs on every view
     * creation, for example when the fragment comes back from the back stack.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        if (!isInitialized) {
            // Translucent bars let the content draw behind the status and navigation bars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
                requireActivity().window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                // Display events are delivered on the companion handler and lead to
                // handleNotchScreen.
                displayManager?.registerDisplayListener(displayListener, handler)
            }
            accountInfo = accountViewModel.accountInfo

            // The ViewStub is swapped for the subclass layout, and stubView becomes the inflated
            // content. If R.id.stub is not found, stubView stays null.
            stubView = requireView().findViewById<ViewStub>(R.id.stub).apply {
                this?.layoutResource = layoutId()
            }?.inflate()

            // A press on empty content hides the keyboard when it lands outside an edit text.
            // Returning true consumes every touch event on this view.
            stubView?.setOnTouchListener { view, event ->
                if (event.action == MotionEvent.ACTION_DOWN) tapOutsideEditTextHideKeyBoard(view)
                view.performClick()
                true
            }

            // The fragment itself is the lifecycle owner rather than viewLifecycleOwner, so these
            // observers live until the fragment is destroyed. The isInitialized guard registers
            // them only once.
            accountViewModel.accountInfoLiveData.observe(this, accountInfoObserver)
            thirdPartyViewModel.thirdPartyOperationResult.observe(
                this,
                thirdPartyOperationObserver
            )
            securityViewModel.verifyPasswordLiveData.observe(this, securityPwdVerifyObserver)

            navigationBarHeight = ScreenUtil.getVirtualNavigationBarHeight(activity!!)
            buttonKeyboardTopMargin =
                resources.getDimension(R.dimen.uc_common_button_keyboard_top_margin).toInt()
            // Common views are set up before the subclass setup(), so a subclass can still change
            // title or back visibility afterwards. resetDimension then applies the dialog sizing
            // over whatever setup() left.
            initCommonViews()
            setup()
            resetDimension()
            handleNotchScreen()
            observeInputMethodStatus()
            observeInputBoxViewSatus()
            // Page entry is reported once per fragment instance, not on every view recreation.
            reportPagePV(enter = true)
            isInitialized = true
        }
        disableActivityImportantForAutofill()
        // In landscape the whole root scrolls; in portrait only the stub content scrolls.
        scrollerViewHelper.scrollView = if (isLandscape()) mRootView else stubView
        scrollerViewHelper.activity = requireActivity()

        // In landscape the margin is half the input height: for an input height of 48px, the
        // margin is 24px. Because the value is static on ScrollerViewHelper, the fragment that
        // most recently created its view sets it for all.
        val buttonKeyboardTopMargin = if (isLandscape()) resources.getDimension(R.dimen.uc_common_input_height).toInt()/2 else resources.getDimension(R.dimen.uc_common_button_keyboard_top_margin).toInt()

        ScrollerViewHelper.buttonKeyboardTopMargin = buttonKeyboardTopMargin
    }

    /**
     * Dialog style (landscape by default) makes the content wrap its height and take 51% of the
     * screen width. For example, a screen 2000px wide gives (2000 * 0.51).toInt() = 1020px. The
     * layout params are changed in place, so the change shows on the next layout pass.
     */
    open fun resetDimension() {
        if (isDialogStyle()) {
            llContent?.layoutParams?.apply {
                height = ViewGroup.LayoutParams.WRAP_CONTENT
            }

            llContent?.layoutParams?.apply {
                width = (requireActivity().getScreenWidth() * 0.51).toInt()
            }
        }
    }

    /**
     * Only a top-level fragment (with no parent fragment) is padded, and only when the app extends
     * into the notch area. Landscape dialog-style screens get no padding. Errors are printed and
     * swallowed. The display listener runs this again on display changes such as rotation.
     */
    private fun handleNotchScreen() {
        if (null == parentFragment) {
            try {
                val notchProperty = InnerNotchScreenUtil.getNotchProperty(activity!!)
                if (null != notchProperty && notchProperty.isNotchScreen) {
                    if (!InnerNotchScreenUtil.isExtendNotchArea(activity!!)) return

                    // The safe-inset rect becomes the root padding, so content stays clear of the
                    // cutout on every side.
                    val rect = notchProperty.safeInsetRect
                    if (isLandscape()) {
                        if (!isDialogStyle()) {
                            mRootView?.setPadding(
                                rect.left,
                                rect.top,
                                rect.right,
                                rect.bottom
                            )
                            LogUtil.e(StringFog.decrypt("") + notchProperty.safeInsetRect)
                        }
                    } else {
                        mRootView?.setPadding(
                            rect.left,
                            rect.top,
                            rect.right,
                            rect.bottom
                        )
                        LogUtil.e(StringFog.decrypt("") + notchProperty.safeInsetRect)
                    }
                }
            } catch (e: Throwable) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Defaults to landscape. Overriding it changes resetDimension, notch padding and whether
     * onCreateAnimation attaches its listener.
     */
    open fun isDialogStyle():Boolean{
        return isLandscape()
    }

    /**
     * The listener is attached only for full-screen open transitions. After the slide-in ends,
     * onAnimationEnd focuses the first empty field and opens the keyboard.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        val animation = FragmentAnimationUtil.createHorizontalTransitAnimation(
                requireActivity(),
                tag,
                transit,
                enter,
                nextAnim
        )
        if (!isDialogStyle() && transit == FragmentTransaction.TRANSIT_FRAGMENT_OPEN && animation != null) {
            animation.setAnimationListener(this@BaseUCFragment)
        }
        return animation
    }

    /**
     * Searches the stub content for the first enabled, visible, empty EditText. If there is none,
     * nothing happens.
     */
    override fun onAnimationEnd(animation: Animation?) {
        val stubView = stubView as? ViewGroup
        val editText = findFirstFocusableEditText(stubView)
        editText?.apply {
            requestFocus()
            openInput(this@BaseUCFragment, this)
        }
    }

    override fun onResume() {
        // Later resumes set the current game language again, before super.onResume.
        if (!isFirstResume) {
            IxriZaCore.setGameLanguage(IxriZaCore.getGameLanguage())
        }

        super.onResume()
        hideNavigation(this)
        // Each resume registers the back callback again and hands focus back to the root view.
        interceptBackEvent()
        isFirstResume = false
    }

    override fun onStop() {
        super.onStop()
        // The keyboard is closed whenever the fragment leaves the screen.
        closeInput(this)
    }

    /**
     * Ignored until the root view exists. When the keyboard hides, the navigation bar is hidden
     * again, and focus moves from the edit text to the root so the root key listener can catch
     * back.
     */
    override fun keyboardVisibleChanged(isVisible: Boolean) {
        if (mRootView == null) return

        if (!finished) {
            scrollerViewHelper.keyboardVisibleChanged(isVisible)
        }

        if (!isVisible) {
            hideNavigation(this)
            clearEditTextFocus()
        }
    }

    override fun reportPagePV(
        enter: Boolean
    ) {
        // The page name comes from pageNameForPV and is sent with the enter or leave flag.
        reportViewModel.reportPagePV(
            enter,
            pageNameForPV
        )
    }

    private fun initCommonViews() {
        // This is where handleBackPressed ends up through performClick.
        ivBack?.setOnClickListener {
            finish(this)
        }
        // The title is hidden in landscape by default. Subclasses may show it again in setup(),
        // which runs after this.
        if (isLandscape()) hideTitle()

    }

    /**
     * Meant to be given to BaseInputView instances, so that scrolling follows focus until the
     * fragment is finished.
     */
    internal val commonEditTextFocusChangeListener: BaseInputView.EditTextFocusChangeListener =
        object : BaseInputView.EditTextFocusChangeListener {
            override fun onFocusChange(v: View, hasFocus: Boolean) {
                if (!finished) {
                    scrollerViewHelper.focusChanged(v, hasFocus)
                }
            }
        }

    /**
     * 设置根布局的背景,设置为null将没有背景
     */
    protected fun setRootBackground(@DrawableRes rootBgId: Int?) {
        if (rootBgId != null) {
            mRootView?.background = resources.getDrawable(rootBgId)
        } else {
            mRootView?.background = null
        }
    }

    /**
     * Null clears the background entirely instead of setting a color.
     */
    protected fun setRootBackgroundColor(@ColorRes color: Int?) {
        if (color != null) {
            mRootView?.setBackgroundColor(resources.getColor(color))
        } else {
            mRootView?.background = null
        }
    }

    /**
     * 设置内容布局的背景
     */
    protected fun setContentBackground(@DrawableRes contentBgId: Int) {
        llContent?.background = resources.getDrawable(contentBgId)
    }

    /**
     * 设置内容布局的背景颜色,设置为null将没有背景
     */
    protected fun setContentBackgroundColor(@ColorRes color: Int?) {
        if (color != null) {
            llContent?.setBackgroundColor(resources.getColor(color))
        } else {
            llContent?.background = null
        }
    }

    /**
     * 设置右侧按钮背景
     * 如参数为null表示清除图片
     */
    protected fun setRightButtonBackground(@DrawableRes drawableId: Int?) {
        if (drawableId == null) ivRight?.setImageDrawable(null)
        else ivRight?.setImageDrawable(resources.getDrawable(drawableId))

    }

    /**
     * 显示右侧按钮控件
     */
    protected fun showRightButton() {
        rlRight?.visibility = View.VISIBLE
    }

    /**
     * 隐藏右侧按钮控件
     */
    protected fun hideRightButton() {
        // INVISIBLE keeps the button's space in the header layout, unlike the GONE used by
        // hideHeader.
        rlRight?.visibility = View.INVISIBLE
    }

    /**
     * 设置uc右上角红点
     */
    protected fun setRedHodStatus(info: AccountInfo?) {
        // A null info, or one that does not flag the red dot, gets the plain settings icon.
        if (info?.isShowRedHot() == true) {
            ivRight?.setImageResource(R.drawable.uc_header_setting_redot)
        } else {
            ivRight?.setImageResource(R.drawable.uc_header_setting)
        }
    }

    /**
     * 设置标题文字
     */
    fun setTitle(text: String) {
        tvTitle?.text = text
    }

    /**
     * 显示标题
     */
    protected fun showTitle() {
        tvTitle?.visibility = View.VISIBLE
    }

    /**
     * 隐藏标题
     */
    protected fun hideTitle() {
        tvTitle?.visibility = View.INVISIBLE
    }

    /**
     * 显示返回按钮
     */
    protected fun showBack() {
        ivBack?.visibility = View.VISIBLE
    }

    /**
     * 隐藏返回按钮
     */
    protected fun hideBack() {
        ivBack?.visibility = View.INVISIBLE
    }

    protected open fun hideHeader() {
        llHeader?.visibility = View.GONE
    }

    override fun onDestroyView() {
        // Teardown runs before super.onDestroyView, while the view still exists. A failure is
        // logged rather than thrown, so the view is still destroyed.
        resetActivityImportantForAutofill()
        try {
            //move out Display focus change watchdog
            inputBoxViewStatusHelper.removeGlobalFocusChange(view)
            removeCallbacks(this, runnableTaskHelper)
        } catch (e: Exception) {
            LogUtil.e(Log.getStackTraceString(e))
        }
        super.onDestroyView()
    }

    /**
     * Unregisters the display listener that the first onViewCreated registered, after hiding
     * navigation again.
     */
    override fun onDestroy() {
        super.onDestroy()
        hideNavigation(this)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1
                && displayManager != null
            ) {
                displayManager?.unregisterDisplayListener(displayListener)
            }
        } catch (e: Exception) {
            LogUtil.e(Log.getStackTraceString(e))
        }
    }

    /**
     * Depth-first search. A child group is replaced by the result of searching it, so a match in a
     * nested group is returned at once. A child that cannot be read counts as null and is skipped.
     */
    private fun findFirstFocusableEditText(viewGroup: ViewGroup?): EditText? {
        val childCount = viewGroup?.childCount ?: 0
        for (i in 0..childCount) {
            var viewChild = try {
                viewGroup?.getChildAt(i)
            } catch (e: Exception) {
                null
            }
            if (viewChild is ViewGroup) {
                viewChild = findFirstFocusableEditText(viewChild)
            }
            if (viewChild is EditText) {
                // Only empty fields qualify. With a prefilled email field followed by an empty
                // password field, the password field is chosen.
                if (viewChild.isEnabled && viewChild.visibility == View.VISIBLE && viewChild.text.isNullOrEmpty()) {
                    return viewChild
                }
            }
        }
        return null
    }

    /**
     * 请求rootView焦点，拦截backkey事件
     */
    fun requestRootViewFocus() {
        // Making the root focusable in touch mode lets it receive key events once edit texts lose
        // focus. A finished fragment leaves focus alone.
        val rootView = mRootView
        if (rootView != null && !finished) {
            rootView.isClickable = true
            rootView.isFocusable = true
            rootView.isFocusableInTouchMode = true
            rootView.requestFocus()

            // The custom layout reports back through its own callback. Any other root uses a key
            // listener that acts only on ACTION_UP of BACK, consumes that event and lets other
            // keys pass.
            if (rootView is InterceptKeyEventLinearLayout) {
                rootView.setOnKeyBackListener(object : InterceptKeyEventLinearLayout.OnKeyBackListener {
                    override fun onKeyBack() {
                        if (atomicHandleCallback.compareAndSet(false, true)) {
                            handleBackPressed()
                            atomicHandleCallback.set(false)
                        }
                    }
                })
            } else {
                rootView.setOnKeyListener { _: View?, keyCode: Int, event: KeyEvent ->
                    if (event.action == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        if (atomicHandleCallback.compareAndSet(false, true)) {
                            handleBackPressed()
                            atomicHandleCallback.set(false)
                        }
                        return@setOnKeyListener true
                    }
                    false
                }
            }
        }
    }

    /**
     * Kept in fields so the same observer instance is passed to each observe call.
     */
    private val accountInfoObserver =
        Observer<AccountInfo?> { accountInfo: AccountInfo? ->
            this.accountInfo = accountInfo
            onAccountInfoChanged(accountInfo)
        }

    private val thirdPartyOperationObserver =
        Observer<Boolean?> { isSuccess: Boolean? ->
            onThirdPartyOperationResult(
                isSuccess!!
            )
        }


    private val securityPwdVerifyObserver = Observer<SecurityVerifyPasswordResult?> { result: SecurityVerifyPasswordResult? ->
        onVerifySecurityPwdResult(result!!)
    }

    /**
     * Computed once from the default locale on first access, so a later locale change is not seen.
     */
    protected val isRtl by lazy{
        TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL
    }

    private val inputBoxViewStatusHelper: InputBoxViewStatusHelper by lazy {
        InputBoxViewStatusHelper()
    }

    fun observeInputBoxViewSatus() {
        inputBoxViewStatusHelper.registerGlobalFocusChange(view)
    }

    /**
     * Null below API 17. Its only action is to re-apply notch padding whenever a display changes.
     */
    private val displayListener: DisplayManager.DisplayListener? by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            object : DisplayManager.DisplayListener {
                override fun onDisplayAdded(displayId: Int) {}
                override fun onDisplayRemoved(displayId: Int) {}
                override fun onDisplayChanged(displayId: Int) {
                    handleNotchScreen()
                }
            }
        } else {
            null
        }
    }

    /**
     * Resolved lazily on first use and null below API 17. The onDestroy check avoids unregistering
     * when it is null.
     */
    private val displayManager: DisplayManager? by lazy {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            requireActivity().getSystemService(StringFog.decrypt("")) as DisplayManager
        } else {
            null
        }
    }

    /**
     * The throttle key makes rapid repeat taps no-ops. If ProviderLocator has no
     * SocialActionProviderService, nothing happens.
     */
    protected fun openAccountDelete() {
        if (ThrottlerFastClicksHelper.isEffectiveClick(StringFog.decrypt(""))) {
            val service = ProviderLocator.getService(
                SocialActionProviderService::class.java
            )
            service?.showAccountLogout(
                requireActivity(),
                StringFog.decrypt("")
            )
        }
    }

    protected fun openAccountDeleteDialog() {
        // The business-error flag is saved before the deleted-account dialog is shown.
        AccountManager.getInstance().saveV3LoginBusinessError(true);
        LoginManager.getInstance().showDialog(
            requireActivity(),
            R.string.sdk_uc_warmPrompt_title,
            "",
            R.string.sdk_uc_account_deleted_message, false, true
        )
    }


    /**
     * Clears focus only when the focused view is an EditText, then hands focus to the root so back
     * keys still reach it.
     */
    protected fun clearEditTextFocus(){
        val focusView = activity?.currentFocus
        if (focusView is EditText) {
            focusView.clearFocus()
        }
        requestRootViewFocus()
    }


    companion object {
        /**
         * A Handler with no arguments binds to the looper of the thread that first loads this
         * class, and display callbacks are delivered there.
         */
        private val handler = Handler()
    }

    /**
     * True when email is supported and bound, or mobile is supported and verified.
     */
    fun hasPassportAndBind():Boolean{
        return (AccountManager.getInstance().supportEmailAndBind()
                || AccountManager.getInstance().supportMobileAndVerified())
    }

    /**
     * Stricter than hasPassportAndBind: email also has to be verified.
     */
    fun hasPassportAndVerified():Boolean{
        return AccountManager.getInstance().supportEmailAndVerified()
                || AccountManager.getInstance().supportMobileAndVerified()
    }
}
