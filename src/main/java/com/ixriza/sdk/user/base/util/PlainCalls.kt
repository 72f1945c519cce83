/*
 * Top-level functions that forward to extension functions of the same package, passing their first
 * argument as the receiver. Each one returns exactly what its extension returns and adds no logic
 * of its own.
 */
package com.ixriza.sdk.user.base.util

import android.app.Activity
import android.content.Context
import android.view.View
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

// The extensions of this package in the plain-call form many callers write them in.

fun getStringById(context: Context, @StringRes stringId: Int): String = context.getStringById(stringId)

fun getStringById(fragment: Fragment, @StringRes stringId: Int): String = fragment.getStringById(stringId)

fun isLandscape(context: Context): Boolean = context.isLandscape()

fun isLandscape(fragment: Fragment): Boolean = fragment.isLandscape()

fun getScreenWidth(activity: Activity): Int = activity.getScreenWidth()

fun closeInput(fragment: Fragment) = fragment.closeInput()

/**
 * The view may be null and is passed through unchanged.
 */
fun openInput(fragment: Fragment, view: View?) = fragment.openInput(view)

fun finish(fragment: Fragment) = fragment.finish()

fun hide(fragment: Fragment) = fragment.hide()

fun hideNavigation(fragment: Fragment) = fragment.hideNavigation()

fun showPreviousFromBackStack(fragment: Fragment) = fragment.showPreviousFromBackStack()

fun isNetworkConnected(fragment: Fragment): Boolean = fragment.isNetworkConnected()

fun fullScreen(dialogFragment: DialogFragment) = dialogFragment.fullScreen()

fun showSaveAutofillDialog(fragment: Fragment) = fragment.showSaveAutofillDialog()

fun cancelSaveAutofillDialog(fragment: Fragment) = fragment.cancelSaveAutofillDialog()

/**
 * The helper defaults to null, so callers that never cancel the delayed action can leave it out.
 */
fun postDelayed(fragment: Fragment, delayMillis: Long, actionCallback: () -> Unit, runnableTaskHelper: RunnableTaskHelper? = null) =
        fragment.postDelayed(delayMillis, actionCallback, runnableTaskHelper)

/**
 * Takes the same helper object that was given to postDelayed.
 */
fun removeCallbacks(fragment: Fragment, runnableTaskHelper: RunnableTaskHelper) = fragment.removeCallbacks(runnableTaskHelper)

/**
 * The annotation makes Java callers handle the checked Exception that the extension may throw.
 */
@Throws(Exception::class)
fun encrypt(text: String?): String = text.encrypt()

/**
 * A null text is handed to the extension as it is.
 */
fun forceLTRInRTLLanguage(text: String?): String = text.forceLTRInRTLLanguage()
