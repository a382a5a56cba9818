/*
 * Rings an alarm as a foreground service. Each start that carries a complete set of extras posts
 * an ongoing notification whose tap broadcasts those extras to
 * NotificationDismissAlarmBroadcastReceiver, promotes the service to the foreground, turns the
 * music stream up to its maximum and loops the alarm tone. The player and the saved volume are
 * kept across starts: the volume is captured only while no player exists, so a second alarm does
 * not save the already raised level. onDestroy stops the tone and puts back the saved volume.
 */
package com.brilezo.tinybit

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat

open class NotificationAlarmService : Service() {
    companion object {
        // FLAG_IMMUTABLE is only available from API 23 on
        private fun pendingIntentFlags(): Int {
            // FLAG_UPDATE_CURRENT makes a repeat use of the same request code refresh the extras
            // of the existing PendingIntent.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE else PendingIntent.FLAG_UPDATE_CURRENT
        }
    }

    /**
     * Shared by onStartCommand and onDestroy; it holds the tone of the most recent alarm.
     */
    private var mediaPlayer: MediaPlayer? = null
    private var audioManager: AudioManager? = null
    /**
     * Music stream volume from before the first ringing alarm; it stays 0 until a valid start sets
     * it.
     */
    private var savedVolume = 0

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onDestroy() {
        mediaPlayer?.let {
            if (it.isPlaying) {
                it.stop()
                it.release()
            }
        }
        // Put the music stream back to the volume it had before the alarm
        audioManager?.setStreamVolume(AudioManager.STREAM_MUSIC, savedVolume, 0)
        super.onDestroy()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Missing extras fall back to 0 or null, which the check below treats as "no alarm"; the
        // same happens when a sticky restart passes a null intent.
        val id = intent?.getIntExtra("id", 0) ?: 0
        val title = intent?.getStringExtra("title")
        val body = intent?.getStringExtra("body")
        val time = intent?.getLongExtra("time", 0L) ?: 0L

        if (id != 0 && title != null && body != null && time != 0L) {
            val receiver = Intent(this, NotificationDismissAlarmBroadcastReceiver::class.java)
            receiver.putExtra("id", id)
            receiver.putExtra("title", title)
            receiver.putExtra("body", body)
            receiver.putExtra("time", time)

            // The alarm id is the request code, so each alarm gets its own dismiss PendingIntent.
            val pendingIntent = PendingIntent.getBroadcast(
                this,
                id,
                receiver,
                pendingIntentFlags()
            )

            // The channel id must match the one created below; setOngoing keeps the notification
            // from being swiped away.
            val notification = NotificationCompat.Builder(this, "tinybit_channel")
                .setSmallIcon(R.drawable.ic_logo)
                .setContentTitle(title)
                .setContentText(body)
                .setContentIntent(pendingIntent)
                .setOngoing(true)
                .setAutoCancel(true)
                .build()

            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            // Notification channels exist from API 26 on; creating one with an existing id again
            // does not make a duplicate.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val channel = NotificationChannel(
                    "tinybit_channel",
                    "tinybit",
                    NotificationManager.IMPORTANCE_HIGH
                )
                notificationManager.createNotificationChannel(channel)
            }
            // The same id is used for notify and startForeground, so both refer to one
            // notification.
            notificationManager.notify(id, notification)

            startForeground(id, notification)

            audioManager = getSystemService(AUDIO_SERVICE) as AudioManager

            // Remember the volume from before the first alarm, then play the alarm at full volume
            if (mediaPlayer == null) {
                savedVolume = audioManager!!.getStreamVolume(AudioManager.STREAM_MUSIC)
            }
            audioManager!!.setStreamVolume(
                AudioManager.STREAM_MUSIC,
                audioManager!!.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                0
            )

            AudioAttributes.Builder()
                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
            // A later alarm replaces the tone that is still ringing
            mediaPlayer?.release()
            mediaPlayer = MediaPlayer.create(this, R.raw.alarm_tone_one)
            mediaPlayer!!.apply {
                setVolume(1.0f, 1.0f)
                // Loops until onDestroy or the next alarm releases this player.
                isLooping = true
                start()
            }
        }

        // The system may restart the service with a null intent, which skips all the work above.
        return START_STICKY
    }
}
