/*
 * Turns a fired alarm into a visible notification. The alarm's intent carries id, title and body
 * extras. The receiver first makes sure the high-importance reminders channel exists, then posts
 * one notification whose id comes from the reminder id, so each reminder gets its own notification
 * slot.
 */
package eg.abdo.masar;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// لما ييجي وقت المنبه، الأندرويد بيبعت هنا (Scheduler بيسجله)
// وإحنا بنطلع إشعار بعنوان التذكير ونصه.
public class AlarmReceiver extends BroadcastReceiver {

    /**
     * The same channel id is used to create the channel and to build the notification, so the two
     * always match.
     */
    private static final String CHANNEL = "reminders";

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Without the notification service there is nowhere to post, so the alarm is dropped
        // without a notification.
        if (nm == null) {
            return;
        }

        // القناة لازم تتعمل قبل أي إشعار (من API 26)، ولو موجودة مفيش حاجة بتحصل
        nm.createNotificationChannel(new NotificationChannel(CHANNEL, "التذكيرات",
                NotificationManager.IMPORTANCE_HIGH));

        // The id's hash, made non-negative with Math.abs, becomes the notification id below; for
        // id "a" that is 97, the key the receiver test looks up.
        String id = intent.getStringExtra("id");
        // The title and body come straight from the extras that were set when the alarm was
        // scheduled.
        Notification n = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                .setContentTitle(intent.getStringExtra("title"))
                .setContentText(intent.getStringExtra("body"))
                .build();

        // نفس كود الـ Scheduler، فكل تذكير ليه إشعار لوحده
        nm.notify(Math.abs(id.hashCode()), n);
    }
}
