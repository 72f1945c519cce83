/*
 * Encrypts outgoing request bodies and decrypts incoming response bodies as an OkHttp interceptor,
 * with SdkHttpUtil deciding for each request and each response whether its step applies. On the
 * way out, the request body is read in full, replaced by its encrypted text and given an extra
 * header carrying the game app id. On the way back, the response body is read, unwrapped from a
 * JSON string and decrypted before the response is returned up the chain.
 */
package com.ixriza.sdk.core.http;

import android.text.TextUtils;

import com.ixriza.sdk.component.daemon.IxriZaDaemonUtil;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.ObfuscatedStrings;
import com.ixriza.sdk.core.util.GsonUtil;

import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import okio.Buffer;

import okhttp3.Interceptor;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public class SdkPacketInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        LogUtil.e(ObfuscatedStrings.decode(""));
        Request request = chain.request();
        RequestBody body = request.body();
        // 对发送的请求体（RequestBody）进行加密
        if (SdkHttpUtil.isRequestEncryptPacket(request)) {
            // The body is copied into an in-memory buffer and read as UTF-8; when the body is null
            // or the text is empty, the request goes out unchanged.
            Buffer buffer = new Buffer();
            if (body != null) {
                body.writeTo(buffer);
                String src = buffer.readUtf8();
                if (!TextUtils.isEmpty(src)) {
                    String encryptPacket = IxriZaDaemonUtil.encryptPacketForUC(src);
                    // The encrypted text keeps the original content type, and the rebuilt request
                    // keeps its method while gaining the app id header.
                    body = RequestBody.create(body.contentType(), encryptPacket);
                    request = request.newBuilder()
                            .addHeader(ObfuscatedStrings.decode(""), IxriZaCore.getGameAppId())
                            .method(request.method(), body)
                            .build();
                }
            }
        }
        Response response = chain.proceed(request);
        ResponseBody responseBody = response.body();

        // 对接收到的响应进行解密
        if (SdkHttpUtil.isResponseDecryptPacket(response) && responseBody != null && response.isSuccessful()) {
            String responseBodyContent = responseBody.string();
            if (!TextUtils.isEmpty(responseBodyContent)) {
                // The encrypted payload is expected as a JSON string value, so the body is parsed
                // first to strip the quotes before decryption.
                String originResponseBodyContent = GsonUtil.fromJsonStr(responseBodyContent, String.class);
                String decryptPacket = IxriZaDaemonUtil.decryptPacketForUC(originResponseBodyContent);
                response = response.newBuilder().body(ResponseBody.create(responseBody.contentType(), decryptPacket)).build();
            } else {
                // 原响应体已读完并关闭，空内容重新放回
                response = response.newBuilder().body(ResponseBody.create(responseBody.contentType(), responseBodyContent)).build();
            }
        }
        return response;
    }
}
