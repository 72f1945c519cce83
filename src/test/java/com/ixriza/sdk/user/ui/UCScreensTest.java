/*
 * Opens user-center screens by putting a route into UCProxyActivity's intent and checks what
 * follows. Either the proxy shows a fragment with a view under the route's tag, or opening throws
 * and stops in an expected SDK source file. Other tests click the sign-in and register pages'
 * buttons and call RouteUtil.open from a plain activity. They also drive the tip, hint,
 * reset-selector and guide dialogs, idling the main looper after each step so posted transactions
 * and delays run. The @Before sets the configured login types before any screen opens.
 */
package com.ixriza.sdk.user.ui;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixriza.sdk.core.config.SDKConfigManager;
import com.ixriza.sdk.user.base.R;
import com.ixriza.sdk.user.base.StringFog;
import com.ixriza.sdk.user.base.UserCenterTestBase;
import com.ixriza.sdk.user.base.util.RouteUtil;
import com.ixriza.sdk.user.base.widget.EmailPasswordView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The user center's screens opened from their routes in UCProxyActivity, and its tip, hint and choice dialogs.
 */
public class UCScreensTest extends UserCenterTestBase {

    /**
     * Source file names that stopFile results are compared against by prefix.
     */
    private static final String BASE_UC = "BaseUCFragment.kt";
    private static final String PRIVACY = "PrivacyAgreementAcceptView.kt";
    private static final String POPUP = "EmailListPopupWindow.kt";

    /**
     * The Robolectric application, used to build intents and to look up resource ids by name.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void integrateTheEmailPassport() {
        // the game's login types (their names are hidden, so the email passport is "")
        SDKConfigManager.getSDKConfig().ucLoginType = Collections.singletonList(StringFog.decrypt(""));
    }

    /**
     * Builds and fully sets up the proxy activity, so an exception raised while its fragment is
     * created surfaces from setup().
     */
    private UCProxyActivity open(String route) {
        // the route travels under the extra name UCProxyActivity reads
        Intent intent = new Intent(app, UCProxyActivity.class).putExtra(StringFog.decrypt(""), route);
        return Robolectric.buildActivity(UCProxyActivity.class, intent).setup().get();
    }

    /** Where each screen stops when it opens: the file of the hidden string it meets, or null when it opens. */
    private static Map<String, String> screens() {
        // LinkedHashMap keeps the routes in the listed order, so the failure message lists them in
        // that order.
        Map<String, String> m = new LinkedHashMap<>();
        for (String route : new String[]{RouteUtil.LOGIN_DIALOG, RouteUtil.LOGIN, RouteUtil.SUB_LOGIN, RouteUtil.LOGIN_SWITCH,
                RouteUtil.REGISTER, RouteUtil.REGISTER_EMAIL_STEP_TWO, RouteUtil.REGISTER_MOBILE_STEP_TWO, RouteUtil.USER_CENTER,
                RouteUtil.BIND, RouteUtil.BIND_STEP_ONE, RouteUtil.BIND_EMAIL_STEP_TWO, RouteUtil.BIND_MOBILE_STEP_TWO,
                RouteUtil.VERIFY_EMAIL, RouteUtil.RESET_EMAIL_PWD, RouteUtil.MODIFY_EMAIL_PWD, RouteUtil.SET_SECURITY_PWD,
                RouteUtil.VERIFY_SECURITY_PWD, RouteUtil.MODIFY_SECURITY_PWD, RouteUtil.CLOSE_SECURITY_PWD,
                RouteUtil.CLOSE_SECURITY_PWD_BY_EMAIL, RouteUtil.CLOSE_SECURITY_PWD_BY_MOBILE,
                RouteUtil.RESET_SECURITY_PWD_BY_EMAIL, RouteUtil.RESET_SECURITY_PWD_BY_MOBILE}) {
            // Each of these routes is expected to stop with a stopFile result starting with
            // BaseUCFragment.kt.
            m.put(route, BASE_UC);
        }
        m.put(RouteUtil.LOGIN_SWITCH_EMAIL_CHECK, PRIVACY);
        m.put(RouteUtil.LOGIN_SWITCH_MOBILE_CHECK, PRIVACY);
        m.put(RouteUtil.LOGIN_SWITCH_EMAIL, PRIVACY); // its first page is the email check page
        for (String route : new String[]{RouteUtil.LOGIN_DIALOG_EMAIL, RouteUtil.LOGIN_DIALOG_MOBILE,
                RouteUtil.LOGIN_SWITCH_MOBILE, RouteUtil.REGISTER_EMAIL_STEP_ONE, RouteUtil.REGISTER_MOBILE_STEP_ONE,
                RouteUtil.BIND_EMAIL_STEP_ONE, RouteUtil.BIND_MOBILE_STEP_ONE}) {
            m.put(route, POPUP);
        }
        for (String route : new String[]{RouteUtil.LOGIN_SWITCH_EMAIL_SIGN_IN, RouteUtil.LOGIN_SWITCH_EMAIL_REGISTER,
                RouteUtil.LOGIN_SWITCH_MOBILE_SIGN_IN, RouteUtil.LOGIN_SWITCH_MOBILE_REGISTER}) {
            // null means the route must show its fragment with a view and must not throw.
            m.put(route, null);
        }
        return m;
    }

    /** The file of the first SDK frame of the innermost cause. */
    private static String stopFile(Throwable t) {
        // Unwraps to the innermost cause, because an exception raised inside a fragment may arrive
        // wrapped in others.
        while (t.getCause() != null) {
            t = t.getCause();
        }
        for (StackTraceElement e : t.getStackTrace()) {
            // The first frame from a com.ixriza class gives "File:line". With no such frame the
            // throwable's text is returned, which will not match any expected file prefix.
            if (e.getClassName().startsWith("com.ixriza.")) {
                return e.getFileName() + ":" + e.getLineNumber();
            }
        }
        return String.valueOf(t);
    }

    @Test
    public void everyRouteOpensItsScreenOrStopsAtTheHiddenStringOnItsWay() {
        List<String> wrong = new ArrayList<>();
        for (Map.Entry<String, String> screen : screens().entrySet()) {
            String stop;
            try {
                // The proxy is expected to add the fragment with the route itself as its tag.
                Fragment fragment = open(screen.getKey()).getSupportFragmentManager().findFragmentByTag(screen.getKey());
                // A missing fragment, or one without a view, counts as "not shown", and that
                // string fails both kinds of expectation.
                stop = fragment != null && fragment.getView() != null ? null : "not shown";
            } catch (Throwable t) {
                stop = stopFile(t);
            }
            // For LOGIN_SWITCH_EMAIL_SIGN_IN the expected value is null, so any non-null stop is
            // wrong. For LOGIN a stop starting "BaseUCFragment.kt" passes, while "not shown" or a
            // PrivacyAgreementAcceptView stop is recorded as wrong.
            if (screen.getValue() == null ? stop != null : stop == null || !stop.startsWith(screen.getValue())) {
                wrong.add(screen.getKey() + " -> " + stop);
            }
        }
        // Every mismatched route is reported in one message instead of stopping at the first.
        assertTrue(wrong.toString(), wrong.isEmpty());
        // the displayed name of the system service is the hidden string every BaseUCFragment stops at
        try {
            open(RouteUtil.SET_SECURITY_PWD);
        } catch (Throwable t) {
            assertEquals("BaseUCFragment.kt:561", stopFile(t));
        }
    }

    @Test
    public void signInAndRegisterPagesHandTheirFormToTheViewModelChecks() {
        // opened alone, without the email or mobile box of their container, the view model's checks stop the form
        String[][] pages = {
                {RouteUtil.LOGIN_SWITCH_EMAIL_SIGN_IN, "btnSignIn", "llEmailPwd"},
                {RouteUtil.LOGIN_SWITCH_EMAIL_REGISTER, "btnReg", "llEmailPwd"},
                {RouteUtil.LOGIN_SWITCH_MOBILE_SIGN_IN, "btnSignIn", "llEmailPwd"},
                {RouteUtil.LOGIN_SWITCH_MOBILE_REGISTER, "btnReg", "llPwd"}};
        for (String[] page : pages) {
            // requireView throws when the page has no view, which fails the test for that route.
            View view = open(page[0]).getSupportFragmentManager().findFragmentByTag(page[0]).requireView();
            // Ids are resolved by name because the password box differs by page: the mobile
            // register page uses llPwd, the others llEmailPwd.
            EmailPasswordView password = view.findViewById(app.getResources().getIdentifier(page[2], "id", app.getPackageName()));
            if (page[0].equals(RouteUtil.LOGIN_SWITCH_EMAIL_SIGN_IN)) {
                // the sign-in button shows its word and the empty password box its hint
                assertEquals(app.getString(R.string.sdk_uc_account_login_title), ((Button) view.findViewById(R.id.btnSignIn)).getText().toString());
                assertEquals(app.getString(R.string.sdk_uc_password_inputbox), password.getEditText().getHint().toString());
            }
            // Only the password is filled in; without its container the page has no email or
            // mobile box, so the view model's checks must reject the form with a toast.
            password.setPassword("secret123");
            // Clearing earlier toasts makes sure the toast checked below comes from this click.
            ShadowToast.reset();
            view.findViewById(app.getResources().getIdentifier(page[1], "id", app.getPackageName())).performClick();
            // Idling the main looper runs the work the click posted before the toast is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertNotNull(page[0], ShadowToast.getTextOfLatestToast());
        }
        // None of the four clicks may have sent a passport request to the server.
        assertTrue(server.received().stream().noneMatch(r -> r.getPath().contains("passport/")));
    }

    @Test
    public void aRouteOpenedFromTheGameStartsTheProxyWithIt() {
        FragmentActivity game = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // From a plain game activity, opening a route starts UCProxyActivity with the route in its
        // extras instead of adding a fragment in place.
        RouteUtil.open(game, RouteUtil.BIND);
        Intent started = shadowOf(game).getNextStartedActivity();
        assertEquals(UCProxyActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(RouteUtil.BIND, started.getStringExtra(StringFog.decrypt("")));
        // an unknown route opens nothing and the proxy stays empty
        UCProxyActivity proxy = open("uc/none");
        assertTrue(proxy.getSupportFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void tipDialogShowsItsTextsAndAnswersItsButtons() {
        // This route opens without throwing, so its proxy serves here only as a host activity for
        // the dialog.
        UCProxyActivity activity = open(RouteUtil.LOGIN_SWITCH_MOBILE_REGISTER);
        List<String> clicks = new ArrayList<>();
        UCCommonTipDialog dialog = new UCCommonTipDialog();
        dialog.setTitle(true, "Title");
        dialog.setContent("Content");
        dialog.setConfirmButton("Yes", v -> clicks.add("confirm"));
        dialog.setCancelButton("No", v -> clicks.add("cancel"));
        // show commits the dialog fragment; the looper is idled so the transaction runs before
        // requireView.
        UCCommonTipDialog.show(activity, dialog);
        shadowOf(Looper.getMainLooper()).idle();
        View view = dialog.requireView();
        assertEquals("Title", ((TextView) view.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Content", ((TextView) view.findViewById(R.id.tvContent)).getText().toString());
        assertEquals("No", ((Button) view.findViewById(R.id.btnCancel)).getText().toString());
        // The confirm handler runs and the dialog dismisses itself, so only "confirm" is recorded
        // and the dialog is no longer added.
        view.findViewById(R.id.btnConfirm).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[confirm]", clicks.toString());
        assertTrue(!dialog.isAdded());
    }

    @Test
    public void hintDialogClosesItselfAfterFiveSeconds() {
        UCProxyActivity activity = open(RouteUtil.LOGIN_SWITCH_MOBILE_REGISTER);
        List<String> closed = new ArrayList<>();
        // The callback is a Kotlin function type, so the Java lambda must return
        // kotlin.Unit.INSTANCE.
        UCCommonHintDialog.showHint("Saved", true, activity, "Tips", () -> {
            closed.add("auto");
            return kotlin.Unit.INSTANCE;
        });
        shadowOf(Looper.getMainLooper()).idle();
        // The hint is taken as the last fragment in the manager's list, the one just shown.
        Fragment hint = activity.getSupportFragmentManager().getFragments().get(activity.getSupportFragmentManager().getFragments().size() - 1);
        assertEquals("Saved", ((TextView) hint.requireView().findViewById(R.id.tvContent)).getText().toString());
        // Six seconds of looper time passes the five-second auto close, so the callback records
        // "auto" and the fragment is removed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals("[auto]", closed.toString());
        assertTrue(!hint.isAdded());
    }

    @Test
    public void resetSelectorAnswersTheChosenWay() {
        UCProxyActivity activity = open(RouteUtil.LOGIN_SWITCH_MOBILE_REGISTER);
        List<UCResetPwdSelectorFragment.UCResetMode> modes = new ArrayList<>();
        UCResetPwdSelectorFragment.show(activity, false, R.string.sdk_uc_resetSafe_from_mobile, R.string.sdk_uc_resetSafe_from_email, mode -> {
            modes.add(mode);
            return kotlin.Unit.INSTANCE;
        });
        shadowOf(Looper.getMainLooper()).idle();
        Fragment selector = activity.getSupportFragmentManager().findFragmentByTag(UCResetPwdSelectorFragment.class.getSimpleName());
        // The selector is found by its class's simple name; clicking its second button answers
        // RESET_FROM_EMAIL here and removes the selector.
        selector.requireView().findViewById(R.id.btnSecond).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[RESET_FROM_EMAIL]", modes.toString());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag(UCResetPwdSelectorFragment.class.getSimpleName()));
    }

    @Test
    public void resetTouchConsumerClicksOncePerTap() {
        View link = new View(app);
        List<String> clicks = new ArrayList<>();
        link.setOnClickListener(v -> clicks.add("click"));
        // ResetPwdTouchConsumer is a Kotlin object, reached from Java through INSTANCE.
        link.setOnTouchListener(ResetPwdTouchConsumer.INSTANCE);
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            // Down, move and up at the same point (1, 1) form one tap, and the consumer must let
            // exactly one click through.
            link.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1, 1, 0));
        }
        assertEquals("[click]", clicks.toString());
    }

    @Test
    public void guideDialogKeepsItsLayoutWhenTheActivityIsRecreated() {
        ActivityController<FragmentActivity> game = Robolectric.buildActivity(FragmentActivity.class).setup();
        UCCommonGuideDialog.show(game.get(), true, R.layout.uc_common_guide_setting_dialog, null);
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys and rebuilds the activity; the restored dialog must again inflate the
        // setting layout, whose rlEmail view is checked below.
        game.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment guide = game.get().getSupportFragmentManager().findFragmentByTag(StringFog.decrypt(""));
        assertNotNull(guide.requireView().findViewById(R.id.rlEmail));
    }
}
