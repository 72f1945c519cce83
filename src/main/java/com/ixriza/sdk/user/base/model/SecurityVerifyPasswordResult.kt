/*
 * Verify-password flags, plus a separate verifySuccess outcome and an optional fragmentSource,
 * defaulting to false and null.
 */
package com.ixriza.sdk.user.base.model

data class SecurityVerifyPasswordResult(
    val isStart: Boolean = false,
    val isCompleted: Boolean = false,
    val isSuccess: Boolean = false,
    val verifySuccess: Boolean = false,
    val fragmentSource: String? = null
)
