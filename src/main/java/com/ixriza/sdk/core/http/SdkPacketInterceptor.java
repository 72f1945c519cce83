package com.ixriza.sdk.core.http;

import android.text.TextUtils;

import com.ixriza.sdk.component.daemon.IxriZaDaemonUtil;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.ObfuscatedStrings;
import com.ixriza.sdk.core.util.GsonUtil;

import j.t;
import j.u;

import java.io.IOException;

import k.c;

import okhttp3.Interceptor;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public class SdkPacketInterceptor implements Interceptor {

    @Override
    public u intercept(Chain chain) throws IOException {
        LogUtil.e(ObfuscatedStrings.decode(""));
        t request = chain.request();
        RequestBody body = request.a();
        // 对发送的请求体（RequestBody）进行加密
        if (SdkHttpUtil.isRequestEncryptPacket(request)) {
            c buffer = new c();
            if (body != null) {
                body.writeTo(buffer);
                String src = buffer.readUtf8();
                if (!TextUtils.isEmpty(src)) {
                    String encryptPacket = IxriZaDaemonUtil.encryptPacketForUC(src);
                    body = RequestBody.create(body.contentType(), encryptPacket);
                    request = request.h()
                            .a(ObfuscatedStrings.decode(""), IxriZaCore.getGameAppId())
                            .j(request.g(), body)
                            .b();
                }
            }
        }
        u response = chain.proceed(request);
        ResponseBody responseBody = response.a();

        // 对接收到的响应进行解密
        if (SdkHttpUtil.isResponseDecryptPacket(response) && responseBody != null && response.l()) {
            String responseBodyContent = responseBody.string();
            if (!TextUtils.isEmpty(responseBodyContent)) {
                String originResponseBodyContent = GsonUtil.fromJsonStr(responseBodyContent, String.class);
                String decryptPacket = IxriZaDaemonUtil.decryptPacketForUC(originResponseBodyContent);
                response = response.o().b(ResponseBody.create(responseBody.contentType(), decryptPacket)).c();
            }
        }
        return response;
    }
}
