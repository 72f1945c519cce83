/*
 * Pairs two Int values, dx and dy, each zero when the caller omits it.
 */
package com.ixriza.sdk.user.base.model

data class ScrollerViewByOffset(

    val dx: Int = 0,

    val dy: Int = 0
)
