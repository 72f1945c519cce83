/*
 * Holds three boolean flags for an email password change, each false unless passed in.
 */
package com.ixriza.sdk.user.base.model

import com.ixriza.sdk.user.base.StringFog

data class EmailModifyPasswordResult(
    val isStart: Boolean = false,
    val isCompleted: Boolean = false,
    val isSuccess: Boolean = false
) {
    /**
     * Joins StringFog.decrypt pieces with the three flags in declared order.
     */
    override fun toString(): String {
        return StringFog.decrypt("") + isStart +
                StringFog.decrypt("") + isCompleted +
                StringFog.decrypt("") + isSuccess +
                StringFog.decrypt("")
    }
}
