package com.ixriza.ctk.http;

import j.p;
import j.t;
import j.u;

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
            @Override public p contentType() {
                return body.contentType();
            }

            @Override public long contentLength() {
                // -1 marks the length as unknown; the compressed size only exists after writeTo
                // has run.
                return -1; // We don't know the compressed length in advance!
            }

            @Override public void writeTo(BufferedSink sink) throws IOException {
                BufferedSink gzipSink = k.k_2.c(new k.f_2(sink));
                body.writeTo(gzipSink);
                // Closing gzipSink writes out what it still buffers; without it the sent body
                // would be cut short.
                gzipSink.close();
            }
        };
    }

    /**
     * Requests where a() is null or c("Content-Encoding") is already set pass through unchanged,
     * so a body is never encoded twice.
     */
    @Override
    public u intercept(Chain chain) throws IOException {
        t originalRequest = chain.request();
        if (originalRequest.a() == null || originalRequest.c("Content-Encoding") != null) {
            return chain.proceed(originalRequest);
        }

        t compressedRequest = originalRequest.h()
                .h("Content-Encoding", "gzip")
                .j(originalRequest.g(), gzipBody(originalRequest.a()))
                .b();
        return chain.proceed(compressedRequest);
    }

}
