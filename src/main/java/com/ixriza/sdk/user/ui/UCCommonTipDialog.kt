/*
 * A fragment shown as a tip dialog over the activity's content view, with an optional title,
 * content text and up to two buttons. Callers store values through the setters, then show adds the
 * fragment. onViewCreated reads those values once to bind views, size the panel and register back
 * handling. The close icon, a tap outside the panel, the back key and either button each run
 * closeDialog before calling their listener. backPressHandled keeps one back press from closing
 * the dialog twice, and onResume clears it.
 */
package com.ixriza.sdk.user.ui

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.text.Layout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.core.widget.TextViewCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.getScreenWidth
import com.ixriza.sdk.user.base.util.hideNavigation
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.base.util.showPreviousFromBackStack
import com.ixriza.sdk.user.base.widget.InterceptKeyEventLinearLayout
import java.util.concurrent.atomic.AtomicBoolean

class UCCommonTipDialog : Fragment() {
    /**
     * Called on close icon taps with the icon view, and on outside taps and back presses with
     * null.
     */
    private var closeListener: OnCloseButtonClickListener? = null
    private var content: String? = null

    private var title: String? = null
    private var titleVisible = false
    private var confirmText: String? = null
    private var cancelText: String? = null

    private var positiveListener: OnPositiveButtonClickListener? = null
    private var negativeListener: OnNegativeButtonClickListener? = null
    /**
     * Guards against the two back paths, the dispatcher callback and the root key listener, both
     * closing the dialog for one press.
     */
    private val backPressHandled = AtomicBoolean(false)
    private fun closeDialog() {
        showPreviousFromBackStack(this)
        finish(this)
    }

    private fun handleBackPressed() {
        // Only the first caller flips false to true and closes. Later calls do nothing until
        // onResume resets the flag.
        if (backPressHandled.compareAndSet(false, true)) {
            closeDialog()
            closeListener?.onClick(null)
        }
    }

    // dialog width as a fraction of the screen width
    private fun calculateDialogWidth(): Int {
        // For example, a 1080 px screen in portrait gives 1080 * 0.81 = 874.8, truncated to 874. A
        // 2400 px screen in landscape gives 2400 * 0.41 = 984.
        return (getScreenWidth(requireActivity()) * if (isLandscape(this)) {
            0.41
        } else {
            0.81
        }).toInt()
    }

    private fun bindViews() {
        // Computed once so the button-fit test uses the same width that resetDimension later gives
        // the panel.
        val maxWidth = calculateDialogWidth()
        requireView().findViewById<TextView>(R.id.tvTitle)?.text = title
        requireView().findViewById<TextView>(R.id.tvTitle)?.isVisible = titleVisible
        requireView().findViewById<TextView>(R.id.tvContent)?.text = content
        //simple line breaking for the content
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requireView().findViewById<TextView>(R.id.tvContent)?.setBreakStrategy(Layout.BREAK_STRATEGY_SIMPLE)
        }
        requireView().findViewById<ImageView>(R.id.ivDialogClose)?.setOnClickListener {
            closeDialog()
            closeListener?.onClick(it)
        }
        // If either label is missing, at most one button shows. The vertical layout is then used
        // and the divider tvDriver is hidden.
        if (confirmText.isNullOrEmpty() || cancelText.isNullOrEmpty()) {
            requireView().findViewById<ViewStub>(R.id.viewStub)?.layoutResource =
                R.layout.uc_common_tip_dialog_vertical_buttons
            // inflate replaces the stub in the view tree, so its layoutResource must be set before
            // this call. After it, findViewById for viewStub returns null.
            requireView().findViewById<ViewStub>(R.id.viewStub)?.inflate()
            requireView().findViewById<TextView>(R.id.tvDriver)?.isGone = true
        } else if (shouldStackButtons(maxWidth)) {
            requireView().findViewById<ViewStub>(R.id.viewStub)?.layoutResource =
                R.layout.uc_common_tip_dialog_vertical_buttons
            requireView().findViewById<ViewStub>(R.id.viewStub)?.inflate()
        } else {
            requireView().findViewById<ViewStub>(R.id.viewStub)?.layoutResource =
                R.layout.uc_common_tip_dialog_horizontal_buttons
            requireView().findViewById<ViewStub>(R.id.viewStub)?.inflate()
        }
        // The buttons are looked up only after the stub is inflated, because they come from the
        // inflated button layout. A null or empty label hides its button.
        if (!confirmText.isNullOrEmpty()) {
            requireView().findViewById<Button>(R.id.btnConfirm)?.isVisible = true
            requireView().findViewById<Button>(R.id.btnConfirm)?.text = confirmText
            requireView().findViewById<Button>(R.id.btnConfirm)?.setOnClickListener {
                closeDialog()
                positiveListener?.onClick(it)
            }
        } else {
            requireView().findViewById<Button>(R.id.btnConfirm)?.isGone = true
        }
        if (!cancelText.isNullOrEmpty()) {
            requireView().findViewById<Button>(R.id.btnCancel)?.isVisible = true
            requireView().findViewById<Button>(R.id.btnCancel)?.text = cancelText
            requireView().findViewById<Button>(R.id.btnCancel)?.setOnClickListener {
                closeDialog()
                negativeListener?.onClick(it)
            }
        } else {
            requireView().findViewById<Button>(R.id.btnCancel)?.isGone = true
        }
    }

    // true when either button label is too wide to share a row with the other
    private fun shouldStackButtons(maxWidth: Int): Boolean {
        // If the stub is not in the view tree, vertical stacking is chosen without measuring.
        if (requireView().findViewById<ViewStub>(R.id.viewStub) == null) return true
        val buttonMargin = resources.getDimension(R.dimen.uc_tip_dialog_buttons_driver_interval)
            .toInt()
        // Half of the row left after the parent's horizontal padding on both sides and the gap
        // between the buttons. For example, (874 - 2 * 40 - 20) / 2 = 387.
        val maxButtonWidth =
            (maxWidth - (requireView().findViewById<ViewStub>(R.id.viewStub).parent as View).paddingLeft * 2 - buttonMargin) / 2
        val buttonPadding = resources.getDimension(R.dimen.uc_tip_dialog_button_txt_padding).toInt()
        val offsetPadding = buttonPadding * 2
        // A detached Button styled like the real ones, so its paint measures the labels the way
        // they will render.
        val button = Button(requireActivity())
        TextViewCompat.setTextAppearance(button, R.style.uc_common_tip_dialog_btn_theme)
        val confirmBtnWidth = if (!confirmText.isNullOrEmpty()) {
            button.text = confirmText
            // Text width plus padding on both sides. For example, 300 + 2 * 24 = 348 fits under
            // 387, so the buttons stay side by side.
            Layout.getDesiredWidth(confirmText!!, 0, confirmText!!.length, button.paint).toInt() + offsetPadding
        } else 0
        val cancelBtnWidth = if (!cancelText.isNullOrEmpty()) {
            button.text = cancelText
            Layout.getDesiredWidth(cancelText!!, 0, cancelText!!.length, button.paint).toInt() + offsetPadding
        } else 0
        return confirmBtnWidth > maxButtonWidth || cancelBtnWidth > maxButtonWidth
    }

    private fun resetDimension() {
        // The panel's height wraps its content and its width follows calculateDialogWidth,
        // overriding the layout file's values.
        requireView().findViewById<FrameLayout>(R.id.llSubContent)?.layoutParams?.let {
            it.height = ViewGroup.LayoutParams.WRAP_CONTENT
        }
        requireView().findViewById<FrameLayout>(R.id.llSubContent)?.layoutParams?.let {
            it.width = calculateDialogWidth()
        }
    }

    fun interceptBackEvent() {
        // Bound to viewLifecycleOwner, so the callback is removed when this fragment's view is
        // destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    handleBackPressed()
                }
            }
        )
        // A second back path for key events the root layout intercepts. It also goes through
        // handleBackPressed, so the guard applies.
        requireView().findViewById<InterceptKeyEventLinearLayout>(R.id.llRoot)?.let {
            if (it is InterceptKeyEventLinearLayout) {
                it.setOnKeyBackListener {
                    handleBackPressed()
                }
            }
        }
    }

    fun setOnCloseButtonClickListener(onClick: OnCloseButtonClickListener?) {
        closeListener = onClick
    }


    fun setContent(content: String?) {
        this.content = content
    }

    fun setCancelButton(
        content: String?,
        onClickListener: OnNegativeButtonClickListener?
    ) {
        cancelText = content
        this.negativeListener = onClickListener
    }

    fun setConfirmButton(
        content: String?,
        onClickListener: OnPositiveButtonClickListener?
    ) {
        confirmText = content
        this.positiveListener = onClickListener
    }

    /**
     * Reapplies the current game language to itself before the fragment handles the new
     * configuration.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        IxriZaCore.setGameLanguage(IxriZaCore.getGameLanguage())
        super.onConfigurationChanged(newConfig)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Reapplies the current game language before the layout is inflated.
        IxriZaCore.setGameLanguage(IxriZaCore.getGameLanguage())
        return inflater.inflate(R.layout.uc_common_tip_dialog, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Re-arms back handling each time the fragment resumes, so a later back press can close it
        // again.
        backPressHandled.set(false)
        hideNavigation(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Touches on the panel are consumed here and do not reach llRoot. A click on llRoot is
        // treated as an outside tap and closes the dialog.
        requireView().findViewById<FrameLayout>(R.id.llSubContent)
            ?.setOnTouchListener(TouchConsumer)
        requireView().findViewById<InterceptKeyEventLinearLayout>(R.id.llRoot)
            ?.setOnClickListener {
                closeDialog()
                closeListener?.onClick(null)
            }
        // Order matters. Binding inflates the buttons, sizing then fixes the panel width, and back
        // handling needs the view to exist.
        bindViews()
        resetDimension()
        interceptBackEvent()
    }

    /**
     * 显示标题
     */
    fun setTitle(visible: Boolean, title: String?) {
        // Setters only store values. Values set after onViewCreated are not shown, because
        // bindViews reads them once.
        this.title = title
        this.titleVisible = visible
    }

    interface OnPositiveButtonClickListener {
        fun onClick(view: View?)
    }

    interface OnNegativeButtonClickListener {
        fun onClick(view: View?)
    }

    interface OnCloseButtonClickListener {
        fun onClick(view: View?)
    }

    companion object {
        @JvmStatic
        fun show(activity: FragmentActivity, dialog: UCCommonTipDialog) {
            activity.supportFragmentManager.beginTransaction()
                .add(android.R.id.content, dialog, StringFog.decrypt(""))
                .addToBackStack(StringFog.decrypt(""))
                .commit()
        }
    }
}
