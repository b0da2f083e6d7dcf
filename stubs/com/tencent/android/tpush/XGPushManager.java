/*
 * Stand-in for the XG push SDK (served nowhere): no push server is here.
 * Local pushes are scheduled with the AlarmManager and posted by XGLocalReceiver when their time comes;
 * the device's tags, which the push server would target, are kept in SharedPreferences.
 */
package com.tencent.android.tpush;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

public class XGPushManager {
    static final String TAG = "XGPushManager";
    static final String PREFS = "xg_push";

    public static void addLocalNotification(Context context, XGLocalMessage msg) {
        long when;
        try {
            when = new SimpleDateFormat("yyyyMMddHHmm").parse(msg.date + msg.hour + msg.min).getTime();
        } catch (ParseException e) {
            Log.e(TAG, "bad local push time: " + e);
            return;
        }
        SharedPreferences prefs = prefs(context);
        int id = prefs.getInt("local_count", 0);
        prefs.edit().putInt("local_count", id + 1).apply();
        Intent intent = new Intent(context, XGLocalReceiver.class)
                .putExtra("id", id).putExtra("title", msg.title).putExtra("content", msg.content);
        alarms(context).set(AlarmManager.RTC_WAKEUP, when,
                PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    public static void clearLocalNotifications(Context context) {
        SharedPreferences prefs = prefs(context);
        for (int id = prefs.getInt("local_count", 0) - 1; id >= 0; id--) {
            PendingIntent pending = PendingIntent.getBroadcast(context, id,
                    new Intent(context, XGLocalReceiver.class), PendingIntent.FLAG_NO_CREATE);
            if (pending != null) {
                alarms(context).cancel(pending);
                pending.cancel();
            }
        }
        prefs.edit().putInt("local_count", 0).apply();
    }

    public static void setTag(Context context, String tag) {
        Set<String> tags = getTags(context);
        tags.add(tag);
        prefs(context).edit().putStringSet("tags", tags).apply();
    }

    public static void deleteTag(Context context, String tag) {
        Set<String> tags = getTags(context);
        tags.remove(tag);
        prefs(context).edit().putStringSet("tags", tags).apply();
    }

    public static Set<String> getTags(Context context) {
        return new HashSet<String>(prefs(context).getStringSet("tags", new HashSet<String>()));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static AlarmManager alarms(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
