/*
 * Turns error, info and fatal calls into record maps holding level, module, type, time, data, tags
 * and SDK info. Each record is appended as one JSON line to a file in the app's files directory
 * and handed to the SENDER executor. There it joins the PENDING queue, and push posts the whole
 * queue as one JSON array to the sink plus LOG_PATH once it is due. LogConfig decides which levels
 * are kept and when a batch is due, and updateLogConfig can swap it at any time.
 */
package com.ixriza.sdk.component.logger;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.util.LogSDKInfoProvider;
import com.ixriza.sdk.core.util.ThreadPool;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * The SDK's log: each record is written to the local log file at once and sent in batches to the log sink
 * (the logReport host, {@link LogConfig#getUrl()}) once the batch is full or the interval has passed.
 */
public class IxriZaLogger {

    static final String LOG_PATH = "/sdk/log";
    private static final String LOCAL_LOG_NAME = "ixriza_sdk.log";
    /**
     * 1 MiB: a file longer than 1048576 bytes is deleted before the next write.
     */
    private static final long LOCAL_LOG_MAX_BYTES = 1024 * 1024;
    /**
     * Cap on queued records; at 500, adding one more drops the oldest.
     */
    private static final int PENDING_MAX = 500;
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    private static final Gson GSON = new Gson();
    /**
     * PENDING and lastPushTime are read and written only inside tasks run on this executor.
     */
    private static final ExecutorService SENDER = ThreadPool.newSingleThreadExecutor("IxriZaLogger");
    private static final OkHttpClient CLIENT = new OkHttpClient();
    private static final List<Map<String, Object>> PENDING = new ArrayList<>();

    private static volatile LogConfig logConfig = new LogConfig.Builder().create();
    /**
     * Starts at 0, so the first push after startup is due by time alone, since now minus 0 exceeds
     * any normal interval.
     */
    private static long lastPushTime;

    public static void updateLogConfig(LogConfig config) {
        logConfig = config;
    }

    /** Whether the SDK has started and a log sink is set, so records can be sent. */
    public static boolean checkInitial() {
        return IxriZaCore.getApplicationContext() != null && !TextUtils.isEmpty(LogConfig.getUrl());
    }

    public static void logError(Throwable throwable) {
        logError(throwable, null);
    }

    public static void logError(Throwable throwable, Map<String, String> extra) {
        if (logConfig.isErrorEnable()) {
            Map<String, Object> data = new HashMap<>();
            data.put("exception", Log.getStackTraceString(throwable));
            if (extra != null) {
                data.putAll(extra);
            }
            record("error", "common", "exception", data, null);
        }
    }

    public static void logInfo(String type, Map<String, String> data) {
        // Copied into an Object-valued map because records take Map<String, Object>; a null map
        // stays null.
        logInfo("common", type, data == null ? null : new HashMap<String, Object>(data), null);
    }

    public static void logInfo(String type, Map<String, Object> data, Map<String, Object> tags) {
        logInfo("common", type, data, tags);
    }

    public static void logInfo(String module, String type, Map<String, Object> data, Map<String, Object> tags) {
        if (logConfig.isInfoEnable()) {
            record("info", module, type, data, tags);
        }
    }

    public static void logFatal(Throwable throwable, Map<String, Object> tags, String type, String message) {
        // The tags go in as the exceptions argument, which record stores under tags; fatal records
        // are gated by errorEnable.
        logFatal("common", throwable, null, tags, type, message);
    }

    public static void logFatal(String module, Throwable throwable, Map<String, String> attributes, Map<String, Object> exceptions, String type, String message) {
        if (logConfig.isErrorEnable()) {
            Map<String, Object> data = new HashMap<>();
            data.put("message", message);
            if (throwable != null) {
                data.put("exception", Log.getStackTraceString(throwable));
            }
            if (attributes != null) {
                data.putAll(attributes);
            }
            record("fatal", module, type, data, exceptions);
        }
    }

    /** Sends the records still waiting, due or not. */
    public static void flush() {
        // force skips the count and time checks but not the empty-queue and checkInitial checks.
        SENDER.execute(() -> push(true));
    }

    /** Keeps a record in the local log file only, for when the logger cannot send yet. */
    public static void saveLogInfo(Context context, LogSDKInfoProvider infoProvider, String module, String type, Map<String, Object> data, Map<String, Object> tags) {
        appendToLocalLog(context, newRecord("info", module, type, data, tags, infoProvider));
    }

    /** The file every record is written to; LogUploaderUtil sends it on request. */
    public static File getLocalLogFile() {
        // Needs the SDK's application context; before init this throws.
        return new File(IxriZaCore.getApplicationContext().getFilesDir(), LOCAL_LOG_NAME);
    }

    private static Map<String, Object> newRecord(String level, String module, String type, Map<String, Object> data, Map<String, Object> tags, LogSDKInfoProvider infoProvider) {
        Map<String, Object> record = new HashMap<>();
        record.put("level", level);
        record.put("module", module);
        record.put("type", type);
        record.put("time", System.currentTimeMillis());
        record.put("data", data);
        record.put("tags", tags);
        record.put("sdk", infoProvider.getSdkInfo());
        return record;
    }

    private static void record(String level, String module, String type, Map<String, Object> data, Map<String, Object> tags) {
        final Map<String, Object> record = newRecord(level, module, type, data, tags, new LogSDKInfoProvider());
        Context context = IxriZaCore.getApplicationContext();
        // Before the SDK has a context, the record skips the file but is still queued for sending.
        if (context != null) {
            appendToLocalLog(context, record);
        }
        SENDER.execute(() -> {
            if (PENDING.size() >= PENDING_MAX) {
                PENDING.remove(0);
            }
            PENDING.add(record);
            push(false);
        });
    }

    private static void push(boolean force) {
        long now = System.currentTimeMillis();
        // With the defaults, 5 queued records 10 s after the last push are not due; the 20th
        // record, or 30 s passing, makes them due.
        boolean due = force || PENDING.size() >= logConfig.getPushThresholdCount()
                || now - lastPushTime >= logConfig.getPushIntervalMs();
        // When not initialized the queue is kept, so the records wait for a later push that passes
        // this check.
        if (!due || PENDING.isEmpty() || !checkInitial()) {
            return;
        }
        List<Map<String, Object>> batch = new ArrayList<>(PENDING);
        PENDING.clear();
        // Set before sending, and the batch is not put back on failure, so a failed send is only
        // logged.
        lastPushTime = now;
        Request request = new Request.Builder()
                .url(LogConfig.getUrl() + LOG_PATH)
                .post(RequestBody.create(JSON, GSON.toJson(batch)))
                .build();
        // Blocks the SENDER thread until the sink answers, so queued tasks wait;
        // try-with-resources closes the response.
        try (Response response = CLIENT.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                LogUtil.e("IxriZaLogger", "log sink answered " + response.code());
            }
        } catch (IOException e) {
            LogUtil.e("IxriZaLogger", Log.getStackTraceString(e));
        }
    }

    /**
     * Synchronized so that lines from different threads do not interleave; the size check comes
     * before the write, so the file can grow slightly past the limit.
     */
    private static synchronized void appendToLocalLog(Context context, Map<String, Object> record) {
        File file = new File(context.getFilesDir(), LOCAL_LOG_NAME);
        if (file.length() > LOCAL_LOG_MAX_BYTES) {
            file.delete();
        }
        try (Writer writer = new FileWriter(file, true)) {
            writer.write(GSON.toJson(record));
            writer.write('\n');
        } catch (IOException e) {
            LogUtil.e("IxriZaLogger", Log.getStackTraceString(e));
        }
    }
}
