/*
 * Checks the whole path from saved reminders to notifications. Two reminders due nine seconds out
 * are saved and rescheduled. Every scheduled alarm is then fired, and the main looper is drained
 * so the broadcasts reach AlarmReceiver. The test expects two notifications and reads back the one
 * keyed by the hash of id "a".
 */
package eg.abdo.masar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {

    @Test
    public void firedAlarmsShowTheirReminders() {
        Context context = RuntimeEnvironment.getApplication();
        // Nine seconds ahead is past the three-second cutoff that reschedule applies, so both
        // entries get alarms.
        long at = System.currentTimeMillis() + 9000;
        // Reminder "b" has no title or body, yet it must still produce one of the two
        // notifications.
        Scheduler.save(context, "[{\"id\":\"a\",\"title\":\"دوا\",\"body\":\"بعد الأكل\",\"at\":" + at + "},{\"id\":\"b\",\"at\":" + at + "}]");
        Scheduler.reschedule(context);

        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        // The broadcasts are delivered on the main looper, so it is idled before the notifications
        // are counted.
        shadowOf(Looper.getMainLooper()).idle();

        ShadowNotificationManager shown = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
        assertEquals(2, shown.size());
        Notification n = shown.getNotification(Math.abs("a".hashCode()));
        assertEquals("دوا", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("بعد الأكل", n.extras.getString(Notification.EXTRA_TEXT));
    }
}
