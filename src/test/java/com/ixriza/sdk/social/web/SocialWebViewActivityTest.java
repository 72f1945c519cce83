/*
 * Drives SocialWebViewActivity under Robolectric at SDK 35, with its pages served by a local
 * StubServer. It covers the layout and header a URL gets, how load errors and an offline start are
 * shown, how social-web-image URLs and preload sessions answer resource requests, back and close
 * handling, and how SocialProvider opens the screen. setUp adds an /app.js route, installs the
 * core routes, registers a faqH5 host at the server's faq path, clears the ServerConfigManager
 * singleton and inits the core. serverConfig writes a config through the manager and then drops
 * the singleton, so the next screen opened reads it again.
 */
package com.ixriza.sdk.social.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alibaba.android.arouter.launcher.ARouter;
import com.google.gson.Gson;
import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.config.SDKConfig;
import com.ixriza.sdk.core.provider.SocialProvider;
import com.ixriza.sdk.core.serverconfig.ServerConfig;
import com.ixriza.sdk.core.serverconfig.ServerConfigManager;
import com.ixriza.sdk.example.GameHost;
import com.ixriza.sdk.social.R;
import com.ixriza.sdk.social.gamesupport.lottery.LotteryJsInterface;
import com.ixriza.sdk.social.util.WebUrlFinishHandler;
import com.ixriza.sdk.stub.CoreRoutes;
import com.ixriza.sdk.stub.StubServer;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okio.Okio;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/**
 * The H5 page screen opened through the SDK's start, with its pages, the FAQ host and the preloaded
 * resources on the loopback stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SocialWebViewActivityTest {

    private final StubServer server = new StubServer();
    private Application app;

    @Before
    public void setUp() throws Exception {
        // The script echoes the path it was fetched from, so /game/app.js answers "var page =
        // '/game/app.js';", which shows which URL a response came from.
        server.route("/app.js", request -> new MockResponse()
                .setHeader("Content-Type", "application/javascript; charset=utf-8")
                .setBody("var page = '" + request.getPath() + "';"));
        CoreRoutes.install(server);
        server.start();
        app = RuntimeEnvironment.getApplication();
        GameHost.seedRoutes(app);
        SDKConfig sdkConfig = GameHost.sdkConfig(server);
        // replaceAll strips a trailing slash, if there is one, so the faqH5 host ends in /faq and
        // pages such as faq/feedback resolve under it.
        sdkConfig.urlHostConfigs.add(GameHost.host("faqH5", server.url("faq").replaceAll("/$", "")));
        ServerConfigManager.instance = null;
        IxriZaCore.init(app, sdkConfig);
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    @Test
    public void opensTheUrlInTheLayoutTheUrlAndServerConfigChoose() {
        String faqPage = server.url("faq/home");
        // A page on the faqH5 host hides the header, uses a root that is not a LinearLayout and
        // turns off the WebView cache.
        SocialWebViewActivity screen = open(faqPage);
        ShadowWebView webView = shadowOf(screen.mWebView);
        assertEquals(faqPage, webView.getLastLoadedUrl());
        assertTrue(screen.shouldHideHeader);
        assertFalse(root(screen) instanceof LinearLayout);
        assertEquals(WebSettings.LOAD_NO_CACHE, screen.mWebView.getSettings().getCacheMode());
        SocialJsInterface social = (SocialJsInterface) webView.getJavascriptInterface(SocialJsInterface.JS_INTERFACE_NAME);
        // The JS interface carries the screen's own trace id.
        assertEquals(screen.mTraceId, social.getTraceId());

        // A finished page with no error hides the progress bar and leaves the error view gone.
        webView.getWebViewClient().onPageFinished(screen.mWebView, faqPage);
        assertEquals(View.INVISIBLE, screen.mLoadProgressBar.getVisibility());
        assertEquals(View.GONE, screen.mWebViewErrorContainer.getVisibility());
        // The header container is gone only after the main looper has run for a second.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(View.GONE, screen.mWebViewHeaderContainer.getVisibility());

        // The fullscreen=false query overrides the host and keeps the header inside a LinearLayout
        // root.
        SocialWebViewActivity fixed = open(faqPage + "?fullscreen=false");
        assertFalse(fixed.shouldHideHeader);
        assertTrue(root(fixed) instanceof LinearLayout);

        // The lottery extra adds the lottery JS interface, and destroying the screen removes it.
        Intent lottery = new Intent(app, SocialWebViewActivity.class).putExtra(SocialWebViewActivity.KEY_URL, faqPage)
                .putExtra(SocialWebViewActivity.KEY_IS_LOTTERY, true);
        ActivityController<SocialWebViewActivity> lotteryScreen = Robolectric.buildActivity(SocialWebViewActivity.class, lottery).setup();
        ShadowWebView lotteryView = shadowOf(lotteryScreen.get().mWebView);
        assertTrue(lotteryView.getJavascriptInterface(LotteryJsInterface.JS_INTERFACE_NAME) instanceof LotteryJsInterface);
        lotteryScreen.destroy();
        assertNull(lotteryView.getJavascriptInterface(LotteryJsInterface.JS_INTERFACE_NAME));

        // a host that is no H5 host keeps the header until the server config lists it
        String otherPage = faqPage.replace("localhost", "127.0.0.1");
        assertFalse(open(otherPage).shouldHideHeader);
        serverConfig("{\"h5Domain\":[\"http://127.0.0.1\"]}");
        assertTrue(open(otherPage).shouldHideHeader);
    }

    @Test
    public void aFailedMainFrameOrErrorTitleShowsTheErrorViewAndOfflineTheNoSignalView() throws Exception {
        // Turning on H5 trace makes the screen write its resource errors to the local log, which
        // awaitLog reads below.
        serverConfig("{\"isH5TraceEnable\":true}");
        String page = server.url("faq/home");
        SocialWebViewActivity subResourceFailed = open(page);
        WebViewClient client = shadowOf(subResourceFailed.mWebView).getWebViewClient();
        // A sub-resource failure leaves the error view hidden.
        client.onReceivedError(subResourceFailed.mWebView, request(server.url("faq/missing.js"), false), error(-2));
        client.onPageFinished(subResourceFailed.mWebView, page);
        assertEquals(View.GONE, subResourceFailed.mWebViewErrorContainer.getVisibility());

        SocialWebViewActivity mainFrameFailed = open(page);
        client = shadowOf(mainFrameFailed.mWebView).getWebViewClient();
        // A failure of the main frame shows the error view with the load-error text.
        client.onReceivedError(mainFrameFailed.mWebView, request(page, true), error(-6));
        client.onPageFinished(mainFrameFailed.mWebView, page);
        assertError(mainFrameFailed, R.string.sdk_web_page_load_error_info);
        // The log entry with result 0 names h5_resource_error and the failed sub-resource URL from
        // the first screen.
        String log = awaitLog("\"result\":0");
        assertTrue(log.contains("h5_resource_error") && log.contains(server.url("faq/missing.js")));

        SocialWebViewActivity errorTitle = open(page);
        // A page whose title is "Webpage not available" counts as a failed load even without an
        // error callback.
        shadowOf(errorTitle.mWebView).getWebChromeClient().onReceivedTitle(errorTitle.mWebView, "Webpage not available");
        shadowOf(errorTitle.mWebView).getWebViewClient().onPageFinished(errorTitle.mWebView, page);
        assertError(errorTitle, R.string.sdk_web_page_load_error_info);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the screen shows the no-signal text and loads no URL at all.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        SocialWebViewActivity offline = open(page);
        assertError(offline, R.string.sdk_hint_no_signal);
        assertNull(shadowOf(offline.mWebView).getLastLoadedUrl());
    }

    @Test
    public void localImagesAreAnsweredWithTheirBytes() throws Exception {
        File image = new File(app.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A 2000×1000 PNG is written into the app's cache folder.
            Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        SocialWebViewActivity screen = open(server.url("faq/home"));
        WebViewClient client = shadowOf(screen.mWebView).getWebViewClient();

        WebResourceResponse response = client.shouldInterceptRequest(screen.mWebView, "social-web-image://" + image.getPath());
        assertEquals("image/jpg", response.getMimeType());
        Bitmap shown = BitmapFactory.decodeStream(response.getData());
        // The image is answered as image/jpg at half size in each dimension, 1000×500.
        assertEquals(1000, shown.getWidth());
        assertEquals(500, shown.getHeight());
        // an image outside the app's own folders is not handed to the page
        File gallery = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        gallery.mkdirs();
        File outside = new File(gallery, "shot.png");
        Files.copy(image.toPath(), outside.toPath());
        // A copy in the public DCIM folder gets null, so the WebView receives no bytes for it.
        assertNull(client.shouldInterceptRequest(screen.mWebView, "social-web-image://" + outside.getPath()));

        // no preload key matches this page: the WebView loads its resources itself
        assertNull(screen.sonicSession);
        // Without a session, every resource request returns null and the WebView fetches it
        // itself.
        assertNull(client.shouldInterceptRequest(screen.mWebView, server.url("faq/app.js")));
    }

    @Test
    public void resourcesOfAPageMatchingAPreloadKeyComeThroughItsSession() throws Exception {
        // a key that is no regex is skipped
        serverConfig("{\"preloadList\":[{\"matchKey\":\"(\",\"version\":\"1\"},{\"matchKey\":\"/game/\",\"version\":\"3\"}]}");
        SocialWebViewActivity screen = open(server.url("game/index.html"));
        assertNotNull(screen.sonicSession);
        WebViewClient client = shadowOf(screen.mWebView).getWebViewClient();

        String script = server.url("game/app.js");
        // Both requests return the echoed script, but the server sees only the first one.
        for (int i = 0; i < 2; i++) {
            WebResourceResponse response = client.shouldInterceptRequest(screen.mWebView, script);
            assertEquals("application/javascript", response.getMimeType());
            assertEquals("var page = '/game/app.js';", Okio.buffer(Okio.source(response.getData())).readUtf8());
        }
        assertEquals("fetched once, then answered from the cache", 1, count("/game/app.js"));
        // A resource for which the server has no route gets null, so the WebView handles it.
        assertNull(client.shouldInterceptRequest(screen.mWebView, server.url("game/missing.js")));
        // what the key does not match (the page's data requests among it) is left to the WebView
        assertNull(client.shouldInterceptRequest(screen.mWebView, server.url("faq/app.js")));

        // a new version of the key fetches afresh
        serverConfig("{\"preloadList\":[{\"matchKey\":\"/game/\",\"version\":\"4\"}]}");
        SocialWebViewActivity updated = open(server.url("game/index.html"));
        assertNotNull(shadowOf(updated.mWebView).getWebViewClient().shouldInterceptRequest(updated.mWebView, script));
        assertEquals(2, count("/game/app.js"));
    }

    @Test
    public void backWalksThePageHistoryThenClosesAndCloseHandsTheUrlOver() {
        List<String> finished = new ArrayList<>();
        // WebUrlFinishHandler holds its listeners statically, so this one is removed in finally to
        // keep other tests unaffected.
        WebUrlFinishHandler.OnWebUrlFinishListener listener = finished::add;
        WebUrlFinishHandler.addListener(listener);
        try {
            String page = server.url("faq/home");
            SocialWebViewActivity screen = open(page);
            ShadowWebView webView = shadowOf(screen.mWebView);
            // While the WebView can go back, the back button walks its history instead of closing
            // the screen.
            webView.setCanGoBack(true);
            screen.findViewById(R.id.header_back_btn).performClick();
            assertEquals(1, webView.getGoBackInvocations());
            assertFalse(screen.isFinishing());
            webView.setCanGoBack(false);
            // With no history left, the back action finishes the screen.
            screen.onBackPressed();
            assertTrue(screen.isFinishing());

            String other = server.url("faq/other");
            SocialWebViewActivity closed = open(other);
            // The close button finishes the screen and hands the current URL to the finish
            // listeners.
            closed.findViewById(R.id.header_close_btn).performClick();
            assertTrue(closed.isFinishing());
            assertEquals(other, finished.get(finished.size() - 1));
        } finally {
            WebUrlFinishHandler.removeListener(listener);
        }
    }

    @Test
    public void socialProviderOpensTheScreenWithTheUrl() {
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        try {
            String terms = server.url("terms.html");
            // as the privacy terms view does with its terms and privacy links
            SocialProvider.openWebPage(game.get(), terms);
            // openWebPage starts the screen with the URL as its only page, which the test then
            // sets up from the recorded intent.
            Intent started = shadowOf(game.get()).getNextStartedActivity();
            assertEquals(SocialWebViewActivity.class.getName(), started.getComponent().getClassName());
            SocialWebViewActivity screen = Robolectric.buildActivity(SocialWebViewActivity.class, started).setup().get();
            assertEquals(terms, shadowOf(screen.mWebView).getLastLoadedUrl());

            // the FAQ pages are H5 pages on the faqH5 host
            SocialProvider.openFeedback(game.get(), "42");
            // The feedback URL is built on the faqH5 host's path with the faqId as a query
            // parameter.
            Uri feedback = Uri.parse(shadowOf(game.get()).getNextStartedActivity().getStringExtra(SocialWebViewActivity.KEY_URL));
            assertEquals(server.url("faq/feedback"), feedback.buildUpon().clearQuery().build().toString());
            assertEquals("42", feedback.getQueryParameter("faqId"));
        } finally {
            game.destroy();
        }
    }

    private SocialWebViewActivity open(String url) {
        Intent intent = new Intent(app, SocialWebViewActivity.class).putExtra(SocialWebViewActivity.KEY_URL, url);
        // setup() runs create, start and resume, so the URL is already loaded when the screen is
        // returned.
        return Robolectric.buildActivity(SocialWebViewActivity.class, intent).setup().get();
    }

    private static View root(Activity activity) {
        // The first child of the content view is the root of the layout the screen chose.
        return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private void assertError(SocialWebViewActivity screen, int message) {
        assertEquals(View.VISIBLE, screen.mWebViewErrorContainer.getVisibility());
        assertEquals(app.getString(message), ((TextView) screen.findViewById(R.id.tvLoadFailed)).getText().toString());
    }

    /** The server config as the SDK caches it, read again by a new manager. */
    private static void serverConfig(String json) {
        // The config goes through the manager's update, as when the SDK caches it; dropping the
        // singleton makes the next manager read it back.
        ServerConfigManager.getInstance().updateConfig(new Gson().fromJson(json, ServerConfig.class));
        ServerConfigManager.instance = null;
    }

    /** The SDK's local log once it holds {@code text}. */
    private static String awaitLog(String text) throws Exception {
        String log = "";
        // The loop polls up to 50 times at 100 ms (about 5 s), rereading the whole log file on
        // each pass until the text appears.
        for (int i = 0; i < 50 && !log.contains(text); i++) {
            Thread.sleep(100);
            File file = IxriZaLogger.getLocalLogFile();
            log = file.exists() ? Okio.buffer(Okio.source(file)).readUtf8() : "";
        }
        assertTrue(log.contains(text));
        return log;
    }

    private long count(String path) {
        // This compares the exact path, so a request with a query string would not be counted.
        return server.received().stream().filter(r -> r.getPath().equals(path)).count();
    }

    /**
     * This is a minimal request object; only the URL and isForMainFrame vary between the cases
     * tested.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
    }

    private static WebResourceError error(int code) {
        // The code passed in is returned unchanged, so the screen sees the same code the test
        // chose.
        return new WebResourceError() {
            public int getErrorCode() { return code; }
            public CharSequence getDescription() { return "net error " + code; }
        };
    }
}
