/*
 * Holds an integer result code and an optional error message, which is null by default.
 */
package com.ixriza.sdk.user.base.model

import com.ixriza.sdk.user.base.StringFog

data class EmailSendVerifyResult(val result:Int, val errorMsg:String? = null) {
    /**
     * Kotlin string concatenation writes a null errorMsg as the text null.
     */
    override fun toString(): String {
        return StringFog.decrypt("") + result +
                StringFog.decrypt("") + errorMsg +
                StringFog.decrypt("")
    }
}
