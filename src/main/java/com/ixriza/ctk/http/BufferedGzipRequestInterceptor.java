package com.ixriza.ctk.http;

import j.p;
import j.t;
import j.u;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.RequestBody;

import okio.BufferedSink;

/**
 * 消息体压缩，压缩后的内容先缓存起来以便得到确定的长度
 */
public class BufferedGzipRequestInterceptor implements Interceptor {

    /**
     * Runs writeTo on the wrapped body right away, inside intercept and before the request is
     * sent, so the whole compressed body is held in memory.
     */
    private RequestBody bufferBody(RequestBody body) throws IOException {
        final RequestBody requestBody = body;
        final k.c buffer = new k.c();
        body.writeTo(buffer);
        return new RequestBody() {
            @Override
            public p contentType() {
                return requestBody.contentType();
            }

            @Override
            public long contentLength() {
                // The length is known here, unlike gzipBody, because the bytes were already
                // produced into buffer.
                return buffer.C();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.write(buffer.D());
            }
        };
    }

    private RequestBody gzipBody(final RequestBody body) {
        return new RequestBody() {
            @Override
            public p contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                // Unknown length; bufferBody wraps this body to supply a fixed one.
                return -1L;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                BufferedSink gzipSink = k.k_2.c(new k.f_2(sink));
                body.writeTo(gzipSink);
                gzipSink.close();
            }
        };
    }

    @Override
    public u intercept(Chain chain) throws IOException {
        t originalRequest = chain.request();
        // Requests where a() is null or c("Content-Encoding") is already set pass through
        // unchanged, so nothing is compressed twice.
        if(originalRequest.a() == null || originalRequest.c("Content-Encoding") != null) {
            return chain.proceed(originalRequest);
        } else {
            t compressedRequest = originalRequest.h()
                    .h("Content-Encoding", "gzip")
                    .j(originalRequest.g(), bufferBody(gzipBody(originalRequest.a())))
                    .b();
            return chain.proceed(compressedRequest);
        }
    }
}
