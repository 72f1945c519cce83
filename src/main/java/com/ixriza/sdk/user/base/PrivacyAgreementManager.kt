package com.ixriza.sdk.user.base

import com.ixriza.sdk.core.serverconfig.ServerConfigManager

/**
 * The privacy policy and terms of service links of the server config, shown beside the login.
 */
object PrivacyAgreementManager {

    fun getActualPrivacyUrl(): String =
            ServerConfigManager.getInstance().serverConfig?.privacyPolicyUrl ?: ""

    fun getActualServiceUrl(): String =
            ServerConfigManager.getInstance().serverConfig?.termsForUsageUrl ?: ""

    /**
     * The agreement row shows only when the server config gives both links.
     */
    fun isPrivacyAgreementLayoutVisible(): Boolean =
            getActualPrivacyUrl().isNotEmpty() && getActualServiceUrl().isNotEmpty()
}
