/*
 * Races a check request against each candidate IP of a host and returns the first address whose
 * check succeeds. pickFastest starts one PingThread per address, then polls every 5 ms until a
 * ping succeeds, every thread has ended, or about 5 s have passed. A ping that gets HTTP 200 and a
 * JSON code of 0 calls onPingSuccess, which records the address under the instance lock,
 * interrupts the other threads outside debug mode and sets pinged to end the poll. The HTTP client
 * and the check URL are static, built once and shared by all selectors.
 */
package com.ixriza.ctk.http;

import android.text.TextUtils;

import com.ixriza.ctk.CTKLibrary;
import com.ixriza.ctk.http.api.RequestBodyFactory;
import com.ixriza.ctk.model.AddressModel;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.ctk.util.NetConfig;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

import okhttp3.RequestBody;

import org.json.JSONObject;

public class FastestIpSelector {

    /**
     * This is written only by the first successful ping and stays null if none succeeds before
     * pickFastest stops waiting.
     */
    public volatile AddressModel selectedAddress;
    /**
     * This is set last in onPingSuccess, after selectedAddress, so a poll that sees true reads the
     * winning address.
     */
    public volatile boolean pinged;
    /**
     * Once true, further successes are ignored. It is set by the first success or by pickFastest
     * when it stops waiting, so a late answer cannot change a result already returned.
     */
    public volatile boolean finished;
    public List<Thread> threads = new ArrayList<>();
    public static volatile OkHttpClient client;
    /**
     * Built once in createClient from the base URL at that moment; it is not rebuilt if the base
     * URL changes later.
     */
    public static volatile String checkUrl;

    public static String getCheckUrl() {
        return checkUrl;
    }

    public static OkHttpClient getClient() {
        return client;
    }

    public FastestIpSelector() {
        // Builds the shared client on first use; every later selector reuses it.
        client = createClient();
    }

    public static OkHttpClient createClient() {
        // Double-checked locking on the volatile field makes concurrent first callers build just
        // one client and one check URL.
        if (client == null) {
            synchronized (FastestIpSelector.class) {
                if (client == null) {
                    OkHttpClient.Builder builder = new OkHttpClient.Builder()
                            .connectTimeout(15, TimeUnit.SECONDS)
                            .writeTimeout(15, TimeUnit.SECONDS)
                            .readTimeout(15, TimeUnit.SECONDS)
                            .addInterceptor(new UserAgentInterceptor());
                    if (HttpManager.getInstance().createSslSocketFactory() != null) {
                        builder.sslSocketFactory(HttpManager.getInstance().createSslSocketFactory()).hostnameVerifier(createHostnameVerifier()).build();
                    }
                    client = builder.build();

                    String baseUrl = NetConfig.getBaseUrl();
                    if (!TextUtils.isEmpty(baseUrl) && !baseUrl.endsWith("/")) {
                        checkUrl = baseUrl + "/" + "apiauth/ixriza.data.report.run.sip/1.0.0/check";
                    } else {
                        checkUrl = baseUrl + "apiauth/ixriza.data.report.run.sip/1.0.0/check";
                    }
                }
            }
        }
        return client;
    }

    private static HostnameVerifier createHostnameVerifier() {
        final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        return new HostnameVerifier() {
            @Override
            public boolean verify(String hostname, SSLSession session) {
                if (defaultVerifier.verify(hostname, session)) {
                    return true;
                }
                String baseHost = null;
                try {
                    baseHost = new URI(NetConfig.getBaseUrl()).getHost();
                } catch (Exception e) {
                    // 取不到基础地址的域名时只按请求的主机名校验
                }
                return baseHost != null && defaultVerifier.verify(baseHost, session);
            }
        };
    }

    private synchronized void markFinished() {
        finished = true;

    }

    /**
     * This is synchronized with markFinished, so only one caller flips finished and only that
     * first success is recorded.
     */
    private synchronized void onPingSuccess(AddressModel selectedAddress) {
        if (!finished) {
            finished = true;
            LogUtil.d("ping 结束，选择的IP为：" + selectedAddress);

            this.selectedAddress = selectedAddress;

            // 不是debug模式的时候，ping成功以后，中断其它ping的线程
            if (!CTKLibrary.getInstance().isDebug()) {
                try {
                    Iterator<Thread> it = threads.iterator();
                    while (it.hasNext()) {
                        Thread thread = it.next();
                        // The winner skips itself. Interrupted threads still count down the latch
                        // in their finally blocks.
                        if (thread != Thread.currentThread()) {
                            thread.interrupt();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            pinged = true;
        }
    }

    /**
     * 返回最先ping通的IP，最多等待约5秒
     */
    public AddressModel pickFastest(List<AddressModel> addressModels) {

        // There is one count per address, so zero means every ping has ended, whether it succeeded
        // or not.
        CountDownLatch latch = new CountDownLatch(addressModels.size());
        for (AddressModel model : addressModels) {
            PingThread thread = new PingThread(latch, model);
            thread.start();
            threads.add(thread);
        }

        // This allows at most 1000 polls of 5 ms, about 5 s plus scheduling time. If all pings
        // fail quickly, the latch reaches zero and the loop ends sooner.
        int count = 1000;
        do {
            if (count-- <= 0 || pinged || latch.getCount() <= 0) {
                break;
            }

            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } while (true);

        // Stops any ping that succeeds from now on from replacing the answer being returned.
        markFinished();

        return selectedAddress;
    }

    public class PingThread extends Thread {

        public CountDownLatch latch;
        public AddressModel model;

        public PingThread(CountDownLatch latch, AddressModel model) {
            this.latch = latch;
            this.model = model;
        }

        @Override
        public void run() {
            Response response = null;
            try {
                URI uri = new URI(getCheckUrl());
                String pingUrl = getCheckUrl().replace("//" + uri.getHost(), "//" + model.getIp());
                LogUtil.d("开始ping " + pingUrl);

                String targetHost = "";
                try {
                    String baseUrl = NetConfig.getBaseUrl();
                    targetHost = new URI(baseUrl).getHost();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                RequestBody body = RequestBodyFactory.create(null, null);
                Request.Builder builder = new Request.Builder()
                        .url(pingUrl)
                        .post(body);
                if (!TextUtils.isEmpty(targetHost)) {
                    // The Host header carries the base URL's host so the server treats the IP
                    // request like one to the domain.
                    builder.removeHeader("Host").addHeader("Host", targetHost);
                }

                Request request = builder.build();

                response = getClient().newCall(request).execute();
                int code = response.code();
                // Success needs HTTP 200 and a JSON body whose code field is 0. A non-JSON body or
                // a missing field throws, is caught below and counts as a failed ping.
                if (code == 200) {
                    String responseJson = response.body().string();
                    JSONObject jsonObject = new JSONObject(responseJson);
                    if (jsonObject.getInt("code") == 0) {
                        onPingSuccess(model);
                        LogUtil.d("ping " + pingUrl + " 结束，http code 200");
                    } else {
                        LogUtil.d("ping " + pingUrl + " 结束，http code 200，但业务接口返回的code不是0");
                    }
                } else {
                    LogUtil.d("ping " + pingUrl + " 结束，http code " + code);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The latch is counted down on every path, so pickFastest's latch reaches zero
                // once all threads end.
                latch.countDown();
                if (response != null) {
                    try {
                        response.body().close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

        }
    }
}
