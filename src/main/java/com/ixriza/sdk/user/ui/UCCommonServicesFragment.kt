/*
 * Shows a dialog-styled fragment over the activity's content view, added through a transaction
 * that is pushed on the back stack. setup paints a mask background, clears the inner background,
 * hides the header, fills the content text and wires the close paths. The confirm button finishes
 * the fragment, runs the callback and shows the previous fragment. The close icon and taps on the
 * outer area, the latter only when closeOnContentClick is set, return to the previous fragment
 * without running the callback.
 */
package com.ixriza.sdk.user.ui

import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.ixriza.sdk.component.util.LogUtil
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.util.finish
import com.ixriza.sdk.user.base.util.showPreviousFromBackStack
import kotlin.jvm.JvmStatic

class UCCommonServicesFragment : BaseUCFragment() {

    private var contentArgument: String? = null
    private var content: String? = null
    private var callback: (() -> Unit)? = null
    /**
     * Comes from showFragment's cancelable and governs only the outer-area tap, not the icon or
     * the button.
     */
    private var closeOnContentClick: Boolean = true

    /**
     * This is the confirm path: finish the fragment, then invoke the callback, then show the
     * previous fragment from the back stack.
     */
    private fun closeDialog() {
        finish(this@UCCommonServicesFragment)
        callback?.invoke()
        showPreviousFromBackStack(this@UCCommonServicesFragment)
    }

    /**
     * The override only writes a log line and takes no other action.
     */
    override fun handleBackPressed() {
        LogUtil.d(StringFog.decrypt(""))
    }

    override fun layoutId(): Int {
        return R.layout.uc_common_services_dialog
    }

    /**
     * Making llContent match its parent in both directions lets its click listener cover the whole
     * screen outside llSubContent.
     */
    override fun resetDimension() {
        view?.findViewById<LinearLayout>(R.id.llContent)?.layoutParams?.height =
            ViewGroup.LayoutParams.MATCH_PARENT
        view?.findViewById<LinearLayout>(R.id.llContent)?.layoutParams?.width =
            ViewGroup.LayoutParams.MATCH_PARENT
    }

    override fun setup() {
        contentArgument = arguments?.getString(StringFog.decrypt(""))

        mRootView?.setBackgroundColor(resources.getColor(R.color.uc_login_dialog_mask_bg_color))
        // Resource id 0 removes any background, so only the mask colour set on the root shows
        // around the inner content.
        view?.findViewById<LinearLayout>(R.id.llContent)?.setBackgroundResource(0)
        hideHeader()
        val content = this.content
        if (content != null) {
            requireView().findViewById<TextView>(R.id.tvContent).text = content
        }
        view?.findViewById<Button>(R.id.btnConfirm)?.setOnClickListener {
            this.closeDialog()
        }

        // Closes without invoking callback, unlike the confirm button, and shows the previous
        // fragment before finishing this one.
        view?.findViewById<ImageView>(R.id.ivClose)?.setOnClickListener {
            showPreviousFromBackStack(this@UCCommonServicesFragment)
            finish(this@UCCommonServicesFragment)
        }
        // Consume touches on the inner content so they don't reach the outer click handler
        view?.findViewById<LinearLayout>(R.id.llSubContent)
            ?.setOnTouchListener { _, _ -> true }

        view?.findViewById<LinearLayout>(R.id.llContent)?.setOnClickListener {
            if (closeOnContentClick) {
                showPreviousFromBackStack(this@UCCommonServicesFragment)
                finish(this@UCCommonServicesFragment)
            }
        }
    }

    override fun isDialogStyle(): Boolean {
        return true
    }

    companion object {
        @JvmStatic
        fun showFragment(
            content: String,
            cancelable: Boolean,
            activity: FragmentActivity,
            callback: (() -> Unit)? = null
        ) {
            val fragment = UCCommonServicesFragment()
            fragment.closeOnContentClick = cancelable
            fragment.content = content
            fragment.callback = callback
            // Added to android.R.id.content so it overlays the activity's whole content view.
            activity.supportFragmentManager.beginTransaction().add(
                android.R.id.content,
                fragment,
                StringFog.decrypt("")
            )
                .addToBackStack(StringFog.decrypt(""))
                .commit();
        }
    }
}
