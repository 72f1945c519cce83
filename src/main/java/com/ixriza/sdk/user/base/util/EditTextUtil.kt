/*
 * Wires EditText behaviors: a clear button visible only while there is text, a checkbox that
 * toggles password masking, focusing an empty field, and autofill setup and triggering. A null
 * view makes each helper a no-op. The autofill helpers return early below API 26 and log
 * exceptions instead of throwing them.
 */
package com.ixriza.sdk.user.base.util

import android.content.Context
import android.os.Build
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.view.autofill.AutofillManager
import android.widget.CheckBox
import android.widget.EditText
import com.ixriza.sdk.component.util.LogUtil

object EditTextUtil {

    /**
     * 注册删除监听器
     */
    fun registerDeleteListener(editText: EditText?, delView: View?) {
        // Clearing the text fires the watcher added below, which hides delView again. The watcher
        // reacts only to later edits, so the view's initial visibility is left as the caller set
        // it.
        delView?.setOnClickListener { editText?.setText("") }
        editText?.addTextChangedListener(DeleteButtonTextWatcher(delView))
    }

    /**
     * 切换密码可见与不可见
     */
    fun togglePwd(editText: EditText?, checkBox: CheckBox?) {
        // Checked shows the characters and unchecked masks them. The checkbox's current state is
        // not applied until it next changes.
        checkBox?.setOnCheckedChangeListener { _, isChecked ->
            editText?.transformationMethod = if (isChecked) {
                HideReturnsTransformationMethod.getInstance()
            } else {
                PasswordTransformationMethod.getInstance()
            }
        }
    }

    /**
     * 如果EditText 为空，则focus到该EditText上
     */
    fun requestFocusNotEmpty(editText: EditText?) {
        val content = editText?.text?.toString()
        // Focus is requested only when the text is null or empty; a field with content is left
        // untouched.
        if (content.isNullOrEmpty() && editText != null) {
            editText.requestFocus()
        }
    }

    /**
     * 自动触发Autofill
     */
    fun requestAutoFillView(context: Context, editText: EditText?) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || editText == null) {
            return
        }
        try {
            if (editText.isImportantForAutofill) {
                val content = editText.text?.toString()
                // Autofill is requested only when the field has no text.
                if (android.text.TextUtils.isEmpty(content)) {
                    context.getSystemService(AutofillManager::class.java)
                        ?.requestAutofill(editText)
                }
            }
        } catch (e: Exception) {
            LogUtil.e(android.util.Log.getStackTraceString(e))
        }
    }

    /**
     * 设置自动填充属性
     *
     * @param mode View.IMPORTANT_FOR_AUTOFILL_YES
     * @param fillHint 为null或不为空时设置为AutofillHints
     */
    fun setAutoFill(editText: EditText?, mode: Int, fillHint: String? = null) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return
        }
        try {
            // An empty hint skips setAutofillHints and leaves the existing hints in place, while a
            // null or non-empty hint is passed on. The mode is set in every case.
            if (fillHint == null || fillHint.isNotEmpty()) {
                editText?.setAutofillHints(fillHint)
            }
            editText?.importantForAutofill = mode
        } catch (e: Exception) {
            LogUtil.e(android.util.Log.getStackTraceString(e))
        }
    }
}
