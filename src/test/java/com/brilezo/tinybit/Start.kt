/*
 * Runs one alarm end to end under Robolectric and prints what happens. Alarms from the alarms
 * property are written to the store, overlay permission and language are set from their
 * properties, the boot broadcast is sent and the scheduled alarms are listed. The earliest is then
 * fired, the overlay, notifications and tone state are printed, and the alarm is dismissed through
 * the overlay's stop button or, without an overlay, the notification. runStartedServices turns
 * each start request into a running service kept in services, so the stopped ones can be destroyed
 * at the end.
 */
package com.brilezo.tinybit

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import java.util.Date
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import storage.AlarmStore

/**
 * The start: plays the part of Android, under Robolectric, for the module's manifest and classes.
 * mvn -q test -Dtest=Start -Dalarms='id|title|body|time;...' -Doverlay=true -Dlanguage=es
 */
@RunWith(RobolectricTestRunner::class)
class Start {
    private val app = RuntimeEnvironment.getApplication()
    private val services = ArrayList<ServiceController<out Service>>()
    private var tone: MediaPlayer? = null

    // Delivers the pending broadcasts, then runs each service that the app has started
    private fun runStartedServices() {
        shadowOf(Looper.getMainLooper()).idle()
        while (true) {
            // Loops until no start request is left, so a service started while another starts is
            // run too.
            val intent = shadowOf(app).nextStartedService ?: return
            @Suppress("UNCHECKED_CAST")
            val service = Class.forName(intent.component!!.className) as Class<Service>
            // Each service is created and started with flags 0 and startId 1, as on a first start.
            services.add(Robolectric.buildService(service, intent).create().startCommand(0, 1))
        }
    }

    @Test
    fun start() {
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(60_000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> tone = player }
        val database = AlarmStore(app).writableDatabase
        // Entries are separated by ; and fields by |; blank entries, such as one after a trailing
        // ;, are skipped, and a missing property gives no rows.
        for (alarm in System.getProperty("alarms", "").split(";").filter { it.isNotBlank() }) {
            // Fewer than four fields throws IndexOutOfBoundsException, fields past the fourth are
            // ignored, and a non-numeric id or time throws NumberFormatException.
            val (id, title, body, time) = alarm.split("|")
            database.execSQL("INSERT INTO alarms VALUES (?, ?, ?, ?)", arrayOf(id.toInt(), title, body, time.toLong()))
        }
        ShadowSettings.setCanDrawOverlays(System.getProperty("overlay").toBoolean())
        // A missing language property stores null, which removes the key.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
            .putString("language", System.getProperty("language")).commit()

        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        runStartedServices()
        val alarmManager = shadowOf(app.getSystemService(AlarmManager::class.java))
        for (alarm in alarmManager.scheduledAlarms) {
            val extras = shadowOf(alarm.operation).savedIntent
            println("scheduled at ${Date(alarm.triggerAtTime)}: id=${extras.getIntExtra("id", 0)} " +
                "title=${extras.getStringExtra("title")} body=${extras.getStringExtra("body")} time=${extras.getLongExtra("time", 0)}")
        }
        // With nothing scheduled, the run ends here after saying so.
        val earliest = alarmManager.scheduledAlarms.minByOrNull { it.triggerAtTime } ?: return println("no alarm ahead")

        // Firing sends the alarm's PendingIntent; the services that its receiver starts are then
        // run.
        alarmManager.fireAlarm(earliest)
        runStartedServices()
        val windows = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java))
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val overlay = windows.views.firstOrNull()
        if (overlay != null) {
            println("overlay: " + listOf(R.id.timeTextView, R.id.dateTextView, R.id.titleTextView, R.id.stopButton)
                .joinToString(" | ") { overlay.findViewById<TextView>(it).text })
        }
        for (notification in notifications.allNotifications) {
            println("notification: ${shadowOf(notification).contentTitle} | ${shadowOf(notification).contentText}")
        }
        println("tone playing: ${tone != null && shadowOf(tone).isReallyPlaying}")

        // Dismissal follows whichever path the alarm took; single fails unless exactly one
        // notification was posted.
        if (overlay != null) {
            overlay.findViewById<View>(R.id.stopButton).performClick()
        } else {
            notifications.allNotifications.single().contentIntent.send()
        }
        shadowOf(Looper.getMainLooper()).idle()
        // Pops every recorded stop request until none is left, keeping the class names.
        val stopped = generateSequence { shadowOf(app).nextStoppedService?.component?.className }.toSet()
        for (service in services) {
            // A service is destroyed, running its onDestroy, when it stopped itself or a
            // stopService named its class; Robolectric does neither on its own.
            if (shadowOf(service.get()).isStoppedBySelf || service.get().javaClass.name in stopped) service.destroy()
        }
        println("dismissed: overlay shown: ${windows.views.isNotEmpty()}, notifications: ${notifications.allNotifications.size}, " +
            "tone playing: ${tone != null && shadowOf(tone).isReallyPlaying}")
    }
}
