package com.ixriza.sdk.user.viewmodels;

import android.app.Application;
import android.content.Intent;

import androidx.lifecycle.ViewModelProvider;

import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.example.GameHost;
import com.ixriza.sdk.stub.StubServer;
import com.ixriza.sdk.user.base.StringFog;
import com.ixriza.sdk.user.ui.UCProxyActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UCViewModelsTest {
    private StubServer server;
    private UCProxyActivity activity;

    @Before
    public void setUp() throws Exception {
        server = new StubServer().start();
        Application app = RuntimeEnvironment.getApplication();
        IxriZaCore.init(app, GameHost.sdkConfig(server));
        activity = Robolectric.buildActivity(UCProxyActivity.class,
                new Intent(app, UCProxyActivity.class).putExtra(StringFog.decrypt(""), "uc/none")).setup().get();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private <T extends androidx.lifecycle.ViewModel> T vm(Class<T> type) {
        return new ViewModelProvider(activity).get(type);
    }

    /** Runs the job and waits until the server received a request at the path; false when none came. */
    private boolean reaches(Runnable job, String path, long timeoutMs) throws Exception {
        int before = server.received().size();
        job.run();
        return GameHost.awaitMain(() -> server.received().subList(before, server.received().size()).stream()
                .anyMatch(r -> r.getPath().contains(path)), timeoutMs);
    }

    @Test
    public void everyJobReachesItsSignInServerCall() throws Exception {
        UCProxyActivity a = activity;
        Map<String, Runnable> jobs = new LinkedHashMap<>();
        jobs.put("passport/login", () -> vm(EmailViewModel.class).login(a, "player@game.example", "secret123", "emailloginview"));
        jobs.put("passport/login ", () -> vm(MobileViewModel.class).loginWithMobile(a, true, "", "5550100", "secret123", "mobileloginview"));
        jobs.put("user/verifySessionId", () -> vm(EmailViewModel.class).verifySession(a, "player@game.example", "uid1", "session1", true, true, "emailloginview"));
        jobs.put("passport/register", () -> vm(EmailViewModel.class).registerWithEmail(a, "player@game.example", "secret123", "123456", ""));
        jobs.put("passport/register ", () -> vm(MobileViewModel.class).registerWithMobile(a, "+1", "5550100", "US", "secret123", "123456", ""));
        jobs.put("passport/bind", () -> vm(EmailViewModel.class).bindEmail(a, "player@game.example", "secret123", "123456"));
        jobs.put("passport/bind ", () -> vm(MobileViewModel.class).bindMobile(a, "+1", "5550100", "US", "secret123", "123456", true));
        jobs.put("passport/emailBind", () -> vm(EmailViewModel.class).verifyEmailAddress(a, "player@game.example"));
        jobs.put("passport/resetPassword", () -> vm(EmailViewModel.class).resetPassword(a, "player@game.example", "secret123", "123456"));
        jobs.put("passport/modifyPassword", () -> vm(EmailViewModel.class).modifyPassword(a, "secret123", "secret456", "secret456"));
        jobs.put("safePwd/set", () -> vm(SecurityPasswordViewModel.class).setSecurityPassword(a, "123456", "123456"));
        jobs.put("safePwd/verify", () -> vm(SecurityPasswordViewModel.class).verifySecurityPassword(a, "123456", "bind"));
        jobs.put("safePwd/modify", () -> vm(SecurityPasswordViewModel.class).modifySecurityPassword(a, "123456", "654321", "654321"));
        jobs.put("safePwd/close", () -> vm(SecurityPasswordViewModel.class).closeSecurityPassword(a, "123456"));
        jobs.put("safePwd/closeByVc", () -> vm(SecurityPasswordViewModel.class).closeSecurityPasswordByEmail(a, "", "123456"));
        jobs.put("safePwd/getVc", () -> vm(SecurityPasswordViewModel.class).requestSafePassVc(a, "", "", null, null, null));
        jobs.put("safePwd/reset", () -> vm(SecurityPasswordViewModel.class).resetSecurityPassword(a, "", "654321", "123456"));
        List<String> missed = new ArrayList<>();
        for (Map.Entry<String, Runnable> job : jobs.entrySet()) {
            if (!reaches(job.getValue(), job.getKey().trim(), 5000)) {
                missed.add(job.getKey());
            }
        }
        assertTrue(missed.toString(), missed.isEmpty());
    }

    @Test
    public void theChecksStopAWrongFormBeforeTheServer() throws Exception {
        UCProxyActivity a = activity;
        Runnable[] wrong = {
                () -> vm(EmailViewModel.class).login(a, "not-an-email", "secret123", ""),
                () -> vm(EmailViewModel.class).registerWithEmail(a, "player@game.example", "123", "123456", ""),
                () -> vm(EmailViewModel.class).resetPassword(a, "player@game.example", "secret123", ""),
                () -> vm(EmailViewModel.class).modifyPassword(a, "secret123", "secret456", "secret789"),
                () -> vm(MobileViewModel.class).registerWithMobile(a, "+1", "5550100", "US", "123", "123456", ""),
                () -> vm(SecurityPasswordViewModel.class).setSecurityPassword(a, "123456", "654321"),
                () -> vm(SecurityPasswordViewModel.class).verifySecurityPassword(a, "12ab", "bind"),
                () -> vm(SecurityPasswordViewModel.class).resetSecurityPassword(a, "", "654321", "")};
        for (Runnable job : wrong) {
            ShadowToast.reset();
            assertFalse(reaches(job, "passport/", 500) || reaches(() -> { }, "safePwd/", 500));
            assertNotNull(ShadowToast.getTextOfLatestToast());
        }
    }
}
