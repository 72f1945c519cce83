/*
 * Declares the Retrofit endpoints for downloads, plain GETs and file uploads, each returned as an
 * RxJava Observable. Only upload carries a host tag, which SdkUrlInterceptor uses to pick its base
 * and retry hosts. Download is streamed rather than buffered in memory.
 */
package com.ixriza.sdk.core.http.api;

import com.ixriza.sdk.core.http.SdkUrlInterceptor;
import com.ixriza.sdk.core.http.model.SdkHttpResult;

import io.reactivex.Observable;

import okhttp3.MultipartBody;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public interface SdkBaseApiService {

    @GET
    @Streaming
    Observable<ResponseBody> download(@Url String fileUrl);

    @GET
    Observable<SdkHttpResult> get(@Url String url);

    /**
     * 文件上传
     */
    @SdkUrlInterceptor.UrlHostTagName(hostTagName = "sdkCommon")
    @Multipart
    @POST("common/upload")
    Observable<SdkHttpResult> upload(@Part("request") RequestBody request, @Part MultipartBody.Part formData);
}
