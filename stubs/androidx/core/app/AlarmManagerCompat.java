// Stand-in for androidx.core's AlarmManagerCompat (Google's Maven repository can't be reached here):
// the one member that the module calls, handing on to AlarmManager.
package androidx.core.app;

import android.app.AlarmManager;
import android.app.PendingIntent;

public final class AlarmManagerCompat {
    private AlarmManagerCompat() {}

    public static void setExactAndAllowWhileIdle(AlarmManager alarmManager, int type, long triggerAtMillis,
            PendingIntent operation) {
        // Unlike the library, no fallback below API 23.
        alarmManager.setExactAndAllowWhileIdle(type, triggerAtMillis, operation);
    }
}
