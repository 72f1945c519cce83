/*
 * Wraps a single commit flag, which stays true unless the caller passes false.
 */
package com.ixriza.sdk.user.base.model

data class SaveAutofillDialogToggle(

    val isCommit: Boolean = true
)
