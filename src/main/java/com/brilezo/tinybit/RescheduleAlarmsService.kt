/*
 * Rebuilds the system alarm schedule from the stored alarms. Each stored alarm that is still in
 * the future gets an exact wake-up alarm that broadcasts its id, title, body and time to
 * AlarmBroadcastReceiver. Alarms at or before the current time are deleted from the store instead.
 */
package com.brilezo.tinybit

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.AlarmManagerCompat
import java.util.Calendar
import storage.AlarmStore

class RescheduleAlarmsService : Service() {
    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        val alarmStore = AlarmStore(this)
        val alarmManager = getSystemService(ALARM_SERVICE) as AlarmManager
        // Schedule alarms that are still ahead again and drop the ones that have passed
        for (alarm in alarmStore.getAllAlarms()) {
            // Read on each pass, so "now" moves forward while the loop runs.
            val calendar = Calendar.getInstance()
            // An alarm set for exactly the current millisecond counts as passed and is deleted.
            if (alarm.time > calendar.getTimeInMillis()) {
                val alarmReceiver = Intent(this, AlarmBroadcastReceiver::class.java)
                alarmReceiver.putExtra("id", alarm.id)
                alarmReceiver.putExtra("title", alarm.title)
                alarmReceiver.putExtra("body", alarm.body)
                alarmReceiver.putExtra("time", alarm.time)
                // Using the alarm id as the request code means running this again replaces each
                // alarm's PendingIntent, and so its scheduled alarm, instead of adding a second
                // one.
                val pendingIntent = PendingIntent.getBroadcast(
                    this,
                    alarm.id,
                    alarmReceiver,
                    pendingIntentFlags()
                )
                // RTC_WAKEUP takes wall-clock millis and wakes the device; the compat call picks
                // the exact-alarm method available on the running API level.
                AlarmManagerCompat.setExactAndAllowWhileIdle(
                    alarmManager,
                    AlarmManager.RTC_WAKEUP,
                    alarm.time,
                    pendingIntent
                )
            } else {
                alarmStore.deleteAlarm(alarm.id)
            }
        }
        return START_STICKY
    }

    // FLAG_IMMUTABLE is only available from API 23 on
    private fun pendingIntentFlags(): Int {
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
    }
}
