package com.ixriza.sdk.user.email

/**
 * The cache of the accounts logged in on this device, looked up through the service loader.
 */
interface EmailCacheService
