/*
 * A RecyclerView adapter that binds each login type to a row with an icon and a label. The launch
 * flag switches icon, background and text colour to their launch variants, and the style picks the
 * label. The list is read at each count, bind and click.
 */
package com.ixriza.sdk.user.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.model.AccountInfo
import com.ixriza.sdk.user.base.model.LoginTypeInfo
import com.ixriza.sdk.user.ui.ItemClickListener

/**
 * The login types as buttons: icon and the login text (style 1) or the register text (style 3),
 * in the launch-page colours when [launch]. It shows the caller's list as it is at each refresh.
 */
open class ThirdPartyAdapter(
    private val context: Context,
    protected var accountInfo: AccountInfo?,
    private val list: List<LoginTypeInfo>,
    private val hasPassport: Boolean,
    private val style: Int,
    private val launch: Boolean,
    private val listener: ItemClickListener<LoginTypeInfo>
) : RecyclerView.Adapter<ThirdPartyAdapter.ViewHolder>() {

    class ViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val ivIcon: ImageView = view.findViewById(R.id.ivIcon)
        val tvName: TextView = view.findViewById(R.id.tvName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
        ViewHolder(LayoutInflater.from(context).inflate(R.layout.uc_third_party_item, parent, false))

    /**
     * Reads the list each time, so the count follows the list as it is now.
     */
    override fun getItemCount(): Int = list.size

    /**
     * Style 3 picks the register text; any other style picks the login text. Subclasses may
     * override the choice.
     */
    protected open fun textRes(item: LoginTypeInfo): Int = if (style == 3) item.registerTextRes else item.loginTextRes

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = list[position]
        // The launch flag picks the launch variant for the icon, the background and the text
        // colour alike.
        holder.ivIcon.setImageResource(if (launch) item.launchUnBindIconRes else item.iconRes)
        holder.itemView.setBackgroundResource(if (launch) item.launchNormalBackground else item.normalBackground)
        holder.tvName.setTextColor(context.resources.getColorStateList(if (launch) item.launchNormalTextColor else item.normalTextColor))
        holder.tvName.setText(textRes(item))
        holder.itemView.setOnClickListener {
            // The position is read at click time, so a moved row reports where it is now. A row
            // with no position, such as one being removed, ignores the click.
            val pos = holder.adapterPosition
            if (pos != RecyclerView.NO_POSITION) {
                listener.onItemClicked(pos, list[pos])
            }
        }
    }
}
