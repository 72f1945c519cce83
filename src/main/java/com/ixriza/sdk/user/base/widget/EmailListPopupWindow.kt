/*
 * A dropdown popup under an anchor view that lists the entries of userList, showing each entry's
 * mobile or name depending on isMobile. The init block builds the RecyclerView adapter, which
 * sends row taps to onItemClickListener and close-icon taps to onEmailEmpty. When the shadow is
 * on, the content gets extra padding for a ShadowDrawable background. setWidth and showAsDropDown
 * then widen and shift the window by the radius and shadow offset, so the visible card lines up
 * with the anchor.
 */
package com.ixriza.sdk.user.base.widget

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Build
import android.text.Layout
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.model.UserListInfo
import com.ixriza.sdk.user.ui.BaseViewHolder
import com.ixriza.sdk.user.ui.ItemClickListener

class EmailListPopupWindow(
    activity: Context,
    anchor: View,
    val userList: List<UserListInfo>,
    val onItemClickListener: ItemClickListener<UserListInfo>,
    val onEmailEmpty: () -> Unit
) : PopupWindow() {
    private var rootView: View =
        LayoutInflater.from(activity).inflate(R.layout.uc_email_list_popup, null)
    /**
     * This value is both the corner radius and the inset on each side that the shadow takes up; it
     * is declared above init so the setWidth override can use it during construction.
     */
    private val raduis: Int = activity.resources.getDimension(R.dimen.uc_account_list_popup_bg_radius)
        .toInt()
    private val shadowY: Int = activity.resources.getDimension(R.dimen.uc_account_list_popup_bg_shadowy)
        .toInt()
    private val isShowShadow = true
    /**
     * This is read in onBindViewHolder, so changing it does not relabel rows that are already
     * bound.
     */
    var isMobile = false
    private val rvEmail by lazy {
        rootView.findViewById<RecyclerView>(R.id.rvEmail)
    }

    init {
        contentView = rootView
        isFocusable = true
        isOutsideTouchable = true //设置允许在外点击消失
        rvEmail.layoutManager = LinearLayoutManager(activity, RecyclerView.VERTICAL, false)
        rvEmail.adapter = object : RecyclerView.Adapter<BaseViewHolder>() {
            override fun getItemCount(): Int {
                return userList.size
            }

            override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {
                val info = userList[position]
                holder.setText(if (isMobile) info.mobile else info.name, R.id.tvEmail)

                // Every row's close icon calls the same callback with no position, so the callback
                // cannot tell which row was tapped.
                holder.getView<View>(R.id.ivClose)?.setOnClickListener {
                    onEmailEmpty.invoke()
                }

                // The divider is hidden on the first row, so dividers appear only between rows.
                holder.getView<View>(R.id.vDivider)?.visibility =
                    if (position == 0) View.GONE else View.VISIBLE

                holder.itemView.setOnClickListener {
                    onItemClickListener.onItemClicked(position, info)
                }
                // breakStrategy exists only from API 23, hence the version check.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    holder.getView<TextView>(R.id.tvEmail)?.breakStrategy =
                        Layout.BREAK_STRATEGY_SIMPLE
                }
            }

            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
                val view = LayoutInflater.from(activity)
                    .inflate(R.layout.uc_email_list_popup_item, parent, false)
                var paddingStart: Int =
                    activity.resources.getDimension(R.dimen.uc_popup_item_padding_start)
                        .toInt()
                // The end side is padded by the radius so the text stays clear of the widened
                // shadow area; in RTL the padding is mirrored.
                if (isShowShadow) {
                    if (IxriZaCore.isRTL()) {
                        view.setPadding(raduis, 0, paddingStart, 0)
                    } else {
                        view.setPadding(paddingStart, 0, raduis, 0)
                    }
                }
                return object : BaseViewHolder(view) {}
            }
        }
        // A non-null background is set because older PopupWindow versions rely on one for
        // outside-touch dismissal.
        setBackgroundDrawable(BitmapDrawable())
        // This goes through the overridden setWidth, so an anchor 300 px wide with a radius of 12
        // gives a window 324 px wide.
        width = anchor.width
        height = ViewGroup.LayoutParams.WRAP_CONTENT
        isFocusable = false

        if (isShowShadow) {
            // The bottom padding reserves room for the shadow below the last row.
            rootView.setPadding(0, 0, 0, raduis + shadowY)
            ShadowDrawable.setShadowDrawable(
                rootView,
                activity.resources.getColor(R.color.omt_sdk_white),
                raduis,
                Color.parseColor(StringFog.decrypt("")),
                raduis,
                0,
                shadowY
            )
        }

        // 安卓下拉框上下跟随手机位置变换
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // From API 29 the popup is kept within the screen bounds, so it can flip above or
            // below the anchor.
            setIsClippedToScreen(true)
        } else {
            // Below API 29, a boolean PopupWindow method is looked up by reflection and called
            // with true; any failure is only printed and the popup keeps its default placement.
            try {
                val method = PopupWindow::class.java.getMethod(
                    StringFog.decrypt(""),
                    Boolean::class.javaPrimitiveType
                )
                method.invoke(this, true)
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
        }
    }

    override fun setWidth(width: Int) {
        // The window is widened by the radius on both sides to make room for the shadow.
        super.setWidth(if (isShowShadow) width + raduis * 2 else width)
    }

    override fun showAsDropDown(anchor: View?, xoff: Int, yoff: Int, gravity: Int) {
        var xoff = xoff
        var yoff = yoff
        if (isShowShadow) {
            // The window is shifted left by the radius and up by the shadow offset, so the card's
            // edge meets the anchor; for example, offsets of 0 and 0 with a radius of 12 and
            // shadowY of 6 become -12 and -6.
            xoff -= raduis
            yoff -= shadowY
        }
        super.showAsDropDown(anchor, xoff, yoff, gravity)
    }

    override fun showAsDropDown(anchor: View?, xoff: Int, yoff: Int) {
        // The three-argument form goes through the four-argument override, so the shadow offsets
        // are applied exactly once.
        showAsDropDown(anchor, xoff, yoff, Gravity.START or Gravity.TOP)
    }
}
