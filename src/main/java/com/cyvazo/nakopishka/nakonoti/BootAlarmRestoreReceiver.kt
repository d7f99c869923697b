package com.cyvazo.nakopishka.nakonoti

import android.app.AlarmManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log

class BootAlarmRestoreReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // Android drops AlarmManager alarms on reboot, so stored notifications are rescheduled
        // here. Other actions and a null context are ignored.
        if (intent?.action == Intent.ACTION_BOOT_COMPLETED && context != null) {
            Log.d("UnityNative", "Device booted successfully")
            // Now we need to restore our notification
            val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            val actualNotifications = NotificationStorage(context).loadActualNotifications()
            try {
                TaskNotificationHelper.scheduleNotifications(
                    context,
                    alarmManager,
                    actualNotifications
                )
            } catch (ex: SecurityException) {
                // Exact alarms are not allowed; the cancel step has already dropped the list, so
                // it is stored again for the next boot.
                Log.e("UnityNative", "exact alarms not allowed, error=${ex.message}")
                NotificationStorage(context).saveActualNotifications(actualNotifications)
            }
        }
    }
}
