package com.ixriza.sdk.user.base.util

/**
 * The BI page name of a screen, reported when it shows.
 */
@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.CLASS)
annotation class AnalyticsPVName(val pvName: String)
