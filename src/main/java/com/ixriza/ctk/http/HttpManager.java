/*
 * Holds the library's single Retrofit service and the OkHttp client behind it. init builds a
 * client with 30-second timeouts, OkHttp's own connection retry turned off and three interceptors.
 * It then creates apiService against NetConfig's base URL with Gson and RxJava2 adapters. Each
 * ApiRequest turns apiService into an Observable that the subscribe methods attach to an
 * HttpObserver. The TLS socket factory built here is also used by FastestIpSelector's client.
 */
package com.ixriza.ctk.http;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixriza.ctk.dns.AddressManager;
import com.ixriza.ctk.http.api.ApiService;
import com.ixriza.ctk.model.AddressModel;
import com.ixriza.ctk.util.NetConfig;

import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import okhttp3.OkHttpClient;
import okhttp3.internal.Util;

import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;

import retrofit2.Retrofit;

/**
 * Http请求类
 */

public class HttpManager {

    public static final long TIMEOUT_SECONDS = 30L;

    /**
     * This is null until init runs, and both subscribe methods pass it on unchecked.
     */
    public ApiService apiService;

    /**
     * This is set only at the end of init, after apiService is assigned.
     */
    public boolean initialized = false;

    public static class SingletonHolder {
        /**
         * Created when SingletonHolder is first loaded, which the JVM does once, so getInstance
         * always returns this same object.
         */
        public final static HttpManager INSTANCE = new HttpManager();

        public static HttpManager getInstance() {
            return INSTANCE;
        }
    }

    private OkHttpClient createClient() {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        builder.writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        builder.readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS);
        // Connection failures reach DomainFallbackInterceptor instead of being retried inside
        // OkHttp, so that interceptor sets the number of tries.
        builder.retryOnConnectionFailure(false);
        if (createSslSocketFactory() != null) {
            builder.sslSocketFactory(createSslSocketFactory()).hostnameVerifier(createHostnameVerifier()).build();
        }
        // Application interceptors run in the order added: User-Agent first, then gzip, then
        // DomainFallbackInterceptor. Every retry therefore resends the already stamped and
        // compressed request.
        builder.addInterceptor(new UserAgentInterceptor());
        builder.addInterceptor(new GzipRequestInterceptor());
        builder.addInterceptor(new DomainFallbackInterceptor());
        return builder.build();
    }

    public static HttpManager getInstance() {
        return SingletonHolder.getInstance();
    }

    public HttpManager() {

    }

    public void init(Context context) {
        OkHttpClient okHttpClient = createClient();
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd HH:mm:ss")
                .create();
        // Retrofit rejects a base URL whose path does not end in "/", so NetConfig's value must
        // meet that rule.
        Retrofit httpRetrofit = new Retrofit.Builder()
                .baseUrl(NetConfig.getBaseUrl())
                .client(okHttpClient)
                .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create(gson))
                .addCallAdapterFactory(retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory.create())
                .build();
        apiService = httpRetrofit.create(ApiService.class);

        initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public Disposable subscribeOnIo(ApiRequest emitter, HttpObserver observer) {
        // subscribeOn moves the subscription, and with the synchronous RxJava2 adapter the network
        // call, onto an IO thread. subscribe below runs it on whichever thread subscribes.
        return emitter.getObservable(apiService).subscribeOn(Schedulers.io()).subscribeWith(observer);
    }

    public Disposable subscribe(ApiRequest emitter, HttpObserver observer) {
        return emitter.getObservable(apiService).subscribeWith(observer);
    }


    private static HostnameVerifier createHostnameVerifier() {
        final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                // Accepts the certificate if it matches the requested host or, for a request
                // addressed to one of the base URL host's own IPs (the IP attempt of
                // DomainFallbackInterceptor), the base URL host.
                if (defaultVerifier.verify(hostname, session)) {
                    return true;
                }
                String baseHost = null;
                try {
                    baseHost = new URI(NetConfig.getBaseUrl()).getHost();
                } catch (Exception e) {
                    // 取不到基础地址的域名时只按请求的主机名校验
                }
                return baseHost != null && isAddressOf(baseHost, hostname) && defaultVerifier.verify(baseHost, session);
            }
        };
    }

    private static boolean isAddressOf(String host, String ip) {
        ArrayList<AddressModel> addressModelList = AddressManager.getInstance().getAddressList(host);
        if (addressModelList == null || !Util.verifyAsIpAddress(ip)) {
            return false;
        }
        try {
            InetAddress address = InetAddress.getByName(ip);
            for (AddressModel addressModel : addressModelList) {
                if (address.equals(InetAddress.getByName(addressModel.getIp()))) {
                    return true;
                }
            }
        } catch (UnknownHostException e) {
            // 地址无法解析时不算作基础地址的IP
        }
        return false;
    }

    public javax.net.ssl.SSLSocketFactory createSslSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key and trust managers make the context use the platform defaults.
            sslContext.init(null, null, new SecureRandom());

            return sslContext.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A null result means failure, and createClient then leaves OkHttp's default TLS setup in
        // place.
        return null;
    }
}
