// Stand-in for the SDK's push server routes (device token registration, opened-push report), installed on StubServer.
// Each route answers from the JSON body it received: success echoing the fields the push server needs, an error
// envelope naming the first one missing.
package com.ixriza.sdk.stub;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class PushRoutes {

    public static final String REGISTER_DEVICE = "push/registerDevice";
    public static final String MESSAGE_OPEN = "push/messageOpen";

    public static StubServer install(StubServer server) {
        server.route(REGISTER_DEVICE, request -> answer(request, "userid", "devicetoken", "pushchannel"));
        server.route(MESSAGE_OPEN, request -> answer(request, "userid", "devicetoken", "msginfo"));
        return server;
    }

    private static MockResponse answer(RecordedRequest request, String... required) {
        Map<String, Object> body = new Gson().fromJson(request.getBody().clone().readUtf8(), new TypeToken<Map<String, Object>>() {
        }.getType());
        Map<String, Object> echo = new LinkedHashMap<>();
        for (String key : required) {
            Object value = body == null ? null : body.get(key);
            if (value == null || String.valueOf(value).isEmpty()) {
                return StubServer.result("1", "missing " + key, null);
            }
            echo.put(key, value);
        }
        return StubServer.success(echo);
    }
}
