/*
 * Combines an area-code selector and a mobile-number field into one horizontal input, with a
 * drop-down of cached accounts that have a mobile number. The cache service is resolved lazily and
 * may be absent, in which case the account list is empty and the drop-down arrow stays hidden. The
 * popup is created the first time it is touched, which includes the first size change, and it
 * receives a copy of the account list at that moment. Choosing an entry fills the field and
 * notifies the selection listener, while dismissing the popup resets the arrow and the frame.
 * Editability switches the decorations, text watcher and focus listener on or off together.
 */
package com.ixriza.sdk.user.base.widget

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.ixriza.sdk.component.util.AppUtil
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.UserLoginCacheManager
import com.ixriza.sdk.user.base.model.CountryMobileAreaCodeInfo
import com.ixriza.sdk.user.base.model.UserListInfo
import com.ixriza.sdk.user.base.util.EditTextUtil
import com.ixriza.sdk.user.ui.ItemClickListener

import com.bumptech.glide.Glide

import kotlinx.android.synthetic.main.uc_common_input_area_mobile_view.view.*

open class AreaMobileInputView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : BaseInputView(context, attrs, defStyle) {

    // Null when the service is not available without login; every list lookup below then sees an
    // empty list.
    private val emailCacheService: UserLoginCacheManager? by lazy {
        if (IxriZaCore.isServiceExistsWithoutLogin(UserLoginCacheManager::class)) {
            IxriZaCore.getService(UserLoginCacheManager::class)
        } else {
            null
        }
    }

    private var listener: EmailInputView.EmailSelectedListener? = null
    private var showExpand: Boolean = false

    // The list handed to the popup is a copy taken when the popup is first created.
    private val emailListPopupWindow by lazy {
        EmailListPopupWindow(
            context, this, getEmailList().toMutableList(), object : ItemClickListener<UserListInfo> {
                override fun onItemClicked(position: Int, item: UserListInfo) {
                    listener?.onEmailSelected(item)
                    etMobile?.setText(item.mobile)
                    // Focus is cleared before the frame update so the frame reflects the field's
                    // focus after clearing.
                    etMobile?.clearFocus()
                    changeBoxFrameResource(etMobile?.hasFocus())
                }
            }, onEmailEmpty = {
                dismiss()
                ivArrow?.visibility = View.GONE
            }).apply {
            setOnDismissListener {
                ivArrow?.isSelected = false
                changeBoxFrameResource(false)
                // The arrow was disabled when the popup opened, and it is re-enabled only after
                // 100 ms, so arrow taps are still ignored for that short span after dismissal.
                ivArrow?.postDelayed({
                    ivArrow?.isEnabled = true
                }, 100L)
            }
            isMobile = true
        }
    }

    // Assigning a country updates both the area-code text and the icon; null is passed straight on
    // to both setters.
    var country: CountryMobileAreaCodeInfo? = null
        set(value) {
            field = value
            setAreaCode(value?.areaCode)
            setAreaIcon(value?.icon)
        }

    init {
        LinearLayout.inflate(context, R.layout.uc_common_input_area_mobile_view, this)
        var hint = ""
        // The mobileHint attribute is optional; an absent value becomes an empty string and leaves
        // the layout's own hint untouched.
        val array = context.obtainStyledAttributes(attrs, R.styleable.MobileInputView)
        try {
            hint = array.getString(R.styleable.MobileInputView_mobileHint).orEmpty()
        } finally {
            array.recycle()
        }
        gravity = Gravity.CENTER_VERTICAL
        orientation = HORIZONTAL

        editText = etMobile

        ivClose?.setOnClickListener {
            etMobile?.setText("")
        }

        layoutArea?.setOnClickListener { _ ->
            hideSoftKeyword()
            countryClickListener?.invoke()

        }

        if (!TextUtils.isEmpty(hint)) {
            etMobile?.hint = hint
        }
        // The arrow is shown only when at least one cached account has a mobile number.
        if (getEmailList().isEmpty()) {
            ivArrow?.visibility = View.GONE
        } else {
            ivArrow?.visibility = View.VISIBLE
        }

        // Opens the popup only when the arrow is not selected, then flips the selected state.
        // Because the arrow is disabled while the popup is open, closing goes through the popup's
        // dismiss listener, which clears the selection.
        ivArrow?.setOnClickListener {
            if (!it.isSelected) {
                hideSoftKeyword()
                val intArray = IntArray(2)
                this.getLocationOnScreen(intArray)
                val offsetY =
                    resources.getDimension(R.dimen.uc_login_dialog_account_popup_offset_y).toInt()
                // The popup drops below this whole view, shifted down by the configured dimension.
                emailListPopupWindow.showAsDropDown(this, 0, offsetY)
                changeBoxFrameResource(true)
                it.isEnabled = false
            }
            it.isSelected = !it.isSelected
        }
        if (!TextUtils.isEmpty(hint)) {
            etMobile?.hint = hint
        }
        importantForAutofill()

    }

    fun getEmailList(): List<UserListInfo> {
        // Keeps only accounts with a non-empty mobile; a missing service and a null cached list
        // both yield an empty list.
        return (emailCacheService?.cachedUserList?.orEmpty() ?: emptyList()).filter {
            !it.mobile.isNullOrEmpty()
        }
    }

    // Closing the input method may throw; any exception is swallowed so callers carry on.
    private fun hideSoftKeyword() {
        if (etMobile != null) {
            try {
                AppUtil.closeInputMethod(etMobile)
            } catch (ignore: Exception) {
            }
        }
    }

    fun dismiss() {
        emailListPopupWindow.dismiss()
    }

    // Matches name against each account's mobile, and also against encryptMobile when that is
    // non-empty. For example, name "5550100" with a null encryptMobile returns the first account
    // whose mobile is "5550100", while a non-empty encryptMobile also requires that account's
    // encryptMobile to be equal.
    fun findUserInfo(name: String?, encryptMobile: String?): UserListInfo? {
        if (name.isNullOrEmpty()) return null
        val list = getEmailList()
        if (list.isEmpty()) return null
        return list.firstOrNull {
            if (encryptMobile.isNullOrEmpty()) {
                TextUtils.equals(it.mobile, name)
            } else {
                TextUtils.equals(it.mobile, name) && TextUtils.equals(it.encryptMobile, encryptMobile)
            }
        }
    }

    /**
     * 根据用户 ID 查找缓存的账号信息
     */
    fun findUserInfoById(userId: String?): UserListInfo? {
        // Searches the same mobile-only list, so an account without a mobile is not found here
        // even when its ID matches.
        if (userId.isNullOrEmpty()) return null
        val list = getEmailList()
        if (list.isEmpty()) return null
        return list.firstOrNull { TextUtils.equals(it.userid, userId) }
    }

    // Read from the displayed area-code text without trimming, whereas the mobile getter below
    // trims surrounding whitespace.
    val areaCode: String
        get() = tv_area?.text?.toString().orEmpty()

    val mobile: String
        get() = etMobile?.text?.toString()?.trim().orEmpty()

    open fun importantForAutofill() {
        EditTextUtil.setAutoFill(etMobile, View.IMPORTANT_FOR_AUTOFILL_NO)
    }

    override fun onAfterTextChanged(s: Editable?) {
        super.onAfterTextChanged(s)
        // The clear icon is shown only while the field is enabled, focused and non-empty. The
        // external after-text listener is notified whether or not the field is enabled.
        if (etMobile != null && etMobile?.isEnabled == true) {
            if (!TextUtils.isEmpty(s?.toString()) && (etMobile == null || etMobile.hasFocus())) {
                ivClose?.visibility = View.VISIBLE
            } else {
                ivClose?.visibility = View.GONE
            }
        }
        afterTextChanged?.onAfterTextChanged(s?.toString())

    }

    override fun onFocusChanged(v: View, hasFocus: Boolean) {
        super.onFocusChanged(v, hasFocus)
        // Focus changes reach the external listener only while the field is enabled.
        if (etMobile != null && etMobile?.isEnabled == true) {
            ivClose?.visibility =
                if (hasFocus && !TextUtils.isEmpty(etMobile?.text?.toString())) View.VISIBLE else View.GONE
            focusChangeListener?.onFocusChange(v, hasFocus)
        }

    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Keeps the popup as wide as this view. Reading the lazy property here also creates the
        // popup, and takes its account copy, at the first size change.
        emailListPopupWindow.width = w
    }

    // Clears the externally supplied callbacks by passing null to each setter; the country click
    // callback is not part of this reset.
    fun reSet() {
        setSelectedListener(null)
        setEditTextAfterTextChanged(null)
        setNextFocusEditText(null)
        setImeActionDoneAndRelatedButton(null)
        setEditTextFocusChangeListener(null)
    }

    fun setAreaCode(areaCode: String?) {
        tv_area?.setText(areaCode)
    }

    fun setAreaIcon(icon: String?) {
        // Loads the icon into ivAreaIcon with Glide, using the view's context.
        ivAreaIcon?.run {
            Glide.with(context)
                .load(icon)
                .into(this)
        }
    }

    override fun setBoxFrameResource(resId: Int) {
        llRoot?.setBackgroundResource(resId)
    }

    // Enabling restores the decorations and listeners. Disabling hides them, blanks the hint and
    // changes the field's margins.
    fun setCanEditable(canEdit: Boolean) {
        etMobile?.isEnabled = canEdit
        layoutArea?.isClickable = canEdit
        layoutArea?.isEnabled = canEdit
        if (canEdit) {
            if (ivClose != null) {
                ivClose?.visibility =
                    if (etMobile?.text.toString().isNotEmpty()) View.VISIBLE else View.GONE
            }
            ivAreaArrow?.visibility = View.VISIBLE
            vDivider?.visibility = View.VISIBLE
            ivAreaIcon?.visibility = View.VISIBLE
            // Removing the watcher first keeps it from being registered twice when this is called
            // with true more than once.
            etMobile?.removeTextChangedListener(textWatcher)
            etMobile?.addTextChangedListener(textWatcher)
            etMobile.onFocusChangeListener = textFocusChangeListener
        } else {
            ivClose?.visibility = View.GONE
            ivAreaArrow?.visibility = View.GONE
            ivArrow?.visibility = View.GONE
            vDivider?.visibility = View.GONE
            ivAreaIcon?.visibility = View.GONE
            etMobile?.hint = ""
            etMobile?.removeTextChangedListener(textWatcher)
            etMobile.onFocusChangeListener = null
            // Only LinearLayout params are adjusted; any other params type makes the cast null,
            // and the margin steps then do nothing.
            val paramEditText: LinearLayout.LayoutParams? =
                etMobile?.layoutParams as? LinearLayout.LayoutParams
            paramEditText?.leftMargin =
                resources.getDimension(R.dimen.uc_email_input_icon_start_margin).toInt()
            paramEditText?.rightMargin = 0
            // In right-to-left layouts the field shrinks to its text, while the area section takes
            // the remaining width and aligns its content to the right.
            if (IxriZaCore.isRTL()) {
                paramEditText?.width = ViewGroup.LayoutParams.WRAP_CONTENT
                paramEditText?.weight = 0F

                val paramArea = ((layoutArea?.layoutParams) as? LinearLayout.LayoutParams)
                paramArea?.width = ViewGroup.LayoutParams.MATCH_PARENT
                paramArea?.weight = 1F
                layoutArea?.gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
            }

        }
    }

    fun setEditTextGravity(gravity: Int) {
        etMobile?.gravity = gravity
    }

    fun setMobile(mobile: String?) {
        etMobile?.setText(mobile)
    }

    fun setSelectedListener(listener: EmailInputView.EmailSelectedListener?) {
        this.listener = listener
    }

    fun toggleExpand(show: Boolean) {
        showExpand = show
        // Visible only when show is true and the account list is non-empty, so passing true cannot
        // reveal an empty drop-down.
        ivArrow?.visibility =
            if (getEmailList().isEmpty() || !show) View.GONE else View.VISIBLE
    }

    private var countryClickListener: (() -> Unit)? = null

    fun setCountryClickListener(countryClickListener: () -> Unit) {
        this.countryClickListener = countryClickListener
    }

}
