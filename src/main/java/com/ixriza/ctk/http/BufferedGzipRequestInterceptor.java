/*
 * Gzip-compresses outgoing request bodies and keeps the compressed bytes in memory so the request
 * can carry an exact length. intercept wraps the body in a streaming gzip body, then bufferBody
 * drains it into a buffer at once. The rebuilt request carries the buffered body and a
 * Content-Encoding: gzip header.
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
 * 消息体压缩，压缩后的内容先缓存起来以便得到确定的长度
 */
public class BufferedGzipRequestInterceptor implements Interceptor {

    /**
     * The given body is written into the buffer right here, so all compression work happens at
     * intercept time and not when OkHttp sends the request.
     */
    private RequestBody bufferBody(RequestBody body) throws IOException {
        final RequestBody requestBody = body;
        final okio.Buffer buffer = new okio.Buffer();
        body.writeTo(buffer);
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return requestBody.contentType();
            }

            @Override
            public long contentLength() {
                // The whole body is already in the buffer, so the size is exact: a body that gzips
                // to 300 bytes reports 300 instead of -1.
                return buffer.size();
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                // Writing a snapshot leaves the buffer intact, so the same body can be written
                // again if it is sent more than once.
                sink.write(buffer.snapshot());
            }
        };
    }

    private RequestBody gzipBody(final RequestBody body) {
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return body.contentType();
            }

            @Override
            public long contentLength() {
                // The compressed size is unknown until the data is written; bufferBody replaces
                // this -1 with the real size.
                return -1L;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                BufferedSink gzipSink = okio.Okio.buffer(new okio.GzipSink(sink));
                body.writeTo(gzipSink);
                // Closing flushes the remaining deflated data and writes the gzip trailer.
                gzipSink.close();
            }
        };
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request originalRequest = chain.request();
        // Requests where body() is null or header("Content-Encoding") is already set pass through
        // unchanged, so nothing is compressed twice.
        if(originalRequest.body() == null || originalRequest.header("Content-Encoding") != null) {
            return chain.proceed(originalRequest);
        } else {
            Request compressedRequest = originalRequest.newBuilder()
                    .header("Content-Encoding", "gzip")
                    .method(originalRequest.method(), bufferBody(gzipBody(originalRequest.body())))
                    .build();
            return chain.proceed(compressedRequest);
        }
    }
}
