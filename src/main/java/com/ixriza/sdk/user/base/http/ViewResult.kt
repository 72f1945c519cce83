/*
 * State of a request for the view: started, finished with data and an optional description, or
 * failed with an exception and a message.
 */
package com.ixriza.sdk.user.base.http

sealed class ViewResult<T>(val data: T? = null, val exception: Throwable? = null) {
    class Begin<T> : ViewResult<T>()

    class Success<T>(data: T?, val description: String? = null) :
        ViewResult<T>(data)

    class Error<T>(exception: Throwable?, val errorMsg: String? = null) :
        ViewResult<T>(null, exception)
}
