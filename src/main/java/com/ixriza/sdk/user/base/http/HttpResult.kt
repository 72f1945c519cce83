/*
 * Outcome of a request: either a payload that may be null, or a failure with a message.
 */
package com.ixriza.sdk.user.base.http

sealed class HttpResult<T> {
    class Success<T>(val data: T?) : HttpResult<T>()

    class Error<T>(val exception: Throwable? = null, val errorMsg: String = "") : HttpResult<T>()
}
