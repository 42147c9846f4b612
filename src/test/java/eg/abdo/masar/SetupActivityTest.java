/*
 * Taps SetupActivity's buttons by child index and checks, through the activity's shadow, what each
 * tap starts or requests. assertOpensForThisPackage expects a settings intent aimed at this app's
 * package URI. The fallback test turns on activity checking and registers resolvers only for the
 * general screens. The specific request screens then cannot be started, and the activity has to
 * use the alternatives. The last test checks the flag MainActivity reads to skip setup.
 */
package eg.abdo.masar;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.Settings;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SetupActivityTest {

    /**
     * The field is created per test instance, so each test gets a freshly set-up activity.
     */
    private final SetupActivity activity = Robolectric.setupActivity(SetupActivity.class);

    // Views by place: 2 notifications, 3 exact alarms, 5 app settings, 6 battery, 7 done.
    private Intent click(int index) {
        ((ViewGroup) ((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0))
                .getChildAt(index).performClick();
        // Returns null when the tap started no activity.
        return shadowOf(activity).getNextStartedActivity();
    }

    private Intent assertOpensForThisPackage(int index, String action) {
        Intent i = click(index);
        assertEquals(action, i.getAction());
        // The data must be this package's URI so that the settings screen opens on this app.
        assertEquals("package:eg.abdo.masar", i.getDataString());
        return i;
    }

    @Test
    public void notificationsButtonRequestsThePermission() {
        // The notifications button asks for the runtime permission rather than starting a screen.
        click(2);
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void exactAlarmButtonOpensItsSettings() {
        assertOpensForThisPackage(3, Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM);
    }

    @Test
    public void appSettingsButtonOpensInANewTask() {
        Intent i = assertOpensForThisPackage(5, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        // The app-details intent must carry the NEW_TASK flag.
        assertTrue((i.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void batteryButtonAsksForTheExemption() {
        assertOpensForThisPackage(6, Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
    }

    @Test
    public void missingScreensFallBackToGeneralOnes() {
        // With activity checking on, starting an intent that nothing resolves fails, which forces
        // the activity to use its fallbacks.
        shadowOf(activity.getApplication()).checkActivities(true);
        for (Intent screen : new Intent[]{new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:eg.abdo.masar")), new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)}) {
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "com.android.settings";
            info.activityInfo.name = "Settings";
            // Only the general screens get a resolver, so the exact-alarm and battery-exemption
            // requests stay unresolved.
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(screen, info);
        }

        // The exact-alarm button falls back to this app's details screen, and the battery button
        // to the general optimization list.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, click(3).getAction());
        assertEquals(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS, click(6).getAction());
    }

    @Test
    public void doneButtonStoresSetupAndOpensMain() {
        // Done must store setup_done in the masar preferences file, start MainActivity and finish
        // the setup screen.
        assertEquals(MainActivity.class.getName(), click(7).getComponent().getClassName());
        assertTrue(activity.getSharedPreferences("masar", Context.MODE_PRIVATE).getBoolean("setup_done", false));
        assertTrue(activity.isFinishing());
    }
}
