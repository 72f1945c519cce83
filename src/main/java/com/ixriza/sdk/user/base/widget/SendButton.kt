/*
 * A button that stays disabled until each registered text field holds text, using one watcher
 * shared by all fields. Calling start saves the current label, shows a loading text and disables
 * the button. Calling stop restores the label and checks the fields again. The saved label also
 * serves as the loading flag, so any text change while loading keeps the button disabled.
 */
package com.ixriza.sdk.user.base.widget

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText
import androidx.appcompat.widget.AppCompatButton
import com.ixriza.sdk.user.base.R

/**
 * The button that sends a form: enabled only while every related field holds text, and shown busy (disabled, a
 * loading label) between [start] and [stop].
 */
class SendButton @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyle: Int = androidx.appcompat.R.attr.buttonStyle
) : AppCompatButton(context, attrs, defStyle) {

    private val relatedEditTexts = mutableListOf<EditText>()
    /**
     * Non-null only between start and stop, holding the label to put back.
     */
    private var idleText: CharSequence? = null

    private val relatedTextWatcher = object : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

        override fun afterTextChanged(s: Editable?) {
            updateEnabled()
        }
    }

    private val isLoading: Boolean
        get() = idleText != null

    fun addRelatedEditText(editText: EditText?) {
        // Null fields and fields already present are skipped, so the watcher is never added twice
        // to one field.
        if (editText == null || relatedEditTexts.contains(editText)) {
            return
        }
        relatedEditTexts.add(editText)
        editText.addTextChangedListener(relatedTextWatcher)
        updateEnabled()
    }

    fun start() {
        // A second start keeps the first saved label rather than saving the loading text.
        if (idleText == null) {
            idleText = text
            text = context.getString(R.string.sdk_uc_loading)
        }
        isEnabled = false
    }

    fun stop() {
        idleText?.let { text = it }
        idleText = null
        // With no related fields, the check over the empty list passes, so the button is simply
        // re-enabled.
        updateEnabled()
    }

    private fun updateEnabled() {
        // One empty field is enough to disable the button; loading disables it whatever the fields
        // hold.
        isEnabled = !isLoading && relatedEditTexts.all { !it.text.isNullOrEmpty() }
    }
}
