/*
 * Posts a notification through Cocos2dxNotification.doNotify and inspects it with Robolectric's
 * NotificationManager and PendingIntent shadows: its channel, title, text, ticker and auto-cancel
 * flag, and the activity intent that a tap launches. A second notification then checks that
 * sending the first one's tap intent leaves the second one's intent live.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPendingIntent;

@RunWith(RobolectricTestRunner.class)
public class Cocos2dxNotificationTest {

    @Test
    public void postsANotificationThatOpensTheGame() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The last argument, 5, is the id the notification is posted under, and getNotification(5)
        // reads it back.
        Cocos2dxNotification.doNotify(context, context.getPackageName(), "Ticker", "Troops ready", "Go fight", 5);

        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        String channel = context.getString(and.onemt.war.ar.R.string.sdk_push_notification_channel_id);
        // The channel is looked up by the id in resource sdk_push_notification_channel_id. It must
        // exist after a single doNotify, with default importance.
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notifications.getNotificationChannel(channel).getImportance());
        Notification notification = shadowOf(notifications).getNotification(5);
        assertEquals(channel, notification.getChannelId());
        assertEquals("Troops ready", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Go fight", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("Ticker", notification.tickerText.toString());
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);

        ShadowPendingIntent tap = shadowOf(notification.contentIntent);
        assertTrue(tap.isActivity());
        Intent opens = tap.getSavedIntent();
        assertEquals(AppActivity.class.getName(), opens.getComponent().getClassName());
        // assertEquals compares the whole flag int, so exactly CLEAR_TOP and SINGLE_TOP are
        // expected, with no other flags.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, opens.getFlags());

        // a second notification still opens the game once the first has been tapped
        Cocos2dxNotification.doNotify(context, context.getPackageName(), "Ticker", "Harvest", "Collect", 6);
        // Sending the first tap intent must not cancel the second one, so the two notifications
        // cannot share a one-shot PendingIntent.
        notification.contentIntent.send();
        assertFalse(shadowOf(shadowOf(notifications).getNotification(6).contentIntent).isCanceled());
    }
}
