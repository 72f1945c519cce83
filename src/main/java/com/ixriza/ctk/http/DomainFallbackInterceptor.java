/*
 * Sends each request down the OkHttp chain and tries again on failure, with the last try aimed at
 * an IP address of the request's host instead of its name. NetConfig's slow-network flag for the
 * host sets the schedule: slow hosts get three tries with growing sleeps, and other hosts get two
 * tries with no sleep. For the IP try, AddressManager supplies the host's address list, and
 * FastestIpSelector picks one when there are several. An IOException from the final try is
 * rethrown wrapped; otherwise the last response is returned, even an unsuccessful one.
 */
package com.ixriza.ctk.http;

import android.text.TextUtils;
import android.util.Log;

import com.ixriza.ctk.dns.AddressManager;
import com.ixriza.ctk.model.AddressModel;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.ctk.util.NetConfig;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;

import okhttp3.Interceptor;

public class DomainFallbackInterceptor implements Interceptor {
    /**
     * 重试间隔的基数，单位为毫秒，第n次重试前等待n倍的时间
     */
    public static final int RETRY_DELAY_MS = 10000;

    /**
     * 最多请求的次数
     */
    public static final int MAX_RETRY_COUNT = 3;

    @Override
    public Response intercept(Chain chain) {
        Response response = null;
        LogUtil.d("interceptor 当前执行网络访问的线程为：" + Thread.currentThread().getName());
        Request request = chain.request();
        String domain = "";
        try {
            domain = request.url().host();
        } catch (Exception e) {
            // 取不到域名时按空字符串处理
        }

        // This flag decides the whole schedule. On the fast path there is a try at count 0, the
        // end-of-loop bump moves count from 1 to 2, the IP try runs, and count then becomes 3. On
        // the slow path the tries run at counts 0, 1 and 2, with the IP switch before the third.
        boolean slowNet = NetConfig.isSlowNet(domain);
        IOException exception = null;
        int count = 0;
        do {
            if (count > 0 && slowNet) {
                try {
                    // The wait grows with the try number: 1 × 10,000 ms before the second try and
                    // 2 × 10,000 ms before the third, 30 s in all.
                    Thread.sleep(count * RETRY_DELAY_MS);
                } catch (InterruptedException e) {
                    // An interrupt during the wait stops retrying. The previous try's response or
                    // exception becomes the outcome.
                    break;
                } catch (Throwable throwable) {
                    LogUtil.e(Log.getStackTraceString(throwable));
                }
            }
            if (count == 2) { // 域名方式访问失败了，开始阻塞最多5秒的时间来获取最快的IP以便再次尝试访问
                LogUtil.d("interceptor 域名方式访问失败了，开始阻塞线程 " + Thread.currentThread().getName() + " 最多5秒的时间来获取最快的IP以便再次尝试访问");
                String host = request.url().host();
                // The list is looked up by the current request's host. An empty or null list ends
                // the loop with the domain try's result.
                ArrayList<AddressModel> addressModelList = AddressManager.getInstance().getAddressList(host);
                if (addressModelList != null && addressModelList.size() > 0) {
                    HttpUrl urlBeforeModify = request.url();
                    //再次尝试访问IP地址
                    AddressModel selectedAddress;
                    // A single address is used directly, skipping the race in FastestIpSelector,
                    // which can block for about 5 s.
                    if (addressModelList.size() == 1) {
                        selectedAddress = addressModelList.get(0);
                    } else {
                        FastestIpSelector fastestIpSelector = new FastestIpSelector();
                        selectedAddress = fastestIpSelector.pickFastest(addressModelList);
                    }

                    if (selectedAddress == null || TextUtils.isEmpty(selectedAddress.getIp())) {
                        LogUtil.d("interceptor 获取最快IP失败，此次网络请求失败");
                        break;
                    } else {
                        String ip = selectedAddress.getIp();
                        LogUtil.d("interceptor 获取到最快的IP为 " + ip + " , 后续最多1次访问将使用这个ip继续请求");
                        HttpUrl urlAfterModify = urlBeforeModify.newBuilder().host(ip).build();

                        // 用IP访问时，将请求的Host设置为基础地址的域名
                        String targetHost = "";
                        try {
                            String baseUrl = NetConfig.getBaseUrl();
                            // The Host header gets the base URL's host, not the request's own
                            // host, while the connection goes to the IP. If the base URL cannot be
                            // parsed, only the URL changes.
                            targetHost = new URI(baseUrl).getHost();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        if (!TextUtils.isEmpty(targetHost)) {
                            Request.Builder requestBuilder = request.newBuilder();
                            request = requestBuilder.removeHeader("Host").addHeader("Host", targetHost).url(urlAfterModify).build();
                        } else {
                            Request.Builder requestBuilder = request.newBuilder();
                            request = requestBuilder.url(urlAfterModify).build();
                        }
                    }
                } else {
                    LogUtil.d("interceptor 获取最快IP失败，此次网络请求失败");
                    break;
                }
            }

            try {
                LogUtil.d("interceptor 第 " + (count + 1) + " 次请求，请求的url为：" + request.url().toString());
                if (response != null) {
                    // 再次请求前关闭上一次失败的响应
                    response.close();
                }
                response = chain.proceed(request);
                // This is cleared on success, so a failure is thrown only when it came from the
                // final try.
                exception = null;
            } catch (IOException e) {
                exception = e;
            }
            if (++count == 1 && !slowNet) { // 若判定当前为快网，首次正常网络请求后直接进入获取最快IP的那一次尝试
                count = 2;
            }

        } while (count < MAX_RETRY_COUNT && (response == null || !response.isSuccessful()));

        // This is non-null only when the last try threw. A last try that returned a non-2xx
        // response is handed back as is.
        if (exception != null) {
            LogUtil.d("interceptor 网络请求结束，并且向外抛出了异常：\n" + exception);

            if (request != null) {
                // intercept declares no checked exceptions, so HttpStatusException must be
                // unchecked. The message appends the URL actually tried, which is the IP URL after
                // a switch.
                throw new HttpStatusException(new IOException(exception.toString() + ",url=" + request.url()));
            } else {
                throw new HttpStatusException(exception);
            }
        }
        LogUtil.d("interceptor 网络请求结束");
        return response;
    }
}
