/*
 * Drives the user-center view models, each obtained from a ViewModelProvider on the base activity.
 * One test checks that each job sends a request to its server path. Another checks that a
 * malformed form is stopped with a toast before any passport or safePwd request. A longer test
 * takes one account through login, register, session check, the security password steps and a
 * password change, collecting each LiveData's values as they arrive. Its steps depend on the
 * account state the previous step left. The last test signs in through an installed
 * ThirdPartySignIn provider.
 */
package com.ixriza.sdk.user.viewmodels;

import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.ixriza.sdk.example.GameHost;
import com.ixriza.sdk.stub.ThirdPartySignIn;
import com.ixriza.sdk.user.base.AccountManager;
import com.ixriza.sdk.user.base.UserCenterTestBase;
import com.ixriza.sdk.user.base.model.AccountInfo;
import com.ixriza.sdk.user.base.model.EmailModifyPasswordResult;
import com.ixriza.sdk.user.base.model.SecurityVerifyPasswordResult;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The user center's jobs through their view models, down to the managers and the sign-in server stand-in.
 */
public class UCViewModelsTest extends UserCenterTestBase {

    private <T extends ViewModel> T vm(Class<T> type) {
        // Scoped to the activity, so repeated calls for the same class return the same instance
        // within a test.
        return new ViewModelProvider(activity).get(type);
    }

    /** The values the live data receives from now on. */
    private static <T> List<T> values(androidx.lifecycle.LiveData<T> liveData) {
        List<T> values = new ArrayList<>();
        // The observer is never removed, so values keep collecting until the test ends.
        liveData.observeForever(values::add);
        return values;
    }

    /** Runs the job and waits until the server received a request at the path; false when none came. */
    private boolean reaches(Runnable job, String path, long timeoutMs) throws Exception {
        // Only requests received after this count are examined, so earlier traffic cannot satisfy
        // the wait.
        int before = server.received().size();
        job.run();
        // Waits up to timeoutMs; the path is matched with contains, so a longer path that includes
        // it also counts.
        return GameHost.awaitMain(() -> server.received().stream().skip(before)
                .anyMatch(r -> r.getPath().contains(path)), timeoutMs);
    }

    @Test
    public void everyJobReachesItsSignInServerCall() throws Exception {
        FragmentActivity a = activity;
        Map<String, Runnable> jobs = new LinkedHashMap<>();
        jobs.put("passport/login", () -> vm(EmailViewModel.class).login(a, "player@game.example", "secret123", "emailloginview"));
        // The trailing space keeps a second map key for the same path; trim() drops it before
        // matching.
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
            // Each job gets up to 5000 ms, and the jobs that miss are collected and reported
            // together.
            if (!reaches(job.getValue(), job.getKey().trim(), 5000)) {
                missed.add(job.getKey());
            }
        }
        assertTrue(missed.toString(), missed.isEmpty());
    }

    @Test
    public void theChecksStopAWrongFormBeforeTheServer() throws Exception {
        FragmentActivity a = activity;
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
            // Waits 500 ms for a passport request, then another 500 ms for a safePwd one; the
            // empty runnable only waits, because the job has already run.
            assertFalse(reaches(job, "passport/", 500) || reaches(() -> { }, "safePwd/", 500));
            // Each rejected form must also leave a toast.
            assertNotNull(ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void anAccountsJobsAnswerBackIntoTheirViewModels() throws Exception {
        EmailViewModel email = vm(EmailViewModel.class);
        // Java reaches this internal Kotlin getter through its mangled name; the integers are
        // compared as whole sequences.
        List<Integer> login = values(email.getLoginResultLiveData$ixriza_sdk());
        email.login(activity, "player@game.example", "secret123", "emailloginview");
        await(() -> login.contains(3));
        assertEquals("no account yet: the server refuses, no success", "[1, 3]", login.toString());
        assertNull(AccountManager.getInstance().getLoginedAccount());

        List<Integer> register = values(email.getEmailOperationResultLiveData());
        // Registering logs the account in, so a logged-in account exists afterwards.
        email.registerWithEmail(activity, "player@game.example", "secret123", "123456", "");
        await(() -> register.contains(3));
        assertEquals("[1, 2, 3]", register.toString());
        AccountInfo account = AccountManager.getInstance().getLoginedAccount();
        assertNotNull(account);

        login.clear();
        // Once the account exists the same credentials log in, and the sequence gains a 2 it
        // lacked before.
        email.login(activity, "player@game.example", "secret123", "emailloginview");
        await(() -> login.contains(3));
        assertEquals("[1, 2, 3]", login.toString());

        login.clear();
        AccountInfo current = AccountManager.getInstance().getLoginedAccount();
        // Uses the user id and session id of the account that is logged in now.
        email.verifySession(activity, "player@game.example", current.getUserId(), current.getSessionId(), true, true, "");
        await(() -> login.contains(3));
        // the server takes the session, then the SDK reads a flag under the key a string was saved under
        // (hidden key names all "", UserLoginHelper.java:73) and the saved-session login ends failed
        assertEquals("[1, 4, 3]", login.toString());

        SecurityPasswordViewModel security = vm(SecurityPasswordViewModel.class);
        List<Object> switched = values((androidx.lifecycle.LiveData) security.getPwdSwitchChangedLiveData());
        security.setSecurityPassword(activity, "123456", "123456");
        // switched counts changes to the switch: one after set, two after close.
        await(() -> switched.size() == 1);
        List<SecurityVerifyPasswordResult> verified = values(security.getVerifyPasswordLiveData());
        security.verifySecurityPassword(activity, "123456", "bind");
        // Several results may arrive; the wait ends at the first success, and the latest result
        // must carry the "bind" source passed in.
        await(() -> verified.stream().anyMatch(SecurityVerifyPasswordResult::getVerifySuccess));
        assertEquals("bind", verified.get(verified.size() - 1).getFragmentSource());
        List<Object> modified = values((androidx.lifecycle.LiveData) security.getModifyPasswordLiveData());
        security.modifySecurityPassword(activity, "123456", "654321", "654321");
        // Matched through toString, since the results are collected as plain Objects here.
        await(() -> modified.toString().contains("isSuccess=true"));
        // Closing uses 654321, the password set by the modify step, so these steps must keep this
        // order.
        security.closeSecurityPassword(activity, "654321");
        await(() -> switched.size() == 2);

        List<EmailModifyPasswordResult> changed = values(email.getEmailModifyPasswordLiveData());
        // secret123 is the password registered above, so this change must come after that register
        // step.
        email.modifyPassword(activity, "secret123", "secret456", "secret456");
        await(() -> changed.stream().anyMatch(EmailModifyPasswordResult::isSuccess));
    }

    @Test
    public void aThirdPartySignInLogsTheAccountIn() throws Exception {
        // Installs a sign-in answer under the provider name that loginThirdParty asks for below.
        ThirdPartySignIn.install("facebook", "fb-player");
        ThirdPartyViewModel thirdParty = vm(ThirdPartyViewModel.class);
        List<Boolean> done = values(thirdParty.getThirdPartyOperationResult());
        thirdParty.loginThirdParty(activity, "facebook");
        // The operation result turns true when the sign-in finishes, after which an account must
        // be logged in.
        await(() -> done.contains(true));
        assertNotNull(AccountManager.getInstance().getLoginedAccount());
    }
}
