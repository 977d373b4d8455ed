/*
 * Schedules delayed local notifications through AlarmManager and posts them when the alarm
 * broadcast arrives. The constructor taking an AppActivity stores it in a static field that show
 * and cancel use as their Context, so it must run before either static call. show builds a
 * broadcast PendingIntent keyed by tag and sets a wake-up alarm for it. When the alarm fires,
 * onReceive reads the tag and message back from the intent and posts a notification under that
 * tag, but only while a shared preference says the app is not in the foreground. cancel rebuilds
 * the same PendingIntent to remove a pending alarm.
 */
package com.lorsarix.extensions;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.util.Calendar;

import org.cocos2dx.cpp.AppActivity;

import com.astrobotgames.AgeOfGaints.R;

public class NotificationsPlugin extends BroadcastReceiver {

    public static final int REQUEST_CODE = 0;
    /**
     * Static, so it is shared by every instance, and the no-argument constructor the system uses
     * for the broadcast leaves it unchanged.
     */
    private static AppActivity app = null;

    public NotificationsPlugin() {
    }

    public NotificationsPlugin(AppActivity application) {
        app = application;
    }

    protected boolean isAppInForeground(Context context) {
        SharedPreferences sharedPref = context.getSharedPreferences("com.astrobotgames.AgeOfGaints", Context.MODE_MULTI_PROCESS);
        // Defaults to true, so if the flag was never written, every arriving alarm is dropped
        // without a notification.
        boolean inForeground = sharedPref.getBoolean(context.getString(R.string.app_in_foreground), true);
        Log.d("NotificationsPlugin", "isAppInForeground: " + inForeground);
        return inForeground;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (!isAppInForeground(context)) {

            // The tag becomes the notification id, so a later alarm with the same tag replaces a
            // notification that is still shown.
            int tag = intent.getIntExtra("tag", 0);
            String message = intent.getStringExtra("message");
            Log.d("NotificationsPlugin", "onReceive: tag " + tag + ", message " + message);

            Intent resultIntent = new Intent(context, AppActivity.class);

            resultIntent.setAction(Intent.ACTION_MAIN);
            resultIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The request code is always 0, so every notification shares one PendingIntent that
            // launches the app's main activity.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            context,
                            REQUEST_CODE,
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.drawable.icon)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText(message)
                            .setContentIntent(resultPendingIntent)
                            .setAutoCancel(true)
                            .setTicker(message)
                            .setDefaults(Notification.DEFAULT_ALL);

            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            manager.notify(tag, mBuilder.build());
        }
    }

    public static void show(String message, int delaySeconds, int tag) {

        Log.d("NotificationsPlugin", "show: tag " + tag + ", message " + message + ", delay " + delaySeconds);

        PendingIntent notificationIntent = getNotificationIntent(message, tag);

        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        // For example, a delay of 30 gives the current time plus 30000 ms.
        calendar.add(Calendar.SECOND, delaySeconds);

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Setting an alarm for a matching PendingIntent replaces the earlier alarm, so calling
        // show again with the same tag reschedules it.
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), notificationIntent);
    }

    public static void cancel(int tag) {

        Log.d("NotificationsPlugin", "cancel: tag " + tag);

        // The message can be null here because PendingIntent matching ignores extras and compares
        // only the target component and the request code, which is the tag.
        PendingIntent notificationIntent = getNotificationIntent(null, tag);

        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        am.cancel(notificationIntent);
    }

    private static PendingIntent getNotificationIntent(String message, int tag) {

        Intent notificationIntent = new Intent(app, NotificationsPlugin.class);
        notificationIntent.putExtra("tag", tag);
        notificationIntent.putExtra("message", message);

        // Use tag as request code, cancelling will try to match the request code
        return PendingIntent.getBroadcast(app, tag, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
