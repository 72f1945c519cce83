package com.ixriza.sdk.user.email

import sdk.framework.common.service.loader.ServiceProvider

internal object EmailCacheServiceFactory {
    fun getEmailCacheService(): EmailCacheService? {
        return ServiceProvider.getService(EmailCacheService::class.java)
    }
    
}
