/*
 * Builds an email input row from an inflated layout: a text field, a clear button, and an arrow
 * that opens a drop-down of cached login accounts. The account list is read again from
 * UserLoginCacheManager on every emailList access; in portrait only entries whose name passes
 * StringUtil.isEmailValid are kept. The popup is created lazily and copies the list once, at
 * creation, so later cache changes do not reach it. Choosing an item writes its name into etEmail,
 * clears focus and notifies listener, while focus and text changes keep the clear button's
 * visibility in step.
 */
package com.ixriza.sdk.user.base.widget

import android.content.Context
import android.text.Editable
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.PopupWindow
import com.ixriza.sdk.component.util.AppUtil
import com.ixriza.sdk.component.util.StringUtil
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.UserLoginCacheManager
import com.ixriza.sdk.user.base.model.UserListInfo
import com.ixriza.sdk.user.base.util.EditTextUtil
import com.ixriza.sdk.user.base.util.isLandscape
import com.ixriza.sdk.user.ui.ItemClickListener
import kotlinx.android.synthetic.main.uc_common_input_email_view.view.*

open class EmailInputView : BaseInputView {

    interface EmailSelectedListener {
        fun onEmailSelected(userListInfo: UserListInfo)
    }

    // Created on the first read of emailList, and consulted again on every later read.
    private val emailCacheService: UserLoginCacheManager? by lazy {
        UserLoginCacheManager.newInstance()
    }
    var listener: EmailSelectedListener? = null
    var showExpand = true

    // The first access here (in onSizeChanged or the arrow click) fixes the popup's contents to
    // emailList as it is at that moment.
    private val emailListPopupWindow by lazy {
        EmailListPopupWindow(
            context,
            this,
            emailList.toList(),
            object : ItemClickListener<UserListInfo> {
                override fun onItemClicked(pos: Int, item: UserListInfo) {
                    listener?.onEmailSelected(item)
                    etEmail?.setText(item.name)
                    etEmail?.clearFocus()
                    changeBoxFrameResource(etEmail?.hasFocus())
                }
            },
            {
                /**
                 * Dismiss yourself
                 */
                dismiss()
                // After closing the popup, this callback also hides the arrow; only toggleExpand
                // or the constructor make it visible again.
                ivArrow?.visibility = View.GONE
            }
        ).apply {
            // Undoes the arrow click's state: clears selection and the active frame, then
            // re-enables the arrow only after 100 ms.
            setOnDismissListener(object : PopupWindow.OnDismissListener {
                override fun onDismiss() {
                    ivArrow?.isSelected = false
                    changeBoxFrameResource(false)
                    ivArrow?.postDelayed(object: Runnable {
                        override fun run() {
                            ivArrow?.isEnabled = true
                        }
                    }, 100)
                }
            })
        }
    }

    constructor(context: Context) : this(context, null)

    constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle) {
        inflate(context, R.layout.uc_common_input_email_view, this)

        // The TypedArray is recycled in finally, so it is released even if reading the hint
        // throws.
        val ta = context.obtainStyledAttributes(attrs, R.styleable.EmailInputView)
        var textHint = ""
        try {
            textHint = ta.getString(R.styleable.EmailInputView_textHint) ?: ""
        } finally {
            ta.recycle()
        }

        gravity = Gravity.CENTER_VERTICAL
        orientation = HORIZONTAL

        // Must follow inflate, because etEmail only resolves once the layout has been added to
        // this view.
        editText = etEmail
        ivClose?.setOnClickListener {
            etEmail?.setText("")
        }
        // Whether the arrow shows depends on the orientation-filtered list, so a cache holding
        // only phone numbers hides it in portrait.
        if (emailList.isEmpty()) {
            ivArrow?.visibility = View.GONE
        } else {
            ivArrow?.visibility = View.VISIBLE
        }
        // On the first tap isSelected is false, so the popup opens and the arrow is disabled; the
        // toggle then sets it true, and the dismiss listener resets it to false.
        ivArrow?.setOnClickListener {
            if (!it.isSelected) {
                hideSoftKeyword()
                val location = IntArray(2)
                getLocationOnScreen(location)
                val offsetY =
                    resources.getDimension(R.dimen.uc_login_dialog_account_popup_offset_y).toInt()
                emailListPopupWindow.showAsDropDown(this, 0, offsetY)
                changeBoxFrameResource(true)
                it.isEnabled = false
            }
            it.isSelected = !it.isSelected
        }
        if (!TextUtils.isEmpty(textHint)) {
            etEmail?.setHint(textHint)
        }
        importantForAutofill()
    }

    // Any exception from closing the input method is swallowed so that opening the popup still
    // goes ahead.
    private fun hideSoftKeyword() {
        if (etEmail != null) {
            try {
                AppUtil.closeInputMethod(this.etEmail)
            } catch (e: Exception) {
            }
        }
    }

    fun dismiss() {
        emailListPopupWindow.dismiss()
    }

    val email: String
        get() {
            return if (etEmail?.text != null) {
                etEmail.text.toString().trim()
            } else {
                ""
            }
        }

    internal val emailList: List<UserListInfo>
        get() {
            val list = emailCacheService?.cachedUserList
            if (list.isNullOrEmpty()) {
                return emptyList()
            } else {
                if (isLandscape(context)) {
                    return list
                } else {
                    val newList = ArrayList<UserListInfo>()
                    list.forEach {
                        if (StringUtil.isEmailValid(it.name)) {
                            newList.add(it)
                        }
                    }
                    return newList
                }
            }
        }

    // Fills the field with the first entry of emailList and returns it, or returns null and leaves
    // the field alone when the list is empty.
    fun selectedLastLoginUserInfo(): UserListInfo? {
        val emailList = this.emailList
        if (emailList.isNotEmpty()) {
            val userListInfo = emailList[0]
            etEmail?.setText(userListInfo.name)
            etEmail?.clearFocus()
            return userListInfo
        }
        return null
    }

    // A null or empty name always gives null; with no encryptMobile a name match is enough,
    // otherwise both fields must match, and the first match in list order wins.
    fun findUserInfo(
        name: String?,
        encryptMobile: String?
    ): UserListInfo? {
        var userListInfo: UserListInfo? = null
        if (!name.isNullOrEmpty()) {
            for (item in emailList) {
                if (encryptMobile.isNullOrEmpty()) {
                    if (TextUtils.equals(item.name, name)) {
                        userListInfo = item
                        break
                    }
                } else {
                    if (TextUtils.equals(item.name, name) && TextUtils.equals(item.encryptMobile, encryptMobile)) {
                        userListInfo = item
                        break
                    }
                }
            }
        }
        return userListInfo
    }

    // First entry whose userid equals userId, or null when userId is null, empty or unmatched.
    fun findUserInfoById(userId: String?): UserListInfo? {
        var userListInfo: UserListInfo? = null
        if (!userId.isNullOrEmpty()) {
            for (item in emailList) {
                if (TextUtils.equals(item.userid, userId)) {
                    userListInfo = item
                    break
                }
            }
        }
        return userListInfo
    }

    // The clear button shows only while the field has focus and holds text; the change is then
    // passed on to focusChangeListener.
    override fun onFocusChanged(v: View, hasFocus: Boolean) {
        super.onFocusChanged(v, hasFocus)
        ivClose?.apply {
            visibility = if (hasFocus && !etEmail?.text?.toString().isNullOrEmpty()) {
                View.VISIBLE
            } else {
                View.GONE
            }
        }
        focusChangeListener?.onFocusChange(v, hasFocus)
    }

    override fun onAfterTextChanged(s: Editable?) {
        super.onAfterTextChanged(s)
        // the clear button shows only while there is text and the field has focus (or is missing)
        if (!TextUtils.isEmpty(s?.toString()) && etEmail?.hasFocus() != false) {
            ivClose?.visibility = View.VISIBLE
        } else {
            ivClose?.visibility = View.GONE
        }
        // Passes on the text as a String, or null when the Editable is null.
        afterTextChanged?.onAfterTextChanged(s?.toString())
    }

    fun setEmail(email: String?) {
        etEmail?.setText(email)
    }

    override fun setBoxFrameResource(resId: Int) {
        llRoot?.setBackgroundResource(resId)
    }

    fun setEmailSelectedListener(listener: EmailSelectedListener?) {
        this.listener = listener
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Keeps the popup as wide as this view.
        emailListPopupWindow.width = w
    }

    // Sets every external callback to null so none of them keeps firing when the view is reused.
    fun reSet() {
        setEmailSelectedListener(null)
        setEditTextAfterTextChanged(null)
        setNextFocusEditText(null)
        setImeActionDoneAndRelatedButton(null)
        setEditTextFocusChangeListener(null)
    }

    // Open so subclasses can pick a different autofill setting; by default the field is kept out
    // of autofill.
    open fun importantForAutofill() {
        EditTextUtil.setAutoFill(etEmail, View.IMPORTANT_FOR_AUTOFILL_NO)
    }

    // The arrow shows only when the flag is true and the filtered list has entries; showExpand
    // just records the flag.
    fun toggleExpand(show: Boolean) {
        showExpand = show
        ivArrow?.setVisibility(
            if (this.emailList.isNotEmpty() && show) View.VISIBLE else View.GONE
        )
    }

    // Removing the watcher before adding it keeps it registered exactly once; disabling also
    // clears the hint and hides the arrow, and enabling again restores neither.
    fun setCanEditable(canEditable: Boolean) {
        etEmail?.isEnabled = canEditable
        if (canEditable) {
            ivClose?.visibility =
                if (etEmail?.text.toString().length > 0) View.VISIBLE else View.GONE
            etEmail?.removeTextChangedListener(textWatcher)
            etEmail?.addTextChangedListener(textWatcher)
            etEmail?.setOnFocusChangeListener(textFocusChangeListener)
        } else {
            ivClose?.visibility = View.GONE
            etEmail?.hint = ""
            etEmail?.removeTextChangedListener(textWatcher)
            etEmail?.onFocusChangeListener = null
            ivArrow?.visibility = View.GONE
        }
    }
}
