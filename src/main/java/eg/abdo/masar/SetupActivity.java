/*
 * Builds a scrollable setup screen entirely in code. Each button sends the user to one system
 * page: the notification permission prompt, exact alarm access, the app's details page or the
 * battery optimization exemption. Buttons fall back to a broader settings page when the specific
 * screen cannot start, and quietly give up if that fails too. The last button stores a flag in the
 * same preferences file that Scheduler uses, then hands off to MainActivity.
 */
package eg.abdo.masar;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

// شاشة إعداد: بتساعد المستخدم يفتح أذونات المنبهات اللي محتاجينها
// عشان التنبيهات توصل وانت بره التطبيق.
public class SetupActivity extends Activity {

    /**
     * Request code that tags the notification permission request when its result comes back to
     * this activity.
     */
    private static final int REQ_NOTIF = 11;

    @Override
    protected void onCreate(Bundle save) {
        super.onCreate(save);

        ScrollView scroll = new ScrollView(this);
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        // These values are raw pixels, not dp, so the spacing looks different on screens of
        // different density.
        box.setPadding(48, 110, 48, 48);
        // The color is set on the ScrollView, the outer view given to setContentView, so it fills
        // the whole window even when the content is short.
        scroll.setBackgroundColor(0xFFF7F5F0);

        TextView title = new TextView(this);
        title.setText("عشان التذكيرات توصل وانت بره التطبيق");
        title.setTextSize(20);
        title.setTextColor(0xFF1F2C27);
        // Right gravity suits the Arabic text, which reads right to left.
        title.setGravity(Gravity.RIGHT);
        box.addView(title);

        TextView intro = new TextView(this);
        intro.setText("محتاجين ٣ حاجات بسيطة، وبعدها التطبيق بيشتغل من غير نت خالص.");
        intro.setTextSize(14);
        intro.setTextColor(0xFF5A6A63);
        intro.setGravity(Gravity.RIGHT);
        intro.setPadding(0, 12, 0, 28);
        box.addView(intro);

        Button b1 = new Button(this);
        b1.setText("١) اسمح بالإشعارات");
        b1.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // POST_NOTIFICATIONS became a runtime permission in Android 13, so on older
                // versions this button does nothing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, REQ_NOTIF);
                }
            }
        });
        box.addView(b1);

        Button b2 = new Button(this);
        b2.setText("٢) اسمح بالمنبهات الدقيقة");
        b2.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Exact alarm access has its own settings screen from Android 12 on, which matches
                // Scheduler's canScheduleExactAlarms check. Without this access, Scheduler uses
                // inexact alarms.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    try {
                        Intent i = new Intent(Settings.ACTION_REQUEST_SCHEDULE_EXACT_ALARM,
                                Uri.parse("package:" + getPackageName()));
                        startActivity(i);
                    } catch (Exception e) {
                        // startActivity throws when no activity can handle the intent, so the app
                        // details page is opened instead.
                        openAppSettings();
                    }
                } else {
                    openAppSettings();
                }
            }
        });
        box.addView(b2);

        TextView hint = new TextView(this);
        hint.setText("لو الزرار ده مش بيتفتح: أندرويد بيقفل «الإعدادات المقيدة» على التطبيقات اللي مش من المتجر. من صفحة إعدادات التطبيق اللي تحت، دوس على النقطتين ⋮ فوق يمين ← «السماح بالإعدادات المقيدة»، وبعدها ارجع للزرار ده تاني.");
        hint.setTextSize(12.5f);
        hint.setTextColor(0xFF7D8B85);
        hint.setGravity(Gravity.RIGHT);
        hint.setPadding(0, 4, 0, 12);
        box.addView(hint);

        Button bApp = new Button(this);
        bApp.setText("افتح إعدادات التطبيق في أندرويد");
        bApp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openAppSettings();
            }
        });
        box.addView(bApp);

        Button b3 = new Button(this);
        b3.setText("٣) شيل تحسين البطارية لمسار");
        b3.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // This asks for this app's battery exemption directly. If that screen cannot
                    // start, the general optimization list is opened and the user picks the app
                    // there.
                    startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                            Uri.parse("package:" + getPackageName())));
                } catch (Exception e) {
                    try {
                        startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
                    } catch (Exception e2) {
                        // ملقاش، خلاص
                    }
                }
            }
        });
        box.addView(b3);

        Button done = new Button(this);
        done.setText("تمام، افتح مسار");
        done.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // setup_done is set no matter which permissions were actually granted.
                getSharedPreferences(Scheduler.PREFS, MODE_PRIVATE).edit()
                        .putBoolean("setup_done", true).apply();
                // Calling finish right after starting MainActivity removes the setup screen from
                // the back stack.
                startActivity(new Intent(SetupActivity.this, MainActivity.class));
                finish();
            }
        });
        box.addView(done);

        scroll.addView(box);
        setContentView(scroll);
    }

    private void openAppSettings() {
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + getPackageName()));
            // NEW_TASK opens the system settings page in its own task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
        } catch (Exception e) {
            // مفيش إعدادات التطبيق، سيبها تعدي
        }
    }
}
