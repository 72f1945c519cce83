/*
 * Keeps runnables through weak references, so a runnable held nowhere else can be garbage
 * collected and its reference then yields null.
 */
package com.ixriza.sdk.user.base.util

import java.lang.ref.WeakReference

/**
 * 用来管理Runnable的
 */
class RunnableTaskHelper {
    companion object {
        const val DELAY_MILLIS_REQUEST_FOCUS = 300L
        const val DELAY_MILLIS_SEND_VCCODE = 1000L
        const val DELAY_MILLIS_GEN_OFFSETY = 100L
    }

    private val runnableList = mutableListOf<WeakReference<Runnable>>()

    fun addRunnable(runnable: Runnable) {
        runnableList.add(WeakReference(runnable))
    }

    /**
     * Returns the live backing list, not a copy.
     */
    fun getRunnables(): List<WeakReference<Runnable>> {
        return runnableList
    }
}
