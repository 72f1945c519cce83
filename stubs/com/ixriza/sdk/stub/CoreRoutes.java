// Stand-in for the SDK's common server routes, installed on StubServer: the server config
// (config/getConfig), the file upload (common/upload) with the download of what was stored and its
// description, and the log sink. Each answers from what it received: the config only to a body that
// carries the client and game versions, and only when it is newer than the updateTime asked with;
// an upload stores the file part it got; the log sink keeps the records it got.
package com.ixriza.sdk.stub;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.ByteString;

public class CoreRoutes {

    public static final String GET_CONFIG = "config/getConfig";
    public static final String UPLOAD = "common/upload";
    public static final String DOWNLOAD = "common/download";
    public static final String FILE_INFO = "common/file";
    public static final String LOG_SINK = "sdk/log";

    private static final Gson GSON = new Gson();

    private final StubServer server;
    private volatile Map<String, Object> serverConfig = new LinkedHashMap<>();
    private final Map<String, StoredFile> files = new ConcurrentHashMap<>();
    private final AtomicInteger fileIds = new AtomicInteger();
    private final List<Map<String, Object>> logs = new CopyOnWriteArrayList<>();

    private CoreRoutes(StubServer server) {
        this.server = server;
    }

    public static CoreRoutes install(StubServer server) {
        CoreRoutes routes = new CoreRoutes(server);
        server.route(GET_CONFIG, routes::getConfig);
        server.route(UPLOAD, routes::upload);
        server.route(DOWNLOAD, routes::download);
        server.route(FILE_INFO, routes::fileInfo);
        server.route(LOG_SINK, routes::logSink);
        return routes;
    }

    /** The config this server hands out from now on. */
    public void serveConfig(Map<String, Object> config) {
        serverConfig = config;
    }

    public List<Map<String, Object>> logs() {
        return logs;
    }

    public Map<String, String> fileNames() {
        Map<String, String> names = new LinkedHashMap<>();
        for (Map.Entry<String, StoredFile> entry : files.entrySet()) {
            names.put(entry.getKey(), entry.getValue().name);
        }
        return names;
    }

    private MockResponse getConfig(RecordedRequest request) throws Exception {
        Map<String, Object> body = GSON.fromJson(request.getBody().clone().readUtf8(), new TypeToken<Map<String, Object>>() {
        }.getType());
        if (body == null || body.get("clientversion") == null || body.get("gameversion") == null) {
            return StubServer.result("1", "missing clientversion or gameversion", null);
        }
        Map<String, Object> config = serverConfig;
        Object configTime = config.get("updateTime");
        double askedTime = askedUpdateTime(body);
        if (configTime == null || askedTime >= ((Number) configTime).doubleValue()) {
            return StubServer.success(URLEncoder.encode("{}", "UTF-8"));
        }
        return StubServer.success(URLEncoder.encode(GSON.toJson(config), "UTF-8"));
    }

    /** The updateTime inside the body's url-encoded data, or -1 when the data does not carry one. */
    private static double askedUpdateTime(Map<String, Object> body) throws Exception {
        for (Object value : body.values()) {
            if (value instanceof String && ((String) value).startsWith("%7B")) {
                Map<String, Object> data = GSON.fromJson(URLDecoder.decode((String) value, "UTF-8"), new TypeToken<Map<String, Object>>() {
                }.getType());
                Object time = data.get("updateTime");
                if (time instanceof Number) {
                    return ((Number) time).doubleValue();
                }
            }
        }
        return -1;
    }

    private MockResponse upload(RecordedRequest request) {
        String type = String.valueOf(request.getHeader("Content-Type"));
        int at = type.indexOf("boundary=");
        if (at < 0) {
            return StubServer.result("1", "not a multipart body", null);
        }
        boolean signed = false;
        StoredFile stored = null;
        String boundary = type.substring(at + "boundary=".length());
        Buffer body = request.getBody().clone();
        for (Part part : Part.split(body.readByteString(), boundary)) {
            if (part.filename != null) {
                stored = new StoredFile(part.filename, part.content);
            } else if ("request".equals(part.name)) {
                signed = part.content.size() > 0;
            }
        }
        if (!signed || stored == null) {
            return StubServer.result("1", signed ? "no file part" : "no request part", null);
        }
        String id = String.valueOf(fileIds.incrementAndGet());
        files.put(id, stored);
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("fileId", id);
        answer.put("url", server.url(DOWNLOAD + "?id=" + id));
        return StubServer.success(answer);
    }

    private MockResponse download(RecordedRequest request) {
        String id = request.getRequestUrl().queryParameter("id");
        StoredFile file = id == null ? null : files.get(id);
        if (file == null) {
            return new MockResponse().setResponseCode(404);
        }
        return new MockResponse().setHeader("Content-Type", "application/octet-stream").setBody(new Buffer().write(file.content));
    }

    private MockResponse fileInfo(RecordedRequest request) {
        String id = request.getRequestUrl().queryParameter("id");
        StoredFile file = id == null ? null : files.get(id);
        if (file == null) {
            return StubServer.result("404", "no file " + id, null);
        }
        Map<String, Object> info = new LinkedHashMap<>();
        info.put("name", file.name);
        info.put("size", file.content.size());
        return StubServer.success(info);
    }

    private MockResponse logSink(RecordedRequest request) {
        List<Map<String, Object>> records = GSON.fromJson(request.getBody().clone().readUtf8(), new TypeToken<List<Map<String, Object>>>() {
        }.getType());
        if (records == null) {
            return StubServer.result("1", "no records", null);
        }
        logs.addAll(records);
        return StubServer.success(records.size());
    }

    private static final class StoredFile {
        final String name;
        final ByteString content;

        StoredFile(String name, ByteString content) {
            this.name = name;
            this.content = content;
        }
    }

    /** One part of a multipart/form-data body: its form name, file name and content. */
    private static final class Part {
        String name;
        String filename;
        ByteString content;

        static List<Part> split(ByteString body, String boundary) {
            List<Part> parts = new ArrayList<>();
            ByteString delimiter = ByteString.encodeUtf8("--" + boundary);
            ByteString headerEnd = ByteString.encodeUtf8("\r\n\r\n");
            int start = body.indexOf(delimiter);
            while (start >= 0) {
                int from = start + delimiter.size() + 2;
                int next = body.indexOf(delimiter, from);
                if (next < 0) {
                    break;
                }
                ByteString raw = body.substring(from, next - 2);
                int split = raw.indexOf(headerEnd);
                Part part = new Part();
                for (String header : raw.substring(0, split).string(StandardCharsets.UTF_8).split("\r\n")) {
                    if (header.toLowerCase().startsWith("content-disposition")) {
                        part.name = attribute(header, "name");
                        part.filename = attribute(header, "filename");
                    }
                }
                part.content = raw.substring(split + headerEnd.size());
                parts.add(part);
                start = next;
            }
            return parts;
        }

        private static String attribute(String header, String key) {
            String marker = " " + key + "=\"";
            int at = header.indexOf(marker);
            if (at < 0) {
                marker = ";" + key + "=\"";
                at = header.indexOf(marker);
            }
            if (at < 0) {
                return null;
            }
            int begin = at + marker.length();
            return header.substring(begin, header.indexOf('"', begin));
        }
    }
}
