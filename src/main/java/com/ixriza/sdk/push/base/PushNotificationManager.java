/*
 * Turns a received push into a system notification. notify handles remote pushes: it logs the
 * receipt, passes silent pushes to PushActionDispatcher, drops pushes while the app is in the
 * foreground and otherwise posts on the push channel. notifyLocal does the same for local pushes,
 * handing foreground messages straight to the local push provider. Both end in sendNotification,
 * which builds the notification through createNotification, creates the channel on Android O and
 * later, and posts it under the push's notify id. Tapping it opens the app with the push JSON in
 * KEY_PUSH_INFO, which PushManager picks up.
 */
package com.ixriza.sdk.push.base;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.gson.Gson;
import com.ixriza.sdk.component.imageloader.IxriZaImageLoader;
import com.ixriza.sdk.component.logger.IxriZaLogger;
import com.ixriza.sdk.component.util.AppUtil;
import com.ixriza.sdk.component.util.ImageUtil;
import com.ixriza.sdk.component.util.LogUtil;
import com.ixriza.sdk.component.util.StringUtil;
import com.ixriza.sdk.core.IxriZaCore;
import com.ixriza.sdk.push.base.model.PushInfo;
import com.ixriza.sdk.push.base.model.ReceivedPushData;
import com.ixriza.sdk.service.provider.LocalPushProviderService;

import global.framework.base.engine.bridge.ProviderLocator;

@SuppressWarnings("WeakerAccess")
public class PushNotificationManager {
    /**
     * Intent extra name shared with PushManager.checkPushMessage; renaming it here alone breaks
     * the handling of opened pushes.
     */
    public static String KEY_PUSH_INFO = "key_push_info";

    /**
     * Drawable name looked up for the small icon; the app icon is used when no such drawable
     * exists.
     */
    public static String DEFAULT_PW_IMAGE_NAME = "pw_notification";//放到drawable下

    public static void notify(ReceivedPushData receivedPushData) {

        Context context = IxriZaCore.getApplicationContext();

        if (context == null) {
            return;
        }

        //收到push 上报
        PushManager.getInstance().receivePushEventReport(receivedPushData, null, null);
        // Silent pushes never create a notification, and dispatcher errors are only logged.
        if (isSilentPush(receivedPushData)) {
            try {
                PushActionDispatcher.handleSilentPush(receivedPushData);
            } catch (Exception e) {
                LogUtil.e(Log.getStackTraceString(e));
            }

            return;
        }

        // A second report records why the push was skipped while the app is in the foreground.
        if (!IxriZaCore.isAppRunningOnBackground()) {
            PushManager.getInstance().receivePushEventReport(receivedPushData, null, "app不在后台，不处理推送消息");
            return;
        }


        // The channel id and name come from resources and match the channel created at module
        // init.
        String channelId = context.getString(R.string.sdk_push_notification_channel_id);
        String channelName = context.getString(R.string.sdk_push_notification_channel_name);

        sendNotification(context, receivedPushData, channelId, channelName);
    }

    /**
     * Needs non-null data and context. In the foreground nothing is posted, and the message is
     * handled only if a local provider and custom info both exist.
     */
    public static void notifyLocal(Context context, ReceivedPushData receivedPushData) {
        if (receivedPushData == null || context == null) {
            return;
        }

        if (!IxriZaCore.isAppRunningOnBackground()) {
            LocalPushProviderService localPushProviderService = ProviderLocator.getService(LocalPushProviderService.class);
            PushInfo pushInfo = receivedPushData.getPushInfo();
            PushInfo.CustomInfo customInfo = pushInfo == null ? null : pushInfo.getCustomInfo();

            if (localPushProviderService != null && customInfo != null) {
                //app 在前台不发通知，直接把消息交给本地推送服务处理
                localPushProviderService.onHandleMessage(customInfo.getData());
            }
            return;
        }

        String channelId = getChannelIdOfLocal(context);
        String channelName = context.getString(R.string.sdk_local_push_notification_channel_name);

        sendNotification(context, receivedPushData, channelId, channelName);
    }

    public static void sendNotification(Context context, ReceivedPushData receivedPushData, String channelId, String channelName) {

        // A null result means the input was null or no launch target was found, and nothing is
        // posted.
        Notification notification = createNotification(context, channelId, receivedPushData);
        if (notification == null) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT));
        }

        // The notify id is both the notification id and the PendingIntent request code, so a push
        // with the same id replaces the earlier notification and its tap target.
        notificationManager.notify(receivedPushData.getNotifyId(), notification);

    }

    public static Notification createNotification(Context context, String channelId, ReceivedPushData receivedPushData) {

        if (receivedPushData == null || context == null) {
            return null;
        }

        PushInfo pushInfo = receivedPushData.getPushInfo();

        String title = receivedPushData.getTitle();
        String content = receivedPushData.getBody();
        String currentPackageName = context.getPackageName();

        String appNameDefault = AppUtil.getAppName(context);
        int appIconDefault = AppUtil.getAppIcon(context);

        String contentTitle;
        String contentText;

        // With no body, the title becomes the text line and the title line falls back to the app
        // name: title Sale with an empty body shows the app name above Sale.
        if (TextUtils.isEmpty(content)) {
            contentTitle = "";
            contentText = title;
        } else {
            contentTitle = title;
            contentText = content;
        }

        int smallIcon = ImageUtil.getDrawableResId(context, DEFAULT_PW_IMAGE_NAME);

        int pwImageResId = smallIcon > 0 ? smallIcon : appIconDefault;

        Bitmap pushImageBitmap = null;

        if (pushInfo != null && !StringUtil.isEmpty(pushInfo.getPushImage())) {
            try {
                // The image is downloaded synchronously, so this call blocks its thread until
                // done; on failure or absence the app icon bitmap becomes the large icon.
                pushImageBitmap = (Bitmap) IxriZaImageLoader.getInstance(context).downloadWithSync(IxriZaImageLoader.TYPE_BITMAP, context, pushInfo.getPushImage());
            } catch (Exception e) {
                IxriZaLogger.logError(e);
            }
        }

        Bitmap notificationLargeBitmap = pushImageBitmap == null ? BitmapFactory.decodeResource(context.getResources(), appIconDefault) : pushImageBitmap;

        Intent intent = null;

        try {
            // The first declared activity whose meta-data has a pushHandler string becomes the tap
            // target. Otherwise the launch intent is used, and with neither, no notification is
            // built.
            PackageInfo info = context.getPackageManager().getPackageInfo(currentPackageName, PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);

            ActivityInfo activities[] = info.activities;
            if (activities != null) {
                for (ActivityInfo activityInfo : activities) {
                    Bundle metaData = activityInfo.metaData;
                    if (metaData != null && metaData.getString("pushHandler") != null) {
                        intent = new Intent(context, Class.forName(activityInfo.name));
                        break;
                    }
                }
            }

        } catch (Exception e) {
            LogUtil.e(Log.getStackTraceString(e));
        }

        if (intent == null) {
            intent = AppUtil.getLaunchIntent(context);
        }

        if (intent == null) {
            return null;
        }

        // The push JSON and flags are added only when pushInfo exists, so a push without it opens
        // the target with nothing to replay.
        if (pushInfo != null) {
            intent.putExtra(KEY_PUSH_INFO, new Gson().toJson(pushInfo));
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        }

        PendingIntent intentPending;
        int requestCode = receivedPushData.getNotifyId();

        // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions;
        // FLAG_UPDATE_CURRENT refreshes the extras when a request code is reused.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intentPending = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            intentPending = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        // Both branches set the same fields; the compat builder, which has no channel, is used
        // only below Android O.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder notificationBuilder = new Notification.Builder(context, channelId);

            notificationBuilder.setTicker(contentText);
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);

            notificationBuilder.setSmallIcon(pwImageResId);
            notificationBuilder.setContentIntent(intentPending);
            notificationBuilder.setContentTitle(TextUtils.isEmpty(contentTitle) ? appNameDefault : contentTitle);
            notificationBuilder.setContentText(contentText);

            if (notificationLargeBitmap != null) {
                notificationBuilder.setLargeIcon(notificationLargeBitmap);
            }

            return notificationBuilder.build();
        } else {
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context);

            notificationBuilder.setTicker(contentText);
            notificationBuilder.setWhen(System.currentTimeMillis());
            notificationBuilder.setAutoCancel(true);
            notificationBuilder.setDefaults(Notification.DEFAULT_ALL);

            notificationBuilder.setSmallIcon(pwImageResId);
            notificationBuilder.setContentIntent(intentPending);
            notificationBuilder.setContentTitle(TextUtils.isEmpty(contentTitle) ? appNameDefault : contentTitle);
            notificationBuilder.setContentText(contentText);

            if (notificationLargeBitmap != null) {
                notificationBuilder.setLargeIcon(notificationLargeBitmap);
            }

            return notificationBuilder.build();
        }
    }

    /**
     * A push counts as silent when u contains both "aps" and "jingmo"; a null u counts as a normal
     * push.
     */
    public static boolean isSilentPush(ReceivedPushData receivedPushData) {
        String u = receivedPushData.getU();
        return (u != null && u.contains("aps") && u.contains("jingmo"));
    }

    /**
     * Local pushes use their own channel, separate from the remote push channel.
     */
    public static String getChannelIdOfLocal(Context context) {
        return context.getString(R.string.sdk_local_push_notification_channel_id);
    }
}
