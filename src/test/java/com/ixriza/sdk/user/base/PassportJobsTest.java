/*
 * Runs the email and mobile passport jobs of EmailApiManager and MobileApiManager against the
 * routes that UserCenterRoutes installs on the test server. Each test starts a job with a Stages
 * recorder, waits on awaited, and then checks the stage sequence and the state left in
 * AccountManager, PassportManager and UserLoginCacheManager. routes.accounts() exposes the
 * accounts kept on the server side, so local session ids can be compared with the server's. Many
 * tests call registerEmail first to get a logged-in account; AccountManager.reset then logs out
 * locally while the server keeps the account.
 */
package com.ixriza.sdk.user.base;

import com.ixriza.sdk.stub.UserCenterRoutes;
import com.ixriza.sdk.user.base.model.AccountInfo;
import com.ixriza.sdk.user.base.model.PassportAccountCheckResult;
import com.ixriza.sdk.user.base.model.UserListInfo;

import org.junit.Test;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The passport jobs as the email and mobile screens start them, against the sign-in server stand-in.
 */
public class PassportJobsTest extends UserCenterTestBase {

    @Test
    public void emailLoginFindsOnlyARegisteredAccount() throws Exception {
        // A login before any registration fails and leaves no logged-in account.
        Stages before = new Stages();
        EmailApiManager.getInstance().loginWithEmail(activity, "a@game.example", "secret1", "page", before);
        assertEquals(asList("start", "failed", "complete"), before.awaited());
        assertNull(AccountManager.getInstance().getLoginedAccount());

        // registerEmail returns its recorder already finished, so seen can be read directly; a
        // second registration with the same email fails.
        assertEquals(asList("start", "success", "complete"), registerEmail().seen);
        Stages again = registerEmail();
        assertEquals(asList("start", "failed", "complete"), again.seen);

        // Logs out locally only, so the login below finds the account on the server.
        AccountManager.getInstance().reset();
        Stages login = new Stages();
        EmailApiManager.getInstance().loginWithEmail(activity, "a@game.example", "secret1", "page", login);
        assertEquals(asList("start", "success", "complete"), login.awaited());
        AccountInfo account = AccountManager.getInstance().getLoginedAccount();
        UserCenterRoutes.Account onServer = routes.accounts().get("");
        assertEquals(onServer.userId, account.getUserId());
        // The auto-login session is the user id followed by the session id; for user u1 and
        // session s1 it would be u1s1.
        assertEquals(onServer.userId + onServer.sessionId, PassportManager.getInstance().getAutoLoginSession(account.getName()));
        // A successful login puts the account at the head of the cached user list.
        assertEquals(account.getName(), UserLoginCacheManager.newInstance().getCachedUserList().get(0).getName());
    }

    @Test
    public void mobileRegisterLoginAndBind() throws Exception {
        MobileApiManager mobile = new MobileApiManager();
        Stages register = new Stages();
        // Registration takes the dial code, number, region, password, code 1234 and a nickname.
        mobile.registerWithMobile(activity, "+1", "5550100", "US", "secret1", "1234", "nick", register);
        assertEquals(asList("start", "success", "complete"), register.awaited());

        AccountManager.getInstance().reset();
        Stages login = new Stages();
        mobile.loginWithMobile(activity, "+1", "5550100", "secret1", "mobileloginview", login);
        assertEquals(asList("start", "success", "complete"), login.awaited());

        List<Integer> bound = new CopyOnWriteArrayList<>();
        // Records the type of each bound notification; info changes are ignored here.
        UserCallbackManager.getInstance().setOnUserCallbackListener(new OnUserCallbackListener() {
            @Override
            public void onUserBound(int type) {
                bound.add(type);
            }

            @Override
            public void onUserInfoChanged(int type, Map<String, Object> userInfo) {
            }
        });
        Stages bind = new Stages();
        mobile.bindWithMobile(activity, "+1", "5550100", "US", "secret1", "1234", bind);
        assertEquals(asList("start", "success", "complete"), bind.awaited());
        assertTrue(AccountManager.getInstance().getLoginedAccount().hasBoundEmail());
        // The email and mobile identify types are both hidden (""), so the bind reads as an email bind.
        assertEquals(asList(0), bound);
        // Cleared so the listener does not catch callbacks in later tests.
        UserCallbackManager.getInstance().setOnUserCallbackListener(null);
    }

    @Test
    public void emailBindNeedsALoggedInAccount() throws Exception {
        Stages anonymous = new Stages();
        // Binding an email without a logged-in account fails.
        EmailApiManager.getInstance().bindWithEmail(activity, "b@game.example", "secret1", "1234", anonymous);
        assertEquals(asList("start", "failed", "complete"), anonymous.awaited());

        registerEmail();
        Stages bind = new Stages();
        EmailApiManager.getInstance().bindWithEmail(activity, "b@game.example", "secret1", "1234", bind);
        assertEquals(asList("start", "success", "complete"), bind.awaited());
        assertTrue(AccountManager.getInstance().getLoginedAccount().hasBoundEmail());
    }

    @Test
    public void sessionLoginAndARefusedSession() throws Exception {
        registerEmail();
        AccountInfo account = AccountManager.getInstance().getLoginedAccount();
        AccountManager.getInstance().reset();

        Stages session = new Stages();
        // The session check uses the name, id and session of the account saved before the local
        // reset, and restores it as the logged-in user.
        EmailApiManager.getInstance().verifySessionId(activity, "", account.getName(), account.getUserId(), account.getSessionId(),
                false, false, "page", session);
        assertEquals(asList("start", "success", "complete"), session.awaited());
        assertEquals(account.getUserId(), AccountManager.getInstance().getUserId());

        // A server that does not know the session: the session saved under the user id is forgotten.
        routes = UserCenterRoutes.install(server);
        // A session is saved under the user id by hand, so the refusal can be seen to clear it.
        PassportManager.getInstance().sharedPrefUtil.putString(account.getUserId(), "saved");
        Stages refused = new Stages();
        EmailApiManager.getInstance().verifySessionId(activity, "", account.getName(), account.getUserId(), account.getSessionId(),
                false, false, "page", refused);
        assertEquals(asList("start", "failed", "complete"), refused.awaited());
        // After the refusal that entry reads back empty.
        assertEquals("", PassportManager.getInstance().getAutoLoginSession(account.getUserId()));
    }

    @Test
    public void identifyIdAndAccountChecks() throws Exception {
        List<Object> results = new CopyOnWriteArrayList<>();
        // For an unregistered email the account check reports that no passport was created, then
        // completes.
        EmailApiManager.getInstance().passportAccountCheck(activity, "a@game.example", new PassportAccountCheckCallback() {
            @Override
            public void onSuccess(PassportAccountCheckResult result) {
                results.add(result.isPassportCreated());
            }

            @Override
            public void onComplete() {
                results.add("complete");
            }
        });
        await(() -> results.contains("complete"));
        assertEquals(asList(false, "complete"), results);

        // Without a logged-in account the check answers no account, which the check takes as a failure.
        results.clear();
        CheckIdentifyIdCallback identify = new CheckIdentifyIdCallback() {
            @Override
            public void onSuccess(boolean created, boolean existed, boolean valid, boolean bound) {
                results.addAll(asList(created, existed, valid, bound));
            }

            @Override
            public void onFailed() {
                results.add("failed");
            }

            @Override
            public void onComplete() {
                results.add("complete");
            }
        };
        EmailApiManager.getInstance().checkIdentifyId(activity, "a@game.example", identify);
        await(() -> results.contains("complete"));
        assertEquals(asList("failed", "complete"), results);

        registerEmail();
        results.clear();
        // With an account logged in, the mobile check answers created and existed true, valid and
        // bound false.
        new MobileApiManager().checkIdentifyId(activity, "+1", "5550100", "US", identify);
        await(() -> results.contains("complete"));
        assertEquals(asList(true, true, false, false, "complete"), results);
    }

    @Test
    public void verifyCodesAreCheckedOnlyAfterSending() throws Exception {
        Stages early = new Stages();
        // Checking a code before any was sent fails.
        new MobileApiManager().checkVerifyCode(activity, "5550100", "+1", "123456", "US", "reg", early);
        assertEquals(asList("start", "failed", "complete"), early.awaited());

        Stages emailCode = new Stages();
        EmailApiManager.getInstance().sendVerifyCodeToEmailV5(activity, "a@game.example", "reg", emailCode);
        assertEquals(asList("start", "success", "complete"), emailCode.awaited());
        Stages mobileCode = new Stages();
        new MobileApiManager().sendVerifyCodeToMobileV5(activity, "5550100", "+1", "US", "reg", "page", mobileCode);
        assertEquals(asList("start", "success", "complete"), mobileCode.awaited());

        Stages check = new Stages();
        // After a mobile code was sent for the reg scene, code 123456 passes the check.
        new MobileApiManager().checkVerifyCode(activity, "5550100", "+1", "123456", "US", "reg", check);
        assertEquals(asList("start", "success", "complete"), check.awaited());
    }

    @Test
    public void mobileCodeRefusedByTheServerReachesTheCallerOnce() throws Exception {
        // This route now always answers code 2001, so the send is refused.
        server.route("passport/getMobileVc", request -> com.ixriza.sdk.stub.StubServer.result("2001", "too often", null));
        Stages refused = new Stages();
        new MobileApiManager().sendVerifyCodeToMobileV5(activity, "5550100", "+1", "US", "reg", "page", refused);
        // The server code arrives once as an error stage, then failed once, with no repeat of
        // either.
        assertEquals(asList("start", "error:2001", "failed", "complete"), refused.awaited());
    }

    @Test
    public void modifyAndResetPassword() throws Exception {
        registerEmail();
        AccountInfo account = AccountManager.getInstance().getLoginedAccount();
        List<Integer> changed = new CopyOnWriteArrayList<>();
        UserCallbackManager.getInstance().setOnUserCallbackListener(new OnUserCallbackListener() {
            @Override
            public void onUserBound(int type) {
            }

            @Override
            public void onUserInfoChanged(int type, Map<String, Object> userInfo) {
                changed.add(type);
            }
        });
        Stages modify = new Stages();
        // Changing the password reports an info change of type 1 and makes the server issue a new
        // session.
        EmailApiManager.getInstance().modifyPassword(activity, "secret1", "secret2", modify);
        assertEquals(asList("start", "success", "complete"), modify.awaited());
        assertEquals(asList(1), changed);
        String newSession = routes.accounts().get("").sessionId;
        assertNotEquals(account.getSessionId(), newSession);
        // The stored auto-login session follows the new server session id.
        assertEquals(account.getUserId() + newSession, PassportManager.getInstance().getAutoLoginSession(account.getName()));
        UserCallbackManager.getInstance().setOnUserCallbackListener(null);

        // Reset needs a code: without one the server refuses, and the reset has no failure stage.
        Stages noCode = new Stages();
        EmailApiManager.getInstance().resetEmailPassword(activity, "a@game.example", "123456", "secret3", noCode);
        // There is no error stage either: only start and complete arrive.
        assertEquals(asList("start", "complete"), noCode.awaited());

        Stages code = new Stages();
        // A code is sent to the email for the reset scene, and the mobile reset below then
        // succeeds.
        EmailApiManager.getInstance().sendVerifyCodeToEmailV5(activity, "a@game.example", "reset", code);
        code.awaited();
        Stages reset = new Stages();
        new MobileApiManager().resetMobilePassword(activity, "5550100", "+1", "123456", "secret3", "US", reset);
        assertEquals(asList("start", "success", "complete"), reset.awaited());
        String resetSession = routes.accounts().get("").sessionId;
        // The reset also replaces the stored auto-login session with the user id plus the server's
        // new session id.
        assertEquals(account.getUserId() + resetSession, PassportManager.getInstance().getAutoLoginSession(account.getName()));
    }

    @Test
    public void verifyEmailOfTheBoundEmail() throws Exception {
        registerEmail();
        Stages unbound = new Stages();
        EmailApiManager.getInstance().verifyEmail(activity, "a@game.example", unbound);
        // Before the email is bound, the server answers CODE_NOT_LOGGED_IN as an error stage, and
        // no failed stage follows.
        assertEquals(asList("start", "error:" + UserCenterRoutes.CODE_NOT_LOGGED_IN, "complete"), unbound.awaited());

        // Binds with a null code and waits on the account flag instead of the recorder's stages.
        EmailApiManager.getInstance().bindWithEmail(activity, "a@game.example", "secret1", null, new Stages());
        await(() -> AccountManager.getInstance().getLoginedAccount().hasBoundEmail());
        Stages verify = new Stages();
        EmailApiManager.getInstance().verifyEmail(activity, "a@game.example", verify);
        assertEquals(asList("start", "success", "complete"), verify.awaited());
        assertTrue(routes.accounts().get("").emailVerified);
        // The server marks the email verified, but the local account is not refreshed by
        // verifyEmail.
        assertFalse(AccountManager.getInstance().getLoginedAccount().hasEmailVerified());
    }

    @Test
    public void userListKeepsTheNewestLoginFirst() throws Exception {
        AccountInfo first = AccountInfo.parseAccountInfo("{\"userId\":\"u1\",\"name\":\"one@game.example\"}");
        AccountInfo second = AccountInfo.parseAccountInfo("{\"userId\":\"u2\",\"name\":\"two@game.example\"}");
        UserLoginCacheManager.updateUserOrAdd(first);
        // The short sleeps give each update a later time, so the order of the list is fixed.
        Thread.sleep(5);
        UserLoginCacheManager.updateUserOrAdd(second);
        Thread.sleep(5);
        // Updating u1 again moves it ahead of u2 instead of adding a second copy, so the list
        // holds two entries.
        UserLoginCacheManager.updateUserOrAdd(first);
        List<UserListInfo> list = UserLoginCacheManager.newInstance().getCachedUserList();
        assertEquals(asList("u1", "u2"), asList(list.get(0).getUserid(), list.get(1).getUserid()));

        UserLoginCacheManager.deleteCachedUser(first);
        // Deleting u1 leaves only u2.
        assertEquals(1, UserLoginCacheManager.newInstance().getCachedUserList().size());
        // An account with no name gives no user list entry.
        assertNull(UserLoginCacheManager.parseUserInfo(AccountInfo.parseAccountInfo("{\"userId\":\"u3\"}")));
    }
}
