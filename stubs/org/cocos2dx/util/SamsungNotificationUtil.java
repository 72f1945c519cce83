// Stand-in for the game's Samsung launcher badge helper: sets the app icon's badge count with the launcher's
// BADGE_COUNT_UPDATE broadcast, naming the app's launch activity.
package org.cocos2dx.util;

import android.content.Context;
import android.content.Intent;

public class SamsungNotificationUtil {

    public static void setBadge(Context context, int count) {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch == null || launch.getComponent() == null) {
            return;
        }
        Intent badge = new Intent("android.intent.action.BADGE_COUNT_UPDATE");
        badge.putExtra("badge_count", count);
        badge.putExtra("badge_count_package_name", context.getPackageName());
        badge.putExtra("badge_count_class_name", launch.getComponent().getClassName());
        context.sendBroadcast(badge);
    }
}
