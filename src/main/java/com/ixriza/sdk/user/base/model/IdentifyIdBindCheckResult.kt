/*
 * Holds four flags from an identity-binding check: passportcreated and projectExisted are fixed,
 * while validflag and bindflag stay mutable after construction.
 */
package com.ixriza.sdk.user.base.model

import com.ixriza.sdk.user.base.StringFog

data class IdentifyIdBindCheckResult(val passportcreated: Boolean, val projectExisted: Boolean, var validflag: Boolean, var bindflag: Boolean) {
    /**
     * Because two flags are vars, the text shows their values at call time.
     */
    override fun toString(): String {
        return StringFog.decrypt("") + passportcreated +
                StringFog.decrypt("") + projectExisted +
                StringFog.decrypt("") + validflag +
                StringFog.decrypt("") + bindflag +
                StringFog.decrypt("")
    }
}
