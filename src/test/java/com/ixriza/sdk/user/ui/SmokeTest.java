package com.ixriza.sdk.user.ui;

import android.app.Application;
import android.content.Intent;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.example.GameHost;
import com.ixriza.sdk.stub.StubServer;
import com.ixriza.sdk.user.base.util.RouteUtil;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import androidx.fragment.app.Fragment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void open() throws Exception {
        StubServer server = new StubServer().start();
        Application app = RuntimeEnvironment.getApplication();
        IxriZaCore.init(app, GameHost.sdkConfig(server));
        for (String route : new String[]{RouteUtil.LOGIN_SWITCH_EMAIL_SIGN_IN, RouteUtil.LOGIN_SWITCH_EMAIL_REGISTER, RouteUtil.LOGIN_SWITCH_MOBILE_SIGN_IN, RouteUtil.LOGIN_SWITCH_MOBILE_REGISTER, RouteUtil.LOGIN_SWITCH_MOBILE_CHECK, RouteUtil.REGISTER_MOBILE_STEP_ONE, RouteUtil.LOGIN_DIALOG_MOBILE}) {
            try {
                UCProxyActivity a = Robolectric.buildActivity(UCProxyActivity.class, new Intent(app, UCProxyActivity.class).putExtra("", route)).setup().get();
                Fragment f = a.getSupportFragmentManager().findFragmentByTag(route);
                System.out.println("OPENED " + route + " -> " + f + " view=" + (f == null ? null : f.getView()));
            } catch (Throwable t) {
                System.out.println("FAILED " + route + " -> " + t);
                t.printStackTrace(System.out);
            }
        }
        server.shutdown();
    }
}
