/*
 * Carries an integer page plus an optional PassportAccountCheckResult and UserListInfo, both null
 * by default.
 */
package com.ixriza.sdk.user.base.model

import com.ixriza.sdk.user.base.StringFog

data class LoginSwitchPageChangeOptions(val page:Int, val checkResult:PassportAccountCheckResult? = null, val selectedUser: UserListInfo? = null) {
    /**
     * Nested values print through their own toString, or as null when absent.
     */
    override fun toString(): String {
        return StringFog.decrypt("") + page +
                StringFog.decrypt("") + checkResult +
                StringFog.decrypt("") + selectedUser +
                StringFog.decrypt("")
    }
}
