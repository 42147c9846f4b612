package eg.abdo.masar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import org.json.JSONArray;
import org.json.JSONObject;

// كل منبه بيتسجل جوه الأندرويد نفسه (AlarmManager).
// الكود ده بيقرأ الريمايندرز المحفوظة ويسجلها.
public class Scheduler {

    public static final String PREFS = "masar";
    public static final String KEY_JSON = "reminders";
    public static final String KEY_CODES = "codes";

    // يحفظ المنبهات (JSON) في الـ SharedPreferences
    public static void save(Context context, String json) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_JSON, json == null ? "[]" : json)
                .apply();
    }

    // يمسح المنبهات القديمة ويسجل كل المنبهات اللي لسه في المستقبل.
    // ترجع عدد المنبهات اللي اتسجلت.
    public static int reschedule(Context context) {
        // Without an AlarmManager nothing is cancelled and the stored codes stay as they were, so
        // a later call can still cancel them.
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am == null) {
            return 0;
        }

        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);

        // امسح المنبهات اللي اتسجلت قبل كده (بنخزن أكوادها في codes)
        String oldCodes = prefs.getString(KEY_CODES, "");
        if (oldCodes != null && oldCodes.length() > 0) {
            String[] codesList = oldCodes.split(",");
            for (int i = 0; i < codesList.length; i++) {
                try {
                    int code = Integer.parseInt(codesList[i].trim());
                    // Cancel matches on request code and target component only. Extras are
                    // ignored, so this bare intent finds alarms that were scheduled with extras.
                    Intent intent = new Intent(context, AlarmReceiver.class);
                    PendingIntent pending = PendingIntent.getBroadcast(context, code, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                    am.cancel(pending);
                } catch (Exception e) {
                    // كود قديم مش صالح، كمل عادي
                }
            }
        }

        // Old alarms are already cancelled at this point, so a corrupt list leaves nothing
        // scheduled and saves empty codes.
        String json = prefs.getString(KEY_JSON, "[]");
        StringBuilder newCodes = new StringBuilder();
        int count = 0;
        long now = System.currentTimeMillis();

        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject r = arr.optJSONObject(i);
                if (r == null) continue;

                long at = r.optLong("at", 0);
                // اتجاهل المنبهات اللي وقتها عدى أو اللي فاضل عليها أقل من ٣ ثواني
                if (at <= now + 3000) continue;

                // The fallback id depends on position, so reordering entries gives them new codes.
                String id = r.optString("id", "r" + i);
                String title = r.optString("title", "مسار");
                String body = r.optString("body", "");

                // The request code is the alarm's identity. Ids with equal hashes share one slot,
                // and the later one replaces the earlier.
                int code = Math.abs(id.hashCode());

                Intent intent = new Intent(context, AlarmReceiver.class);
                intent.putExtra("title", title);
                intent.putExtra("body", body);
                intent.putExtra("id", id);
                PendingIntent pending = PendingIntent.getBroadcast(context, code, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

                // تسجيل المنبه: دقيق + يصحى من دوزة الموبايل
                try {
                    boolean canExact = true;
                    // The exact-alarm check exists only from API 31. Below that, exact alarms need
                    // no grant.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        canExact = am.canScheduleExactAlarms();
                    }
                    if (canExact) {
                        am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
                    } else {
                        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
                    }
                } catch (Exception e) {
                    // لو حصلت مشكلة جرب المنبه العادي
                    try {
                        // Inexact fallback if the exact call throws, for example when the grant is
                        // revoked after the check.
                        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, pending);
                    } catch (Exception e2) {
                        // ملقاش، كمل عادي
                    }
                }

                // The code is kept even if both set calls failed, so the next run still cancels
                // it.
                if (newCodes.length() > 0) {
                    newCodes.append(',');
                }
                newCodes.append(code);
                count++;
            }
        } catch (Exception e) {
            // JSON فاضي أو تالف
        }

        // حفظ الأكواد الجديدة عشان نقدر نمسحها في المرة الجاية، وحفظ وقت آخر تزامن
        prefs.edit()
                .putString(KEY_CODES, newCodes.toString())
                .putLong("last_sync", now)
                .putInt("count", count)
                .apply();

        return count;
    }
}
