/*
 * Carries start, completion and success flags that default to false, plus three var fields that
 * accept null.
 */
package com.ixriza.sdk.user.base.model

data class PassportResetPasswordResult(

    val isStart: Boolean = false,

    val isCompleted: Boolean = false,

    val isSuccess: Boolean = false,

    var userName: String? = "",

    var encryptMobile: String? = "",

    var country: CountryMobileAreaCodeInfo? = null
)
