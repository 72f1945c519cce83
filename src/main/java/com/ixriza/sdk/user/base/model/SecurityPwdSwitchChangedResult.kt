/*
 * Carries one success flag that stays false unless the caller sets it true.
 */
package com.ixriza.sdk.user.base.model

data class SecurityPwdSwitchChangedResult(

    val isSuccess: Boolean = false
)
