/*
 * Base for input widgets that show an underline frame reacting to focus, edits and validation
 * errors, and that route soft-keyboard actions. Assigning editText wires the text watcher, focus
 * listener and editor-action listener to the field, and every later step goes through that field.
 * So subclasses must assign it before the setImeAction methods or setTextRuleError have any
 * effect, since those calls do nothing while it is null. Text and focus changes both end in
 * changeBoxFrameResource, which calls the overridable setBoxFrameResource with orange, grey or red
 * drawables.
 */
package com.ixriza.sdk.user.base.widget

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import com.ixriza.sdk.user.base.R

abstract class BaseInputView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyle: Int = 0) : LinearLayout(context, attrs, defStyle) {

    private var innerEditText: EditText? = null
        set(value) {
            field = value
            field?.addTextChangedListener(textWatcher)
            innerEditText?.onFocusChangeListener = textFocusChangeListener
            innerEditText?.setOnEditorActionListener(object : TextView.OnEditorActionListener {
                override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                    when (actionId) {
                        EditorInfo.IME_ACTION_NEXT -> {
                            // Without a target, NEXT falls through to return false, so the
                            // framework's default NEXT handling runs instead.
                            if (nextFocusView != null) {
                                nextFocusView?.requestFocus()
                                return true
                            }
                        }
                        EditorInfo.IME_ACTION_SEARCH -> return onEditorActionSearch(v, actionId, event)
                        EditorInfo.IME_ACTION_DONE -> return onEditorActionDone(v, actionId, event)
                    }
                    return false
                }
            })
        }

    var editText: EditText?
        get() = innerEditText
        set(value) {
            innerEditText = value
        }

    /**
     * Set by setTextRuleError and cleared by any text edit, so a pending red frame is dropped once
     * the user starts typing again.
     */
    var isErrorFormatted = false
    var afterTextChanged: EditTextAfterTextChanged? = null
    var focusChangeListener: EditTextFocusChangeListener? = null
    var nextFocusView: View? = null
    private var actionButton: SendButton? = null
    private var imeActionListener: EditTextImeActionListener? = null

    fun setEditTextAfterTextChanged(afterTextChanged: EditTextAfterTextChanged?) {
        this.afterTextChanged = afterTextChanged
    }

    fun setEditTextFocusChangeListener(focusChangeListener: EditTextFocusChangeListener?) {
        this.focusChangeListener = focusChangeListener
    }

    fun setNextFocusEditText(nextFocusView: EditText?) {
        this.nextFocusView = nextFocusView
    }

    /**
     * No-op here; subclasses apply the given drawable to their own frame view.
     */
    open fun setBoxFrameResource(drawable: Int) {

    }

    /**
     * The red frame is applied 80 ms later and only if no edit has cleared the flag in between,
     * for example an edit at 50 ms cancels it. Nothing is posted when there is no edit text.
     */
    fun setTextRuleError() {
        isErrorFormatted = true
        innerEditText?.postDelayed({
            if (isErrorFormatted) {
                setBoxFrameResource(R.drawable.uc_common_input_underline_red)
            }
        }, 80)
    }

    val textWatcher: TextWatcher = object : TextWatcher {
        override fun afterTextChanged(s: Editable?) {
            onAfterTextChanged(s)
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            onBeforeTextChanged(s, start, count, after)
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            this@BaseInputView.onTextChanged(s, start, before, count)
        }
    }

    open fun onBeforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

    }

    open fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

    }

    /**
     * An edit clears any error state and resets the frame to orange or grey from the field's
     * current focus.
     */
    open fun onAfterTextChanged(s: Editable?) {
        isErrorFormatted = false
        changeBoxFrameResource(innerEditText?.hasFocus())
    }

    val textFocusChangeListener: View.OnFocusChangeListener = object : OnFocusChangeListener {
        override fun onFocusChange(v: View, hasFocus: Boolean) {
            onFocusChanged(v, hasFocus)
        }
    }

    open fun onFocusChanged(v: View, hasFocus: Boolean) {
        changeBoxFrameResource(hasFocus)
    }

    /**
     * Consumes the action by returning true, whether or not a listener is set.
     */
    open fun onEditorActionSearch(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (imeActionListener != null) {
            imeActionListener?.onEditorAction()
        }
        return true
    }

    /**
     * Returns false even after handling, so the editor's default DONE behaviour still runs. The
     * related button is clicked only while it is enabled.
     */
    open fun onEditorActionDone(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        if (imeActionListener != null) {
            imeActionListener?.onEditorAction()
        }

        if (actionButton != null && actionButton?.isEnabled == true) {
            actionButton?.performClick()
        }
        return false
    }

    /**
     * A null value, meaning no edit text, is treated as unfocused and gives the grey frame.
     */
    fun changeBoxFrameResource(hasFocus: Boolean?) {
        if (hasFocus == true) {
            setBoxFrameResource(R.drawable.uc_common_input_underline_orange)
        } else {
            setBoxFrameResource(R.drawable.uc_common_input_underline_grey)
        }
    }

    interface EditTextAfterTextChanged {
        fun onAfterTextChanged(text: String?)
    }

    interface EditTextFocusChangeListener {
        fun onFocusChange(v: View, hasFocus: Boolean)
    }

    interface EditTextImeActionListener {
        fun onEditorAction()
    }

    /**
     * Replaces any listener set by setImeActionSearch, because both share imeActionListener.
     */
    fun setImeActionDone(doneListener: EditTextImeActionListener? = null) {
        innerEditText?.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_DONE
        imeActionListener = doneListener
    }

    fun setImeActionDoneAndRelatedButton(button: SendButton?) {
        innerEditText?.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_DONE
        actionButton = button
    }

    fun setImeActionNext() {
        innerEditText?.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_NEXT
    }

    fun setImeActionSearch(searchListener: EditTextImeActionListener? = null) {
        innerEditText?.imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI or EditorInfo.IME_ACTION_SEARCH
        imeActionListener = searchListener
    }

    /**
     * Mirrors visibility onto the inner field so it follows the container.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        innerEditText?.visibility = visibility
    }
}
