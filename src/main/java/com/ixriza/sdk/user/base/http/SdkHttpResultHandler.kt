/*
 * Converts an RxJava stream of SdkHttpResult into an HttpResult by suspending until its last
 * emission and then branching on the success flag. On success, rspData is URL-decoded and handed
 * to the subclass's onSuccess. Stream errors, failed responses and exceptions thrown by onSuccess
 * all go through dispatchError. There the user-facing message is chosen by overridable hooks.
 * Server failures are wrapped as BusinessError so that their return code reaches the message and
 * toast hooks.
 */
package com.ixriza.sdk.user.base.http

import android.text.TextUtils
import android.util.Log
import com.ixriza.sdk.component.logger.IxriZaLogger
import com.ixriza.sdk.component.util.ToastUtil
import com.ixriza.sdk.core.IxriZaCore
import com.ixriza.sdk.core.http.model.SdkHttpResult
import com.ixriza.sdk.core.util.NetWorkUtil
import com.ixriza.sdk.user.base.R
import com.ixriza.sdk.user.base.StringFog
import io.reactivex.Observable
import java.net.URLDecoder
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.rx2.awaitLast

abstract class SdkHttpResultHandler<T>(
    private val observable: Observable<SdkHttpResult>,
    private val showToast: Boolean = false
) {
    private val UTF8 = StringFog.decrypt("")
    private val LOCAL_ERROR_MESSAGE = StringFog.decrypt("")

    /**
     * Default message for connectivity failures, read from resources through the game activity.
     * The throwable is not used here but is available to overrides.
     */
    open fun handleNetworkErrorMsg(throwable: Throwable?): String? =
        IxriZaCore.getGameActivity()
            .getString(R.string.sdk_internet_connection_error_tooltip)

    /**
     * Passes the server text through unchanged by default. A null or empty result makes
     * dispatchError fall back to the throwable's own message.
     */
    open fun handleServerErrorMsg(rtnCode: String?, rtnMessage: String?): String? = rtnMessage

    open fun handleShowServerErrorToast(rtnCode: String?, rtnMessage: String?) {
        ToastUtil.showToastShort(IxriZaCore.getApplicationContext(), rtnMessage)
    }

    open fun onFailed(e: Throwable?) {}

    /**
     * Runs only for responses flagged successful. It may throw; any exception becomes a
     * data-retrieval BusinessError result.
     */
    abstract fun onSuccess(rspData: String): HttpResult.Success<T>

    /**
     * Never throws. If a hook fails, that failure is logged and returned as the Error in place of
     * the original one.
     */
    private fun dispatchError(throwable: Throwable?): HttpResult.Error<T> {
        return try {
            // A null throwable gives an Error with no exception and an empty message.
            throwable ?: return HttpResult.Error()

            var errorMsg: String? = null
            when {
                // The network check runs first, so a network exception never reaches the
                // BusinessError branch. Any other throwable leaves errorMsg null.
                NetWorkUtil.isNetworkException(throwable) -> {
                    errorMsg = handleNetworkErrorMsg(throwable)
                }

                throwable is BusinessError -> {
                    errorMsg = handleServerErrorMsg(throwable.rtnCode, throwable.message)
                    // Shows a toast only when enabled and both code and message are non-empty. For
                    // example, a code with a null message shows nothing.
                    if (showToast
                        && !TextUtils.isEmpty(throwable.rtnCode)
                        && !TextUtils.isEmpty(throwable.message)
                    ) {
                        handleShowServerErrorToast(throwable.rtnCode, throwable.message)
                    }
                }
            }

            // An empty hook result falls back to the throwable's message, or to an empty string.
            if (TextUtils.isEmpty(errorMsg)) {
                HttpResult.Error(throwable, throwable.message ?: "")
            } else {
                HttpResult.Error(throwable, errorMsg!!)
            }
        } catch (e: Throwable) {
            IxriZaLogger.logError(e)
            return HttpResult.Error(e)
        }
    }

    suspend fun execute(): HttpResult<T> {
        // awaitLast suspends until the observable completes. An empty stream throws, and the
        // generic catch below handles it.
        val sdkHttpResult = try {
            observable.awaitLast()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            return dispatchError(e)
        }

        // Reading the flag has its own guard so that a throwing accessor also becomes an Error.
        val isSuccess = try {
            sdkHttpResult.isSuccess
        } catch (e: Throwable) {
            return dispatchError(e)
        }

        if (isSuccess) {
            return try {
                var rspData = sdkHttpResult.rspData.toString()
                // Empty data skips decoding and reaches onSuccess as an empty string.
                rspData = if (TextUtils.isEmpty(rspData)) "" else URLDecoder.decode(
                    rspData, StringFog.decrypt(""))
                onSuccess(rspData)
            } catch (e: Throwable) {
                // Logging is best effort. If it fails, the stack trace is printed and execution
                // continues to the error result.
                try {
                    val attachInfo = hashMapOf<String, String>().apply {
                        put(StringFog.decrypt(""), StringFog.decrypt(""))
                        put(StringFog.decrypt(""), sdkHttpResult.toString())
                        put(StringFog.decrypt(""), Log.getStackTraceString(e))
                    }
                    IxriZaLogger.logInfo(StringFog.decrypt(""), attachInfo)
                } catch (e: Throwable) {
                    try {
                        e.printStackTrace()
                    } catch (e: Throwable) {
                        return dispatchError(e)
                    }
                }

                // Whatever onSuccess threw is replaced by a generic data-retrieval BusinessError,
                // so callers get the resource message rather than the parse failure.
                try {
                    dispatchError(
                        BusinessError(
                            StringFog.decrypt(""),
                            IxriZaCore.getGameActivity().getString(
                                R.string.sdk_failed_to_retrieve_data_tooltip
                            )
                        )
                    )
                } catch (e: Throwable) {
                    dispatchError(e)
                }
            }
        } else {
            // Failed responses are logged together with the raw result before being turned into an
            // error.
            try {
                val extInfo = hashMapOf<String, String>().apply {
                    put(StringFog.decrypt(""), StringFog.decrypt(""))
                    put(StringFog.decrypt(""), sdkHttpResult.toString())
                }
                IxriZaLogger.logInfo(StringFog.decrypt(""), extInfo)
            } catch (e: Throwable) {
                try {
                    e.printStackTrace()
                } catch (e: Throwable) {
                    return dispatchError(e)
                }
            }

            return try {
                // The server's code and message go through dispatchError as a BusinessError, so
                // subclasses can remap the text or show a toast.
                dispatchError(
                    BusinessError(
                        sdkHttpResult.rtnCode, sdkHttpResult.rtnMsg
                    )
                )
            } catch (e: Throwable) {
                dispatchError(e)
            }
        }
    }

    /**
     * Holds a server return code next to the message so that dispatchError can route it to the
     * server-error hooks.
     */
    class BusinessError(var rtnCode: String, rtnMessage: String?) :
        Throwable(rtnMessage)
}
