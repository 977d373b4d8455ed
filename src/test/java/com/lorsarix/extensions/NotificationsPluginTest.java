/*
 * Drives AppActivity through Robolectric to check NotificationsPlugin scheduling and posting. Each
 * test starts with a resumed activity and reads both the shadow alarm manager and the same
 * preferences file the activity writes. fire triggers the next scheduled alarm, lets the main
 * looper handle the resulting broadcast, then returns the notification posted under the tag, or
 * null if none was posted.
 */
package com.lorsarix.extensions;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.astrobotgames.AgeOfGaints.R;

import org.cocos2dx.cpp.AppActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class NotificationsPluginTest {

    /**
     * setup runs create, start and resume, so the foreground flag is already true when each test
     * begins.
     */
    private final ActivityController<AppActivity> game = Robolectric.buildActivity(AppActivity.class).setup();
    private final AppActivity app = game.get();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    private final SharedPreferences prefs = app.getSharedPreferences("com.astrobotgames.AgeOfGaints", Context.MODE_MULTI_PROCESS);

    private Notification fire(int tag) throws Exception {
        // getNextScheduledAlarm removes the alarm it returns, unlike peekNextScheduledAlarm, so
        // each alarm fires at most once.
        alarms.getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(tag);
    }

    @Test
    public void foregroundFlagFollowsResumeAndPause() {
        String key = app.getString(R.string.app_in_foreground);
        assertTrue(prefs.getBoolean(key, false));
        game.pause();
        assertFalse(prefs.getBoolean(key, true));
        game.resume();
        assertTrue(prefs.getBoolean(key, false));
    }

    @Test
    public void showSetsAlarmAtNowPlusDelay() {
        long now = System.currentTimeMillis();
        // A 60-second delay on tag 3 should trigger at now plus 60 × 1000 = 60000 ms, allowing
        // 1000 ms for time elapsed during the call.
        NotificationsPlugin.show("Come back", 60, 3);
        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        assertEquals(now + 60000, alarm.getTriggerAtMs(), 1000);
    }

    @Test
    public void firedAlarmPostsOnlyInBackground() throws Exception {
        NotificationsPlugin.show("Come back", 60, 3);
        // The activity is resumed, so the flag is true and nothing is posted.
        assertNull(fire(3));
        // With the key removed, firing still posts nothing, so a missing flag counts as
        // foreground.
        prefs.edit().clear().commit();
        NotificationsPlugin.show("Come back", 60, 3);
        assertNull(fire(3));
        // Only after pause stores false does a fired alarm post.
        game.pause();
        NotificationsPlugin.show("Come back", 60, 3);
        Notification n = fire(3);
        assertEquals("Come back", shadowOf(n).getContentText());
        assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle());
        assertEquals(AppActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void showAgainOnSameTagFiresNewMessage() throws Exception {
        game.pause();
        NotificationsPlugin.show("A", 60, 1);
        NotificationsPlugin.show("B", 120, 1);
        // Firing yields B, so the second show on tag 1 leaves no pending alarm still carrying A.
        assertEquals("B", shadowOf(fire(1)).getContentText());
    }

    @Test
    public void cancelRemovesOnlyThatTag() {
        NotificationsPlugin.show("A", 60, 1);
        NotificationsPlugin.show("B", 60, 2);
        NotificationsPlugin.cancel(1);
        assertEquals(1, alarms.getScheduledAlarms().size());
        // The remaining alarm's request code is 2, matching the tag that was not cancelled.
        assertEquals(2, shadowOf(alarms.peekNextScheduledAlarm().operation).getRequestCode());
    }
}
