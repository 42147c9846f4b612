/*
 * Pins down Scheduler.reschedule against the shadowed AlarmManager and the preferences it writes.
 * Reminders are JSON strings timed relative to now. Reschedule returns how many alarms it set and
 * stores their request codes under KEY_CODES, along with count and last_sync. Through those codes
 * a later call can cancel the alarms of reminders that are no longer listed.
 */
package eg.abdo.masar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class SchedulerTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
    private final SharedPreferences prefs = context.getSharedPreferences(Scheduler.PREFS, Context.MODE_PRIVATE);

    /**
     * Builds a reminder with no title or body; fromNow is added to the current time and is
     * negative for a reminder in the past.
     */
    private static String reminder(String id, long fromNow) {
        return "{\"id\":\"" + id + "\",\"at\":" + (System.currentTimeMillis() + fromNow) + "}";
    }

    @Test
    public void schedulesOnlyRemindersMoreThanThreeSecondsAhead() {
        // The reminder at -9 s and the one at +2 s are skipped, and only the one at +9 s is kept.
        Scheduler.save(context, "[" + reminder("past", -9000) + "," + reminder("soon", 2000) + "," + reminder("later", 9000) + "]");

        assertEquals(1, Scheduler.reschedule(context));
        assertEquals(1, alarms.getScheduledAlarms().size());
        // With a single alarm, the stored codes string is just that reminder's hash made
        // non-negative.
        assertEquals(String.valueOf(Math.abs("later".hashCode())), prefs.getString(Scheduler.KEY_CODES, null));
        assertEquals(1, prefs.getInt("count", 0));
        assertTrue(prefs.getLong("last_sync", 0) > 0);
    }

    @Test
    public void rescheduleCancelsWhatIsNoLongerListed() {
        Scheduler.save(context, "[" + reminder("a", 9000) + "," + reminder("b", 9000) + "]");
        Scheduler.reschedule(context);
        // Dropping "a" from the saved list must cancel its alarm on the next reschedule, leaving
        // only "b".
        Scheduler.save(context, "[" + reminder("b", 9000) + "]");
        Scheduler.reschedule(context);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals("b", shadowOf(alarms.peekNextScheduledAlarm().operation).getSavedIntent().getStringExtra("id"));

        // Corrupt JSON: the old alarms go and nothing takes their place.
        Scheduler.save(context, "[{");
        // Unparseable JSON counts as no reminders, so the stored codes string is left empty.
        assertEquals(0, Scheduler.reschedule(context));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        assertEquals("", prefs.getString(Scheduler.KEY_CODES, null));
    }

    @Test
    public void exactOnlyWhenAllowed() {
        Scheduler.save(context, "[" + reminder("a", 9000) + "]");
        // setCanScheduleExactAlarms is static on the shadow, so it is set before each reschedule.
        // An exact alarm shows the exact window, and an inexact one any other window.
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        Scheduler.reschedule(context);
        assertEquals(ShadowAlarmManager.WINDOW_EXACT, alarms.peekNextScheduledAlarm().getWindowLengthMs());

        ShadowAlarmManager.setCanScheduleExactAlarms(false);
        Scheduler.reschedule(context);
        assertNotEquals(ShadowAlarmManager.WINDOW_EXACT, alarms.peekNextScheduledAlarm().getWindowLengthMs());
    }
}
