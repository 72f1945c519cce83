/*
 * Shows a hint dialog with an optional title, content text, a close icon and a confirm button,
 * configured through the companion functions, which set the fields before calling show. Every way
 * of closing it goes through closeDialog: the close icon, the confirm button and the countdown
 * timer. An atomic flag there makes dismissal and the callback run at most once. The timer is
 * built in onViewCreated only when autoClose is true, started in onStart, and cancelled on close
 * or detach, while onResume sizes the root view to a fraction of the screen width.
 */
package com.ixriza.sdk.user.ui

import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.text.Layout
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.util.getScreenWidth
import com.ixriza.sdk.user.base.util.isLandscape
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.jvm.JvmStatic

class UCCommonHintDialog : BaseDialogFragment() {

    /**
     * The CountDownTimer receives this times 1000, so 5 gives a 5000 ms run with ticks every 1000
     * ms.
     */
    private val autoCloseSeconds: Long = 5
    /**
     * getAndSet makes any second closeDialog call return early, for example a confirm tap landing
     * as the timer finishes, so the callback cannot fire twice.
     */
    private val closing = AtomicBoolean(false)
    /**
     * Only showHintWithoutAutoClose sets this to false, and it does so before show, which matters
     * because onViewCreated reads it when deciding whether to build the timer.
     */
    private var autoClose: Boolean = true

    private var title: String? = null
    private var content: String? = null
    private var closeCallback: (() -> Unit)? = null

    private var countDownTimer: CountDownTimer? = null

    /**
     * The timer is cancelled before dismissing so that onFinish cannot re-enter, and the callback
     * runs only after dismissAllowingStateLoss, which does not throw if the state is already
     * saved.
     */
    private fun closeDialog() {
        if (closing.getAndSet(true)) {
            return
        }
        countDownTimer?.cancel()
        countDownTimer = null
        dismissAllowingStateLoss()
        closeCallback?.invoke()
    }

    /**
     * Example: a 1080 px portrait screen gives 1080 * 0.81 = 874.8, truncated to 874, while
     * landscape uses 0.41 of the width.
     */
    private fun computeDialogWidth(): Int {
        val screenWidth: Double = getScreenWidth(requireActivity()).toDouble()
        val widthRatio: Double = if (isLandscape()) {
            0.41
        } else {
            0.81
        }
        return (screenWidth * widthRatio).toInt()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_TITLE, R.style.uc_dialogFragment_theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.uc_common_hint_dialog, container, false)
    }

    /**
     * Cancelling here keeps onFinish from calling closeDialog after the fragment has left its
     * activity.
     */
    override fun onDetach() {
        super.onDetach()
        countDownTimer?.cancel()
        countDownTimer = null
    }

    /**
     * This runs on every resume, so the width is recomputed with the current orientation's ratio.
     */
    override fun onResume() {
        super.onResume()
        view?.findViewById<FrameLayout>(R.id.llRoot)?.layoutParams?.height =
            ViewGroup.LayoutParams.WRAP_CONTENT
        view?.findViewById<FrameLayout>(R.id.llRoot)?.layoutParams?.width =
            computeDialogWidth()
    }

    override fun onStart() {
        super.onStart()
        // This is null when autoClose is false or after closeDialog, and start() begins the full
        // countdown again each time the dialog returns to the started state.
        countDownTimer?.start()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val title = this.title
        val tvTitle = requireView().findViewById<TextView>(R.id.tvTitle)
        // A null or empty title uses GONE, so the title takes no space.
        if (title.isNullOrEmpty()) {
            tvTitle?.visibility = View.GONE
        } else {
            tvTitle?.visibility = View.VISIBLE
            tvTitle?.text = this.title
        }
        val ivClose = requireView().findViewById<ImageView>(R.id.ivClose)
        // INVISIBLE keeps the icon's space in the layout, so the header does not shift when the
        // dialog is not cancelable.
        ivClose?.visibility = if (isCancelable) {
            View.VISIBLE
        } else {
            View.INVISIBLE
        }
        ivClose?.setOnClickListener {
            closeDialog()
        }

        val content = this.content
        // When content is null, the layout's own text stays.
        if (content != null) {
            requireView().findViewById<TextView>(R.id.tvContent).text = content
        }
        // breakStrategy exists only from API 23 (M).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requireView().findViewById<TextView>(R.id.tvContent)?.breakStrategy = Layout.BREAK_STRATEGY_SIMPLE
        }
        requireView().findViewById<Button>(R.id.btnConfirm)?.setOnClickListener {
            closeDialog()
        }
        // The timer is only created here and is left for onStart to start.
        if (autoClose) {
            countDownTimer = object : CountDownTimer(autoCloseSeconds * 1000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                }

                override fun onFinish() {
                    closeDialog()
                }
            }
        }
    }

    companion object {
        @JvmStatic
        fun showHint(
            content: String,
            cancelable: Boolean,
            activity: FragmentActivity,
            title: String? = null,
            closeCallback: (() -> Unit)? = null
        ) {
            // The fields are assigned before show so that they are in place when onViewCreated
            // reads them.
            UCCommonHintDialog().apply {
                this.isCancelable = cancelable
                this.content = content
                this.title = title
                this.closeCallback = closeCallback
                show(activity.supportFragmentManager, StringFog.decrypt(""));
            }
        }

        @JvmStatic
        fun showHintWithoutAutoClose(
            content: String,
            cancelable: Boolean,
            activity: FragmentActivity,
            title: String? = null,
            closeCallback: (() -> Unit)? = null
        ) {
            UCCommonHintDialog().apply {
                this.isCancelable = cancelable
                this.content = content
                this.title = title
                this.autoClose = false
                this.closeCallback = closeCallback
                show(activity.supportFragmentManager, StringFog.decrypt(""));
            }
        }
    }
}
