package com.ixriza.ctk.http;

import com.google.gson.JsonObject;

import io.reactivex.observers.DisposableObserver;

/**
 * 接收接口返回的JSON
 */
public abstract class HttpObserver extends DisposableObserver<JsonObject> {
}
