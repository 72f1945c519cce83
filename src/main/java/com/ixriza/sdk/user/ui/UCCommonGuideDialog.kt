/*
 * A full-screen guide dialog whose layout the caller chooses by resource id. show builds the
 * dialog, stores the layout id in the arguments bundle and keeps the dismiss listener on the
 * instance. onCreate reads the id back before onCreateView inflates it. For the settings guide
 * layout, the email and mobile rows are hidden when those login types are not integrated. A tap
 * anywhere on the root view closes the dialog and notifies the listener.
 */
package com.ixriza.sdk.user.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.LayoutRes
import androidx.fragment.app.FragmentActivity
import com.ixriza.sdk.user.base.LoginTypeMananger
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.util.getScreenWidth
import kotlinx.android.synthetic.main.uc_common_guide_setting_dialog.*
import kotlin.jvm.JvmStatic
import kotlin.properties.Delegates

class UCCommonGuideDialog : BaseUCFullScreenDialogFragment() {

    /**
     * Reading this before onCreate assigns it throws IllegalStateException.
     */
    private var layoutResId: Int by Delegates.notNull()

    /**
     * Set only by show and not stored in arguments, so a dialog recreated by the framework has no
     * listener.
     */
    private var dismissListener: GuidDismissListener? = null

    interface GuidDismissListener {
        fun onDismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireArguments throws if the dialog was created without the bundle that show supplies.
        layoutResId = requireArguments().getInt(KEY_LAYOUT_RES_ID)
        setStyle(STYLE_NO_TITLE, R.style.uc_dialogFragment_guide_theme)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(layoutResId, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Only this layout has the email and mobile rows, so other layouts skip the checks.
        if (layoutResId == R.layout.uc_common_guide_setting_dialog) {
            if (!LoginTypeMananger.hasEmailIntegrated()) {
                rlEmail?.visibility = View.GONE
            }
            if (!LoginTypeMananger.hasMobileIntegrated()) {
                rlMobile?.visibility = View.GONE
            }
        }
    }

    override fun setup() {
        val params = tvTitle?.layoutParams
        // The title is sized to 75% of the screen width, for example 810 px on a 1080 px screen.
        params?.width = (requireActivity().getScreenWidth() * 0.75).toInt()

        // The dialog is closed before the listener runs, so the listener sees it already
        // dismissed.
        view?.setOnClickListener {
            closeDialog()
            dismissListener?.onDismiss()
        }
    }

    companion object {
        private const val KEY_LAYOUT_RES_ID = "layoutResId"

        @JvmStatic
        fun show(
            activity: FragmentActivity,
            cancelable: Boolean,
            @LayoutRes layoutResId: Int,
            listener: GuidDismissListener? = null
        ) {
            val dialog = UCCommonGuideDialog()
            // Controls whether back presses and outside touches can dismiss the dialog.
            dialog.isCancelable = cancelable
            dialog.arguments = Bundle().apply { putInt(KEY_LAYOUT_RES_ID, layoutResId) }
            dialog.dismissListener = listener
            dialog.show(activity.supportFragmentManager, StringFog.decrypt(""))
        }
    }
}
