/*
 * Gzip-compresses outgoing request bodies as they stream and marks the request with
 * Content-Encoding: gzip; HttpManager's client installs it.
 */
package com.ixriza.ctk.http;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.RequestBody;

import okio.BufferedSink;

/**
 * 消息体压缩
 */
public class GzipRequestInterceptor implements Interceptor {
    private RequestBody gzipBody(final RequestBody body) {
        return new RequestBody() {
            @Override public MediaType contentType() {
                return body.contentType();
            }

            // With a length of -1, OkHttp sends the body chunked, without a Content-Length header.
            @Override public long contentLength() {
                return -1; // We don't know the compressed length in advance!
            }

            @Override public void writeTo(BufferedSink sink) throws IOException {
                // Compression runs inside writeTo, so the original body is read again each time
                // OkHttp writes this body.
                BufferedSink gzipSink = okio.Okio.buffer(new okio.GzipSink(sink));
                body.writeTo(gzipSink);
                // Closing flushes the deflated data and the gzip trailer; without it, the receiver
                // gets a truncated stream.
                gzipSink.close();
            }
        };
    }

    /**
     * Requests where body() is null or header("Content-Encoding") is already set pass through unchanged,
     * so a body is never encoded twice.
     */
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        if (originalRequest.body() == null || originalRequest.header("Content-Encoding") != null) {
            return chain.proceed(originalRequest);
        }

        Request compressedRequest = originalRequest.newBuilder()
                .header("Content-Encoding", "gzip")
                .method(originalRequest.method(), gzipBody(originalRequest.body()))
                .build();
        return chain.proceed(compressedRequest);
    }

}
