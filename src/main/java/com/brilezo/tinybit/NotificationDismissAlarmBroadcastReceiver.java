/*
 * Turns any broadcast delivered here into a stop request for NotificationAlarmService; the
 * intent's contents are ignored, so every delivery stops the service.
 */
package com.brilezo.tinybit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the tap on the alarm notification and stops NotificationAlarmService, whose onDestroy
 * stops the tone and puts the music volume back.
 */
public final class NotificationDismissAlarmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.stopService(new Intent(context, NotificationAlarmService.class));
    }
}
