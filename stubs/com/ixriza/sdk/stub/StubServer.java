// Stand-in for the SDK's servers (sdkCommon config and upload, sign-in, push, report and log sinks, CTK check):
// one okhttp MockWebServer on loopback. Each module's stand-in registers its routes by path; a route answers from
// the request it received. The SDK reaches it only through its URL settings (SDKConfig.UrlHostConfig, NetConfig).
package com.ixriza.sdk.stub;

import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public class StubServer {

    /** Answers one request to a registered path. */
    public interface Route {
        MockResponse answer(RecordedRequest request) throws Exception;
    }

    private static final Gson GSON = new Gson();

    private final MockWebServer server = new MockWebServer();
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private final List<RecordedRequest> received = new CopyOnWriteArrayList<>();

    public StubServer() {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                received.add(request);
                String path = request.getPath();
                int query = path.indexOf('?');
                if (query >= 0) {
                    path = path.substring(0, query);
                }
                Route route = null;
                for (Map.Entry<String, Route> entry : routes.entrySet()) {
                    if (path.endsWith(entry.getKey())) {
                        route = entry.getValue();
                        break;
                    }
                }
                if (route == null) {
                    return new MockResponse().setResponseCode(404);
                }
                try {
                    return route.answer(request);
                } catch (Exception e) {
                    return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
                }
            }
        });
    }

    /** Registers the route answering requests whose path ends with {@code pathSuffix}. */
    public StubServer route(String pathSuffix, Route route) {
        routes.put(pathSuffix, route);
        return this;
    }

    public StubServer start() throws IOException {
        server.start(java.net.InetAddress.getLoopbackAddress(), 0);
        return this;
    }

    public void shutdown() throws IOException {
        server.shutdown();
    }

    /** The base URL of this server for a path prefix, ending in '/'. */
    public String url(String prefix) {
        return server.url("/" + prefix).toString();
    }

    public List<RecordedRequest> received() {
        return received;
    }

    /** The SDK's response envelope (SdkHttpResult): a success carrying {@code rspData}. */
    public static MockResponse success(Object rspData) {
        return result("0", "success", rspData);
    }

    /** The SDK's response envelope with the given code, message and data. */
    public static MockResponse result(String rtnCode, String rtnMsg, Object rspData) {
        Map<String, Object> body = new java.util.LinkedHashMap<>();
        body.put("rtnCode", rtnCode);
        body.put("rtnMsg", rtnMsg);
        body.put("rspData", rspData);
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(GSON.toJson(body));
    }
}
