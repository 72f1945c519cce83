/*
 * Tracks the visible BaseInputView descendants of a root view and watches global focus changes on
 * that root. Once focus moves to an EditText, every tracked box whose edit text is not focused
 * gets changeBoxFrameResource(false). registerGlobalFocusChange must run after the layout holds
 * its inputs, and removeGlobalFocusChange should run before the root is discarded.
 */
package com.ixriza.sdk.user.base.util

import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.EditText
import com.ixriza.sdk.user.base.widget.BaseInputView

class InputBoxViewStatusHelper {
    private val baseInputList = arrayListOf<BaseInputView>()

    /**
     * Walks the tree depth first; invisible input views are not added, and their children are not
     * searched.
     */
    private fun findInputViews(currView: ViewGroup?) {
        val childCount = currView?.childCount ?: 0
        for (i in 0..childCount) {
            val target = try {
                currView?.getChildAt(i)
            } catch (e: Exception) {
                null
            }

            when (target) {
                is BaseInputView -> {
                    if (target.visibility == View.VISIBLE) {
                        baseInputList.add(target)
                    }
                }
                is ViewGroup -> {
                    findInputViews(target)
                }
            }
        }
    }

    fun registerGlobalFocusChange(root: View?) {
        if (root is ViewGroup) {
            findInputViews(root)
        }
        // Removing first keeps repeated calls from adding the listener twice.
        root?.viewTreeObserver?.removeOnGlobalFocusChangeListener(viewTreeGlobalFocusChangeListener)
        // The listener is only added when at least one visible input view was found.
        if (baseInputList.isNotEmpty()) {
            root?.viewTreeObserver?.addOnGlobalFocusChangeListener(viewTreeGlobalFocusChangeListener)
        }
    }

    fun removeGlobalFocusChange(root: View?) {
        root?.viewTreeObserver?.removeOnGlobalFocusChangeListener(viewTreeGlobalFocusChangeListener)
    }

    private val viewTreeGlobalFocusChangeListener: ViewTreeObserver.OnGlobalFocusChangeListener =
        ViewTreeObserver.OnGlobalFocusChangeListener { oldFocus, newFocus ->
            if (newFocus !is EditText) {
                return@OnGlobalFocusChangeListener
            }

            for (inputBox in baseInputList) {
                // Comparing with false skips boxes whose editText is null.
                if (inputBox.editText?.isFocused == false) {
                    inputBox.changeBoxFrameResource(false)
                }
            }
        }
}
