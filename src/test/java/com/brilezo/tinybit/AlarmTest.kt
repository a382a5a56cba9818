/*
 * Robolectric tests that drive the alarm flow as the system would: a broadcast is delivered, the
 * service it starts is created and run, and the shadows of the system managers and MediaPlayer
 * show the outcome. The tone field is filled by a create listener set before each test, so each
 * test sees the player that the service made.
 */
package com.brilezo.tinybit

import android.app.AlarmManager
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl
import storage.AlarmStore

@RunWith(RobolectricTestRunner::class)
class AlarmTest {
    private val app = RuntimeEnvironment.getApplication()
    private val audio = app.getSystemService(AudioManager::class.java)
    /**
     * One hour in milliseconds, 60 × 60 × 1000, used to place alarms ahead of or behind now.
     */
    private val hour = 3_600_000L
    private var tone: MediaPlayer? = null

    @Before
    fun hostPlaysMedia() {
        // Every data source gets a duration of 1000 ms and no preparation delay, so the shadow
        // player can prepare and start the tone.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(1000, 0) }
        ShadowMediaPlayer.setCreateListener { player, _ -> tone = player }
    }

    /**
     * A complete alarm intent; tests drop an extra or pass zero to check rejection.
     */
    private fun alarm(id: Int, time: Long) = Intent(app, AlarmBroadcastReceiver::class.java)
        .putExtra("id", id).putExtra("title", "Wake").putExtra("body", "Get up").putExtra("time", time)

    // Sends a broadcast as the system would and returns the service that it starts, if any
    private fun send(intent: Intent): Intent? {
        app.sendBroadcast(intent)
        // Idling the main looper delivers the broadcast; nextStartedService then pops the oldest
        // start request, or gives null when none was made.
        shadowOf(Looper.getMainLooper()).idle()
        return shadowOf(app).nextStartedService
    }

    /**
     * Fails the test when no service was started or the intent names another class, then creates
     * the service and calls onStartCommand with flags 0 and startId 1.
     */
    private fun <T : Service> run(service: Class<T>, intent: Intent?) =
        Robolectric.buildService(service, intent!!.also { assertEquals(service.name, it.component!!.className) })
            .create().startCommand(0, 1)

    private fun text(view: View, id: Int) = view.findViewById<TextView>(id).text.toString()

    @Test
    fun bootReschedulesAlarmsAheadAndDeletesPassedOnes() {
        val now = Calendar.getInstance().timeInMillis
        AlarmStore(app).writableDatabase.apply {
            execSQL("INSERT INTO alarms VALUES (?, ?, ?, ?)", arrayOf(1, "Wake", "Get up", now + hour))
            execSQL("INSERT INTO alarms VALUES (?, ?, ?, ?)", arrayOf(2, "Gym", "Go", now + 2 * hour))
            // Alarm 3 lies an hour in the past, so boot must drop it rather than schedule it.
            execSQL("INSERT INTO alarms VALUES (?, ?, ?, ?)", arrayOf(3, "Old", "Gone", now - hour))
        }
        run(RescheduleAlarmsService::class.java, send(Intent(Intent.ACTION_BOOT_COMPLETED)))

        val scheduled = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
        // Each alarm ahead must be set as RTC_WAKEUP at its own time, for example id 1 at now +
        // 3,600,000, with a PendingIntent to AlarmBroadcastReceiver carrying all four extras;
        // sorting by trigger time keeps the check free of the shadow's order.
        assertEquals(
            listOf(listOf(AlarmManager.RTC_WAKEUP, now + hour, 1, "Wake", "Get up", now + hour, AlarmBroadcastReceiver::class.java.name),
                listOf(AlarmManager.RTC_WAKEUP, now + 2 * hour, 2, "Gym", "Go", now + 2 * hour, AlarmBroadcastReceiver::class.java.name)),
            scheduled.sortedBy { it.triggerAtTime }.map {
                val intent = shadowOf(it.operation).savedIntent
                listOf(it.type, it.triggerAtTime, intent.getIntExtra("id", 0), intent.getStringExtra("title"),
                    intent.getStringExtra("body"), intent.getLongExtra("time", 0), intent.component!!.className)
            })
        assertEquals(listOf(1, 2), AlarmStore(app).getAllAlarms().map { it.id })
    }

    @Test
    fun alarmWithoutOverlayPermissionNotifiesAndIsDismissedFromTheNotification() {
        // A volume of 3 lets the test see it raised to the maximum while ringing and restored
        // afterwards.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
        val service = run(NotificationAlarmService::class.java, send(alarm(7, Calendar.getInstance().timeInMillis)))

        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals(listOf("Wake", "Get up", "tinybit_channel"),
            listOf(shadowOf(notification).contentTitle, shadowOf(notification).contentText, notification.channelId))
        assertEquals(notification, shadowOf(service.get()).lastForegroundNotification)
        assertTrue(shadowOf(tone).isReallyPlaying && tone!!.isLooping)
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        // A second alarm while the first rings replaces its tone and keeps the volume from before both
        val first = tone
        service.get().onStartCommand(send(alarm(8, Calendar.getInstance().timeInMillis))!!, 0, 2)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).state)

        // Tapping the notification sends its content intent; after the looper runs, a stop request
        // for NotificationAlarmService must be recorded.
        notification.contentIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(NotificationAlarmService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        // Robolectric records stopService without destroying the service, so destroy is called to
        // run onDestroy.
        service.destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(tone).state)
        // The restored volume is 3, from before the first alarm, not the maximum that the first
        // alarm set.
        assertEquals(3, audio.getStreamVolume(AudioManager.STREAM_MUSIC))
    }

    @Test
    fun alarmLackingAnExtraOrWithIdOrTimeZeroOrRestartedWithoutIntentStartsNothing() {
        val now = Calendar.getInstance().timeInMillis
        assertNull(send(alarm(7, now).apply { removeExtra("body") }))
        // An id or a time of 0 is rejected just like a missing extra.
        assertNull(send(alarm(0, now)))
        assertNull(send(alarm(7, 0)))
        for (service in listOf(NotificationAlarmService::class.java, AlarmService::class.java)) {
            // A service restarted by the system may get a null intent; neither service may post a
            // notification for it.
            val restarted: Service = Robolectric.buildService(service).create().get()
            restarted.onStartCommand(null, 0, 1)
        }
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }

    @Test
    fun alarmWithOverlayPermissionShowsTheOverlayUntilItsButtonIsPressed() {
        ShadowSettings.setCanDrawOverlays(true)
        // Hours 7 and 14 check the 12-hour format: 14 becomes 02:30 PM.
        for ((hourOfDay, label) in listOf(7 to "07:30 AM", 14 to "02:30 PM")) {
            // Calendar.set keeps the current seconds; the expected 05-03-2030 is day, month, year
            // for March 5.
            val time = Calendar.getInstance().apply { set(2030, Calendar.MARCH, 5, hourOfDay, 30) }.timeInMillis
            val service = run(AlarmService::class.java, send(alarm(7, time))).get()
            val windows = Shadow.extract<ShadowWindowManagerImpl>(service.getSystemService(WindowManager::class.java))
            val overlay = windows.views.single()
            assertEquals(listOf(label, "05-03-2030", "Wake", "Dismiss"),
                listOf(R.id.timeTextView, R.id.dateTextView, R.id.titleTextView, R.id.stopButton).map { text(overlay, it) })
            assertTrue(shadowOf(tone).isReallyPlaying)

            // Pressing the stop button must remove the overlay window and make the service stop
            // itself.
            overlay.findViewById<View>(R.id.stopButton).performClick()
            assertTrue(windows.views.isEmpty())
            assertTrue(shadowOf(service).isStoppedBySelf)
        }
    }

    @Test
    fun labelsFollowTheSetLanguage() {
        val settings = app.getSharedPreferences("settings", Context.MODE_PRIVATE)
        for ((language, dismiss) in listOf("es" to "Despedir", "fr" to "Rejeter", null to "Dismiss")) {
            // Putting null removes the key, so the last round checks the default labels; AM stays
            // the same in all three languages.
            settings.edit().putString("language", language).commit()
            assertEquals(listOf(dismiss, "AM"),
                listOf(AlarmStrings.instance.getDismissLabel(app), AlarmStrings.instance.getAmLabel(app)))
        }
    }
}
