/*
 * Main screen: on a first run it redirects to setup, and otherwise it builds in code a form for
 * adding timed reminders. Reminders are kept as one JSON array in shared preferences under
 * Scheduler.KEY_JSON. Each tap on the add button appends one entry, saves the whole array through
 * Scheduler.save, and then calls Scheduler.reschedule to rebuild the alarms, showing the count it
 * returns. Creating the screen also calls reschedule, so saved reminders regain their alarms every
 * time it opens.
 */
package eg.abdo.masar;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

// الشاشة الرئيسية: بتسجل التذكيرات المحفوظة تاني وبتضيف تذكير جديد.
public class MainActivity extends Activity {

    /**
     * The label is assigned in onCreate before any showCount call, and showCount relies on it
     * being set.
     */
    private TextView count;

    @Override
    protected void onCreate(Bundle save) {
        super.onCreate(save);

        // أول مرة: شاشة الإعداد الأول
        if (!getSharedPreferences(Scheduler.PREFS, MODE_PRIVATE).getBoolean("setup_done", false)) {
            // The setup_done flag defaults to false, so a fresh install starts SetupActivity and
            // this activity finishes before building any views.
            startActivity(new Intent(this, SetupActivity.class));
            finish();
            return;
        }

        ScrollView scroll = new ScrollView(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // Raw pixels, not dp.
        box.setPadding(48, 110, 48, 48);
        // The colour is set on the scroll view rather than the padded box, so it fills the whole
        // window.
        scroll.setBackgroundColor(0xFFF7F5F0);

        TextView title = new TextView(this);
        title.setText("مسار");
        title.setTextSize(20);
        title.setTextColor(0xFF1F2C27);
        title.setGravity(Gravity.RIGHT);
        box.addView(title);

        count = new TextView(this);
        count.setTextSize(14);
        count.setTextColor(0xFF5A6A63);
        count.setGravity(Gravity.RIGHT);
        count.setPadding(0, 12, 0, 28);
        box.addView(count);

        final EditText titleField = field(box, "العنوان");
        final EditText bodyField = field(box, "النص");
        final EditText minutesField = field(box, "بعد كام دقيقة؟");
        // This only brings up a number keyboard; the text is still parsed and checked in the click
        // handler.
        minutesField.setInputType(InputType.TYPE_CLASS_NUMBER);

        Button add = new Button(this);
        add.setText("ضيف التذكير");
        add.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                long minutes;
                // Empty or non-numeric text fails to parse, puts an error on the field and adds
                // nothing. The value is not range-checked, so 0 is accepted, and reschedule then
                // skips it as not far enough ahead.
                try {
                    minutes = Long.parseLong(minutesField.getText().toString().trim());
                } catch (NumberFormatException e) {
                    minutesField.setError("اكتب عدد الدقايق");
                    return;
                }

                JSONArray arr;
                // The stored array is read first so the new entry is appended to the existing
                // reminders rather than replacing them.
                try {
                    arr = new JSONArray(getSharedPreferences(Scheduler.PREFS, MODE_PRIVATE)
                            .getString(Scheduler.KEY_JSON, "[]"));
                } catch (JSONException e) {
                    // زي الـ Scheduler: JSON تالف يعني مفيش تذكيرات
                    arr = new JSONArray();
                }
                // With an empty title no title key is put at all, which is what lets the Scheduler
                // fall back to its default title.
                Map<String, Object> r = new HashMap<>();
                // A random UUID gives each reminder its own id, whose hash later serves as its
                // alarm and notification code.
                r.put("id", UUID.randomUUID().toString());
                // من غير عنوان الـ Scheduler بيحط «مسار»
                if (titleField.length() > 0) {
                    r.put("title", titleField.getText().toString());
                }
                r.put("body", bodyField.getText().toString());
                // The due time is absolute wall-clock milliseconds. For example, 5 minutes adds 5
                // × 60000 = 300000 ms to the current time.
                r.put("at", System.currentTimeMillis() + minutes * DateUtils.MINUTE_IN_MILLIS);
                arr.put(new JSONObject(r));
                // The whole array is rewritten on every add. Reschedule has to run after this save
                // so that it reads the new entry.
                Scheduler.save(MainActivity.this, arr.toString());

                // The fields are cleared only after a successful add, so a failed parse keeps what
                // the user typed.
                showCount(Scheduler.reschedule(MainActivity.this));
                titleField.setText("");
                bodyField.setText("");
                minutesField.setText("");
            }
        });
        box.addView(add);

        scroll.addView(box);
        setContentView(scroll);

        // سجل التذكيرات المحفوظة تاني
        showCount(Scheduler.reschedule(this));
    }

    /**
     * Each call appends the new input to the box, so the order of calls fixes the child indexes
     * the tests use: 2 title, 3 body, 4 minutes.
     */
    private EditText field(LinearLayout box, String hint) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setGravity(Gravity.RIGHT);
        box.addView(e);
        return e;
    }

    private void showCount(int n) {
        count.setText("التذكيرات المتسجلة: " + n);
    }
}
