// Stand-ins for the services of the game's other modules that this SDK does not hold: report, share,
// instant messaging and local push. Each keeps every call it receives, in order, in received(); the
// report service is also the ARouter provider under the path PushManager asks for. register() puts
// them in the ProviderLocator as those modules would when they load.
package com.ixriza.sdk.stub;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.alibaba.android.arouter.facade.template.IProvider;
import com.ixriza.sdk.callback.share.ShareCallback;
import com.ixriza.sdk.callback.share.bean.ShareInfo;
import com.ixriza.sdk.service.provider.IMProviderService;
import com.ixriza.sdk.service.provider.LocalPushProviderService;
import com.ixriza.sdk.service.provider.ReportProviderService;
import com.ixriza.sdk.service.provider.ShareProviderService;

import global.framework.base.engine.bridge.ProviderLocator;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class StandInServices {

    private static final List<String> RECEIVED = new CopyOnWriteArrayList<>();

    public static void register() {
        ProviderLocator.register(ReportProviderService.class, new Report());
        ProviderLocator.register(ShareProviderService.class, new Share());
        ProviderLocator.register(IMProviderService.class, new IM());
        ProviderLocator.register(LocalPushProviderService.class, new LocalPush());
    }

    /** Each call received, as "Service.method[arguments]". */
    public static List<String> received() {
        return RECEIVED;
    }

    private static void keep(String call, Object... arguments) {
        RECEIVED.add(call + Arrays.deepToString(arguments));
    }

    @Route(path = "/omt_sdk_report_base/action")
    public static class Report implements ReportProviderService, IProvider {
        @Override
        public void init(Context context) {
        }

        @Override
        public void reportStartup() {
            keep("Report.reportStartup");
        }

        @Override
        public void reportLogin() {
            keep("Report.reportLogin");
        }

        @Override
        public void reportOnline() {
            keep("Report.reportOnline");
        }

        @Override
        public void reportShare() {
            keep("Report.reportShare");
        }

        @Override
        public void reportRegister() {
            keep("Report.reportRegister");
        }

        @Override
        public void reportRetention() {
            keep("Report.reportRetention");
        }

        @Override
        public void reportRoleGender(int gender) {
            keep("Report.reportRoleGender", gender);
        }

        @Override
        public void reportBusinessData(String title, Map<String, Object> paramsMap) {
            keep("Report.reportBusinessData", title, paramsMap);
        }

        @Override
        public void reportBusinessDataToKafka(String topic, String title, Map<String, Object> paramsMap) {
            keep("Report.reportBusinessDataToKafka", topic, title, paramsMap);
        }
    }

    public static class Share implements ShareProviderService {
        @Override
        public void share(Activity activity, String name, ShareInfo shareInfo, ShareCallback callback) {
            keep("Share.share", name, shareInfo);
        }

        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            keep("Share.onActivityResult", requestCode, resultCode);
        }
    }

    public static class IM implements IMProviderService {
        @Override
        public void push(String data) {
            keep("IM.push", data);
        }
    }

    public static class LocalPush implements LocalPushProviderService {
        @Override
        public void onHandleMessage(String data) {
            keep("LocalPush.onHandleMessage", data);
        }
    }
}
