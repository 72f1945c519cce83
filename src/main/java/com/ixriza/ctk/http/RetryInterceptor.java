/*
 * Retries a request down the OkHttp chain up to maxRetries times, sleeping delaySeconds before
 * every try, including the first. With the defaults that is five tries and 5 s of waiting. Before
 * the fourth try, the URL host is swapped for the IP that FastestIpSelector finds fastest among
 * AddressManager's addresses. The last response is returned if the final try produced one;
 * otherwise the final IOException is thrown.
 */
package com.ixriza.ctk.http;

import com.ixriza.ctk.dns.AddressManager;
import com.ixriza.ctk.model.AddressModel;
import com.ixriza.sdk.component.util.LogUtil;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;

import lombok.SneakyThrows;

import okhttp3.Interceptor;

/**
 * 网络重试拦截器
 */
public class RetryInterceptor implements Interceptor {

    /**
     * 请求失败重试的次数
     */
    public int maxRetries;

    /**
     * 重试的间隔时间，单位为秒
     */
    public long delaySeconds;


    /**
     * This counts all requests, not extra retries: the loop includes the first try, so 5 means
     * five requests in total.
     */
    public static final int MAX_RETRIES = 5;

    public static final long DEFAULT_DELAY_SECONDS = 1L;

    public RetryInterceptor() {
        this.maxRetries = MAX_RETRIES;
        this.delaySeconds = DEFAULT_DELAY_SECONDS;
    }

    public RetryInterceptor(int maxRetries) {
        this.maxRetries = maxRetries;
        this.delaySeconds = DEFAULT_DELAY_SECONDS;
    }

    public RetryInterceptor(int maxRetries, long delaySeconds) {
        this.maxRetries = maxRetries;
        this.delaySeconds = delaySeconds;
    }

    /**
     * SneakyThrows lets intercept throw the checked IOException and InterruptedIOException even
     * though its signature declares none.
     */
    @SneakyThrows
    @Override
    public Response intercept(Chain chain) {
        LogUtil.d("retry 当前执行网络访问的线程为：" + Thread.currentThread().getName());
        Request request = chain.request();
        Response response = null;

        int count = 0;
        IOException exception = null;

        do {
            try {
                LogUtil.d("retry 下次请求前等待 " + delaySeconds + " 秒");
                Thread.sleep(delaySeconds * 1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag before turning the interrupt into an IOException
                // that the chain can pass up.
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }

            // This is reached only when maxRetries is above 3. An empty address list keeps the
            // domain, and the loop continues.
            if (count == 3) { // 前面三次正常访问失败了，开始阻塞最多5秒的时间来获取最快的IP以便再次尝试访问
                LogUtil.d("retry 前三次正常访问失败了，开始阻塞线程 " + Thread.currentThread().getName() + " 最多5秒的时间来获取最快的IP以便再次尝试访问");
                String host = request.url().host();
                ArrayList<AddressModel> addressModelList = AddressManager.getInstance().getAddressList(host);
                if (addressModelList != null && addressModelList.size() > 0) {
                    HttpUrl urlBeforeModify = request.url();
                    //再次尝试访问IP地址
                    FastestIpSelector fastestIpSelector = new FastestIpSelector();
                    AddressModel selectedAddress = fastestIpSelector.pickFastest(addressModelList);
                    // No IP passed the check within FastestIpSelector's wait, so the loop stops
                    // with the previous try's result.
                    if (selectedAddress == null) {
                        LogUtil.d("retry 获取最快IP失败，此次网络请求失败");
                        break;
                    } else {
                        String ip = selectedAddress.getIp();
                        LogUtil.d("retry 获取到最快的IP为 " + ip + " , 后续最多3次访问将使用这个ip继续请求");
                        HttpUrl urlAfterModify = urlBeforeModify.newBuilder().host(ip).build();
                        Request.Builder requestBuilder = request.newBuilder();
                        // Only the URL changes here; no Host header is added.
                        request = requestBuilder.url(urlAfterModify).build();
                    }
                }
            }

            try {
                LogUtil.d("retry 第 " + (count + 1) + " 次请求，请求的url为：" + request.url().toString());
                if (response != null) {
                    // 再次请求前关闭上一次失败的响应
                    response.close();
                }
                response = chain.proceed(request);
                // This is reset on success, so the throw below reflects only the last try.
                exception = null;
            } catch (IOException e) {
                exception = e;
            }

        } while (++count < maxRetries && (response == null || !response.isSuccessful()));

        // 最后一次请求失败时抛出异常
        if (exception != null) {
            LogUtil.d("retry 网络请求结束，并且向外抛出了异常：\n" + exception);
            throw exception;
        }
        LogUtil.d("retry 网络请求结束");
        return response;
    }
}
