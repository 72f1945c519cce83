/*
 * Carries started, completed and success flags for a set-password attempt, all false by default.
 */
package com.ixriza.sdk.user.base.model

data class SecuritySetPasswordResult(
    val isStart: Boolean = false,
    val isCompleted: Boolean = false,
    val isSuccess: Boolean = false
)
