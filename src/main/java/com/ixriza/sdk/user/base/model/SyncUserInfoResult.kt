/*
 * Sync outcome: a required flag string plus success and account-deleted booleans, both false by
 * default.
 */
package com.ixriza.sdk.user.base.model

data class SyncUserInfoResult(
    val flag: String,
    val isSuccess: Boolean = false,
    val isAccountDelete: Boolean = false
)
