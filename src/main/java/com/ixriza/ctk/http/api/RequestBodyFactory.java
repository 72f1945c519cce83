/*
 * Builds a JSON request body from two parameter maps, either of which may be null.
 */
package com.ixriza.ctk.http.api;

import com.google.gson.Gson;

import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

public class RequestBodyFactory {

    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * 公共参数和业务参数合并为一个JSON对象，业务参数同名时覆盖公共参数
     */
    public static RequestBody create(Map<String, Object> commonParams, Map<String, Object> params) {
        Map<String, Object> body = new HashMap<>();
        if (commonParams != null) {
            body.putAll(commonParams);
        }
        if (params != null) {
            // Applied second, so a key in both maps takes the business value: common lang=en and
            // params lang=ar send lang=ar.
            body.putAll(params);
        }
        return RequestBody.create(JSON, new Gson().toJson(body));
    }
}
