/*
 * Looks up the EmailCacheService implementation through ProviderLocator, and the result may be
 * null.
 */
package com.ixriza.sdk.user.email

import global.framework.base.engine.bridge.ProviderLocator

internal object EmailCacheServiceFactory {
    fun getEmailCacheService(): EmailCacheService? {
        return ProviderLocator.getService(EmailCacheService::class.java)
    }
    
}
