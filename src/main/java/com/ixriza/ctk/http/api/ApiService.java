/*
 * Retrofit interface with one POST to a path given per call, replying with the JSON body as a
 * JsonObject.
 */
package com.ixriza.ctk.http.api;

import com.google.gson.JsonObject;

import io.reactivex.Observable;
import okhttp3.RequestBody;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface ApiService {

    /**
     * POST到基础地址下的path，返回JSON
     */
    @POST
    Observable<JsonObject> post(@Url String path, @Body RequestBody body);
}
