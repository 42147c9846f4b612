/*
 * Follows the app's launch chain under Robolectric. Each step turns the intent's component name
 * into an Activity class by reflection and runs it through full setup. It then prints the screen's
 * text views depth-first and takes the next intent from the activity's shadow. The loop ends when
 * a screen starts nothing.
 */
package eg.abdo.masar;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The host's part of a tap on the app's icon: starts the launcher activity and each activity
// that it opens in turn, and prints what each screen shows. Not a test; see README.
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void tapTheIcon() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        while (intent != null) {
            // asSubclass throws if the class the intent names is not an Activity.
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            Activity a = Robolectric.buildActivity(type, intent).setup().get();
            // A finishing activity is marked; on a first run, for example, the main screen
            // finishes after handing off to setup.
            System.out.println("== " + type.getSimpleName() + (a.isFinishing() ? " (finishes)" : ""));
            print(a.findViewById(android.R.id.content));
            // Only the first activity started is followed, and a null ends the loop.
            intent = shadowOf(a).getNextStartedActivity();
        }
    }

    /**
     * Buttons and edit texts are TextViews, so they print too: non-empty text on its own line,
     * then the hint in brackets. Other leaf views print nothing.
     */
    private static void print(View v) {
        if (v instanceof TextView) {
            TextView t = (TextView) v;
            if (t.length() > 0) System.out.println(t.getText());
            if (t.getHint() != null) System.out.println("[" + t.getHint() + "]");
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
        }
    }
}
