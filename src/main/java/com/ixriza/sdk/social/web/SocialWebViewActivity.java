/*
 * Hosts a full-screen WebView that opens the URL passed in the launching Intent, for either a
 * lottery page or a general social H5 page. Creation reads the Intent, picks a layout by whether
 * the header should hide, and binds a JS bridge. It may also attach a preload session chosen by
 * regex, then starts the load. The WebView callbacks share mErrorLoad, resourceErrorList and
 * several timestamps. When a page finishes, those values decide between the error view and fading
 * out the header. They also feed the h5trace timing and resource-error reports, sent only when the
 * server config enables tracing.
 */
package com.ixriza.sdk.social.web;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.JsonToken;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.lifecycle.Lifecycle;

import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.component.logger.util.NetworkUtils;
import com.ixriza.sdk.component.preload.SonicEngine;
import com.ixriza.sdk.component.preload.SonicSession;
import com.ixriza.sdk.component.util.BitmapUtil;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.component.util.ScreenUtil;
import com.ixriza.sdk.component.util.StringUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.http.SdkHttpUrlManager;
import com.ixriza.sdk.core.serverconfig.ServerConfig;
import com.ixriza.sdk.core.serverconfig.ServerConfigManager;
import com.ixriza.sdk.core.serverconfig.WebResourcePreloadConfig;
import com.ixriza.sdk.core.util.GsonUtil;
import com.ixriza.sdk.core.util.LanguageUtil;
import com.ixriza.sdk.core.widget.activity.BaseActivity;
import com.ixriza.sdk.social.R;
import com.ixriza.sdk.social.util.NotchScreenAdapter;
import com.ixriza.sdk.social.util.WebUrlFinishHandler;
import com.ixriza.sdk.social.gamesupport.lottery.LotteryJsInterface;
import com.ixriza.sdk.social.web.model.H5LoadResourceErrorEntity;
import com.ixriza.sdk.social.web.model.H5TraceEntity;
import com.ixriza.sdk.social.web.model.OmtHtmlHeaderMetaModel;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The Activity is its own click listener for the header back and close buttons, which are wired up
 * in onCreateActivity.
 */
public class SocialWebViewActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Intent extra that carries the page to open; it is read once in onCreateActivity and stored
     * in mUrl.
     */
    public static final String KEY_URL = "Url";
    /**
     * Boolean Intent extra; when true, getJsInterface binds a LotteryJsInterface instead of a
     * SocialJsInterface.
     */
    public static final String KEY_IS_LOTTERY = "IsLotterry";

    public static final int RESULT_OK = 1;
    public static final int RESULT_FAILE = 0;
    public static final int RESULT_CANCEL = 2;

    public static int LOTTERY_REQUEST_CODE = 11;
    public static int GAME_ACTION_RESULT_CODE = 22;
    private static final String OMT_HTML_HEADER_META_PARSE_SCRIPT = "(function () { \n"
            + "    var data = {}; \n"
            + "    var $sdkMetas = document.querySelectorAll('[ixriza-sdk-field]'); \n"
            + "    for (var i = 0; i  < $sdkMetas.length; i++) { \n"
            + "        data[$sdkMetas[i].getAttribute('ixriza-sdk-field')] = $sdkMetas[i].getAttribute('ixriza-sdk-value') || ''; \n"
            + "    }; \n"
            + "    return JSON.stringify(data); \n"
            + "})();";
    public static int META_JS_PARSE_WATCHER_INTERVAL_TIME = 3000;
    public TextView mLoadStatusText;
    public ProgressBar mLoadProgressBar;
    public ViewGroup mWebViewErrorContainer;
    public ViewGroup mWebViewContainer;
    public ViewGroup mWebViewHeaderContainer;
    public SocialWebView mWebView;
    public ViewGroup mLoadStatusContainer;
    public String mUrl;
    public IJsInterface mJsInterface;
    /**
     * Copied from the Intent before any views are set up, so getJsInterface can read it when the
     * bridge is created.
     */
    public boolean mIsLottery = false;
    public TextView mWebViewHeaderTitle;
    /**
     * Set by main-frame load errors and by suspicious page titles, and reset in onPageStarted.
     * doOnPageFinished reads it to choose the error view or the success path, and a 0 or 1 result
     * for the report.
     */
    public boolean mErrorLoad = false;
    public boolean mMetaJsParseFinished = false;
    public SonicSession sonicSession;


    /**
     * A fresh random UUID for each Activity instance. It is passed to SocialJsInterface and
     * attached to every h5trace report, so native and page-side records can be matched.
     */
    public String mTraceId;
    /**
     * Set at the very start of onCreateActivity; together with webviewEndTime it brackets the
     * native setup done before loadUrl.
     */
    public long webviewStartTime;
    public long webviewEndTime;
    /**
     * Stays 0 until the first progress callback sets it. Because it is never reset, it holds the
     * time of the first progress event for the whole Activity, even across later navigations.
     */
    public long nativeLoadingStartTime;
    /**
     * Rewritten on every onPageFinished, so a report always carries the end time of the latest
     * finished page.
     */
    public long nativeLoadingEndTime;
    /**
     * Cached result of shouldHideHeader(). It selects the layout in onCreateActivity and later
     * gates the header fade in hideHeader.
     */
    public boolean shouldHideHeader;
    /**
     * Filled by the error callbacks, cleared when a new page starts, and drained by
     * reportLoadResourceError. It is wrapped in a synchronized list so that adding, copying and
     * clearing each take the list's lock.
     */
    public List<H5LoadResourceErrorEntity> resourceErrorList = Collections.synchronizedList(new ArrayList<H5LoadResourceErrorEntity>(5));

    public WebChromeClient mWebChromeClient = new WebChromeClient() {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // The `<= 0` check lets only the first progress event set the start time. For example,
            // updates at 10% and then 80% keep the 10% timestamp.
            if (nativeLoadingStartTime <= 0) {
                nativeLoadingStartTime = System.currentTimeMillis();
            }
            // The bar is hidden again in doOnPageFinished and loadErrorView.
            mLoadProgressBar.setProgress(newProgress);
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (StringUtil.isEmpty(title)) {
                return;
            }
            // Titles containing "available" or "error" are treated as a failed load even when no
            // error callback fired. The matching is case-sensitive, so a title such as "Not
            // available" sets mErrorLoad and is not shown.
            if (title.contains("available") || title.contains("error")) {
                mErrorLoad = true;
            } else {
                setTitle(title);
            }
        }

    };

    public WebViewClient mWebViewClient = new WebViewClient() {

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            doOnPageFinished();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Every navigation, including link clicks, is loaded in this same WebView rather than
            // handed to another app. Returning true tells the WebView that the URL has been
            // handled.
            view.loadUrl(url);
            return true;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode, String description,
                                    String failingUrl) {
            super.onReceivedError(view, errorCode, description, failingUrl);
            // 针对6.0版本的 android, 请在 onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) 方法中处理。
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                return;
            }
            mErrorLoad = true;
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedError(WebView view,
                                    WebResourceRequest request, WebResourceError error) {
            super.onReceivedError(view, request, error);
            // 这里当前仅处理上报js加载正常顺序错误
            if (request.isForMainFrame()) {
                mErrorLoad = true;
            }
            if (error != null && request != null) {
                LogUtil.d("onReceivedError", error.getDescription() + "");
                // Entries hold the WebView error code and the failing URL. Failures of both the
                // main frame and sub-resources are collected.
                resourceErrorList.add(new H5LoadResourceErrorEntity(error.getErrorCode(), request.getUrl().toString()));
            }
        }

        @TargetApi(Build.VERSION_CODES.M)
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse error) {
            super.onReceivedHttpError(view, request, error);
            if (error != null && request != null) {
                // HTTP error responses, such as a 404 on a script, are recorded with their status
                // code but do not set mErrorLoad, so the page can still count as a success.
                resourceErrorList.add(new H5LoadResourceErrorEntity(error.getStatusCode(), request.getUrl().toString()));
            }
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
            // Clears errors left from the previous page so that the next report covers only the
            // page now loading.
            resourceErrorList.clear();
            // 新页面开始加载时清除上一页的失败状态
            mErrorLoad = false;
            mWebViewErrorContainer.setVisibility(View.GONE);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Delegated so the custom image scheme and the preload session share one code path;
            // see doShouldInterceptRequest.
            return doShouldInterceptRequest(view, url);
        }


    };

    @Deprecated
    private void loadSuccessView() {
        // compatible with android 4.4
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.evaluateJavascript(OMT_HTML_HEADER_META_PARSE_SCRIPT, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String value) {
                    JsonReader jsonReader = new JsonReader(new StringReader(value));
                    jsonReader.setLenient(true);
                    String valueStr = "";
                    try {
                        if (jsonReader.peek() != JsonToken.NULL) {
                            if (jsonReader.peek() == JsonToken.STRING) {
                                valueStr = jsonReader.nextString();
                            }
                        }
                    } catch (IOException e) {
                        Map<String, String> extra = new HashMap<>();
                        extra.put("parse ixriza html header meta info: ", value);
                        IxriZaLogger.logError(e, extra);
                    } finally {
                        try {
                            jsonReader.close();
                        } catch (IOException ignored) {

                        }
                        handleFinalLoadSuccessView(valueStr);
                    }
                }
            });
        } else {
            mWebView.loadUrl("javascript:window.ixriza_html_header_meta.parseHtmlHeaderMetaData((function () { \n"
                    + "    var data = {}; \n"
                    + "    var $sdkMetas = document.querySelectorAll('[ixriza-sdk-field]'); \n"
                    + "    for (var i = 0; i  < $sdkMetas.length; i++) { \n"
                    + "        data[$sdkMetas[i].getAttribute('ixriza-sdk-field')] = $sdkMetas[i].getAttribute('ixriza-sdk-value') || ''; \n"
                    + "    }; \n"
                    + "    return JSON.stringify(data); \n"
                    + "})() \n);");
        }

        // 处理老版本游戏网页没有实现解析 Js 脚本的逻辑，3 秒钟后如果未收到最终加载结果，则直接加载最终结果。
        Observable.timer(META_JS_PARSE_WATCHER_INTERVAL_TIME, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .as(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY)))
                .subscribe(new Consumer<Long>() {
                    @Override
                    public void accept(Long aLong) throws Exception {
                        if (!mMetaJsParseFinished) {
                            handleFinalLoadSuccessView(null);
                        }
                    }
                });
    }

    @Deprecated
    private void handleFinalLoadSuccessView(String metaJson) {
        mMetaJsParseFinished = true;

        OmtHtmlHeaderMetaModel omtHtmlHeaderMetaModel = GsonUtil.fromJsonStr(metaJson, OmtHtmlHeaderMetaModel.class);

        if (omtHtmlHeaderMetaModel != null) {
            if (omtHtmlHeaderMetaModel.isWithHeader()) {
                mWebViewHeaderContainer.setVisibility(View.VISIBLE);
            } else {
                mWebViewHeaderContainer.setVisibility(View.GONE);
            }
        }

        mWebViewContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Error container for a page that failed to load: it hides the progress bar and shows the
     * generic load-error text in the status label.
     */
    private void loadErrorView() {
        mWebViewErrorContainer.setVisibility(View.VISIBLE);
        mLoadProgressBar.setVisibility(View.INVISIBLE);
        mLoadStatusText.setText(R.string.sdk_web_page_load_error_info);
    }

    /**
     * Same layout as loadErrorView but with the no-signal text; onCreateActivity uses it when
     * there is no network, before any load is started.
     */
    private void netErrorView() {
        mWebViewErrorContainer.setVisibility(View.VISIBLE);
        mLoadProgressBar.setVisibility(View.INVISIBLE);
        mLoadStatusText.setText(R.string.sdk_hint_no_signal);
    }

    @Override
    @SuppressLint({"JavascriptInterface", "AddJavascriptInterface"})
    public void onCreateActivity(Bundle savedInstanceState) {
        webviewStartTime = System.currentTimeMillis();
        // The locale must be applied before setContentView so the inflated layout and its strings
        // use the game language.
        LanguageUtil.updateLanguage(this, IxriZaCore.getGameLanguage());
        mTraceId = UUID.randomUUID().toString();
        Intent intent = getIntent();
        mUrl = intent.getStringExtra(KEY_URL);
        mIsLottery = intent.getBooleanExtra(KEY_IS_LOTTERY, false);


        // Decided before inflation because the two layouts differ: one allows the header to be
        // hidden, and the other has a fixed header.
        shouldHideHeader = shouldHideHeader();
        int layoutId = shouldHideHeader ? R.layout.ixriza_social_webview_activity : R.layout.ixriza_social_webview_activity_fixed_header;
        // If inflation fails, the error is logged and creation stops with every view field still
        // null. onDestroy and onBackPressed check mWebView for null because of this.
        try {
            setContentView(layoutId);
        } catch (Throwable throwable) {
            IxriZaLogger.logError(throwable);
            return;
        }

        // Adjusts the window for screens with a notch; the two flags are fields inherited from
        // BaseActivity.
        NotchScreenAdapter.adapt(this, needNotchScreenAdapter, isMeizuShortEdges);
        mLoadStatusText = findViewById(R.id.tvLoadFailed);
        // Limits the status text to 70% of the screen width. For example, a 1080 px wide screen
        // gives (int)(1080 * 0.7) = 756 px.
        mLoadStatusText.setWidth((int) (ScreenUtil.getScreenWidth(this) * 0.7));
        mLoadProgressBar = findViewById(R.id.progress);
        mWebViewErrorContainer = findViewById(R.id.llFail);
        mWebViewContainer = findViewById(R.id.webview_container);
        mWebViewHeaderContainer = findViewById(R.id.webview_header_container);
        findViewById(R.id.header_back_btn).setOnClickListener(this);
        mWebViewHeaderTitle = findViewById(R.id.header_title);
        findViewById(R.id.header_close_btn).setOnClickListener(this);
        mWebView = findViewById(R.id.web_view);

        // A failed connectivity check is handled like having no connection. In both cases the
        // clients and bridge are never set and loadUrl is never called.
        try {
            if (!NetworkUtils.isConnected()) {
                netErrorView();
                return;
            }
        } catch (Exception e) {
            netErrorView();
            return;
        }

        mWebView.setWebChromeClient(mWebChromeClient);
        mWebView.setWebViewClient(mWebViewClient);

        // The bridge is bound to this Activity and WebView before the first load, so the page's
        // scripts can reach it from the start. onDestroy unbinds it.
        mJsInterface = getJsInterface();
        if (mJsInterface != null) {
            mJsInterface.bind(this, mWebView);
        }
        WebSettings webSettings = mWebView.getSettings();
        ServerConfig serverConfig = ServerConfigManager.getInstance().getServerConfig();
        // Pages are loaded without the HTTP cache unless the server config is present and turns on
        // H5 caching; a missing config also means no cache.
        if (null == serverConfig || !serverConfig.isH5LoadCache()) {
            webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        }

        // Cleared before the first load so that no earlier state marks the new page as failed.
        mErrorLoad = false;
        //判断是否是预加载的页面
        try {
            serverConfig = ServerConfigManager.getInstance().getServerConfig();
            if (null != serverConfig && null != serverConfig.getPreloadList()) {
                // Each matchKey is treated as a regular expression and searched anywhere in mUrl.
                // The first entry that matches supplies the preload session, keyed by its matchKey
                // and version, and the loop stops there.
                for (WebResourcePreloadConfig dto : serverConfig.getPreloadList()) {
                    if (null != dto && !TextUtils.isEmpty(dto.getMatchKey())) {
                        try {
                            if (Pattern.compile(dto.getMatchKey()).matcher(mUrl).find()) {
                                sonicSession = SonicEngine.getInstance().getSession(dto.getMatchKey(), dto.getVersion());
                                break;
                            }
                        } catch (PatternSyntaxException e) {
                            Map<String, String> extra = new HashMap<>();
                            extra.put("reg", dto.getMatchKey());
                            extra.put("url", mUrl);
                            IxriZaLogger.logError(e, extra);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any other failure, such as a null mUrl reaching the matcher, leaves the page with no
            // preload session, so requests go to the network.
            sonicSession = null;
        }
        // Taken just before loadUrl, so webviewStartTime to webviewEndTime measures only the
        // native setup.
        webviewEndTime = System.currentTimeMillis();

        //load url
        mWebView.loadUrl(mUrl);
    }

    /**
     * Picks the bridge from the lottery flag; only SocialJsInterface receives the trace id.
     */
    public IJsInterface getJsInterface() {
        if (mIsLottery) {
            return new LotteryJsInterface();
        } else {
            return new SocialJsInterface(mTraceId);
        }
    }

    @Override
    public void setTitle(CharSequence title) {
    }

    @Override
    public void setTitle(int titleId) {
        // Resource-id titles go to the header title view.
        mWebViewHeaderTitle.setText(titleId);
    }

    /**
     * Fades the header alpha from 1 to 0 over 250 ms and sets it to GONE when the animation ends.
     * It does nothing when the fixed-header layout is in use.
     */
    private void hideHeader() {
        if (shouldHideHeader) {
            ObjectAnimator alpha = ObjectAnimator.ofFloat(mWebViewHeaderContainer, "alpha", 1f, 0f);

            alpha.setDuration(250);
            alpha.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mWebViewHeaderContainer.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            alpha.start();

        }
    }

    /**
     * 是否隐藏header：优先取url中的fullscreen参数，否则判断host是否属于已知的H5域名
     *
     * @return
     */
    private boolean shouldHideHeader() {
        // host stays null if decoding or parsing throws; a null mUrl lands here too. In that case
        // the domain check below is skipped and the method returns false.
        String host = null;
        try {
            // The URL is decoded first so that an encoded query such as fullscreen%3Dtrue is still
            // parsed as a parameter.
            Uri uri = Uri.parse(URLDecoder.decode(mUrl, "UTF-8"));
            if (null != uri) {
                host = uri.getHost();
                String fullscreen = uri.getQueryParameter("fullscreen");
                // An explicit fullscreen value takes priority over the domain list. For example,
                // `?fullscreen=false` returns false even on a known H5 host, and any value other
                // than "true" or "false" falls through to the domain check.
                if ("true".equals(fullscreen)) {
                    return true;
                } else if ("false".equals(fullscreen)) {
                    return false;
                }
            }
        } catch (Throwable ignore) {

        }

        // Known H5 hosts are the three SDK base URLs plus any extra domains that the server config
        // provides.
        ServerConfig serverConfig = ServerConfigManager.getInstance().getServerConfig();
        List<String> donmainList = new ArrayList<>();
        donmainList.add(SdkHttpUrlManager.getBaseUrl("faqH5"));
        donmainList.add(SdkHttpUrlManager.getBaseUrl("communityH5"));
        donmainList.add(SdkHttpUrlManager.getBaseUrl("gameSupport"));
        if (null != serverConfig && null != serverConfig.getH5Domain()) {
            donmainList.addAll(serverConfig.getH5Domain());
        }

        if (!TextUtils.isEmpty(host)) {
            for (String domain : donmainList) {
                if (domain.contains(host)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.header_back_btn) {
            onBackPressed();
        } else if (view.getId() == R.id.header_close_btn) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (mWebView != null) {
            // Back first moves through the WebView's own history; the Activity closes only when
            // there is no earlier page.
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish() and is handed the URL the Activity opened, whichever way the
        // Activity was closed.
        WebUrlFinishHandler.handleFinish(mUrl);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The bridge is unbound before the WebView is destroyed, so it no longer holds the
        // Activity or the WebView.
        if (mJsInterface != null) {
            mJsInterface.unbind();
        }

        if (mWebView != null) {
            mWebView.removeAllViews();
            // The WebView is detached from its parent, its clients are cleared, and only then is
            // it destroyed, so no callback reaches this Activity after destroy.
            ViewGroup parent = (ViewGroup) mWebView.getParent();
            if (parent != null) {
                parent.removeView(mWebView);
            }
            mWebView.setWebChromeClient(null);
            mWebView.setWebViewClient(null);
            mWebView.destroy();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded to the bridge, which may have started the other Activity. Its
        // exceptions are logged so that they cannot crash this Activity.
        if (mJsInterface != null) {
            try {
                mJsInterface.onActivityResult(requestCode, resultCode, data);
            } catch (Exception e) {
                IxriZaLogger.logError(e);
            }
        }
    }


    /**
     * Called for each finished page, including later navigations. Each call hides the progress
     * bar, shows the error view or fades the header, stamps the end time, and sends one timing
     * report and at most one resource-error report.
     */
    public void doOnPageFinished() {
        mLoadProgressBar.setVisibility(View.INVISIBLE);
        if (mErrorLoad) {
            //直接加载失败至失败页面
            loadErrorView();
        } else {
            hideHeader();
        }
        nativeLoadingEndTime = System.currentTimeMillis();
        if (mErrorLoad) {
            // The result code is 0 for a failed load and 1 for a success, as read from mErrorLoad.
            report(0);
        } else {
            report(1);
        }
        reportLoadResourceError();
    }

    /**
     * Nothing is sent without a server config or with H5 tracing disabled. H5TraceEntity takes the
     * four timestamps in the order: native setup start and end, then page load start and end.
     */
    private void report(int result) {

        ServerConfig serverConfig = ServerConfigManager.getInstance().getServerConfig();
        if (null != serverConfig) {
            if (serverConfig.isH5TraceEnable()) {
                Map<String, Object> extra = new HashMap<>(16);
                extra.put("reporter", "sdk");
                extra.put("url", mUrl);
                extra.put("traceId", mTraceId);
                H5TraceEntity instance = new H5TraceEntity(webviewStartTime, webviewEndTime, nativeLoadingStartTime, nativeLoadingEndTime, result);
                extra.put("content", instance);
                IxriZaLogger.logInfo("h5trace", extra, null);
            }
        }
    }

    private void reportLoadResourceError() {
        ServerConfig serverConfig = ServerConfigManager.getInstance().getServerConfig();
        if (null != serverConfig) {
            // Nothing is sent when the list is empty, so a page with no failed resources adds no
            // log entry.
            if (serverConfig.isH5TraceEnable() && !resourceErrorList.isEmpty()) {
                // The entries are copied and then the list is cleared, so the same failures are
                // not reported again at the next finish.
                ArrayList<H5LoadResourceErrorEntity> newArray = new ArrayList<>(resourceErrorList);
                resourceErrorList.clear();

                HashMap<String, Object> content = new HashMap<>(3);
                content.put("type", "h5_resource_error");
                content.put("list", newArray);

                Map<String, Object> extra = new HashMap<>(16);
                extra.put("url", mUrl);
                extra.put("traceId", mTraceId);
                extra.put("reporter", "sdk");
                extra.put("content", content);
                IxriZaLogger.logInfo("h5trace", extra, null);
            }
        }
    }


    /**
     * Runs on the WebView's request thread, not the UI thread. A null return lets the WebView
     * fetch the resource itself.
     */
    public WebResourceResponse doShouldInterceptRequest(WebView view, String url) {
        // 处理本地图片 加载本地图片展示
        if (!TextUtils.isEmpty(url)) {
            if (url.startsWith("social-web-image://")) {
                String filePath = url.substring("social-web-image://".length()).trim();
                try {
                    // 只提供应用自己目录下的图片（图片选择与压缩的结果都在这里）
                    if (!isInAppFolder(filePath)) {
                        return null;
                    }
                    // The image is loaded with a 1280 by 1280 size limit passed to BitmapUtil and
                    // served as image/jpg. If loading fails, the error is logged and null is
                    // returned.
                    byte[] bitmapData = BitmapUtil.getBytes(SocialWebViewActivity.this, filePath, 1280, 1280);
                    ByteArrayInputStream in = new ByteArrayInputStream(bitmapData);
                    return new WebResourceResponse("image/jpg", "UTF-8", in);
                } catch (Exception e) {
                    IxriZaLogger.logError(e);
                }
                return null;
            }
        }
        WebResourceResponse response = null;
        try {
            // Requests outside the image scheme go to the preload session when one matched in
            // onCreateActivity. Its exceptions are logged and fall back to a normal network load.
            if (sonicSession != null) {
                response = sonicSession.requestResource(url);
            }
        } catch (Exception e) {
            IxriZaLogger.logError(e);
        }

        return response;
    }

    private boolean isInAppFolder(String filePath) throws IOException {
        // The canonical path resolves ".." and symbolic links before the prefix test. For example,
        // "cache/../shared_prefs/x" resolves outside the cache folder and fails the test.
        String path = new File(filePath).getCanonicalPath();
        for (File folder : new File[]{getCacheDir(), getFilesDir(), getExternalCacheDir(), getExternalFilesDir(null)}) {
            // A separator is added to each folder path, so "/cache2/x.jpg" does not match the
            // folder "/cache". The folder itself also does not match; only files inside it do. A
            // folder that is not available, such as a missing external directory, is null and
            // skipped.
            if (folder != null && path.startsWith(folder.getCanonicalPath() + File.separator)) {
                return true;
            }
        }
        return false;
    }

    @Deprecated
    public class OmtHtmlHeaderMetaJsInterface {
        public static final String JS_INTERFACE_NAME = "ixriza_html_header_meta";

        @JavascriptInterface
        public void parseHtmlHeaderMetaData(final String metaValue) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    handleFinalLoadSuccessView(metaValue);
                }
            });
        }
    }
}
