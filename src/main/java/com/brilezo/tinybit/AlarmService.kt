/*
 * Runs the parent service's start first and returns its result unchanged. Only when the intent
 * carries both a title and a body does it then show an AlarmOverlay, passing the id and time,
 * which default to 0. The overlay's dismiss callback stops this service; a null intent or a
 * missing extra leaves only the parent's behaviour.
 */
package com.brilezo.tinybit

import android.content.Intent

/**
 * The alarm as a full-screen overlay: the notification, tone and volume of NotificationAlarmService,
 * with AlarmOverlay on top, whose stop button stops the service.
 */
class AlarmService : NotificationAlarmService() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val result = super.onStartCommand(intent, flags, startId)
        val title = intent?.getStringExtra("title")
        val body = intent?.getStringExtra("body")
        if (intent != null && title != null && body != null) {
            AlarmOverlay(this, intent.getIntExtra("id", 0), title, body, intent.getLongExtra("time", 0L))
                .show(object : AlarmOverlay.AlarmAction {
                    override fun onDismiss() {
                        stopSelf()
                    }
                })
        }
        return result
    }
}
