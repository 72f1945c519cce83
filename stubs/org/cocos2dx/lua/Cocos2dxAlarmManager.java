// Stand-in for the game's local-notification alarm helper: alarmNotify schedules an AlarmManager alarm from the
// JSON JavaUtils builds, and when it fires the alarm's receiver posts the notification with Cocos2dxNotification;
// cancelNotify drops one alarm by id or every alarm of a package (the ids are kept in SharedPreferences).
package org.cocos2dx.lua;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class Cocos2dxAlarmManager {

    private static final String EXTRA_NOTIFY = "notify";

    public static void alarmNotify(Context context, String json) throws JSONException {
        JSONObject notify = new JSONObject(json);
        int id = notify.getInt("id");
        String packageName = notify.getString("packageName");
        long triggerAt = System.currentTimeMillis() + notify.getLong("triggerOffset");
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        PendingIntent alarm = alarmIntent(context, id, json);
        if ("once".equals(notify.optString("tag"))) {
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt, alarm);
        } else {
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, triggerAt, notify.getLong("intervalAtMillis"), alarm);
        }
        Set<String> ids = new HashSet<>(alarmIds(context).getStringSet(packageName, new HashSet<String>()));
        ids.add(String.valueOf(id));
        alarmIds(context).edit().putStringSet(packageName, ids).apply();
    }

    public static void cancelNotify(Context context, int id) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(alarmIntent(context, id, null));
    }

    public static void cancelNotify(Context context, String packageName) {
        for (String id : alarmIds(context).getStringSet(packageName, new HashSet<String>())) {
            cancelNotify(context, Integer.parseInt(id));
        }
        alarmIds(context).edit().remove(packageName).apply();
    }

    private static SharedPreferences alarmIds(Context context) {
        return context.getSharedPreferences("Cocos2dxAlarmManager", Context.MODE_PRIVATE);
    }

    private static PendingIntent alarmIntent(Context context, int id, String json) {
        Intent intent = new Intent(context, AlarmReceiver.class).putExtra(EXTRA_NOTIFY, json);
        return PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /** Posts the notification of a fired alarm. */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                JSONObject notify = new JSONObject(intent.getStringExtra(EXTRA_NOTIFY));
                Cocos2dxNotification.doNotify(context, notify.getString("packageName"), notify.getString("ticker"),
                        notify.getString("title"), notify.getString("text"), notify.getInt("id"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
