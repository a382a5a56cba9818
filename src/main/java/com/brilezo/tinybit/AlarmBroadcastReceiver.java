/*
 * Receives system start-up broadcasts and scheduled alarm broadcasts and hands each one to a
 * service. Boot, quick-boot and package-replaced actions start RescheduleAlarmsService with no
 * extras. Any other intent must carry id, title, body and time extras, which are copied into an
 * intent for NotificationAlarmService when overlays can't be drawn, or for AlarmService otherwise.
 * Each service is started as a foreground service from Android O onward.
 */
package com.brilezo.tinybit;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;

public final class AlarmBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent is ignored, so none of the checks below needs a null guard.
        if (intent == null) return;
        if (intent.getAction() != null && (
                intent.getAction().equals("android.intent.action.BOOT_COMPLETED") ||
                        intent.getAction().equals("android.intent.action.MY_PACKAGE_REPLACED") ||
                        intent.getAction().equals("android.intent.action.QUICKBOOT_POWERON") ||
                        intent.getAction().equals("com.htc.intent.action.QUICKBOOT_POWERON")
        )) {
            startRescheduleService(context);
            return;
        }
        // Missing extras come back as 0 or null, so an absent field is caught by the check below.
        int id = intent.getIntExtra("id", 0);
        String title = intent.getStringExtra("title");
        String body = intent.getStringExtra("body");
        long time = intent.getLongExtra("time", 0);
        // An alarm intent lacking any of the four fields is dropped, which means an id or time of
        // 0 can never fire an alarm.
        if (id == 0 || title == null || body == null || time == 0) return;
        // Without overlay permission the alarm is shown as a notification instead
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !Settings.canDrawOverlays(context)) {
            startNotificationAlarmService(context, id, title, body, time);
        } else {
            startAlarmService(context, id, title, body, time);
        }
    }


    private void startAlarmService(Context context, int id, String title, String body, long time) {
        Intent intent = new Intent(context, AlarmService.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        intent.putExtra("time", time);
        // From Android O a service started from a receiver must use startForegroundService, and
        // the service must then call startForeground soon after, or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    private void startNotificationAlarmService(Context context, int id, String title, String body, long time) {
        Intent intent = new Intent(context, NotificationAlarmService.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        intent.putExtra("body", body);
        intent.putExtra("time", time);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * The intent carries no extras; the service decides which alarms to restore.
     */
    private void startRescheduleService(Context context) {
        Intent intent = new Intent(context, RescheduleAlarmsService.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }
}
