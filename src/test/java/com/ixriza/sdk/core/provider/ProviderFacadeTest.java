/*
 * Checks the static provider facades against ProviderLocator. With none of the six service
 * interfaces registered, each facade call returns its default and records nothing. With a dynamic
 * proxy registered for each interface, every facade call reaches its proxy with its arguments. The
 * @Before step unregisters all six, so neither test depends on what an earlier test left in the
 * locator. register builds the proxies, which append "name[args]" to the shared calls list and
 * return a value chosen by the method's return type, so one assertion can check the order of the
 * calls, their arguments and the values passed back.
 */
package com.ixriza.sdk.core.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.ixriza.sdk.service.provider.AccountProviderService;
import com.ixriza.sdk.service.provider.EntryProviderService;
import com.ixriza.sdk.service.provider.PushProviderService;
import com.ixriza.sdk.service.provider.ReportProviderService;
import com.ixriza.sdk.service.provider.ShareProviderService;
import com.ixriza.sdk.service.provider.SocialActionProviderService;

import global.framework.base.engine.bridge.ProviderLocator;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 6: each facade reaches the service registered for it, and gives its default when none is. */
@RunWith(RobolectricTestRunner.class)
public class ProviderFacadeTest {

    /**
     * The same six interfaces are cleared before every test and registered by the second test.
     */
    private static final List<Class<?>> SERVICES = Arrays.asList(AccountProviderService.class, EntryProviderService.class,
            PushProviderService.class, ReportProviderService.class, ShareProviderService.class, SocialActionProviderService.class);

    /**
     * All the proxies share this list, which records every service call in the order the facades
     * make it.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void noModules() {
        for (Class<?> service : SERVICES) {
            ProviderLocator.unregister(service);
        }
    }

    /** Registers a service that records each call and answers with the value the method's return type takes here. */
    @SuppressWarnings("unchecked")
    private <T> void register(Class<T> service) {
        ProviderLocator.register(service, (T) Proxy.newProxyInstance(service.getClassLoader(), new Class<?>[]{service}, (proxy, method, args) -> {
            // args is null for a method without parameters, hence "[]". deepToString prints each
            // argument, so onActivityResult(7, RESULT_OK, null) is recorded as
            // "onActivityResult[7, -1, null]".
            calls.add(method.getName() + (args == null ? "[]" : Arrays.deepToString(args)));
            Class<?> type = method.getReturnType();
            // String methods return "v-" plus the method name, boolean methods return true, and
            // Map methods return {userId=u1}; any other return type, void included, gets null.
            return type == String.class ? "v-" + method.getName() : type == boolean.class ? Boolean.TRUE
                    : type == java.util.Map.class ? Collections.singletonMap("userId", "u1") : null;
        }));
    }

    @Test
    public void facadesGiveTheirDefaultsWithoutServices() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // With no service registered, the facades return null for the account map, "" for strings
        // and false for flags.
        assertNull(AccountProvider.getLoginAccountInfoMap());
        assertEquals("", AccountProvider.getUserId());
        assertEquals("", AccountProvider.getSessionId());
        assertEquals("", PushProvider.getPushToken());
        assertFalse(PushProvider.isAvailable());
        assertFalse(PushProvider.isNotificationEnable());
        assertEquals("", SocialProvider.getSocialUserId());
        assertEquals("", SocialProvider.getSocialShareUrl());
        // These void facades must return quietly with no service present; the empty calls list
        // confirms that nothing was reached.
        EntryProvider.openThirdPartyLoginActivity(true);
        ReportProvider.reportLogin();
        ShareProvider.share(activity, "fb", null, null);
        SocialProvider.openSecurityCodeFeedback(activity);
        assertTrue(calls.isEmpty());
    }

    @Test
    public void facadesReachTheRegisteredServices() {
        for (Class<?> service : SERVICES) {
            register(service);
        }
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // The map comes from the proxy's Map branch, so "u1" proves the call went through the
        // registered service.
        assertEquals("u1", AccountProvider.getLoginAccountInfoMap().get("userId"));
        assertEquals("v-getSessionId", AccountProvider.getSessionId());
        AccountProvider.showAccountDeletedHintDialog(activity);
        EntryProvider.openThirdPartyLoginActivity(false);
        assertEquals("v-getPushToken", PushProvider.getPushToken());
        assertTrue(PushProvider.isNotificationEnable());
        ReportProvider.reportRoleGender(2);
        ReportProvider.reportBusinessDataToKafka("sdk_basic", "noticeopen", Collections.singletonMap("noticeid", (Object) "n1"));
        ShareProvider.onActivityResult(7, Activity.RESULT_OK, null);
        SocialProvider.updateGamePlayer("r1", "s1", "g1", "hero", "12");
        // The facade turns this call into the service's openFeedback with a fixed "securityCode"
        // argument, as the expected list shows.
        SocialProvider.openSecurityCodeFeedback(activity);
        assertEquals("v-getSocialUserId", SocialProvider.getSocialUserId());

        // The facade makes twelve calls and the list has twelve entries in the same order, so each
        // facade call made exactly one service call, with its arguments passed on unchanged.
        assertEquals(Arrays.asList("getLoginAccountInfoMap[]", "getSessionId[]", "showAccountDeletedHintDialog[" + activity + "]",
                "openThirdPartyLoginActivity[false]", "getPushToken[]", "isNotificationEnable[]", "reportRoleGender[2]",
                "reportBusinessDataToKafka[sdk_basic, noticeopen, {noticeid=n1}]", "onActivityResult[7, -1, null]",
                "updateGamePlayer[r1, s1, g1, hero, 12]", "openFeedback[" + activity + ", securityCode]", "getSocialUserId[]"), calls);
    }
}
