/*
 * Posts one local notification that reopens the game's AppActivity when the user taps it. The
 * builder is filled first. On Android 8.0 and later, the channel named by the two string resources
 * is created. The content intent is then attached, and the built notification is posted with the
 * caller's id. All of this runs inside one try block, so if the activity class cannot be loaded,
 * nothing is posted and the stack trace is printed.
 */
package org.cocos2dx.lua;

import and.onemt.war.ar.R;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

public class Cocos2dxNotification {
	/**
	 * titleString becomes the ticker, contentString the visible title and bodyString the body
	 * text; posting again with the same id replaces the notification already shown under that id.
	 */
	public static void doNotify(Context context,String pkgname, String titleString,String contentString,String bodyString, int id) {
        String channelId = context.getString(R.string.sdk_push_notification_channel_id); 
        String channelName =context.getString(R.string.sdk_push_notification_channel_name);
        
		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification=null;
		NotificationCompat.Builder builder=new NotificationCompat.Builder(context,channelId);
       	// The small icon is found by drawable name at runtime, and getIdentifier yields 0 when no
       	// drawable of that name exists in the package.
       	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder.setSmallIcon(context.getResources().getIdentifier("pw_notification_lollipop", "drawable",    context.getPackageName()));//android5.0小图标
       	}else{
            builder.setSmallIcon(context.getResources().getIdentifier("pw_notification", "drawable",    context.getPackageName()));
       	}
        builder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.mipmap.ic_launcher));	
        builder.setTicker(titleString);
        builder.setContentTitle(contentString);
        builder.setContentText(bodyString);
        // Auto-cancel removes the notification from the shade once the user taps it.
        builder.setAutoCancel(true);
       	try {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					String str="channelName = "+channelName+" channelId = "+channelId;
					// Creating a channel whose id already exists is allowed, so repeating this on
					// every post is harmless and keeps the user's settings for that channel.
					NotificationChannel notificationChannel = new NotificationChannel(channelId,channelName,NotificationManager.IMPORTANCE_DEFAULT);//创建通知渠道
					notificationManager.createNotificationChannel(notificationChannel);//创建通知渠道
				}
				Intent intent = new Intent(context, Class.forName("org.cocos2dx.lua.AppActivity"));
				// CLEAR_TOP together with SINGLE_TOP brings a running AppActivity to the front and
				// hands it the intent, instead of stacking a second instance.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				// The notification id is the request code, so each notification keeps its own
				// one-shot PendingIntent.
				int requestCode = id;
				PendingIntent contentIntent = null;
				intent.setPackage(pkgname);

				// Android 12 and later require every PendingIntent to state its mutability, so
				// FLAG_IMMUTABLE is added only there; ONE_SHOT lets the intent fire once.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
					contentIntent = PendingIntent.getActivity(context, requestCode, intent,PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_ONE_SHOT);  //android 12
				}else{
					contentIntent = PendingIntent.getActivity(context, requestCode, intent,PendingIntent.FLAG_ONE_SHOT);
				}
                builder.setContentIntent(contentIntent);

                notification = builder.build();
                // The defaults field is set after build(), so the plain assignment replaces
                // whatever the builder stored, and the next two lines OR in vibration and lights.
                notification.defaults = Notification.DEFAULT_SOUND;    //默认声音
                notification.defaults |= Notification.DEFAULT_VIBRATE; //默认震动
                notification.defaults |= Notification.DEFAULT_LIGHTS; //默认灯光

				notificationManager.notify(id, notification);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
	}
}
