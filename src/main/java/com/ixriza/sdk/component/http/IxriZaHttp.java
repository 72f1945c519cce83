/*
 * getApiService caches one Retrofit per exact base URL string, each built with its own OkHttp
 * client, and hands out a new service proxy on every call. Every execute overload funnels into
 * schedule, so requests subscribe on the I/O scheduler and the observer is called on the Android
 * main thread. The generator overloads wrap the builder in Observable.defer, so the observable
 * itself is built on the I/O thread at subscription time. The activity overload also ends the
 * subscription when the activity is destroyed.
 */
package com.ixriza.sdk.component.http;

import android.app.Activity;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;

import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.core.http.NetworkAnalysisInterceptor;
import com.ixriza.sdk.core.http.SdkPacketInterceptor;
import com.ixriza.sdk.core.http.SdkUrlInterceptor;
import com.uber.autodispose.AutoDispose;
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The SDK's HTTP stack: one OkHttp client and Retrofit per base URL, with the host retry
 * ({@link SdkUrlInterceptor}), the packet encryption ({@link SdkPacketInterceptor}) and the API
 * sampling log ({@link NetworkAnalysisInterceptor}). Requests run on the I/O threads and answer on
 * the main thread.
 */
public class IxriZaHttp {

    /**
     * Applied separately to connect, read and write.
     */
    private static final long TIMEOUT_SECONDS = 30;
    private static final Map<String, Retrofit> RETROFITS = new ConcurrentHashMap<>();

    public static <T> T getApiService(String baseUrl, Class<T> service) {
        // Keyed by the exact string, so a URL with and without a trailing slash gets two clients;
        // Retrofit rejects a base URL whose path does not end in a slash.
        Retrofit retrofit = RETROFITS.get(baseUrl);
        if (retrofit == null) {
            retrofit = new Retrofit.Builder()
                    .baseUrl(baseUrl)
                    .client(createClient())
                    .addConverterFactory(GsonConverterFactory.create())
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
            RETROFITS.put(baseUrl, retrofit);
        }
        return retrofit.create(service);
    }

    private static OkHttpClient createClient() {
        // OkHttp runs application interceptors in the order added, so each sees the request as
        // changed by those added before it, and responses pass back in reverse order.
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .readTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .writeTimeout(TIMEOUT_SECONDS, TimeUnit.SECONDS)
                .addInterceptor(new SdkUrlInterceptor())
                .addInterceptor(new SdkPacketInterceptor());
        try {
            builder.addInterceptor(new NetworkAnalysisInterceptor());
        } catch (Throwable e) {
            // The sampling log is optional: a client without it still serves every request.
            IxriZaLogger.logError(e);
        }
        return builder.build();
    }

    public static <T> void execute(IAsyncObservableGenerator<T> generator, Observer<T> observer) {
        execute(Observable.defer(generator::generateObservable), observer);
    }

    public static <T> void execute(Observable<T> observable, Observer<T> observer) {
        schedule(observable).subscribe(observer);
    }

    /** As {@link #execute(IAsyncObservableGenerator, Observer)}, dropped when the activity is destroyed. */
    public static <T> void execute(Activity activity, IAsyncObservableGenerator<T> generator, Observer<T> observer) {
        Observable<T> observable = schedule(Observable.defer(generator::generateObservable));
        if (activity instanceof LifecycleOwner) {
            // AutoDispose disposes at ON_DESTROY, after which the observer gets no more callbacks;
            // an activity that is not a LifecycleOwner gets no such binding.
            observable.as(AutoDispose.<T>autoDisposable(AndroidLifecycleScopeProvider.from((LifecycleOwner) activity, Lifecycle.Event.ON_DESTROY)))
                    .subscribe(observer);
        } else {
            observable.subscribe(observer);
        }
    }

    private static <T> Observable<T> schedule(Observable<T> observable) {
        return observable
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread());
    }
}
