/*
 * Shows a checkbox beside an agreement sentence built from three string resources, in which the
 * user-agreement and privacy-policy labels are colored links that open URLs from the view model,
 * and the other text toggles the checkbox. initSpanText runs during init and uses the two link
 * spans, so they must be initialized above the init block. setViewModel should be called before a
 * link is tapped, because a null view model passes a null URL to openWebPage. Checkbox changes go
 * to the listener from setCheckedChangeListener, and isAcceptPrivacyTerms lets callers stop when
 * the box is unchecked.
 */
package com.ixriza.sdk.user.base.widget

import android.content.Context
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.util.AttributeSet
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast
import com.ixriza.sdk.component.util.StringUtil
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.core.provider.SocialProvider
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import com.ixriza.sdk.user.base.util.getStringById
import com.ixriza.sdk.user.base.util.ThrottlerFastClicksHelper
import com.ixriza.sdk.user.viewmodels.PrivacyAgreementViewModel

class PrivacyAgreementAcceptView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0)
    : LinearLayout(context, attrs, defStyleAttr) {
    private val termsTextTouch = object : ClickableSpan() {
        override fun onClick(view: View) {
            // Returns early when ThrottlerFastClicksHelper.isEffectiveClick reports false, so the
            // page opens only for clicks it accepts.
            if (!ThrottlerFastClicksHelper.isEffectiveClick(StringFog.decrypt(""))) {
                return
            }
            SocialProvider.openWebPage(context, viewModel?.getServiceUrl())
        }

        override fun updateDrawState(ds: TextPaint) {
            // Removes the underline; the link color comes from the separate ForegroundColorSpan.
            ds.isUnderlineText = false
        }
    }

    private val privacyTextTouch = object : ClickableSpan() {
        override fun onClick(view: View) {
            if (!ThrottlerFastClicksHelper.isEffectiveClick(StringFog.decrypt(""))) {
                return
            }

            SocialProvider.openWebPage(context, viewModel?.getPrivacyUrl())
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = false
        }
    }

    init {
        inflate(context, R.layout.uc_privacy_terms_accept_entry, this)
        initSpanText(context)
        findViewById<CheckBox>(R.id.cbPrivacyTerms).setOnCheckedChangeListener { _, isChecked ->
            listener?.invoke(isChecked)
        }
    }

    /**
     * Declared below init, so these are set to null after init runs; anything assigned to them
     * inside init would be overwritten.
     */
    private var viewModel: PrivacyAgreementViewModel? = null
    private var listener: ((isChecked: Boolean) -> Unit)? = null

    var isChecked: Boolean
        get() {
            return findViewById<CheckBox>(R.id.cbPrivacyTerms).isChecked
        }
        set(value) {
            findViewById<CheckBox>(R.id.cbPrivacyTerms).isChecked = value
        }

    fun setCheckedChangeListener(listener: ((isChecked: Boolean) -> Unit)?) {
        this.listener = listener
    }

    internal fun setViewModel(viewModel : PrivacyAgreementViewModel) {
        this.viewModel = viewModel
    }

    private fun initSpanText(context: Context) {
        val privacyPolicyStr = getStringById(context, R.string.sdk_uc_privacy_policy_label)
        val userAgreementStr = getStringById(context, R.string.sdk_uc_user_agreement_label)
        val privacyAgreementStr = getStringById(context, R.string.sdk_uc_privacy_agreement_label)
        var spanText = SpannableString.valueOf(StringUtil.documentReplace(privacyAgreementStr, userAgreementStr, privacyPolicyStr))

        // Text before the user-agreement label toggles the checkbox; when the label is missing,
        // startIndex falls back to the length and the whole string gets that span.
        var startIndex = spanText.indexOf(userAgreementStr)

        startIndex = if (startIndex != -1) startIndex else spanText.length

        // Skipped when the label starts at index 0, since there is no leading text.
        if (startIndex > 0) {
            spanText.setSpan(OtherTextTouchClickableSpan(), 0, startIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        }

        var currentConfig = setColorAndClickSpanText(spanText, termsTextTouch, userAgreementStr, startIndex)

        // Next span setting start index start from the previous span's end index.
        // If the previous span doesn't exist, this span should not be set anymore.
        if (currentConfig.third > 0) {
            // 处理"《隐私政策》"
            currentConfig = setColorAndClickSpanText(currentConfig.first, privacyTextTouch, privacyPolicyStr, currentConfig.third)

            // The following will display without a clickable span and toggle the checkbox when these strings are touched.
            if (currentConfig.second > 0 && currentConfig.third < spanText.length) {
                // Text after the privacy link, such as a final period, also toggles the checkbox.
                spanText.setSpan(OtherTextTouchClickableSpan()
                        , currentConfig.third
                        , spanText.length
                        , Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            }

        } // if (currentConfig.third > 0) {

        findViewById<TextView>(R.id.tvPrivacyTerms).text = currentConfig.first
        // A transparent highlight hides the pressed-span background; LinkMovementMethod is what
        // lets the ClickableSpans receive taps.
        findViewById<TextView>(R.id.tvPrivacyTerms).highlightColor = Color.TRANSPARENT
        findViewById<TextView>(R.id.tvPrivacyTerms).movementMethod = LinkMovementMethod.getInstance()
    }

    /**
     * Tapping the plain parts of the sentence flips the checkbox, which in turn reaches the
     * listener through the checkbox's change callback.
     */
    private inner class OtherTextTouchClickableSpan : ClickableSpan() {
        override fun onClick(view: View) {
            findViewById<CheckBox>(R.id.cbPrivacyTerms).isChecked = !findViewById<CheckBox>(R.id.cbPrivacyTerms).isChecked
        }

        override fun updateDrawState(ds: TextPaint) {
            ds.isUnderlineText = false
        }
    }

    /**
     * Set color and click event to the span text.
     *
     * @param spanText         Span Text.
     * @param clickObj         The object will be pushed into the span text
     * @param searchText       Compute start/end index by the searchText
     * @param searchStartIndex Compute start/end index start position
     * @return triple.first is spanText, triple.second is startIndex, triple.third is endIndex
     */
    private fun setColorAndClickSpanText(spanText: SpannableString, clickObj: ClickableSpan, searchText: String,
                                         searchStartIndex: Int): Triple<SpannableString, Int, Int> {
        // Created on each call, so every matched range gets its own color span object.
        val foregroundColor = ForegroundColorSpan(Color.parseColor(StringFog.decrypt("")))
        val startIndex = spanText.indexOf(searchText, searchStartIndex)
        val endIndex = startIndex + searchText.length
        // Spans are set only on a real, non-empty match: indexOf gives -1 when absent, failing the
        // first test, and an empty searchText fails the second. The returned indices are raw even
        // when no span was set.
        if (searchStartIndex <= startIndex && endIndex > startIndex) {
            spanText.setSpan(clickObj, startIndex, endIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            spanText.setSpan(foregroundColor, startIndex, endIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        }

        return Triple<SpannableString, Int, Int>(spanText, startIndex, endIndex)
    }

    /**
     * Returns true without checking the box whenever the view is not VISIBLE; the hint toast
     * appears only when the view is visible and unchecked.
     */
    fun isAcceptPrivacyTerms() : Boolean {
        // If the privacy terms haven't been accepted, show a hint toast.
        if (visibility == View.VISIBLE && !isChecked) {
            val hintMsg = getStringById(context, R.string.sdk_uc_privacy_agreement_accept_hint)
            ToastUtil.showToast(context, hintMsg, Toast.LENGTH_SHORT)
            return false
        }

        return true
    }
}
