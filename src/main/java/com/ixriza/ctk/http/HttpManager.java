package com.ixriza.ctk.http;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixriza.ctk.http.api.ApiService;
import com.ixriza.ctk.util.NetConfig;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import j.r;

import java.net.URI;
import java.security.SecureRandom;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import m.n;

/**
 * Http请求类
 */

public class HttpManager {

    /**
     * Applies to all three timeouts set in createClient.
     */
    public static final long TIMEOUT_SECONDS = 30L;

    /**
     * Stays null until init runs, so subscribe and subscribeOnIo need init first.
     */
    public ApiService apiService;

    public boolean initialized = false;

    public static class SingletonHolder {
        public final static HttpManager INSTANCE = new HttpManager();

        public static HttpManager getInstance() {
            return INSTANCE;
        }
    }

    private r createClient() {
        r.b builder = new r.b();
        builder.i(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        builder.J(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        builder.C(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        builder.E(false);
        // When no factory can be built, the client keeps its default TLS setup.
        if (createSslSocketFactory() != null) {
            builder.H(createSslSocketFactory()).t(createHostnameVerifier()).d();
        }
        builder.a(new UserAgentInterceptor());
        builder.a(new GzipRequestInterceptor());
        // Interceptors run in the order added. DomainFallbackInterceptor therefore retries a
        // request that already carries User-Agent and Content-Encoding.
        builder.a(new DomainFallbackInterceptor());
        return builder.d();
    }

    public static HttpManager getInstance() {
        return SingletonHolder.getInstance();
    }

    public HttpManager() {

    }

    public void init(Context context) {
        r okHttpClient = createClient();
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd hh:mm:ss")
                .create();
        n httpRetrofit = new n.b()
                .c(NetConfig.getBaseUrl())
                .i(okHttpClient)
                .b(m.q.a.a_2.b(gson))
                .a(m.p.a.g_2.a())
                .e();
        // Done before initialized is set, so isInitialized returning true implies apiService is
        // set.
        apiService = httpRetrofit.g(ApiService.class);

        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Disposable subscribeOnIo(ApiRequest emitter, HttpObserver observer) {
        return emitter.getObservable(apiService).subscribeOn(Schedulers.io()).subscribeWith(observer);
    }

    public Disposable subscribe(ApiRequest emitter, HttpObserver observer) {
        // No scheduler is applied here, so the work runs wherever the observable itself
        // subscribes.
        return emitter.getObservable(apiService).subscribeWith(observer);
    }


    private static HostnameVerifier createHostnameVerifier() {
        final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                // Accepts the certificate if it matches the requested host or, failing that, the
                // base URL host. The second check lets requests addressed to a bare IP pass.
                if (defaultVerifier.verify(hostname, session)) {
                    return true;
                }
                String baseHost = null;
                try {
                    baseHost = new URI(NetConfig.getBaseUrl()).getHost();
                } catch (Exception e) {
                    // 取不到基础地址的域名时只按请求的主机名校验
                }
                return baseHost != null && defaultVerifier.verify(baseHost, session);
            }
        };
    }

    public javax.net.ssl.SSLSocketFactory createSslSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null managers make the context use the platform default key and trust managers.
            sslContext.init(null, null, new SecureRandom());

            return sslContext.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Returning null makes callers skip setting a socket factory.
        return null;
    }
}
