/*
 * Times each OkHttp call and, when the server config enables it, hands the outcome to a single
 * background executor that samples and logs selected API calls. intercept lazily loads the log
 * rate and the per-module include and exclude path lists from ServerConfigManager, then creates
 * one ApiLogTask per call, which copies the response body on the calling thread. On the executor,
 * the task maps the Retrofit method's host tag to a module key and asks NetworkAnalysisManager
 * whether the URL qualifies. It then reports only every mod-th qualifying call through
 * IxriZaLogger. The count, mod and lists are mutable fields of the interceptor that every task
 * reads.
 */
package com.ixriza.sdk.core.http;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.ixriza.sdk.component.daemon.IxriZaDaemonUtil;
import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.core.ObfuscatedStrings;
import com.ixriza.sdk.core.http.model.SdkHttpResult;
import com.ixriza.sdk.core.serverconfig.ServerConfig;
import com.ixriza.sdk.core.serverconfig.ServerConfigManager;
import com.ixriza.sdk.core.util.GsonUtil;
import com.ixriza.sdk.core.util.ThreadPool;

import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicLong;

import okio.Buffer;

import retrofit2.Invocation;

import okhttp3.Interceptor;

import okio.BufferedSource;

/**
 * OkHttpClient interceptor
 */
public class NetworkAnalysisInterceptor implements Interceptor {

    public static final Charset UTF8 = Charset.forName(ObfuscatedStrings.decrypt(""));

    /**
     * Running count of qualifying calls across all tasks; it is advanced inside tasks on the
     * executor and combined with mod to pick which calls are reported.
     */
    public AtomicLong count = new AtomicLong(0);
    /**
     * A value of -1 means the config has not been loaded yet; after loading, a value of 0 or below
     * stops any ApiLogTask from being created.
     */
    public int apiLogRate = -1;
    /**
     * Sampling divisor, always assigned together with apiLogRate and to the same value.
     */
    public int mod;
    /**
     * Maps a module key to the path fragments to report for that module; reportApiLog consults it.
     */
    public Map<String, List<String>> apiLogList;
    public Map<String, List<String>> excludeApiList;
    /**
     * A single thread runs the tasks in submission order, so logging work stays off the calling
     * thread.
     */
    public Executor executor = ThreadPool.newSingleThreadExecutor(ObfuscatedStrings.decrypt(""));


    @Override
    public Response intercept(Chain chain) throws IOException {
        // When no ServerConfig is available the fields stay -1 or null, so the read is retried on
        // every call until a config appears.
        if (apiLogRate == -1 || apiLogList == null) {
            ServerConfig serverConfig = ServerConfigManager.getInstance().getServerConfig();
            if (serverConfig != null) {
                mod = apiLogRate = serverConfig.getApiLogRate();
                apiLogList = serverConfig.getApiLogList();
                excludeApiList = serverConfig.getExcludeApiList();
            }
        }

        // elapsedRealtime is monotonic, so costTime is not affected by wall-clock changes, and it
        // is taken before proceed so the measure covers the rest of the chain.
        long startTime = SystemClock.elapsedRealtime();
        Request request = chain.request();
        try {
            Response response = chain.proceed(request);
            if (apiLogRate > 0) {
                // The task is built here rather than on the executor, so the response body is
                // buffered before the response goes back to the caller.
                executor.execute(new ApiLogTask(startTime, response, null, request));
            }
            return response;
        } catch (IOException e) {
            if (apiLogRate > 0) {
                executor.execute(new ApiLogTask(startTime, null, e, request));
            }
            // The failure is queued for logging and then rethrown unchanged, so callers see the
            // same IOException.
            throw e;
        }

    }

    public class ApiLogTask implements Runnable {

        public long startTime;
        public IOException exception;
        public Request request;
        public Response response;
        public long bodySize;
        public Buffer bodySnapshot;
        /**
         * Stays 400 when there is no response, which is the case where the call failed with an
         * IOException.
         */
        public int responseCode = 400;


        public ApiLogTask(long startTime, Response response, IOException e, Request request) {
            this.startTime = startTime;
            this.exception = e;
            this.request = request;
            this.response = response;
            if (this.response != null) {
                this.responseCode = this.response.code();
                if (this.response.body() != null) {
                    this.bodySize = this.response.body().contentLength();
                    BufferedSource source = this.response.body().source();
                    try {
                        // Pulls the whole body into the source's buffer; cloning that buffer gives
                        // the task a copy it can read without consuming the bytes the caller will
                        // read from the same body.
                        source.request(Long.MAX_VALUE); // Buffer the entire body.
                        this.bodySnapshot = source.buffer().clone();
                        if (this.bodySize < 0) {
                            // contentLength is -1 when the length is unknown, for example with a
                            // chunked body, so the buffered size is used instead.
                            this.bodySize = bodySnapshot.size();
                        }
                    } catch (Exception ex) {
                        // On a read failure bodySnapshot stays null and bodySize keeps the value
                        // from the header.
                        LogUtil.e(Log.getStackTraceString(ex));
                    }
                }
            }

        }

        @Override
        public void run() {
            reportApiLog();
        }

        private void reportApiLog() {
            SdkUrlInterceptor.UrlHostTagName urlHostTagName = null;
            Invocation invocation = request.tag(Invocation.class);
            if (invocation != null) {
                // The host tag comes from an annotation on the Retrofit service method; a request
                // without an Invocation tag, or a method without the annotation, gets a null tag
                // name.
                urlHostTagName = invocation.method().getAnnotation(SdkUrlInterceptor.UrlHostTagName.class);
            }
            String hostTagName = urlHostTagName == null ? null : urlHostTagName.hostTagName();
            String url = request.url().toString();
            boolean needReportApiLog = false;
            String requestKey = SdkHttpUrlManager.getMonitorModule(hostTagName);
            // Only modules that have an entry in apiLogList are considered; that module's include
            // and exclude lists then decide whether this URL qualifies.
            if (!TextUtils.isEmpty(requestKey) && apiLogList != null && apiLogList.containsKey(requestKey)) {
                List<String> needLogList = apiLogList.get(requestKey);
                needReportApiLog = NetworkAnalysisManager.getInstance().isTraceReportApiLog(requestKey,
                        request.url().toString(), needLogList,
                        (excludeApiList == null ? null : excludeApiList.get(requestKey)));
            }

            if (needReportApiLog) {

                // With mod 10, counts 0, 10 and 20 are reported, while counts 1 to 9 only produce
                // a debug line, so the first qualifying call (count 0) is reported.
                long curCount = count.getAndIncrement();
                // Only every mod-th call is reported; a mod of 0 disables reporting
                boolean reportLog = (mod != 0) && (curCount % mod == 0);
                if (reportLog) {
                    Map<String, Object> userData = new HashMap<>(12);
                    String logId = UUID.randomUUID().toString();
                    long costTime = SystemClock.elapsedRealtime() - startTime;
                    long requestBodySize = 0;
                    try {
                        if (request != null && request.body() != null) {
                            // contentLength can be -1 for an unknown length and can throw; on a
                            // throw the size stays 0 and the error is logged.
                            requestBodySize = request.body().contentLength();
                        }
                    } catch (Exception e) {
                        IxriZaLogger.logError(e);
                    }
                    userData.put(ObfuscatedStrings.decrypt(""), url);
                    userData.put(ObfuscatedStrings.decrypt(""), request.method());
                    userData.put(ObfuscatedStrings.decrypt(""), costTime);
                    userData.put(ObfuscatedStrings.decrypt(""), String.valueOf(requestBodySize));
                    userData.put(ObfuscatedStrings.decrypt(""), String.valueOf(bodySize));
                    userData.put(ObfuscatedStrings.decrypt(""), requestKey);
                    // Three outcomes are recorded: a transport exception, where a timeout gets a
                    // fixed value instead of a stack trace; a 2xx response whose body is parsed
                    // for the business result; or any other HTTP status.
                    if (exception != null) {
                        userData.put(ObfuscatedStrings.decrypt(""), ObfuscatedStrings.decrypt(""));
                        if (exception instanceof SocketTimeoutException) {
                            userData.put(ObfuscatedStrings.decrypt(""), ObfuscatedStrings.decrypt(""));
                        } else {
                            userData.put(ObfuscatedStrings.decrypt(""), Log.getStackTraceString(exception));
                        }
                    } else if (response != null && response.isSuccessful()) {
                        try {
                            String responseBodyStr = bodySnapshot.readString(UTF8);
                            // Encrypted packets arrive as a JSON string literal, so Gson first
                            // unwraps the body to a plain String, which is then decrypted before
                            // parsing.
                            if (SdkHttpUtil.isResponseDecryptPacket(response)) {
                                if (!TextUtils.isEmpty(responseBodyStr)) {
                                    String bodyJson = GsonUtil.fromJsonStr(responseBodyStr, String.class);
                                    responseBodyStr = IxriZaDaemonUtil.decryptPacketForUC(bodyJson);
                                }
                            }
                            SdkHttpResult sdkHttpResult = new Gson().fromJson(responseBodyStr, SdkHttpResult.class);
                            userData.put(ObfuscatedStrings.decrypt(""), sdkHttpResult.isSuccess() ? ObfuscatedStrings.decrypt("") : ObfuscatedStrings.decrypt(""));
                            if (sdkHttpResult.isSuccess()) {
                                userData.put(ObfuscatedStrings.decrypt(""), TextUtils.isEmpty(sdkHttpResult.getRtnCode()) ? ObfuscatedStrings.decrypt("") : sdkHttpResult.getRtnCode());
                            } else {
                                userData.put(ObfuscatedStrings.decrypt(""), TextUtils.isEmpty(sdkHttpResult.getRtnCode()) ? ObfuscatedStrings.decrypt("") : sdkHttpResult.getRtnCode());
                            }
                        } catch (Exception e) {
                            // Any failure while reading, decrypting or parsing the body is
                            // recorded with its stack trace instead of aborting the report.
                            userData.put(ObfuscatedStrings.decrypt(""), ObfuscatedStrings.decrypt(""));
                            userData.put(ObfuscatedStrings.decrypt(""), Log.getStackTraceString(e));
                        }
                    } else {
                        userData.put(ObfuscatedStrings.decrypt(""), ObfuscatedStrings.decrypt(""));
                        userData.put(ObfuscatedStrings.decrypt(""), ObfuscatedStrings.decrypt(""));
                    }
                    userData.put(ObfuscatedStrings.decrypt(""), responseCode);
                    String requestId = SdkHttpUtil.getRequestParamByJson(request, ObfuscatedStrings.decrypt(""));
                    // Uses the request's own JSON parameter as the identifier when it is present,
                    // falling back to a fresh random UUID so every report carries one.
                    userData.put(ObfuscatedStrings.decrypt(""), TextUtils.isEmpty(requestId) ? logId : requestId);
                    IxriZaLogger.logInfo(ObfuscatedStrings.decrypt(""), ObfuscatedStrings.decrypt(""), userData, null);

                } else {
                    // A call that is skipped only leaves a debug line with its count.
                    LogUtil.d(ObfuscatedStrings.decrypt(""), ObfuscatedStrings.decrypt("") + curCount);
                }
            }
        }
    }

}
