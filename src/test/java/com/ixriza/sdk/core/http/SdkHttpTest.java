/*
 * Exercises the SDK's HTTP layer against a local StubServer with CoreRoutes installed: the signed
 * config request body, the fall-back from an unreachable or failing host to its retry host, and
 * the upload, download, file-info and error paths of the base API service. setUp builds and starts
 * a fresh server for each test, seeds GameHost's routes and clears the ServerConfigManager
 * singleton, so the IxriZaCore.init that each test calls builds a new manager aimed at this
 * server. tearDown shuts the server down. lastRequestTo reads the recorded requests newest first,
 * so assertions see the latest call to a route.
 */
package com.ixriza.sdk.core.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.Gson;
import com.ixriza.sdk.component.http.IxriZaHttp;
import com.ixriza.sdk.component.util.EncryptUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.config.SDKConfig;
import com.ixriza.sdk.core.http.api.FileTransmitter;
import com.ixriza.sdk.core.http.api.FileUploaderCallback;
import com.ixriza.sdk.core.http.api.SdkBaseApiService;
import com.ixriza.sdk.core.http.api.SdkBaseApiServiceFactory;
import com.ixriza.sdk.core.http.model.SdkHttpResult;
import com.ixriza.sdk.core.http.observer.SdkHttpResultObserver;
import com.ixriza.sdk.core.serverconfig.ServerConfigManager;
import com.ixriza.sdk.example.GameHost;
import com.ixriza.sdk.stub.CoreRoutes;
import com.ixriza.sdk.stub.StubServer;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 2-5: signed bodies, the host retry, the file upload, download and get, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class SdkHttpTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;
    private CoreRoutes routes;

    @Before
    public void setUp() throws Exception {
        server = new StubServer();
        routes = CoreRoutes.install(server);
        server.start();
        GameHost.seedRoutes(app);
        // Without this, a manager left by an earlier test would be reused by getInstance instead
        // of one built for this server.
        ServerConfigManager.instance = null;
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Returns the newest recorded request whose path ends with the given route, or null while none
     * has arrived; it reverses a copy, so the server's own list keeps its order.
     */
    private RecordedRequest lastRequestTo(String path) {
        List<RecordedRequest> received = new ArrayList<>(server.received());
        Collections.reverse(received);
        for (RecordedRequest request : received) {
            // endsWith lets a route match whatever base path the host puts in front of it, such as
            // /busy/ or /again/.
            if (request.getPath().endsWith(path)) {
                return request;
            }
        }
        return null;
    }

    @Test
    public void signedConfigRequestReachesTheServerAsBuilt() throws Exception {
        IxriZaCore.init(app, GameHost.sdkConfig(server));
        // init sends the config request asynchronously, so the test polls for up to 10 s before
        // reading it.
        assertTrue(GameHost.awaitMain(() -> lastRequestTo(CoreRoutes.GET_CONFIG) != null, 10000));

        // These are the same signature and params that init's config request carries, so building
        // a body from them must give the exact text the server received.
        Map<String, Object> signature = new HashMap<>();
        signature.put("clientversion", IxriZaCore.getSdkVersion());
        signature.put("gameversion", IxriZaCore.getAppVersion());
        Map<String, Object> params = new HashMap<>();
        params.put("appId", IxriZaCore.getGameAppId());
        // The request sends 0 here because setUp cleared the singleton, so the new manager has no
        // earlier updateTime.
        params.put("updateTime", 0L);
        Buffer built = new Buffer();
        SdkRequestBodyFactory.createRequestBody(signature, params, false).writeTo(built);
        assertEquals(built.readUtf8(), lastRequestTo(CoreRoutes.GET_CONFIG).getBody().readUtf8());

        // The sign is the md5 of the key-sorted JSON of the signed fields.
        Map<String, Object> fields = new HashMap<>(signature);
        fields.put("data", "x");
        // The TreeMap orders the keys before Gson serialises them, so the md5 does not depend on
        // the HashMap's iteration order.
        assertEquals(EncryptUtil.md5(new Gson().toJson(new TreeMap<>(fields))), SdkHttpUtil.sign(fields, false));
    }

    @Test
    public void taggedRequestFallsBackToTheRetryHostAndLogsTheMissingSamplingLog() throws Exception {
        IxriZaCore.init(app, GameHost.sdkConfig(server));
        assertTrue(GameHost.awaitMain(() -> lastRequestTo(CoreRoutes.GET_CONFIG) != null, 10000));

        // Starting and then shutting down a server gives a URL that refuses connections, so every
        // call to the primary host fails.
        StubServer down = new StubServer().start();
        String downUrl = down.url("");
        down.shutdown();
        SDKConfig.UrlHostConfig common = GameHost.host(SdkHttpUrlManager.SDK_COMMON, downUrl);
        common.retryUrl = server.url("");
        SdkHttpUrlManager.init(Collections.singletonList(common));
        // The distinct updateTime of 42 lets the wait below tell a config that came through the
        // retry host from the one loaded at init.
        routes.serveConfig(Collections.singletonMap("updateTime", (Object) 42L));
        ServerConfigManager.getInstance().requestServerConfig();
        assertTrue(GameHost.awaitMain(() -> ServerConfigManager.getInstance().getServerConfig().getUpdateTime() == 42L, 10000));
        // After a successful retry, the primary URL stays registered as the host's base URL.
        assertEquals(downUrl, SdkHttpUrlManager.getBaseUrl(SdkHttpUrlManager.SDK_COMMON));

        // A failed answer is closed before the retry, which then takes the same connection.
        StubServer busy = new StubServer()
                .route("/busy/" + CoreRoutes.GET_CONFIG, request -> new MockResponse().setResponseCode(503).setBody("busy"))
                .route("/again/" + CoreRoutes.GET_CONFIG, request -> StubServer.success(URLEncoder.encode("{\"updateTime\":43}", "UTF-8")))
                .start();
        common = GameHost.host(SdkHttpUrlManager.SDK_COMMON, busy.url("busy/"));
        common.retryUrl = busy.url("again/");
        SdkHttpUrlManager.init(Collections.singletonList(common));
        ServerConfigManager.getInstance().requestServerConfig();
        assertTrue(GameHost.awaitMain(() -> ServerConfigManager.getInstance().getServerConfig().getUpdateTime() == 43L, 10000));
        // MockWebServer numbers the requests on each connection from 0, so a 1 on the second
        // request means the retry reused the connection that carried the 503.
        assertEquals(1, busy.received().get(1).getSequenceNumber());
        busy.shutdown();

        // The client of the unreachable host was built without the sampling log, and that was logged:
        // the records waiting are sent when the game reloads.
        IxriZaCore.release();
        // routes.logs() collects the log records the SDK uploads; the wait is 5 s because release
        // triggers the send.
        assertTrue(GameHost.awaitMain(() -> String.valueOf(routes.logs()).contains("NetworkAnalysisInterceptor"), 5000));
    }

    @Test
    public void uploadedFileCanBeDownloadedAndDescribed() throws Exception {
        IxriZaCore.init(app, GameHost.sdkConfig(server));
        File file = new File(app.getFilesDir(), "report.txt");
        // The content is 22 bytes (two 11-character lines), which the file-info size check below
        // must report.
        byte[] content = "log line 1\nlog line 2\n".getBytes("UTF-8");
        Files.write(file.toPath(), content);
        // The upload callback and the observer both append to this list, so later assertions rely
        // on its order: index 0 is the upload answer and indexes 1 and 2 come from the 404
        // request.
        final List<String> answers = new ArrayList<>();
        FileUploaderCallback callback = new FileUploaderCallback() {
            @Override
            public void onSuccess(String primaryValue, String secondaryValue) {
                answers.add("success " + primaryValue + "|" + secondaryValue);
            }

            @Override
            public void onFailure(String message) {
                answers.add("failure " + message);
            }
        };

        // The upload runs asynchronously, so the test waits for the first answer before reading
        // it.
        FileTransmitter.uploadFile(file.getAbsolutePath(), null, callback);
        assertTrue(GameHost.awaitMain(() -> !answers.isEmpty(), 10000));
        // Both answer keys are hidden strings (""), so neither value is found: FileTransmitter.java:46-47.
        assertEquals("success |", answers.get(0));
        // The server keeps the stored id against the original file name; this test makes one
        // upload, so the first entry is that upload.
        Map.Entry<String, String> stored = routes.fileNames().entrySet().iterator().next();
        assertEquals("report.txt", stored.getValue());

        SdkBaseApiService api = SdkBaseApiServiceFactory.getSdkBaseApiService();
        // Whatever id the server gave the upload is used to fetch the same bytes back, which
        // proves the round trip.
        byte[] downloaded = api.download(server.url(CoreRoutes.DOWNLOAD + "?id=" + stored.getKey())).blockingLast().bytes();
        assertArrayEquals(content, downloaded);
        SdkHttpResult info = api.get(server.url(CoreRoutes.FILE_INFO + "?id=" + stored.getKey())).blockingFirst();
        assertTrue(info.isSuccess());
        // Gson decodes JSON numbers as Double, so the size is read through Number before it is
        // compared with 22.
        assertEquals(content.length, ((Number) ((Map<?, ?>) info.getRspData()).get("size")).intValue());
        // An error code reaches onFailed as a ServerError, after handleServerError declined it.
        IxriZaHttp.execute(api.get(server.url(CoreRoutes.FILE_INFO + "?id=404")), new SdkHttpResultObserver(false) {
            @Override
            public void onSuccess(String rspData) {
                answers.add("unexpected " + rspData);
            }

            @Override
            public boolean handleServerError(String rtnCode, String rtnMsg) {
                answers.add("server error " + rtnCode);
                return false;
            }

            @Override
            public void onFailed(Throwable e) {
                answers.add("failed " + ((ServerError) e).getRtnCode() + " " + e.getMessage());
            }
        });
        // The answers are 3 once the upload answer and the two calls from the 404 request have all
        // arrived.
        assertTrue(GameHost.awaitMain(() -> answers.size() == 3, 10000));
        assertEquals(Arrays.asList("server error 404", "failed 404 no file 404"), answers.subList(1, 3));

        FileTransmitter.uploadFile(new File(app.getFilesDir(), "missing.txt").getAbsolutePath(), "f1", callback);
        // No wait is needed here: for a file that does not exist, the failure callback has already
        // run by the time uploadFile returns.
        assertEquals("failure ", answers.get(3));
    }
}
