/*
 * Chooses the host for each Retrofit call and retries failed calls. The base and retry hosts are
 * looked up by the tag in the UrlHostTagName annotation on the service method. For one tag, the
 * first attempt may also have its base host swapped for a gateway URL taken from the server
 * configuration. Later attempts sleep for the configured delay, switch to the retry host from the
 * second attempt on, and stop at the first successful response. If the last attempt threw, the
 * failure is logged and rethrown.
 */
package com.ixriza.sdk.core.http;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.ixriza.sdk.component.http.config.GlobalHttpConfig;
import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.component.util.StringUtil;
import com.ixriza.sdk.core.ObfuscatedStrings;
import com.ixriza.sdk.core.serverconfig.ServerConfig;
import com.ixriza.sdk.core.serverconfig.ServerConfigManager;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.HashMap;
import java.util.Map;

import retrofit2.Invocation;

import okhttp3.Interceptor;

public class SdkUrlInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        UrlHostTagName urlHostTag = null;
        // Retrofit stores the invoked service method as an Invocation tag; requests built outside
        // Retrofit have none and get an empty tag name.
        Invocation invocation = request.tag(Invocation.class);
        if (invocation != null) {
            urlHostTag = invocation.method().getAnnotation(UrlHostTagName.class);
        }

        String hostTagName = urlHostTag != null ? urlHostTag.hostTagName() : null;
        if (hostTagName == null) {
            hostTagName = "";
        }

        String originUrl = request.url().toString();
        String baseUrl = SdkHttpUrlManager.getBaseUrl(hostTagName);
        String retryBaseUrl = SdkHttpUrlManager.getRetryBaseUrl(hostTagName);

        // A host switch happens only when the method has a tag and both hosts are configured, and
        // it adds one attempt. Example: a retry count of 2 gives 3 attempts with a retry host and
        // 2 without. A count of 0 without a retry host gives a single attempt, since the loop
        // never runs.
        boolean needRetry = !TextUtils.isEmpty(hostTagName)
                && !TextUtils.isEmpty(baseUrl)
                && !TextUtils.isEmpty(retryBaseUrl);
        int allRequestNum = GlobalHttpConfig.getInstance().getRetryCount() + (needRetry ? 1 : 0);
        long delay = GlobalHttpConfig.getInstance().getRetryDelay();

        Response response = null;
        IOException exception = null;
        try {
            request = replaceUcGaHost(request, hostTagName, originUrl);
            response = chain.proceed(request);
        } catch (IOException e) {
            exception = e;
        }

        // Non-2xx responses are retried as well as IOExceptions, and the last response is returned
        // even if it is unsuccessful.
        for (int requestNum = 1; requestNum < allRequestNum; requestNum++) {
            if (response != null && response.isSuccessful()) {
                break;
            }
            SystemClock.sleep(delay);
            // the second attempt switches to the retry host
            if (needRetry && (requestNum + 1) == 2) {
                HttpUrl httpUrl = HttpUrl.parse(originUrl.replace(baseUrl, retryBaseUrl));
                if (httpUrl == null) {
                    continue;
                }
                request = request.newBuilder()
                        .url(httpUrl)
                        .build();
            }
            try {
                if (response != null) {
                    // 再次请求前关闭上一次失败的响应
                    response.close();
                }
                response = chain.proceed(request);
                // Clearing the exception means only a failure on the final attempt is rethrown.
                exception = null;
            } catch (IOException e) {
                exception = e;
            }
        }

        if (exception != null) {
            logRequestFailure(exception, request);
            throw exception;
        }
        return response;
    }

    private void logRequestFailure(Throwable throwable, Request request) {
        try {
            String url = request == null ? "" : request.url().toString();
            Map<String, Object> tags = new HashMap<>(1);
            tags.put(ObfuscatedStrings.decode(""), url);

            Map<String, Object> exceptions = new HashMap<>(2);
            exceptions.put(ObfuscatedStrings.decode(""), ObfuscatedStrings.decode(""));
            exceptions.put(ObfuscatedStrings.decode(""), LogUtil.getStackTraceString(throwable));

            IxriZaLogger.logInfo(ObfuscatedStrings.decode(""), ObfuscatedStrings.decode(""), tags, exceptions);
        } catch (Throwable e) {
            LogUtil.e(Log.getStackTraceString(e));
        }
    }

    private Request replaceUcGaHost(Request request, String hostTagName, String originUrl) {
        // Only requests with one particular host tag are rewritten. All others, and cases with no
        // server config, no base URL or an unchanged gateway URL, get the request back untouched.
        if (!TextUtils.equals(hostTagName, ObfuscatedStrings.decode(""))) {
            return request;
        }
        String oriUcGaUrl = SdkHttpUrlManager.getBaseUrl(hostTagName);
        ServerConfig serverConfig = ServerConfigManager.getInstance().getServerConfig();
        String ucGaUrl = (serverConfig == null) ? null : serverConfig.getUcGaUrl();
        if (ucGaUrl == null || TextUtils.isEmpty(oriUcGaUrl) || TextUtils.equals(oriUcGaUrl, ucGaUrl)) {
            return request;
        }
        // A configured value that is not an HTTP URL is reported as fatal and ignored.
        if (!StringUtil.isHttpUrl(ucGaUrl)) {
            Map<String, Object> tags = new HashMap<>();
            tags.put(ObfuscatedStrings.decode(""), ucGaUrl);
            IxriZaLogger.logFatal(null, tags, ObfuscatedStrings.decode(""), "");
            return request;
        }

        // Appends the suffix the base URL ends with, so the replacement text ends the same way as
        // the text it replaces.
        if (oriUcGaUrl.endsWith(ObfuscatedStrings.decode(""))
                && !ucGaUrl.endsWith(ObfuscatedStrings.decode(""))) {
            ucGaUrl += ObfuscatedStrings.decode("");
        }

        HttpUrl httpUrl = HttpUrl.parse(originUrl.replace(oriUcGaUrl, ucGaUrl));
        if (httpUrl == null) {
            return request;
        }
        return request.newBuilder()
                .url(httpUrl)
                .build();
    }

    /**
     * Runtime retention is required because intercept reads the annotation by reflection on the
     * invoked method.
     */
    @Documented
    @Target({ElementType.METHOD})
    @Retention(RetentionPolicy.RUNTIME)
    public @interface UrlHostTagName {

        String hostTagName();
    }
}
