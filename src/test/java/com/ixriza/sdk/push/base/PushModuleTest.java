/*
 * Drives the push module through a Robolectric game activity and a local StubServer that carries
 * push, user-centre and core routes. It covers channel creation and storing a tapped push at
 * start, device-token registration at login, the provider facade, notifications shown only in the
 * background, local pushes, the opened-push report and the dispatch of custom actions. startSdk
 * inits the core in the debug environment, then clears PushManager's fields and the account so no
 * state carries over between tests. The test instance subscribes to EventBus for social-action and
 * server-config events, and launchGame waits for the first config event. stopSdk unregisters,
 * backgrounds and destroys the game, then stops the server.
 */
package com.ixriza.sdk.push.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.core.config.SDKConfig;
import com.ixriza.sdk.core.http.OneMTSDKHttpEnvironment;
import com.ixriza.sdk.core.provider.AccountProvider;
import com.ixriza.sdk.core.provider.PushProvider;
import com.ixriza.sdk.core.serverconfig.ServerConfigManager;
import com.ixriza.sdk.example.GameHost;
import com.ixriza.sdk.push.base.model.PushInfo;
import com.ixriza.sdk.push.base.model.ReceivedPushData;
import com.ixriza.sdk.stub.CoreRoutes;
import com.ixriza.sdk.stub.PushRoutes;
import com.ixriza.sdk.stub.StandInServices;
import com.ixriza.sdk.stub.StubPushInstance;
import com.ixriza.sdk.stub.StubServer;
import com.ixriza.sdk.stub.UserCenterRoutes;
import com.ixriza.sdk.user.base.AccountManager;
import com.ixriza.sdk.user.base.EmailApiManager;
import com.ixriza.sdk.user.base.LoginManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.mockwebserver.RecordedRequest;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import sdk.common.base.module.event.ServerConfigUpdateEvent;
import sdk.common.base.module.event.SocialActionEvent;

@RunWith(RobolectricTestRunner.class)
public class PushModuleTest {

    /**
     * This is the pushInfo a tapped notification puts in the intent: customInfo with action
     * openShop and JSON-in-a-string data, plus msgInfo holding a task id. Handled, it becomes
     * "openShop {shopId=7.0}", because Gson turns 7 into a Double, and it is reported with
     * noticeid=t9.
     */
    private static final String PAYLOAD = "{\"customInfo\":{\"action\":\"openShop\",\"data\":\"{\\\"shopId\\\":7}\"},"
            + "\"msgInfo\":\"{\\\"taskid\\\":\\\"t9\\\"}\"}";

    private Application app;
    private StubServer server;
    private ActivityController<Activity> game;
    /**
     * This flag records that toBackground already ran, so stopSdk does not pause and stop the
     * activity a second time.
     */
    private boolean gameStopped;
    private final List<String> handled = new ArrayList<>();
    /**
     * This counts ServerConfigUpdateEvent posts; launchGame waits for the first one and J6 waits
     * for a second.
     */
    private final AtomicInteger configUpdates = new AtomicInteger();

    @Before
    public void startSdk() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = PushRoutes.install(new StubServer());
        UserCenterRoutes.install(server);
        CoreRoutes.install(server).serveConfig(serverConfig());
        server.start();
        GameHost.seedRoutes(app);
        SDKConfig config = GameHost.sdkConfig(server);
        // The debug environment reads each host's debugUrl, so copying url into it keeps the debug
        // requests on this server.
        config.httpEnvironment = OneMTSDKHttpEnvironment.DEBUG;
        for (SDKConfig.UrlHostConfig host : config.urlHostConfigs) {
            host.debugUrl = host.url;
        }
        IxriZaCore.init(app, config);

        PushManager manager = PushManager.getInstance();
        // PushManager is a singleton that outlives each test, so the instance, callback,
        // preferences and registration flag are reset to a fresh state.
        manager.pushInstance = null;
        manager.pushCallback = null;
        manager.sharedPref = null;
        manager.tokenRegistrationEnabled = false;
        AccountManager.getInstance().reset();
        StandInServices.register();
        // The services' record of received calls is shared, so it is emptied before the assertions
        // that compare it whole.
        StandInServices.received().clear();
        EventBus.getDefault().register(this);
    }

    /** The server config: the opened-push report on. */
    private static Map<String, Object> serverConfig() {
        Map<String, Object> config = new HashMap<>();
        // updateTime is in seconds, derived from the current time.
        config.put("updateTime", System.currentTimeMillis() / 1000);
        // pushDataReport turns on the opened-push report that J6 checks; the other tests carry it
        // too.
        config.put("pushDataReport", true);
        return config;
    }

    @After
    public void stopSdk() throws Exception {
        // The instance unregisters first, so events posted while the game shuts down do not reach
        // a finished test.
        EventBus.getDefault().unregister(this);
        if (game != null) {
            if (!gameStopped) {
                toBackground();
            }
            game.destroy();
        }
        server.shutdown();
    }

    @Subscribe
    public void onSocialAction(SocialActionEvent event) {
        handled.add("social " + event.action + " " + event.data);
    }

    @Subscribe
    public void onServerConfig(ServerConfigUpdateEvent event) {
        configUpdates.incrementAndGet();
    }

    /**
     * The game's first activity, launched with {@code extraPushInfo} as a tapped push would; returns once the
     * server config the start asked for has come.
     */
    private Activity launchGame(String extraPushInfo) throws Exception {
        Intent intent = new Intent(app, Activity.class);
        // A null extra launches the game as a normal start, with no tapped push.
        if (extraPushInfo != null) {
            intent.putExtra(PushNotificationManager.KEY_PUSH_INFO, extraPushInfo);
        }
        // The game's manifest names its launcher activity, which a tapped notification opens.
        ComponentName launcher = new ComponentName(app, Activity.class);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        // setup() runs create, start and resume, so the SDK sees a foreground activity.
        game = Robolectric.buildActivity(Activity.class, intent).setup();
        // The start requests the server config, and the config event shows it has arrived; the
        // wait gives up after 5 s.
        assertTrue(GameHost.awaitMain(() -> configUpdates.get() > 0, 5000));
        return game.get();
    }

    /** A player registers by email through the account layer, which logs them in. */
    private void registerAndLogin() {
        // This returns without waiting; callers then wait on the REGISTER_DEVICE request or the
        // user id that the login produces.
        EmailApiManager.getInstance().registerWithEmail(game.get(), "a@game.example", "secret1", "123456", "page", null);
    }

    private void toBackground() {
        // Pausing and stopping the only activity puts the app in the background, which is the
        // state in which notifications are shown.
        game.pause().stop();
        gameStopped = true;
    }

    private String storedPush() {
        // This returns the raw stored JSON: null if nothing was ever stored, and "" once a stored
        // push has been handled.
        return app.getSharedPreferences(PushManager.SP_NAME, Context.MODE_PRIVATE).getString(PushManager.KEY_PUSH_MESSAGE_INFO, null);
    }

    private RecordedRequest awaitRequest(String route) throws InterruptedException {
        return awaitRequests(route, 1).get(0);
    }

    /** The first {@code count} requests to {@code route}, once that many have come. */
    private List<RecordedRequest> awaitRequests(String route, int count) throws InterruptedException {
        // The loop polls up to 100 times at 50 ms (about 5 s), idling the main looper on each pass
        // so callbacks posted there can send their requests.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<RecordedRequest> found = requests(route);
            if (found.size() >= count) {
                return found.subList(0, count);
            }
            Thread.sleep(50);
        }
        fail("fewer than " + count + " requests to " + route);
        // fail throws, so this return is never reached; the compiler still needs it.
        return null;
    }

    private List<RecordedRequest> requests(String route) {
        List<RecordedRequest> found = new ArrayList<>();
        for (RecordedRequest request : server.received()) {
            if (request.getPath().endsWith(route)) {
                found.add(request);
            }
        }
        return found;
    }

    private static Map<String, Object> json(String text) {
        // The TypeToken keeps the values as Objects, so JSON numbers come back as Double.
        return new Gson().fromJson(text, new TypeToken<Map<String, Object>>() {
        }.getType());
    }

    private static ReceivedPushData push(String u, String title, String body, String customInfo) {
        // A null customInfo gives an empty pushInfo object.
        String pushInfo = customInfo == null ? "{}" : "{\"customInfo\":" + customInfo + "}";
        // notifyId is always 42, which is the id the tests use to look up the shown notification.
        return new Gson().fromJson("{\"pushInfo\":" + pushInfo + ",\"u\":\"" + u + "\",\"title\":\"" + title
                + "\",\"body\":\"" + body + "\",\"notifyId\":42}", ReceivedPushData.class);
    }

    private NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // J1
    @Test
    public void sdkStartCreatesChannelAndStoresTappedPush() throws Exception {
        launchGame(PAYLOAD);

        // The start creates the notification channel whose id is the SDK's own string resource.
        assertNotNull(notifications().getNotificationChannel(app.getString(R.string.sdk_push_notification_channel_id)));
        // The tapped push is stored verbatim until a later step handles it.
        assertEquals(PAYLOAD, storedPush());
    }

    // J2
    @Test
    public void emailLoginRegistersDeviceTokenAndLogoutHandlesStoredPush() throws Exception {
        Activity activity = launchGame(PAYLOAD);
        StubPushInstance provider = new StubPushInstance("fcm", true);
        PushManager.getInstance().registerPushInstance(provider);
        PushManager.getInstance().registerDidReceiveMessageCallback((action, data) -> handled.add(action + " " + data));

        registerAndLogin();
        // The first login registers the device; the body ties the user id to the stub's token and
        // its channel name.
        Map<String, Object> body = json(awaitRequest(PushRoutes.REGISTER_DEVICE).getBody().readUtf8());
        String userId = AccountProvider.getUserId();
        assertFalse(userId.isEmpty());
        assertEquals(userId, body.get("userid"));
        assertEquals(provider.getToken(), body.get("devicetoken"));
        assertEquals("fcm", body.get("pushchannel"));
        EmailApiManager.getInstance().loginWithEmail(activity, "a@game.example", "secret1", "page", null);
        // Logging in again sends a second registration for the same user.
        assertEquals(userId, json(awaitRequests(PushRoutes.REGISTER_DEVICE, 2).get(1).getBody().readUtf8()).get("userid"));
        // Logging in does not consume the stored push.
        assertEquals(PAYLOAD, storedPush());

        // The account-deleted dialog's positive button logs the player out; idling the looper lets
        // the logout and the handling of the stored push finish.
        LoginManager.getInstance().showDialog(activity, com.ixriza.sdk.user.base.R.string.sdk_uc_warmPrompt_title, "",
                com.ixriza.sdk.user.base.R.string.sdk_uc_account_deleted_message, false, true);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("", AccountProvider.getUserId());
        // Handling the stored push sets the stored value to "" and passes the decoded action to
        // the callback once.
        assertEquals("", storedPush());
        assertEquals(Arrays.asList("openShop {shopId=7.0}"), handled);
        assertEquals("each login registers once", 2, requests(PushRoutes.REGISTER_DEVICE).size());
    }

    // J3
    @Test
    public void providerAnswersThroughManagerAndPushProvider() throws Exception {
        launchGame(null);
        // Before any push instance is registered, the facade reports no token and no availability.
        assertEquals("", PushProvider.getPushToken());
        assertFalse(PushProvider.isAvailable());

        PushManager.getInstance().registerPushInstance(new StubPushInstance("fcm", true));

        String token = PushManager.getInstance().getToken();
        // The stub builds its token from its channel name, so it starts with "fcm:".
        assertTrue(token.startsWith("fcm:"));
        assertEquals(token, PushProvider.getPushToken());
        assertTrue(PushManager.getInstance().isPushAvailable());
        assertTrue(PushProvider.isAvailable());
        assertTrue(PushProvider.isNotificationEnable());
    }

    // J4
    @Test
    public void incomingPushIsShownOnlyInBackgroundAndSilentOneNever() throws Exception {
        launchGame(null);
        ReceivedPushData data = push("{}", "Sale", "Half price today", "{\"action\":\"openShop\",\"data\":\"{}\"}");

        PushNotificationManager.notify(data);
        // While the game is in the foreground, a push shows no notification.
        assertEquals(0, shadowOf(notifications()).size());

        toBackground();
        // This push uses a different u value and the uploadLogs action; the test expects no
        // notification but an upload request to common/upload.
        PushNotificationManager.notify(push("{aps:jingmo}", "Silent", "", "{\"action\":\"uploadLogs\",\"data\":\"{}\"}"));
        assertEquals(0, shadowOf(notifications()).size());
        assertNotNull(awaitRequest("common/upload"));

        PushNotificationManager.notify(data);
        // In the background the same push is shown under its notifyId of 42, with the title, body
        // and a non-zero small icon.
        Notification shown = shadowOf(notifications()).getNotification(42);
        assertEquals("Sale", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Half price today", shown.extras.getString(Notification.EXTRA_TEXT));
        assertNotEquals(0, shown.getSmallIcon().getResId());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        // Tapping the notification reopens the game with the Gson form of pushInfo under
        // KEY_PUSH_INFO, which is what launchGame feeds back in.
        assertEquals(new Gson().toJson(data.getPushInfo()), tap.getStringExtra(PushNotificationManager.KEY_PUSH_INFO));
    }

    // J5
    @Test
    public void localPushGoesToServiceInForegroundAndNotificationInBackground() throws Exception {
        launchGame(null);
        ReceivedPushData data = push("{}", "Energy full", "Come back", "{\"action\":\"localPush\",\"data\":\"{\\\"id\\\":3}\"}");

        PushNotificationManager.notifyLocal(app, data);
        // In the foreground a local push is handed to the LocalPush service with its raw data
        // string, and no notification is shown.
        assertEquals(Arrays.asList("LocalPush.onHandleMessage[{\"id\":3}]"), StandInServices.received());
        assertEquals(0, shadowOf(notifications()).size());

        toBackground();
        PushNotificationManager.notifyLocal(app, data);
        Notification shown = shadowOf(notifications()).getNotification(42);
        // In the background it becomes a notification on the local-push channel, and the service
        // count stays at 1.
        assertEquals(app.getString(R.string.sdk_local_push_notification_channel_id), shown.getChannelId());
        assertEquals(1, StandInServices.received().size());
    }

    // J6
    @Test
    public void storedOpenedPushIsHandledOnServerConfigEvent() throws Exception {
        launchGame(PAYLOAD);
        // The config served by CoreRoutes has turned the opened-push report on.
        assertTrue(ServerConfigManager.getInstance().getServerConfig().isPushDataReport());
        assertEquals(PAYLOAD, storedPush());
        PushManager.getInstance().registerPushInstance(new StubPushInstance("fcm", true));
        PushManager.getInstance().registerDidReceiveMessageCallback((action, data) -> handled.add(action + " " + data));

        ServerConfigManager.getInstance().requestServerConfig();
        // A second config event is what handles the stored opened push.
        assertTrue(GameHost.awaitMain(() -> configUpdates.get() > 1, 5000));

        assertEquals(Arrays.asList("openShop {shopId=7.0}"), handled);
        assertNotNull(awaitRequest(PushRoutes.MESSAGE_OPEN));
        assertEquals("", storedPush());
        // The Kafka report takes noticeid from the taskid in the payload's msgInfo, with
        // unopenmessages at 0.
        assertEquals(Arrays.asList("Report.reportBusinessDataToKafka[sdk_basic, noticeopen, {unopenmessages=0, noticeid=t9}]"),
                StandInServices.received());
    }

    // J7
    @Test
    public void customActionsReachTheirOwners() {
        PushManager.getInstance().registerDidReceiveMessageCallback((action, data) -> handled.add("app " + action + " " + data));
        // Each action goes to its own place: faq is posted as a social event with the raw data, im
        // and localPush go to their services, and openShop goes to the app callback with the data
        // parsed into a map.
        for (String action : new String[]{"faq", "im", "localPush", "openShop"}) {
            PushInfo.CustomInfo info = new Gson().fromJson("{\"action\":\"" + action + "\",\"data\":\"{\\\"k\\\":1}\"}", PushInfo.CustomInfo.class);
            PushActionDispatcher.dispatchCustomAction(info);
        }

        assertEquals(Arrays.asList("social faq {\"k\":1}", "app openShop {k=1.0}"), handled);
        assertEquals(Arrays.asList("IM.push[{\"k\":1}]", "LocalPush.onHandleMessage[{\"k\":1}]"), StandInServices.received());
    }

    @Test
    public void withoutProviderOrUserNothingIsRegistered() throws Exception {
        launchGame(null);
        // Without a push instance the token is "" and push is not available, so the login below
        // sends no registration.
        assertEquals("", PushManager.getInstance().getToken());
        assertFalse(PushManager.getInstance().isPushAvailable());
        registerAndLogin();
        assertTrue(GameHost.awaitMain(() -> !AccountProvider.getUserId().isEmpty(), 5000));

        // After the reset there is no user, so registering an instance and refreshing the token
        // must not send a registration either.
        AccountManager.getInstance().reset();
        PushManager.getInstance().registerPushInstance(new StubPushInstance("fcm", true));
        PushManager.getInstance().refreshToken("", true);

        // The short sleep and the looper idle give any asynchronous registration time to reach the
        // server before the check.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        for (RecordedRequest request : server.received()) {
            assertFalse(request.getPath(), request.getPath().contains("push/"));
        }
    }

    @Test
    public void failedRegistrationShowsToastOutsideReleaseMode() throws Exception {
        launchGame(null);
        // A 503 makes the device registration fail.
        server.route(PushRoutes.REGISTER_DEVICE, request -> new okhttp3.mockwebserver.MockResponse().setResponseCode(503));
        PushManager.getInstance().registerPushInstance(new StubPushInstance("fcm", true));

        registerAndLogin();
        awaitRequest(PushRoutes.REGISTER_DEVICE);
        // The result of this wait is not asserted; the assertion on the toast text below reports a
        // timeout.
        GameHost.awaitMain(() -> ShadowToast.getTextOfLatestToast() != null, 2000);

        // startSdk chose the DEBUG environment, which is the non-release mode in which the SDK
        // shows this toast.
        assertEquals("向SDK服务端注册推送服务失败，请检查网络", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storedPushWaitsForTokenAndBadPayloadIsDropped() throws Exception {
        launchGame(PAYLOAD);
        // With this instance, and the account reset, the stored push stays in storage untouched.
        PushManager.getInstance().registerPushInstance(new StubPushInstance("fcm", false));
        AccountManager.getInstance().reset();
        assertEquals(PAYLOAD, storedPush());

        PushManager.getInstance().registerPushInstance(new StubPushInstance("fcm", true));
        // Text that is not JSON is passed to checkPushMessage as a tapped push; afterwards storage
        // is empty and no action has reached the social subscriber.
        PushManager.getInstance().checkPushMessage(game.get(), new Intent().putExtra(PushNotificationManager.KEY_PUSH_INFO, "not json"));
        AccountManager.getInstance().reset();

        assertEquals("", storedPush());
        assertTrue(handled.isEmpty());
    }
}
