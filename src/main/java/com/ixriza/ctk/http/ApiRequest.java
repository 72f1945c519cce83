/*
 * Describes one API call as a function that turns an ApiService into its response Observable.
 */
package com.ixriza.ctk.http;

import com.google.gson.JsonObject;
import com.ixriza.ctk.http.api.ApiService;

import io.reactivex.Observable;

/**
 * 一次接口请求：用ApiService生成请求的Observable
 */
public interface ApiRequest {

    Observable<JsonObject> getObservable(ApiService apiService);
}
