/*
 * Drives MainActivity through its views by child index and checks the results on the shadowed
 * AlarmManager. openAfterSetup marks setup as done before the activity is created, so the
 * first-run redirect is skipped. The other helpers type into the fields and tap the add button.
 * Robolectric gives each test fresh app state, so alarm counts start at zero.
 */
package eg.abdo.masar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));

    // Views by place: 1 count, 2 title, 4 minutes, 5 add.
    private ViewGroup openAfterSetup() {
        // This must be the same preferences file MainActivity reads through Scheduler.PREFS;
        // otherwise the activity still sees a first run and finishes.
        context.getSharedPreferences("masar", Context.MODE_PRIVATE).edit().putBoolean("setup_done", true).apply();
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // This unwraps the content frame and then the ScrollView to reach the vertical box that
        // holds the label, the fields and the button.
        return (ViewGroup) ((ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
    }

    private static TextView view(ViewGroup box, int index) {
        return (TextView) box.getChildAt(index);
    }

    /**
     * The body field at index 3 is left untouched, so reminders added here carry an empty body.
     */
    private static void add(ViewGroup box, String title, String minutes) {
        view(box, 2).setText(title);
        view(box, 4).setText(minutes);
        view(box, 5).performClick();
    }

    private String titleOfAlarm(int index) {
        // Reads the title extra from the PendingIntent the alarm was scheduled with; the index
        // follows the shadow's list of scheduled alarms.
        return shadowOf(alarms.getScheduledAlarms().get(index).operation).getSavedIntent().getStringExtra("title");
    }

    @Test
    public void launcherOpensSetupOnTheFirstRun() {
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity a = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        // With no setup_done flag, the activity finishes and starts SetupActivity instead of
        // showing the form.
        assertTrue(a.isFinishing());
        assertEquals(SetupActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openingReschedulesSavedReminders() {
        Scheduler.save(context, "[{\"id\":\"a\",\"at\":" + (System.currentTimeMillis() + 9000) + "}]");
        // The count label ends with the number reschedule returned, here the one saved reminder.
        assertTrue(view(openAfterSetup(), 1).getText().toString().endsWith(" 1"));
        assertEquals(1, alarms.getScheduledAlarms().size());
    }

    @Test
    public void addedRemindersBecomeAlarms() {
        ViewGroup box = openAfterSetup();
        add(box, "", "5");
        add(box, "دوا", "10");

        assertEquals(2, alarms.getScheduledAlarms().size());
        // The reminder added with an empty title stored no title key, so its alarm carries the
        // fallback title.
        assertEquals("مسار", titleOfAlarm(0));
        assertEquals("دوا", titleOfAlarm(1));
        assertTrue(view(box, 1).getText().toString().endsWith(" 2"));
        // After a successful add the minutes field is cleared.
        assertEquals(0, view(box, 4).length());
    }

    @Test
    public void emptyMinutesAddsNothing() {
        ViewGroup box = openAfterSetup();
        add(box, "دوا", "");
        assertTrue(alarms.getScheduledAlarms().isEmpty());
        // Empty minutes fail to parse, so an error is set and nothing is scheduled.
        assertNotNull(view(box, 4).getError());
    }
}
