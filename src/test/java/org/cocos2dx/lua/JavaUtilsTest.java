/*
 * Exercises JavaUtils' static helpers with the game activity launched: clipboard and device
 * queries, and notifications scheduled and cancelled as AlarmManager alarms. It also covers the
 * per-channel notification title, the deep link taken from the launch intent, and deleting under
 * the storage folder. Alarms are read through ShadowAlarmManager. Each alarm's PendingIntent
 * carries a "notify" extra holding JSON with tag, title and text.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class JavaUtilsTest extends LuaBridgeTest {

    @Test
    public void copiesToTheClipboardAndAnswersDeviceQuestions() {
        JavaUtils.copy("invite-42");
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("invite-42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        assertEquals(Build.MODEL, JavaUtils.getDeviceModel());
        assertEquals(Build.VERSION.RELEASE, JavaUtils.getSystemVersion());
        assertEquals(android.os.Process.is64Bit(), JavaUtils.is64BitCPU());
        assertTrue(Long.parseLong(JavaUtils.getSystemFreeMem()) >= 0);
        // With no SIM operator set, getCarrier gives "[no Carrier]"; once the shadow reports
        // "41901", that code comes back as it is.
        assertEquals("[no Carrier]", JavaUtils.getCarrier());
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("41901");
        assertEquals("41901", JavaUtils.getCarrier());
    }

    @Test
    public void notificationsAreScheduledCancelledAndPostedThroughTheAlarmManager() throws Exception {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        long before = System.currentTimeMillis();
        // The delay is a string of milliseconds, so "60000" triggers at least a minute after
        // before. The last argument is the repeat interval: 0 fires once, and 3600000 repeats
        // hourly.
        JavaUtils.addNotify("unused", "Troops ready", "60000", 7, 0);
        JavaUtils.addNotify("unused", "Daily gift", "1000", 8, 3600000);
        List<ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        // The two alarms can come back in either order, so the one-shot is picked by its zero
        // interval.
        ScheduledAlarm once = scheduled.get(0).getIntervalMs() == 0 ? scheduled.get(0) : scheduled.get(1);
        assertTrue(once.getTriggerAtMs() >= before + 60000);
        JSONObject notify = new JSONObject(shadowOf(once.operation).getSavedIntent().getStringExtra("notify"));
        assertEquals("once", notify.getString("tag"));
        // The title comes from app_name for the default channel. The first argument to addNotify
        // does not appear in this payload.
        assertEquals(activity.getString(com.ixriza.ctk.R.string.app_name), notify.getString("title"));
        assertEquals("Troops ready", notify.getString("text"));

        // Firing runs the alarm's broadcast, and idling the main looper lets the receiver post the
        // notification under id 7.
        alarms.fireAlarm(once);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Notification posted = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(7);
        assertEquals("Troops ready", posted.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Removing id 7 cancels only that alarm, so the hourly alarm 8 remains.
        JavaUtils.removeNotify(7);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(3600000, alarms.getScheduledAlarms().get(0).getIntervalMs());
        // removeAllNotify cancels the rest, and its last broadcast carries badge_count 0.
        JavaUtils.removeAllNotify(activity.getPackageName());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), alarms.getScheduledAlarms());
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        assertEquals(0, sent.get(sent.size() - 1).getIntExtra("badge_count", -1));
    }

    @Test
    public void notificationTitleFollowsTheChannelAndTheDelayMustBeANumber() throws Exception {
        // With channel "fa" the title switches to app_name_ir.
        System.setProperty("org.cocos2dx.lua.channel", "fa");
        JavaUtils.addNotify("unused", "Troops ready", "0", 9, 0);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        JSONObject notify = new JSONObject(shadowOf(alarms.getNextScheduledAlarm().operation).getSavedIntent()
                .getStringExtra("notify"));
        assertEquals(activity.getString(and.onemt.war.ar.R.string.app_name_ir), notify.getString("title"));
        try {
            JavaUtils.addNotify("unused", "Troops ready", "soon", 10, 0);
            fail();
        } catch (NumberFormatException expected) {
            // getNextScheduledAlarm removes the alarm it returns, so alarm 9 was already taken
            // above. Null here shows that the failing call scheduled nothing.
            assertEquals(null, alarms.getNextScheduledAlarm());
        }
    }

    @Test
    public void appLinkOfTheStartIntentIsPostedToLuaOnce() {
        // The activity is relaunched with a VIEW intent carrying the URL. The first post sends it
        // and the second sends an empty argument, so the link reaches Lua only once.
        restartGame(new Intent(Intent.ACTION_VIEW, Uri.parse("https://game.example/invite?c=9")));
        JavaUtils.getAppLink();
        JavaUtils.post2luaAppLink();
        JavaUtils.post2luaAppLink();
        assertEquals(java.util.Arrays.asList("DeepLinking_Android_CallBackisDeepLinking(https://game.example/invite?c=9)",
                "DeepLinking_Android_CallBackisDeepLinking()"), lua());

        // The launch intent still holds the old URL, yet the preset link is what gets posted.
        JavaUtils.setAppLink("https://game.example/preset");
        JavaUtils.getAppLink();
        JavaUtils.post2luaAppLink();
        assertEquals(Collections.singletonList("DeepLinking_Android_CallBackisDeepLinking(https://game.example/preset)"),
                lua());
    }

    @Test
    public void deletesFilesAndFoldersInTheExternalStorageFolder() throws Exception {
        // While external storage is not mounted, the folder is the internal files directory. After
        // mounting, it is getExternalFilesDir("").
        assertEquals(activity.getFilesDir().getAbsolutePath(), JavaUtils.getExternalStorageDirectory());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        File storage = new File(JavaUtils.getExternalStorageDirectory());
        assertEquals(activity.getExternalFilesDir("").getAbsolutePath(), storage.getAbsolutePath());
        assertTrue(storage.isDirectory());

        File folder = new File(storage, "patch/res");
        assertTrue(folder.mkdirs());
        assertTrue(new File(folder, "a.png").createNewFile());
        File file = new File(storage, "save.dat");
        assertTrue(file.createNewFile());
        // deleteFile on a directory leaves it in place. deleteDir then removes the whole tree,
        // including patch/res/a.png, and deleteFile removes the plain file.
        JavaUtils.deleteFile(folder.getParent());
        assertTrue(folder.exists());
        JavaUtils.deleteDir(folder.getParent());
        JavaUtils.deleteFile(file.getPath());
        assertFalse(folder.getParentFile().exists());
        assertFalse(file.exists());
    }
}
