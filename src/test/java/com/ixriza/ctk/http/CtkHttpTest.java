/*
 * Exercises the CTK HTTP layer against a local MockWebServer: a request through HttpManager with
 * its gzip body, the fallback from a failed domain to an address, the choice of the fastest
 * address by its check answer, and retries with a buffered gzip body. All tests share one server
 * and two static queues that server() empties, so each test calls it first. The dispatcher records
 * every request except the check and answers it from the queued answers in order. A test therefore
 * queues its failure answers before it makes the call.
 */
package com.ixriza.ctk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.ixriza.ctk.http.api.ApiService;
import com.ixriza.ctk.http.api.RequestBodyFactory;
import com.ixriza.ctk.model.AddressModel;
import com.ixriza.ctk.util.NetConfig;

import java.net.InetAddress;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPInputStream;

import io.reactivex.Observable;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import okio.Okio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CtkHttpTest {

    /** One port for the whole class: FastestIpSelector keeps the first check URL it builds. */
    private static MockWebServer server;
    /**
     * Handed out in order to requests on paths other than the check. Once it is empty, every such
     * request gets the 200 echo answer.
     */
    private static final BlockingQueue<MockResponse> answers = new LinkedBlockingQueue<>();
    /**
     * Every request except the check that the server saw, in arrival order. Leaving out the checks
     * means a test's count covers only its own calls.
     */
    private static final BlockingQueue<RecordedRequest> requests = new LinkedBlockingQueue<>();

    /** Answers the CTK check with {"code": code}, other paths with the queued answers (200 when none). */
    private static Dispatcher dispatcher(final int code) {
        return new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // The check path is answered before anything is recorded, so address probes
                // neither use up queued answers nor show up in requests.
                if (request.getPath().endsWith("/check")) {
                    return new MockResponse().setBody("{\"code\":" + code + "}");
                }
                requests.add(request);
                MockResponse answer = answers.poll();
                // The echo carries the byte count the server received, so a test can tie the
                // answer to the wire body. For a gzip request that is the compressed length, not
                // the JSON length.
                return answer != null ? answer : new MockResponse().setBody("{\"echo\":" + request.getBodySize() + "}");
            }
        };
    }

    /**
     * Synchronized and lazy: the first call creates and starts the one server, and later calls
     * only clear the queues. Port 0 lets the system pick a free port.
     */
    private static synchronized MockWebServer server() throws Exception {
        if (server == null) {
            server = new MockWebServer();
            // The shared server answers its check with code 1, so the selector test never picks
            // 127.0.0.1.
            server.setDispatcher(dispatcher(1));
            server.start(InetAddress.getByName("127.0.0.1"), 0);
            // The base URL names the host "localhost", not the IP, so the Host headers compared
            // below carry that name.
            NetConfig.setBaseUrl("http://localhost:" + server.getPort() + "/");
        }
        // Clearing here keeps answers or requests left over from an earlier test out of the next
        // one.
        answers.clear();
        requests.clear();
        return server;
    }

    private static String gunzip(RecordedRequest request) throws Exception {
        // Unzips the recorded body to text, which proves the wire bytes are gzip of the original
        // content.
        return Okio.buffer(Okio.source(new GZIPInputStream(request.getBody().inputStream()))).readUtf8();
    }

    @Test
    public void subscribeSendsUserAgentAndGzipBodyAndObserverGetsAnswer() throws Exception {
        server();
        // The manager gets the Robolectric application before any request goes through it.
        HttpManager.getInstance().init(RuntimeEnvironment.getApplication());
        final AtomicReference<JsonObject> answer = new AtomicReference<>();
        // Either onError or onComplete releases the latch, so a failed call also ends the wait.
        // The later echo check then fails on the null answer.
        final CountDownLatch done = new CountDownLatch(1);
        HttpManager.getInstance().subscribeOnIo(new ApiRequest() {
            @Override
            public Observable<JsonObject> getObservable(ApiService apiService) {
                // The two maps end up in one JSON body; the asserts below find both appId and
                // event in it.
                return apiService.post("report/event", RequestBodyFactory.create(
                        Collections.<String, Object>singletonMap("appId", "7"), Collections.<String, Object>singletonMap("event", "start")));
            }
        }, new HttpObserver() {
            @Override public void onNext(JsonObject o) { answer.set(o); }
            @Override public void onError(Throwable e) { done.countDown(); }
            @Override public void onComplete() { done.countDown(); }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        // take() blocks until the dispatcher has recorded the request.
        RecordedRequest request = requests.take();
        assertEquals("/report/event", request.getPath());
        assertTrue(request.getHeader("User-Agent").contains("Android"));
        assertEquals("gzip", request.getHeader("Content-Encoding"));
        JsonObject sent = new com.google.gson.JsonParser().parse(gunzip(request)).getAsJsonObject();
        assertEquals("7", sent.get("appId").getAsString());
        assertEquals("start", sent.get("event").getAsString());
        // The echoed size equals the gzip body size, which shows the observer got this request's
        // answer.
        assertEquals(request.getBodySize(), answer.get().get("echo").getAsLong());
    }

    @Test
    public void domainFailureFallsBackToAddressWithBaseHost() throws Exception {
        server();
        // Only the first attempt gets the 502. The fallback attempt finds the queue empty and gets
        // 200.
        answers.add(new MockResponse().setResponseCode(502).setBody("bad gateway"));
        OkHttpClient client = new OkHttpClient.Builder().addInterceptor(new DomainFallbackInterceptor()).build();
        Response response = client.newCall(new Request.Builder().url(NetConfig.getBaseUrl() + "a").build()).execute();
        assertEquals(200, response.code());
        // The first attempt keeps the base URL's host with its port. The fallback attempt expects
        // the plain host name without a port.
        assertEquals("localhost:" + server.getPort(), requests.take().getHeader("Host"));
        assertEquals("localhost", requests.take().getHeader("Host"));
        // the failed answer was closed: both connections are free again
        response.close();
        // Two idle connections mean the 502 answer was closed before the fallback, and close() on
        // the success freed the second.
        assertEquals(2, client.connectionPool().idleConnectionCount());
    }

    @Test
    public void pickFastestTakesTheAddressWhoseCheckAnswersZero() throws Exception {
        MockWebServer main = server();
        MockWebServer other = new MockWebServer();
        other.setDispatcher(dispatcher(0));
        other.start(InetAddress.getByName("127.0.0.2"), main.getPort());
        try {
            AddressModel picked = new FastestIpSelector().pickFastest(
                    Arrays.asList(new AddressModel("127.0.0.1"), new AddressModel("127.0.0.2")));
            assertEquals("127.0.0.2", picked.getIp());
            // The probe to the address still sends the base URL's host name as its Host header.
            assertEquals("localhost", other.takeRequest().getHeader("Host"));
        } finally {
            other.shutdown();
        }
        // With only the address whose check answers 1, or with no address at all, nothing is
        // picked and null comes back.
        assertNull(new FastestIpSelector().pickFastest(Collections.singletonList(new AddressModel("127.0.0.1"))));
        assertNull(new FastestIpSelector().pickFastest(Collections.<AddressModel>emptyList()));
    }

    @Test
    public void retryUntilSuccessAndBufferedGzipSetsLength() throws Exception {
        server();
        // A 500 and then a 503; the third attempt finds the queue empty and gets 200.
        answers.add(new MockResponse().setResponseCode(500).setBody("busy"));
        answers.add(new MockResponse().setResponseCode(503).setBody("busy"));
        // OkHttp runs application interceptors in the order they are added. So every attempt the
        // retry makes passes through the gzip step again.
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new RetryInterceptor(5, 0))
                .addInterceptor(new BufferedGzipRequestInterceptor()).build();
        RequestBody body = RequestBody.create(null, "hello ctk");
        Response response = client.newCall(new Request.Builder().url(NetConfig.getBaseUrl() + "r").post(body).build()).execute();
        assertEquals(200, response.code());
        // Two failures plus the success make three recorded requests.
        assertEquals(3, requests.size());
        RecordedRequest last = requests.toArray(new RecordedRequest[0])[2];
        assertEquals("gzip", last.getHeader("Content-Encoding"));
        // A Content-Length equal to the compressed byte count needs the gzip body buffered before
        // sending rather than streamed with an unknown length.
        assertEquals(String.valueOf(last.getBodySize()), last.getHeader("Content-Length"));
        assertEquals("hello ctk", gunzip(last));
        // each failed answer was closed before the next attempt, which took the same connection
        assertEquals(2, last.getSequenceNumber());
    }
}
