/*
 * Drives the account module through its public entry points under Robolectric, using what
 * UserCenterTestBase supplies: activity, server, routes, registerEmail, await and the Stages
 * recorder. Each test starts an asynchronous job, then blocks in await or Stages.awaited until the
 * callbacks arrive, and compares the recorded stage names or listener payloads. State is shared
 * through singletons such as AccountManager, LoginManager, UserLoginHelper and SecurityPwdManager,
 * so results depend on the order of calls within a test, and some tests reset a singleton first.
 * The requested helper and StandInServices.received show which server paths and module calls a job
 * reached.
 */
package com.ixriza.sdk.user.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;

import com.ixriza.sdk.callback.account.OnCheckUserDeletionListener;
import com.ixriza.sdk.callback.account.OnGetUserVerifyTypeListener;
import com.ixriza.sdk.core.config.SDKConfigManager;
import com.ixriza.sdk.core.provider.AccountProvider;
import com.ixriza.sdk.core.serverconfig.ServerConfigManager;
import com.ixriza.sdk.service.provider.SocialActionProviderService;
import com.ixriza.sdk.stub.StandInServices;
import com.ixriza.sdk.stub.ThirdPartySignIn;
import com.ixriza.sdk.stub.UserCenterRoutes;
import com.ixriza.sdk.user.base.country.CountryManager;
import com.ixriza.sdk.user.base.securitypwd.SecurityPwdManager;
import com.ixriza.sdk.user.base.util.PwdUtil;
import com.ixriza.sdk.user.email.EmailCacheServiceFactory;

import global.framework.base.engine.bridge.ProviderLocator;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.RecordedRequest;
import sdk.common.base.module.event.AccountLoginEvent;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account module's services to the other modules and the game: account deletion, the channel, device and
 * visitor logins, the security password, login types, countries, FAQ and event reports.
 */
public class AccountServicesTest extends UserCenterTestBase {

    /**
     * Collects the user id of each AccountLoginEvent posted on the default EventBus while this
     * object is registered; the list is copy-on-write because a post can come from a worker thread
     * while the test thread reads.
     */
    public static class LoginEvents {
        final List<String> userIds = new CopyOnWriteArrayList<>();

        @Subscribe
        public void onEvent(AccountLoginEvent event) {
            userIds.add(event.userId);
        }
    }

    /** The deletion answers reach the listener once each; their maps collapse into the hidden key "". */
    @Test
    public void accountDeletionThroughTheAccountProvider() throws Exception {
        // The email cache service has to be UserLoginCacheManager, because the deletion step later
        // checks that its cached user list is emptied.
        assertTrue(EmailCacheServiceFactory.INSTANCE.getEmailCacheService() instanceof UserLoginCacheManager);
        // Both listener types append to this one list, so its order is the order in which the
        // answers arrive.
        List<Map<String, Object>> answers = new CopyOnWriteArrayList<>();
        OnGetUserVerifyTypeListener verifyType = answers::add;
        // Before any login the verify-type query still answers exactly once, with a not-logged-in
        // payload.
        AccountProvider.getUserVerifyType(activity, new HashMap<>(), verifyType);
        await(() -> answers.size() == 1);
        assertEquals(Collections.singletonMap("", "not logged in"), answers.get(0).get(""));

        // registerEmail leaves an account logged in, so the two queries below run as that user.
        registerEmail();
        answers.clear();
        AccountProvider.getUserVerifyType(activity, new HashMap<>(), verifyType);
        Map<String, Object> params = new HashMap<>();
        params.put("", "secret1");
        OnCheckUserDeletionListener check = answers::add;
        AccountProvider.checkUserDeletion(activity, params, check);
        await(() -> answers.size() == 2);
        // The extra pause gives a duplicate callback time to arrive, so the size check that
        // follows proves each listener fired once rather than just at least once.
        Thread.sleep(200);
        assertEquals(2, answers.size());
        assertEquals(Collections.emptyMap(), answers.get(0).get(""));
        assertEquals(Collections.emptyMap(), answers.get(1).get(""));
        // checkUserDeletion rewrites the password inside the caller's own params map with
        // PwdUtil.encryptSDKPwd, so the map passed in is changed.
        assertEquals(PwdUtil.encryptSDKPwd("secret1"), params.get(""));

        // The registered entry records in its opened list whether the dialog's positive button
        // leads to it.
        ThirdPartySignIn.Entry entry = ThirdPartySignIn.Entry.register();
        // The name is read first because showing the dialog clears the logged-in account.
        String name = AccountManager.getInstance().getLoginedAccount().getName();
        // Merely showing the hint logs out, empties the cached user list and clears the auto-login
        // session for that name, before any button is pressed.
        AccountProvider.showAccountDeletedHintDialog(activity);
        assertNull(AccountManager.getInstance().getLoginedAccount());
        assertTrue(UserLoginCacheManager.newInstance().getCachedUserList().isEmpty());
        assertEquals("", PassportManager.getInstance().getAutoLoginSession(name));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the work posted by the click happen before entry.opened is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(asList(true), entry.opened);
    }

    /**
     * The last login type (a String) and the guest-registered flag (a boolean) share the hidden preference key "",
     * so an automatic login after a login saved its type stops at UserLoginHelper.java:73 (ClassCastException).
     */
    @Test
    public void deviceVisitorAndThirdPartyLogins() throws Exception {
        // Resetting the login helper makes this first automatic login take the device path.
        UserLoginHelper.getInstance().reset();
        LoginEvents events = new LoginEvents();
        // Registered before any login so that the user ids of all three successful logins below
        // are collected.
        EventBus.getDefault().register(events);
        Stages device = new Stages();
        LoginManager.getInstance().autoLogin(activity, device);
        assertEquals(asList("start", "success", "complete"), device.awaited());
        assertEquals("device", AccountManager.getInstance().getLastLoginType());
        Stages visitor = new Stages();
        // A visitor login right after the device login, with no reset in between, ends in failed.
        LoginManager.getInstance().visitorLogin(activity, visitor);
        assertEquals(asList("start", "failed", "complete"), visitor.awaited());

        // After a second reset the same visitor login succeeds and leaves a guest account.
        UserLoginHelper.getInstance().reset();
        Stages again = new Stages();
        LoginManager.getInstance().visitorLogin(activity, again);
        assertEquals(asList("start", "success", "complete"), again.awaited());
        assertTrue(AccountManager.getInstance().getLoginedAccount().isGuest());
        // The guest's session id is kept by AccountVisitorManager as well as on the logged-in
        // account.
        assertEquals(AccountManager.getInstance().getLoginedAccount().getSessionId(), AccountVisitorManager.getInstance().getSessionId());

        // Installs a third-party sign-in named platformA that answers with the user player-7.
        ThirdPartySignIn.install("platformA", "player-7");
        AbsThirdPartyUserInstance platform = (AbsThirdPartyUserInstance) UserInstanceManager.getInstance().getUserInstance("platformA");
        Stages login = new Stages();
        platform.login(activity, login);
        assertEquals(asList("start", "success", "complete"), login.awaited());
        String channelUser = AccountManager.getInstance().getUserId();
        assertEquals("platformA", AccountManager.getInstance().getLastLoginType());
        assertTrue(StandInServices.received().contains("Report.reportLogin[]"));
        EventBus.getDefault().unregister(events);
        // Three ids were posted, from the device, visitor and platformA logins, in that order, so
        // the third is the channel user.
        assertEquals(3, events.userIds.size());
        assertEquals(channelUser, events.userIds.get(2));

        Stages bind = new Stages();
        // Binding the channel user with the flag set marks the logged-in account as bound to
        // another third party.
        platform.bind(activity, channelUser, true, bind);
        assertEquals(asList("start", "success", "complete"), bind.awaited());
        assertTrue(AccountManager.getInstance().getLoginedAccount().hasBoundOtherThirdParty());

        // platformB is installed with no user, so its registration is refused.
        ThirdPartySignIn.install("platformB", null);
        Stages refused = new Stages();
        ((AbsThirdPartyUserInstance) UserInstanceManager.getInstance().getUserInstance("platformB")).register(activity, refused);
        // Read without awaiting: the refusal is delivered before register returns, and it has no
        // start stage.
        assertEquals(asList("failed", "complete"), refused.seen);

        Stages stopped = new Stages();
        // Once a third-party login has saved its login type, a later automatic login ends in
        // failed.
        LoginManager.getInstance().autoLogin(activity, stopped);
        assertEquals(asList("start", "failed", "complete"), stopped.awaited());
    }

    /** The server's "not logged in" is no deletion code (that code is hidden, ""), so the sync just fails. */
    @Test
    public void userInfoSync() throws Exception {
        // Without a logged-in account the sync fails; after registerEmail the same call succeeds.
        Stages anonymous = new Stages();
        LoginManager.getInstance().getUserInfo("aid", anonymous);
        assertEquals(asList("start", "failed", "complete"), anonymous.awaited());

        registerEmail();
        Stages sync = new Stages();
        LoginManager.getInstance().getUserInfo("aid", sync);
        assertEquals(asList("start", "success", "complete"), sync.awaited());
    }

    @Test
    public void securityPassword() throws Exception {
        registerEmail();
        // Changes made through this new instance show up through SecurityPwdManager.getInstance in
        // the checks below, so the switch state is shared between them.
        SecurityPwdManager manager = new SecurityPwdManager();
        manager.fetchSecurityPwdStatusFromServer();
        // Waits both for the status request to reach the server and for the switch to read off.
        await(() -> requested("safePwd/getStatus") && !SecurityPwdManager.getInstance().isSecurityPwdSwitchChecked());

        Stages notSet = new Stages();
        // Modifying before any password is set fails; the server's code arrives as an error stage
        // before failed.
        manager.modifySecurityPwd(activity, "123456", "654321", notSet);
        assertEquals(asList("start", "error:" + UserCenterRoutes.CODE_SAFE_PWD_NOT_SET, "failed", "complete"), notSet.awaited());

        Stages set = new Stages();
        manager.setSecurityPwd(activity, "123456", set);
        assertEquals(asList("start", "success", "complete"), set.awaited());
        assertTrue(SecurityPwdManager.getInstance().isSecurityPwdSwitchChecked());

        Stages verify = new Stages();
        manager.verifySecurityPwd(activity, "123456", verify);
        assertEquals(asList("start", "success", "complete"), verify.awaited());
        // A successful verify stores a token, which these routes start with t.
        assertTrue(manager.getSecurityPwdToken().startsWith("t"));

        Stages modify = new Stages();
        manager.modifySecurityPwd(activity, "123456", "654321", modify);
        assertEquals(asList("start", "success", "complete"), modify.awaited());

        Stages vc = new Stages();
        // Asks for a code for the close scene; only completion matters, so the stages are not
        // compared.
        manager.getSafePassVc(activity, "en", "access", "a@game.example", "close", null, vc);
        vc.awaited();
        Stages closeByVc = new Stages();
        manager.closeBySafePassVc(activity, "vc1", "123456", closeByVc);
        assertEquals(asList("start", "success", "complete"), closeByVc.awaited());
        assertFalse(manager.isSecurityPwdSwitchChecked());
        // Closing by code turns the switch off and empties the stored token.
        assertEquals("", manager.getSecurityPwdToken());

        Stages resetWithoutCode = new Stages();
        // The code sent for closing does not count for a reset, so the reset fails with
        // CODE_NO_CODE_SENT.
        manager.resetSecurityPwd(activity, "access", "111111", "123456", resetWithoutCode);
        assertEquals(asList("start", "error:" + UserCenterRoutes.CODE_NO_CODE_SENT, "failed", "complete"), resetWithoutCode.awaited());
        // vc is reassigned to a fresh recorder in the same call, this time for the reset scene.
        manager.getSafePassVc(activity, "en", "access", "a@game.example", "reset", null, vc = new Stages());
        vc.awaited();
        Stages reset = new Stages();
        manager.resetSecurityPwd(activity, "access", "111111", "123456", reset);
        reset.awaited();
        // The reset to 111111 turns the switch back on, and closeSecurityPwd then accepts that new
        // password.
        assertTrue(manager.isSecurityPwdSwitchChecked());
        Stages close = new Stages();
        manager.closeSecurityPwd(activity, "111111", close);
        assertEquals(asList("start", "success", "complete"), close.awaited());
        assertFalse(manager.isSecurityPwdSwitchChecked());
    }

    /** Every login type name is hidden (""), so the table keeps one entry and no type counts as a third party. */
    @Test
    public void loginTypesCollapseUnderHiddenNames() {
        // Replaces the configured login type list with a single entry before the type table is
        // queried.
        SDKConfigManager.getSDKConfig().ucLoginType = asList("");
        assertTrue(LoginTypeMananger.INSTANCE.hasEmailIntegrated());
        assertTrue(LoginTypeMananger.INSTANCE.hasPassportIntegrated());
        assertFalse(LoginTypeMananger.INSTANCE.hasThirdPartyIntegrated());
        assertEquals(1, LoginTypeMananger.INSTANCE.getIntegratedLoginTypeInfoList().size());
        // Compared with a delta of zero, so the order must be exactly 10.
        assertEquals(10F, LoginTypeMananger.INSTANCE.getIntegratedLoginTypeInfoList().get(0).getOrder(), 0F);
        assertTrue(LoginTypeMananger.INSTANCE.getIntegratedThirdParties().isEmpty());
    }

    /** The country database's name and schema are hidden: it cannot be made, so no default country is found. */
    @Test
    public void countryListRequestsTheNewerVersion() throws Exception {
        Map<String, Object> germany = new HashMap<>();
        germany.put("regionCode", "DE");
        germany.put("areaCode", "+49");
        germany.put("countryName", "Germany");
        routes.serveCountries(asList(germany));
        // The country version in the server config is set before the request that fetches the
        // served list.
        ServerConfigManager.getInstance().getServerConfig().setCountryVersion("v2");
        CountryManager.getInstance().requestRemoteCountries();
        await(() -> requested("common/getCountries"));

        assertNull(CountryManager.getInstance().getDefaultCountry());
        assertNull(CountryManager.getInstance().getCountryByRegionCode("DE"));
        // Converting initials needs no country database and still gives the upper-case first
        // letter.
        assertEquals("G", CountryManager.getInstance().convertInitials("germany"));
    }

    private boolean requested(String path) {
        // Iterates over a copy, because the server may record a new request while the loop runs;
        // paths match by suffix.
        for (RecordedRequest request : new ArrayList<>(server.received())) {
            if (request.getPath().endsWith(path)) {
                return true;
            }
        }
        return false;
    }

    /** Each FAQ entry reaches the social module, but all share the one hidden throttle tag. */
    @Test
    public void faqEntriesReachTheSocialModule() {
        List<String> shown = new CopyOnWriteArrayList<>();
        // A dynamic proxy stands in for the social module: it records the third and fourth
        // arguments of showFAQWithAction, and returns null for this and every other method.
        ProviderLocator.register(SocialActionProviderService.class, (SocialActionProviderService) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class[]{SocialActionProviderService.class}, (proxy, method, args) -> {
                    if (method.getName().equals("showFAQWithAction")) {
                        shown.add(String.valueOf(args[2]) + args[3]);
                    }
                    return null;
                }));
        // Advancing 5 seconds before the first call and 2 seconds before the third sets the gaps
        // for the throttle: the second call, with no gap, is dropped, while the third gets
        // through.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(5));
        FAQServiceManager.INSTANCE.showFAQForSetting(activity, "setting");
        FAQServiceManager.INSTANCE.showResetPwdFAQForLogin(activity, "login");
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        FAQServiceManager.INSTANCE.showFAQForCloseSecurityPwd(activity, "close");
        assertEquals(asList("setting{=}", "close{=}"), shown);
        // Unregistered so the proxy does not outlive this test.
        ProviderLocator.unregister(SocialActionProviderService.class);
    }

    @Test
    public void eventReportsReachTheReportModule() {
        UserEventReportManager reports = UserEventReportManager.getInstance();
        // The count taken beforehand limits the comparison to the three reports made here.
        int before = StandInServices.received().size();
        reports.reportPagePV("enter", "login");
        reports.reportRestPwd(null, null, "email", null);
        reports.logSecurityCodeSetByClient(1);
        List<String> received = new ArrayList<>(StandInServices.received());
        received = received.subList(before, received.size());
        assertEquals(3, received.size());
        assertTrue(received.get(0).startsWith("Report.reportBusinessDataToKafka"));
        assertTrue(received.get(1).startsWith("Report.reportBusinessDataToKafka"));
        // The security-code log goes to reportBusinessData, while the page view and password reset
        // go to the Kafka report.
        assertTrue(received.get(2).startsWith("Report.reportBusinessData["));
    }
}
